/*
 * Shows a modal information window stating that the launcher is running, stacking instructions, a
 * clickable portal link, the version and a closing note from top to bottom. The content width
 * comes from the widest single-line component, and the wrapped instructions are fitted to that
 * width. main shows the window, waits until it is closed and then ends the process.
 */
package health.novamap.launcher;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class VersionInfoDialog extends NovaMapDialog {

    private static final String PORTAL_URL = "https://portal.launcher.example/instances";

    public VersionInfoDialog () {
        // Application-modal, so setVisible in showVersion blocks until the window closes; the
        // empty suffix leaves the title as TITLE alone.
        super(null, "", Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setResizable(false);

        final JLabel runningLabel = new JLabel("NovaMap Admin Launcher is running.");
        runningLabel.setForeground(TEXT);
        runningLabel.setFont(runningLabel.getFont().deriveFont(Font.BOLD, 12f));
        // Every child is left-aligned, because a vertical BoxLayout lines components up by
        // alignmentX and mixed values would offset them.
        runningLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        final JTextField versionLabel = CertificateInfoPanel.createValueField();
        versionLabel.setText("Version: " + VersionInfo.version);
        versionLabel.setForeground(TEXT);
        versionLabel.setFont(versionLabel.getFont().deriveFont(Font.BOLD, 12f));
        versionLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Capping the height at the preferred height stops the vertical BoxLayout from stretching
        // the field into spare space.
        versionLabel.setMaximumSize(
            new Dimension(Integer.MAX_VALUE, versionLabel.getPreferredSize().height)
        );

        final JLabel infoLabel = new JLabel("This is an informative dialog and may be closed now.");
        infoLabel.setForeground(MUTED);
        infoLabel.setFont(versionLabel.getFont().deriveFont(Font.PLAIN, 12f));
        infoLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        final JLabel portalLink = new JLabel(PORTAL_URL);
        portalLink.setForeground(ORANGE_LIGHT);
        final Font linkFont = portalLink.getFont().deriveFont(Font.BOLD, 12f);
        portalLink.setFont(linkFont);
        portalLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        portalLink.setAlignmentX(Component.LEFT_ALIGNMENT);
        portalLink.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked (final MouseEvent e) {
                try {
                    Desktop.getDesktop().browse(URI.create(PORTAL_URL));
                } catch (final Exception ex) {
                    // best-effort
                }
            }

            @Override
            public void mouseEntered (final MouseEvent e) {
                // Copies the font's attributes and adds underline, so the link is underlined on
                // hover; mouseExited restores the original linkFont.
                final Map<TextAttribute, Object> attrs = new HashMap<>(linkFont.getAttributes());
                attrs.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
                portalLink.setFont(linkFont.deriveFont(attrs));
            }

            @Override
            public void mouseExited (final MouseEvent e) {
                portalLink.setFont(linkFont);
            }
        });

        // The widest of the logo and the four single-line components sets the width at which the
        // instructions text wraps.
        final int contentWidth = Math.max(
            LOGO_WIDTH,
            Math.max(
                runningLabel.getPreferredSize().width,
                Math.max(
                    versionLabel.getPreferredSize().width,
                    Math.max(
                        infoLabel.getPreferredSize().width,
                        portalLink.getPreferredSize().width
                    )
                )
            )
        );

        // The port in this text is written out rather than taken from
        // MASTER_LAUNCHER_LISTENER_PORT, so the two must change together.
        final JTextArea instructionsLabel = new JTextArea("Make sure your localhost port 47432 is free while the Launcher is running, then head over to the NovaMap Portal to launch an Admin Console:");
        instructionsLabel.setEditable(false);
        instructionsLabel.setFocusable(false);
        instructionsLabel.setOpaque(false);
        instructionsLabel.setForeground(TEXT);
        instructionsLabel.setFont(instructionsLabel.getFont().deriveFont(Font.PLAIN, 12f));
        instructionsLabel.setLineWrap(true);
        instructionsLabel.setWrapStyleWord(true);
        instructionsLabel.setBorder(null);
        instructionsLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Giving the text area a width first makes getPreferredSize report the height of the text
        // wrapped at that width. Fixing the preferred and maximum sizes then keeps BoxLayout from
        // widening or stretching it. E.g. with a 300-pixel content width and three wrapped lines,
        // it is 300 pixels wide and three lines tall.
        instructionsLabel.setSize(contentWidth, Short.MAX_VALUE);
        final Dimension instructionsSize = instructionsLabel.getPreferredSize();
        instructionsLabel.setPreferredSize(new Dimension(contentWidth, instructionsSize.height));
        instructionsLabel.setMaximumSize(new Dimension(contentWidth, instructionsSize.height));

        final JLabel logo = createLogoLabel();
        logo.setAlignmentX(Component.LEFT_ALIGNMENT);

        final JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(contentPadding());
        panel.setBackground(BG);
        panel.add(logo);
        panel.add(Box.createVerticalStrut(SECTION_GAP_TOP));
        panel.add(runningLabel);
        panel.add(Box.createVerticalStrut(32));
        panel.add(instructionsLabel);
        panel.add(Box.createVerticalStrut(16));
        panel.add(portalLink);
        panel.add(Box.createVerticalStrut(48));
        panel.add(versionLabel);
        panel.add(Box.createVerticalStrut(8));
        panel.add(infoLabel);

        setContentPane(panel);
        // pack sizes the window to its content first, so setLocationRelativeTo(null) can centre
        // that final size on the screen.
        pack();
        setLocationRelativeTo(null);
    }


    public static void showVersion () {
        final VersionInfoDialog vid = new VersionInfoDialog();
        vid.setVisible(true);
    }

    public static void main (final String[] args) {
        showVersion();
        // Reached only after the modal window has closed, since setVisible blocks until then.
        System.exit(0);
    }

}
