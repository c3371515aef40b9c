/*
 * Lays out four read-only label and value rows (subject, issuer, expiry and SHA-256 fingerprint)
 * and fills them from an X509Certificate. Each row has a fixed-width label cell in column 0 and a
 * rounded value box in column 1 that stretches with the panel. The single GridBagConstraints
 * object is reused for every cell, so addRow sets each property it depends on before adding a
 * component. The value fields show "-" until populate runs.
 */
package health.novamap.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class CertificateInfoPanel extends JPanel {
    private final JTextField subjectField = createValueField();
    private final JTextField issuedByField = createValueField();
    private final JTextField expiresOnField = createValueField();
    private final JTextField sha256Field = createValueField();

    public CertificateInfoPanel() {
        setLayout(new GridBagLayout());
        setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        int row = 0;
        addRow(gbc, row++, "Subject", subjectField);
        addRow(gbc, row++, "Issued by", issuedByField);
        addRow(gbc, row++, "Expires on", expiresOnField);
        addRow(gbc, row, "SHA-256 fingerprint", sha256Field);
    }

    public void populate(X509Certificate certificate) {
        // A null certificate leaves the fields unchanged, which is "-" on a fresh panel.
        if (certificate == null) {
            return;
        }
        subjectField.setText(certificate.getSubjectX500Principal().getName());
        issuedByField.setText(certificate.getIssuerX500Principal().getName());
        Date notAfter = certificate.getNotAfter();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        // Formats as year-month-day, 24-hour time and a zone name in the JVM's default time zone;
        // a null expiry shows "Unavailable".
        expiresOnField.setText(notAfter != null ? sdf.format(notAfter) : "Unavailable");
        sha256Field.setText(fingerprint(certificate));
    }

    private void addRow(GridBagConstraints gbc, int row, String labelText, JTextField valueField) {
        gbc.gridy = row;
        gbc.gridx = 0;
        // Weight 0 stops the label column from growing; only the value column, with weight 1,
        // takes extra width when the panel widens.
        gbc.weightx = 0;
        gbc.insets = new Insets(8, 0, 8, 14);

        JPanel labelCell = new JPanel(new BorderLayout());
        labelCell.setOpaque(false);
        labelCell.add(createFieldLabel(labelText), BorderLayout.WEST);
        // Pins both the preferred and the minimum width of the label cell to 126 pixels, so all
        // four value boxes start at the same x position.
        labelCell.setPreferredSize(new Dimension(126, labelCell.getPreferredSize().height));
        labelCell.setMinimumSize(new Dimension(126, labelCell.getMinimumSize().height));
        add(labelCell, gbc);

        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.insets = new Insets(8, 0, 8, 0);
        final int radius = 4;
        // Paints only a rounded fill in the background colour; because the box is not opaque, the
        // corners outside the arc stay transparent, and the empty border pads the text field
        // inside it.
        JPanel valueBox = new JPanel(new BorderLayout()) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(getBackground());
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), radius * 2, radius * 2);
                g2.dispose();
            }
        };
        valueBox.setOpaque(false);
        valueBox.setBackground(NovaMapDialog.PANEL);
        valueBox.setBorder(new EmptyBorder(10, 12, 10, 12));
        valueBox.add(valueField, BorderLayout.CENTER);

        add(valueBox, gbc);
    }

    public static JTextField createValueField() {
        JTextField field = new JTextField("-");
        field.setEditable(false);
        field.setOpaque(false);
        field.setBorder(null);
        field.setForeground(NovaMapDialog.TEXT);
        field.setFont(field.getFont().deriveFont(Font.PLAIN, 13f));
        // A fully transparent caret and a zero blink rate hide the cursor, while the focus
        // listener keeps the selection visible, so the text can still be selected and copied.
        field.setCaretColor(new Color(0, 0, 0, 0));
        field.getCaret().setBlinkRate(0);
        field.addFocusListener(new FocusAdapter() {
            @Override public void focusGained(FocusEvent e) {
                field.getCaret().setVisible(false);
                field.getCaret().setSelectionVisible(true);
            }
        });
        return field;
    }

    public static JLabel createFieldLabel(String text) {
        JLabel label = new JLabel(text);
        label.setForeground(NovaMapDialog.MUTED);
        label.setFont(label.getFont().deriveFont(Font.BOLD, 12f));
        return label;
    }

    /**
     * Hashes the certificate's encoded bytes and writes each digest byte as two uppercase hex
     * digits joined by colons; bytes 0x0A and 0xFF, for example, give "0A:FF", and a 32-byte
     * SHA-256 digest gives 95 characters. If hashing or encoding fails, the exception message is
     * returned and shown in the field instead.
     */
    private static String fingerprint(X509Certificate certificate) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(certificate.getEncoded());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                if (i > 0) sb.append(':');
                sb.append(String.format("%02X", digest[i]));
            }
            return sb.toString();
        } catch (Exception e) {
            return e.getMessage();
        }
    }
}
