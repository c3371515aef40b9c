/*
 * Checks the launcher's window setup. Installing the Linux branding must set the AWT toolkit's
 * application class name to the dialog title. WindowIcons must pick icons by the os.name property.
 * The version dialog, shown from another thread, must list the version and end its thread once
 * disposed, and the certificate dialog must open without a certificate.
 */
package health.novamap.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The launcher's windows: their branding and the dialogs that preview without a launch. */
class WindowBrandingTest {
    @Test
    void windowsCarryTheLaunchersClassAndIcon() throws Exception {
        LinuxDesktopBranding.install();
        // Reads a private static field of the toolkit class through reflection, hence get(null). A
        // toolkit without this field makes getDeclaredField throw.
        Field appClassName = Toolkit.getDefaultToolkit().getClass().getDeclaredField("awtAppClassName");
        appClassName.setAccessible(true);
        assertEquals(NovaMapDialog.TITLE, appClassName.get(null));

        // On this platform the first icon is expected to be 64 pixels wide.
        List<Image> linux = WindowIcons.forCurrentPlatform();
        assertEquals(64, linux.get(0).getWidth(null));
        String os = System.getProperty("os.name");
        // forCurrentPlatform reads os.name on each call, so faking it gives the Windows set: a
        // single 32-pixel icon. The real value is restored in finally.
        System.setProperty("os.name", "Windows 11");
        try {
            List<Image> windows = WindowIcons.forCurrentPlatform();
            assertEquals(1, windows.size());
            assertEquals(32, windows.get(0).getWidth(null));
        } finally {
            System.setProperty("os.name", os);
        }
    }

    @Test
    void versionDialogShowsTheVersion() throws Exception {
        // showVersion runs on its own thread and is expected to return only once the dialog is
        // closed. The join below checks this.
        Thread shown = new Thread(VersionInfoDialog::showVersion);
        shown.start();
        Window dialog = null;
        // Polls up to 100 times, 100 ms apart, for a VersionInfoDialog that is showing.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                if (window instanceof VersionInfoDialog && window.isShowing()) {
                    dialog = window;
                }
            }
        }
        String texts = Dialogs.texts(dialog);
        assertTrue(texts.contains("Version: " + VersionInfo.version), texts);
        assertTrue(texts.contains("https://portal.launcher.example/instances"), texts);
        // Disposes on the event thread, then gives showVersion 10 s to return.
        SwingUtilities.invokeLater(dialog::dispose);
        shown.join(10000);
        assertFalse(shown.isAlive());
    }

    @Test
    void certificateDialogPreviewsWithoutACertificate() throws Exception {
        // Builds the dialog on the event thread with no owner and no certificate. Each missing
        // field is expected to read "-".
        SwingUtilities.invokeAndWait(() -> {
            CertificateDetailsDialog dialog = new CertificateDetailsDialog(null, null);
            assertTrue(Dialogs.texts(dialog).contains("Subject\n-\nIssued by\n-\n"), Dialogs.texts(dialog));
            dialog.dispose();
        });
    }
}
