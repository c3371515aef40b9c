/*
 * Provides an abstract dark-themed JDialog base for the launcher's windows, with a shared palette,
 * layout constants and builders for a logo, padding, a certificate summary card and rounded
 * buttons. The constructor sets the title, the platform icons and an edge border. Subclasses then
 * either call createCertificateCard or build their own content pane. onEventDispatchThread lets
 * code on other threads show such a dialog and wait for its answer. The scaled logo is built once
 * and kept in a static field shared by all dialogs.
 */
package health.novamap.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public abstract class NovaMapDialog extends JDialog {
    public static final Color BG = new Color(0x171717);
    public static final Color PANEL = new Color(0x1e1e1e);
    public static final Color SECONDARY_HOVER = new Color(0x282828);
    public static final Color PANEL_ALT = new Color(0x262626);
    public static final Color WINDOW_BORDER = new Color(0x222222);
    public static final Color BORDER = new Color(0x3f3f3f);
    public static final Color TEXT = new Color(0xfafafa);
    public static final Color MUTED = new Color(0xa1a1a1);
    public static final Color ACCENT = new Color(0x5d0ec0);
    public static final Color DANGER = new Color(0xa24547);
    public static final Color ORANGE = new Color(0xda5905);
    public static final Color ORANGE_LIGHT = new Color(0xff7504);

    public static final String LOGO_PATH = "/linux/novamap-logo-light.png";
    public static final int LOGO_WIDTH = 140;
    public static final int HEADER_GAP = 12;
    /**
     * Where header text starts when it sits beside the logo: 140 + 12 = 152 pixels.
     */
    public static final int HEADER_TEXT_OFFSET = LOGO_WIDTH + HEADER_GAP;

    public static final String TITLE = "NovaMap Admin Launcher";
    public static final int CONTENT_PADDING = 16;
    public static final int SECTION_GAP_TOP = 22;
    public static final int SECTION_GAP_BOTTOM = 26;


    /**
     * Filled by the first createIcon call and reused by every later one.
     */
    private static Icon imageIconWithText;

    public NovaMapDialog(Window owner, String title, Dialog.ModalityType modal) {
        // The given title is appended directly to TITLE, so an empty string yields just the
        // launcher name.
        super(owner, TITLE + title, modal);

        final List<Image> windowIcons = WindowIcons.forCurrentPlatform();
        if (!windowIcons.isEmpty()) {
            setIconImages(windowIcons);
        }

        // One-pixel border on the left, bottom and right edges; the top edge gets none.
        getRootPane().setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, WINDOW_BORDER));
    }

    public static EmptyBorder contentPadding() {
        return new EmptyBorder(
            CONTENT_PADDING,
            CONTENT_PADDING,
            CONTENT_PADDING,
            CONTENT_PADDING
        );
    }

    public JLabel createLogoLabel() {
        final JLabel logoLabel = new JLabel();
        logoLabel.setOpaque(false);
        logoLabel.setIcon(createIcon());
        return logoLabel;
    }

    public static Icon createIcon() {
        if (imageIconWithText == null) {
            final URL logoUrl = NovaMapDialog.class.getResource(LOGO_PATH);
            final ImageIcon rawIcon = new ImageIcon(logoUrl);
            // Width 140 with height -1 keeps the aspect ratio, e.g. a 560x160 image becomes
            // 140x40.
            final Image scaled = rawIcon.getImage().getScaledInstance(LOGO_WIDTH, -1, Image.SCALE_SMOOTH);
            imageIconWithText = new ImageIcon(scaled);
        }
        return imageIconWithText;
    }

    /**
     * Lays out the content of a certificate dialog: the logo, the given title and subtitle, and
     * the certificate's details.
     *
     * @return the card to which the dialog adds its buttons
     */
    public JPanel createCertificateCard(String titleText, String subtitleText, X509Certificate certificate) {
        JPanel contentPanel = new JPanel(new BorderLayout(0, 0));
        contentPanel.setBackground(BG);
        // Replaces the dialog's content pane, discarding anything added to it before this call.
        setContentPane(contentPanel);

        JPanel card = new JPanel(new BorderLayout(0, 0));
        card.setBackground(BG);
        card.setBorder(contentPadding());
        contentPanel.add(card, BorderLayout.CENTER);

        JPanel header = new JPanel(new BorderLayout(HEADER_GAP, 0));
        header.setOpaque(false);
        // A GridBagLayout with one default cell centres the logo vertically against the taller
        // title block.
        JPanel iconWrap = new JPanel(new GridBagLayout());
        iconWrap.setOpaque(false);
        iconWrap.add(createLogoLabel());

        JPanel titleWrap = new JPanel();
        titleWrap.setOpaque(false);
        titleWrap.setLayout(new BoxLayout(titleWrap, BoxLayout.Y_AXIS));
        JLabel title = new JLabel(titleText);
        title.setForeground(TEXT);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 18f));
        JLabel subtitle = new JLabel(subtitleText);
        subtitle.setForeground(MUTED);
        subtitle.setFont(subtitle.getFont().deriveFont(Font.PLAIN, 13f));
        titleWrap.add(title);
        titleWrap.add(Box.createVerticalStrut(4));
        titleWrap.add(subtitle);
        header.add(iconWrap, BorderLayout.WEST);
        header.add(titleWrap, BorderLayout.CENTER);
        card.add(header, BorderLayout.NORTH);

        CertificateInfoPanel detailsPanel = new CertificateInfoPanel();
        detailsPanel.populate(certificate);
        JPanel detailsWrap = new JPanel(new BorderLayout());
        detailsWrap.setOpaque(false);
        detailsWrap.setBorder(new EmptyBorder(SECTION_GAP_TOP, 0, 0, 0));
        // At NORTH of its wrapper the details panel keeps its preferred height instead of
        // stretching to fill the card; the card's SOUTH slot is left free.
        detailsWrap.add(detailsPanel, BorderLayout.NORTH);
        card.add(detailsWrap, BorderLayout.CENTER);

        return card;
    }

    /**
     * Asks a modal dialog's question on the event dispatch thread and waits for the answer, so
     * that it may be called from any thread.
     *
     * @param ask shows the dialog and returns its answer
     * @return the answer
     */
    public static <T> T onEventDispatchThread(final Supplier<T> ask) throws Exception {
        // On the event dispatch thread the supplier runs directly, because invokeAndWait called
        // from that thread throws an Error.
        if (SwingUtilities.isEventDispatchThread()) {
            return ask.get();
        }
        final AtomicReference<T> answer = new AtomicReference<>();
        // invokeAndWait blocks until the supplier has run, and the AtomicReference carries the
        // result back to the waiting thread. An exception from the supplier comes back wrapped in
        // an InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> answer.set(ask.get()));
        return answer.get();
    }

    public JButton createButton(final String text, final Color accent, final boolean secondary) {
        final int radius = 4;
        final int minWidth = 88;
        final Color secondaryBg = BG;
        final JButton button = new JButton(text) {
            @Override
            protected void paintComponent(final Graphics g) {
                // Painting on a copy of the Graphics means dispose drops the antialiasing hint and
                // colour before super paints the label text on the original.
                final Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(getBackground());
                // The arc diameter is twice the radius, 8 pixels. The outline is drawn one pixel
                // short in each dimension so its stroke stays inside the component.
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), radius * 2, radius * 2);
                if (secondary) {
                    g2.setColor(BORDER);
                    g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, radius * 2, radius * 2);
                }
                g2.dispose();
                super.paintComponent(g);
            }

            @Override
            public Dimension getPreferredSize() {
                final Dimension size = super.getPreferredSize();
                // Short labels are widened to at least 88 pixels, e.g. a 50-pixel preferred width
                // becomes 88; getMinimumSize applies the same floor.
                size.width = Math.max(size.width, minWidth);
                return size;
            }

            @Override
            public Dimension getMinimumSize() {
                final Dimension size = super.getMinimumSize();
                size.width = Math.max(size.width, minWidth);
                return size;
            }
        };
        button.setFocusPainted(false);
        button.setFont(button.getFont().deriveFont(Font.BOLD, 13f));
        button.setBorder(new EmptyBorder(10, 16, 10, 16));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // With opacity, border painting and content-area filling off, only the custom rounded fill
        // is drawn, and the parent background shows at the corners.
        button.setOpaque(false);
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        if (secondary) {
            button.setBackground(secondaryBg);
            button.setForeground(TEXT);
        } else {
            button.setBackground(accent);
            button.setForeground(TEXT);
        }
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(final MouseEvent e) {
                // Secondary buttons switch to SECONDARY_HOVER, others to one fixed colour whatever
                // the accent; leaving restores the colour set above.
                button.setBackground(secondary ? SECONDARY_HOVER : new Color(0x560faf));
            }

            @Override
            public void mouseExited(final MouseEvent e) {
                button.setBackground(secondary ? secondaryBg : accent);
            }
        });
        return button;
    }

}
