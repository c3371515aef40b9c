package health.novamap.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.security.cert.X509Certificate;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Asks whether to go on with a server whose certificate doesn't name the host
 * name that was asked for.
 */
public class HostnameMismatchDialog extends NovaMapDialog {
    public enum VerificationStatus { DO_NOT_TRUST, CONTINUE, TRUST_FOREVER_AND_CONTINUE }

    private VerificationStatus userChoice = VerificationStatus.DO_NOT_TRUST;

    public HostnameMismatchDialog(Window owner, String hostname, X509Certificate certificate) {
        super(owner, " - Host Name Mismatch", Dialog.ModalityType.APPLICATION_MODAL);
        // closing the window does not trust
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel card = createCertificateCard("Host Name Mismatch",
            "The certificate of the server doesn't name " + hostname + ".", certificate);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        buttonPanel.setOpaque(false);
        buttonPanel.add(choiceButton("Do Not Trust", DANGER, true, VerificationStatus.DO_NOT_TRUST));
        buttonPanel.add(choiceButton("Continue", ACCENT, true, VerificationStatus.CONTINUE));
        buttonPanel.add(choiceButton("Always Trust", ACCENT, false, VerificationStatus.TRUST_FOREVER_AND_CONTINUE));
        card.add(buttonPanel, BorderLayout.SOUTH);

        pack();
        setMinimumSize(new Dimension(620, getPreferredSize().height));
        setLocationRelativeTo(getOwner());
    }

    private JButton choiceButton(String text, Color accent, boolean secondary, VerificationStatus status) {
        JButton button = createButton(text, accent, secondary);
        button.addActionListener(e -> {
            userChoice = status;
            dispose();
        });
        return button;
    }

    /**
     * Shows the dialog on the event dispatch thread and waits for the user's choice.
     *
     * @return the user's choice; closing the window does not trust
     */
    public static VerificationStatus showDialog(Window owner, String hostname, X509Certificate cert) throws Exception {
        return onEventDispatchThread(() -> {
            HostnameMismatchDialog dialog = new HostnameMismatchDialog(owner, hostname, cert);
            dialog.setVisible(true);
            return dialog.userChoice;
        });
    }
}
