package health.novamap.launcher;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.cert.X509Certificate;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class CertificateDetailsDialog extends NovaMapDialog {
    public enum CertificateStatus { REJECTED, TRUSTED }

    private CertificateStatus userChoice = CertificateStatus.REJECTED;

    public CertificateDetailsDialog(Window owner, X509Certificate certificate) {
        super(owner, " - Untrusted Certificate", Dialog.ModalityType.APPLICATION_MODAL);
        initUI(certificate);
    }

    private void initUI(X509Certificate certificate) {
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) {
            }
        });

        JPanel contentPanel = new JPanel(new BorderLayout(0, 0));
        contentPanel.setBackground(BG);
        setContentPane(contentPanel);

        JPanel card = new JPanel(new BorderLayout(0, 0));
        card.setBackground(BG);
        card.setBorder(contentPadding());
        contentPanel.add(card, BorderLayout.CENTER);

        JPanel header = new JPanel(new BorderLayout(12, 0));
        header.setOpaque(false);
        JPanel iconWrap = new JPanel(new GridBagLayout());
        iconWrap.setOpaque(false);
        iconWrap.add(createLogoLabel());

        JPanel titleWrap = new JPanel();
        titleWrap.setOpaque(false);
        titleWrap.setLayout(new BoxLayout(titleWrap, BoxLayout.Y_AXIS));
        JLabel title = new JLabel("Certificate Details");
        title.setForeground(TEXT);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 18f));
        JLabel subtitle = new JLabel("Review the certificate information before trusting it.");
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
        detailsWrap.setBorder(new EmptyBorder(22, 0, 0, 0));
        detailsWrap.add(detailsPanel, BorderLayout.NORTH);
        card.add(detailsWrap, BorderLayout.CENTER);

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
        getRootPane().setDefaultButton(trustButton);
        buttonPanel.add(rejectButton);
        buttonPanel.add(trustButton);
        card.add(buttonPanel, BorderLayout.SOUTH);

        pack();
        setMinimumSize(new Dimension(620, getPreferredSize().height));
        setLocationRelativeTo(getOwner());
    }
    
    public CertificateStatus getUserChoice() {
        return userChoice;
    }

    public static CertificateStatus showDialog(Window owner, X509Certificate certificate) {
        CertificateDetailsDialog dialog = new CertificateDetailsDialog(owner, certificate);
        dialog.setVisible(true);
        return dialog.getUserChoice();
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            showDialog(null, null);
        });
    }
}
