/*
 * Stand-in for the NovaMap Admin Client, the program that the launcher downloads and starts. It is
 * not the real client: it shows the arguments that the launcher hands it (server URL, version,
 * user name and, hidden, the password) in a window, and exits when the window is closed.
 */
package stubs;

import java.awt.GridLayout;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class AdminClient {
    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: AdminClient <server URL> <version> <user name> <password>");
            System.exit(2);
        }
        String extension;
        try (InputStream in = AdminClient.class.getResourceAsStream("/stubs/extension.txt")) {
            extension = in == null ? "not on the classpath" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        String[][] rows = {
            { "Server", args[0] },
            { "Version", args[1] },
            { "User name", args[2] },
            { "Password", "*".repeat(args[3].length()) },
            { "Extension jar", extension },
            { "JDK_JAVA_OPTIONS", String.valueOf(System.getenv("JDK_JAVA_OPTIONS")) },
        };
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("NovaMap Admin Client (stand-in)");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            JPanel panel = new JPanel(new GridLayout(rows.length, 2, 16, 8));
            panel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
            for (String[] row : rows) {
                panel.add(new JLabel(row[0]));
                panel.add(new JLabel(row[1]));
            }
            frame.setContentPane(panel);
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }
}
