package health.novamap.launcher;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * A modal notification popup: a title-less window with a minimum width,
 * showing the NovaMap logo, the given message text and an 'Ok' button. The
 * window closes on 'Ok', Enter, Esc or the window manager's own close action.
 */
public class NotificationDialog extends NovaMapDialog {
    /** The minimum width of the notification window - the vertical extent is
     * determined by the content's preferred height, so the popup grows taller
     * for longer messages. */
    private static final int MIN_WIDTH = 360;

    private NotificationDialog(Window owner, String message) {
        super(owner, "", Dialog.ModalityType.APPLICATION_MODAL);

        // the window manager's close action disposes the dialog
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        int messageWidth = MIN_WIDTH - 2 * CONTENT_PADDING;

        // content panel: left-aligned, vertically stacking logo, message and 'Ok'
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(contentPadding());
        content.setBackground(BG);

        JLabel logo = createLogoLabel();
        logo.setAlignmentX(JComponent.LEFT_ALIGNMENT);

        JComponent messageArea = buildMessageArea(message, messageWidth);
        messageArea.setAlignmentX(JComponent.LEFT_ALIGNMENT);

        JPanel buttonPanel = buildButtonPanel();
        buttonPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);

        content.add(logo);
        // spacing under the logo and above 'Ok'
        content.add(Box.createVerticalStrut(SECTION_GAP_TOP));
        content.add(messageArea);
        content.add(Box.createVerticalStrut(SECTION_GAP_BOTTOM));
        content.add(buttonPanel);

        setContentPane(content);
        
        // pack - then enforce the minimum geometry
        pack();
        setMinimumSize(new Dimension(MIN_WIDTH, getPreferredSize().height));
        if(getWidth() < MIN_WIDTH) {
            setSize(MIN_WIDTH, getHeight());
        }
        setLocationRelativeTo(owner);
        
        // and focus onto the `Ok` button at opening
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                getRootPane().getDefaultButton().requestFocusInWindow();
            }
        });
    }

    /**
     * Shows the notification popup for the given message (blocking) without a
     * parent window.
     *
     * @param message the contained message of the dialog
     */
    public static void show(String message) {
        show(null, message);
    }

    /**
     * Shows the notification popup for the given message and blocks until it
     * is dismissed.
     *
     * @param owner the parent window (can be null)
     * @param message the contained message of the dialog
     */
    public static void show(Window owner, String message) {
        NotificationDialog dialog = new NotificationDialog(owner, message);
        // bring the dialog to the front and focus it before showing
        dialog.toFront();
        dialog.requestFocus();
        dialog.setVisible(true); // blocks
    }

    private JComponent buildMessageArea(String message, int width) {

        // a read-only, word-wrapping text area for multi-line messages
        final JTextArea messageArea = new JTextArea(message);
        messageArea.setEditable(false);
        // no background painted
        messageArea.setOpaque(false);
        messageArea.setForeground(TEXT);
        messageArea.setFont(messageArea.getFont().deriveFont(Font.BOLD, 12));
        messageArea.setLineWrap(true);
        messageArea.setWrapStyleWord(true);
        messageArea.setBorder(new EmptyBorder(0, 4, 0, 4));

        // no visible caret, but the text stays selectable
        messageArea.setCaretColor(new Color(0, 0, 0, 0));
        messageArea.getCaret().setBlinkRate(0);
        messageArea.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // as we have no caret (or blinking), we can show the selection forever
                messageArea.getCaret().setVisible(false);
                messageArea.getCaret().setSelectionVisible(true);
            }
        });

        // multi-line, yet clipped to the available dialog width - and vertically
        // auto-fit to the actual row count
        messageArea.setSize(width, Short.MAX_VALUE);
        // then fix the preferred size to the measured height
        Dimension preferred = messageArea.getPreferredSize();
        messageArea.setPreferredSize(new Dimension(width, preferred.height));
        messageArea.setMaximumSize(new Dimension(Integer.MAX_VALUE, preferred.height));
        return messageArea;
    }

    private JPanel buildButtonPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        panel.setOpaque(false);
        JButton okButton = createButton("Ok", ACCENT, false);
        okButton.addActionListener(e -> dispose());
        getRootPane().setDefaultButton(okButton);
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
        panel.add(okButton);
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, panel.getPreferredSize().height));
        return panel;
    }

    public static void main(String[] args) {
        // test main: a short error message
        NotificationDialog.show("Failed to launch: example error message");
        // terminate the JVM
        System.exit(0);
    }
}
