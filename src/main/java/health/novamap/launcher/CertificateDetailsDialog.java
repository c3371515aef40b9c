/*
 * Shows a modal prompt with a certificate's details and records whether the user trusts or rejects
 * it; showDialog blocks on the modal setVisible until one of the two buttons disposes the dialog,
 * then reads the recorded choice.
 */
package health.novamap.launcher;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.cert.X509Certificate;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class CertificateDetailsDialog extends NovaMapDialog {
    public enum CertificateStatus { REJECTED, TRUSTED }

    /**
     * Starts as REJECTED, so the result is a rejection unless Trust is actually pressed.
     */
    private CertificateStatus userChoice = CertificateStatus.REJECTED;

    public CertificateDetailsDialog(Window owner, X509Certificate certificate) {
        super(owner, " - Untrusted Certificate", Dialog.ModalityType.APPLICATION_MODAL);
        initUI(certificate);
    }

    private void initUI(X509Certificate certificate) {
        // The window's close control is ignored and the listener does nothing, which leaves the
        // Reject and Trust buttons as the only way to dismiss the dialog.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) {
            }
        });

        JPanel card = createCertificateCard("Certificate Details",
            "Review the certificate information before trusting it.", certificate);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        buttonPanel.setOpaque(false);
        buttonPanel.setBorder(null);
        JButton rejectButton = createButton("Reject", DANGER, true);
        JButton trustButton = createButton("Trust Certificate", ACCENT, false);
        rejectButton.addActionListener(e -> {
            userChoice = CertificateStatus.REJECTED;
            dispose();
        });
        trustButton.addActionListener(e -> {
            userChoice = CertificateStatus.TRUSTED;
            dispose();
        });
        // Pressing Enter triggers Reject, not Trust.
        getRootPane().setDefaultButton(rejectButton);
        buttonPanel.add(rejectButton);
        buttonPanel.add(trustButton);
        card.add(buttonPanel, BorderLayout.SOUTH);

        pack();
        // Keeps the packed height but makes the dialog at least 620 pixels wide.
        setMinimumSize(new Dimension(620, getPreferredSize().height));
        setLocationRelativeTo(getOwner());
    }
    
    public CertificateStatus getUserChoice() {
        return userChoice;
    }

    public static CertificateStatus showDialog(Window owner, X509Certificate certificate) {
        CertificateDetailsDialog dialog = new CertificateDetailsDialog(owner, certificate);
        dialog.setVisible(true);
        // Reached only after the modal dialog has been disposed, so the choice read here is final.
        return dialog.getUserChoice();
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            showDialog(null, null);
        });
    }
}
