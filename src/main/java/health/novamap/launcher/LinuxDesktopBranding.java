package health.novamap.launcher;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

/**
 * Desktop branding on Linux: the X11 window class of the launcher's windows (the name the desktop
 * shows for them) and the window icon.
 */
final class LinuxDesktopBranding {
    static final String WINDOW_CLASS = NovaMapDialog.TITLE;
    private static final String WINDOW_ICON = "/linux/logo-without-text.png";

    private LinuxDesktopBranding() {
    }

    /**
     * Sets the X11 window class through the AWT X11 toolkit's internals (opened with
     * --add-opens=java.desktop/sun.awt.X11=ALL-UNNAMED). Does nothing where that fails: not Linux,
     * no X11 toolkit, or internals closed.
     */
    static void install() {
        try {
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Field appClassName = toolkit.getClass().getDeclaredField("awtAppClassName");
            appClassName.setAccessible(true);
            appClassName.set(toolkit, WINDOW_CLASS);
        } catch (Throwable ignored) {
            // no X11 toolkit here, or its internals are closed
        }
    }

    /** @return the window icon, or null when it can't be read */
    static Image loadWindowIcon() {
        try (InputStream in = LinuxDesktopBranding.class.getResourceAsStream(WINDOW_ICON)) {
            return in == null ? null : ImageIO.read(in);
        } catch (Exception ignored) {
            return null;
        }
    }
}
