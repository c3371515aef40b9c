package health.novamap.launcher;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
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
    public static final int HEADER_TEXT_OFFSET = LOGO_WIDTH + HEADER_GAP;

    public static final String TITLE = "NovaMap Admin Launcher";
    public static final int CONTENT_PADDING = 16;
    public static final int SECTION_GAP_TOP = 22;
    public static final int SECTION_GAP_BOTTOM = 26;


    private static Icon imageIconWithText;

    public NovaMapDialog(Window owner, String title, Dialog.ModalityType modal) {
        super(owner, TITLE + title, modal);

        final List<Image> windowIcons = WindowIcons.forCurrentPlatform();
        if (!windowIcons.isEmpty()) {
            setIconImages(windowIcons);
        }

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
            final java.awt.Image scaled = rawIcon.getImage().getScaledInstance(LOGO_WIDTH, -1, java.awt.Image.SCALE_SMOOTH);
            imageIconWithText = new ImageIcon(scaled);
        }
        return imageIconWithText;
    }

    public JButton createButton(final String text, final Color accent, final boolean secondary) {
        final int radius = 4;
        final int minWidth = 88;
        final Color secondaryBg = BG;
        final JButton button = new JButton(text) {
            @Override
            protected void paintComponent(final Graphics g) {
                final Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(getBackground());
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
                if (secondary) {
                    g2.setColor(BORDER);
                    g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
                }
                g2.dispose();
                super.paintComponent(g);
            }

            @Override
            public Dimension getPreferredSize() {
                final Dimension size = super.getPreferredSize();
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
