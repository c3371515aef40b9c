/*
 * Shows a modal progress window with a logo, a status line and a 0 to 100 bar drawn as rounded
 * fills. showDialog, setPhase and closeDialog each queue their work with invokeLater, so a worker
 * thread can call them and they run on the event thread in call order.
 */
package health.novamap.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicProgressBarUI;

public class ClientLaunchProgressDialog extends NovaMapDialog
{
    private final JProgressBar progressBar;
    private final JLabel messageLabel;

    public ClientLaunchProgressDialog(Window owner)
    {
        super(owner, "", Dialog.ModalityType.APPLICATION_MODAL);
        // The close control is ignored, so only closeDialog removes the dialog.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setResizable(false);
        setLayout(new BorderLayout(10, 10));

        messageLabel = new JLabel("Launching...");
        messageLabel.setForeground(TEXT);
        messageLabel.setFont(messageLabel.getFont().deriveFont(Font.BOLD, 12f));

        progressBar = new JProgressBar(0, 100) {
            // Because the custom UI is installed inside updateUI, a look-and-feel refresh puts it
            // back instead of replacing it with the default painter.
            @Override public void updateUI() {
                setUI(new BasicProgressBarUI() {
                    private final static int RADIUS = 2;
                    @Override
                    protected Color getSelectionForeground() { return TEXT; }
                    @Override
                    protected Color getSelectionBackground() { return TEXT; }
                    @Override
                    protected void paintDeterminate(Graphics g, JComponent c) {
                        // Drawing happens inside the bar's insets; a zero or negative inner size,
                        // as before the first layout, paints nothing.
                        Insets b = progressBar.getInsets();
                        int barRectWidth = progressBar.getWidth() - (b.right + b.left);
                        int barRectHeight = progressBar.getHeight() - (b.top + b.bottom);
                        if (barRectWidth <= 0 || barRectHeight <= 0) {
                            return;
                        }
                        Graphics2D g2 = (Graphics2D) g.create();
                        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        final int arc = RADIUS * 2;
                        g2.setColor(progressBar.getBackground());
                        g2.fillRoundRect(b.left, b.top, barRectWidth, barRectHeight, arc, arc);
                        // getAmountFull turns the value into a fill width; 50 of 100 on a
                        // 400-pixel inner width fills 200 pixels, drawn over the full-width track
                        // with the same corner arc.
                        int amountFull = getAmountFull(b, barRectWidth, barRectHeight);
                        if (amountFull > 0) {
                            g2.setColor(progressBar.getForeground());
                            g2.fillRoundRect(b.left, b.top, amountFull, barRectHeight, arc, arc);
                        }
                        g2.dispose();
                        if (progressBar.isStringPainted()) {
                            // Uses the original Graphics object because the copy g2 was disposed
                            // just above.
                            paintString(g, b.left, b.top, barRectWidth, barRectHeight, amountFull, b);
                        }
                    }
                });
            }
        };
        progressBar.setStringPainted(true);
        progressBar.setValue(0);
        progressBar.setForeground(ORANGE);
        progressBar.setBackground(PANEL);
        progressBar.setBorderPainted(false);
        progressBar.setOpaque(false);

        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(contentPadding());
        panel.add(createLogoLabel(), BorderLayout.NORTH);
        panel.add(messageLabel, BorderLayout.CENTER);
        panel.add(progressBar, BorderLayout.SOUTH);
        panel.setBackground(BG);
        add(panel, BorderLayout.CENTER);

        pack();
        setMinimumSize(new Dimension(450, getPreferredSize().height));
        // Passing null centres the dialog on the screen rather than over an owner window.
        setLocationRelativeTo(null);
    }

    public void showDialog()
    {
        SwingUtilities.invokeLater(() -> {
            // For this modal dialog, setVisible blocks inside the queued task until dispose while
            // Swing keeps handling later events, so queued setPhase and closeDialog calls still
            // run.
            setVisible(true);
        });
    }
    
    public void setPhase(String text, int value)
    {
        SwingUtilities.invokeLater(() -> {
            messageLabel.setText(text);
            // Clamps the value to 0..100 and never moves the bar backwards: after setPhase(x, 10),
            // a later setPhase(y, 9) changes the text but leaves the bar at 10.
            int next = Math.min(100, Math.max(0, value));
            progressBar.setValue(Math.max(progressBar.getValue(), next));
        });
    }

    public void closeDialog()
    {
        SwingUtilities.invokeLater(() -> {
            dispose();
        });
    }

    public static void main(String[] args)
    {
        ClientLaunchProgressDialog cd = new ClientLaunchProgressDialog(null);
        cd.showDialog();
        for (int i = 1; i <= 10; ++i) {
            cd.setPhase("Phase " + i, i * 10);
        }
    }
}
