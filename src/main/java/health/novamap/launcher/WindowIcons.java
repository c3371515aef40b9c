/*
 * Builds the list of window icons for the launcher. On Windows it reads a bundled multi-size ICO
 * resource and decodes each directory entry, either as embedded PNG through ImageIO or as a 32-bit
 * bottom-up bitmap converted pixel by pixel. If that yields no images, or the platform is not
 * Windows, it asks LinuxDesktopBranding for a single icon. Any failure along the ICO path gives an
 * empty list rather than an exception.
 */
package health.novamap.launcher;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Launcher window icons: Windows uses the multi-size .ico resource; otherwise, or if that yields
 * nothing, the desktop branding icon is used.
 */
final class WindowIcons {
    private static final String WINDOWS_ICON = "/windows/logo-without-text.ico";

    private WindowIcons() {
    }

    static List<Image> forCurrentPlatform() {
        if (isWindows()) {
            List<Image> icons = readIco(WINDOWS_ICON);
            if (!icons.isEmpty()) {
                return icons;
            }
        }

        // A null result from the branding loader becomes an empty list, so callers never receive
        // null.
        Image png = LinuxDesktopBranding.loadWindowIcon();
        if (png == null) {
            return List.of();
        }
        return List.of(png);
    }

    private static boolean isWindows() {
        // If os.name is unset, the empty default makes this false.
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    private static List<Image> readIco(String resourcePath) {
        // A missing resource or a read error both give an empty list, which lets
        // forCurrentPlatform fall through to the branding icon.
        try (InputStream in = WindowIcons.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                return List.of();
            }
            return decodeIco(in.readAllBytes());
        } catch (IOException ignored) {
            return List.of();
        }
    }

    private static List<Image> decodeIco(byte[] data) throws IOException {
        if (data.length < 6) {
            return List.of();
        }

        // The 6-byte header is: reserved, type (1 for icons), then entry count, all unsigned
        // little-endian shorts.
        ByteBuffer header = ByteBuffer.wrap(data, 0, 6).order(ByteOrder.LITTLE_ENDIAN);
        header.getShort();
        int type = Short.toUnsignedInt(header.getShort());
        int count = Short.toUnsignedInt(header.getShort());
        // The whole directory, 16 bytes per entry, must fit. For example, 3 entries need at least
        // 54 bytes.
        if (type != 1 || count < 1 || data.length < 6 + count * 16) {
            return List.of();
        }

        List<Image> images = new ArrayList<>();
        ByteBuffer entries = ByteBuffer.wrap(data, 6, count * 16).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) {
            int width = Byte.toUnsignedInt(entries.get());
            int height = Byte.toUnsignedInt(entries.get());
            entries.get();
            entries.get();
            entries.getShort();
            entries.getShort();
            int imageSize = entries.getInt();
            int imageOffset = entries.getInt();

            // A stored size byte of 0 means 256 pixels.
            if (width == 0) {
                width = 256;
            }
            if (height == 0) {
                height = 256;
            }
            // The check is written as offset > length - size so that it cannot overflow. With a
            // length of 1000 and a size of 400, any offset above 600 is skipped.
            if (imageSize < 1 || imageOffset < 0 || imageOffset > data.length - imageSize) {
                continue;
            }

            byte[] blob = new byte[imageSize];
            System.arraycopy(data, imageOffset, blob, 0, imageSize);
            Image image = decodeEntry(blob, width, height);
            if (image != null) {
                images.add(image);
            }
        }
        return images;
    }

    private static Image decodeEntry(byte[] blob, int width, int height) throws IOException {
        // The four bytes 0x89 'P' 'N' 'G' open a PNG signature. ImageIO may still return null, and
        // decodeIco drops null results.
        if (blob.length >= 8
                && blob[0] == (byte) 0x89
                && blob[1] == 'P'
                && blob[2] == 'N'
                && blob[3] == 'G') {
            return ImageIO.read(new ByteArrayInputStream(blob));
        }
        return decodeDib(blob, width, height);
    }

    private static BufferedImage decodeDib(byte[] blob, int width, int height) {
        if (blob.length < 40) {
            return null;
        }

        // The stored height is skipped because only the directory height is used.
        ByteBuffer header = ByteBuffer.wrap(blob, 0, 40).order(ByteOrder.LITTLE_ENDIAN);
        int headerSize = header.getInt();
        int dibWidth = header.getInt();
        header.getInt();
        header.getShort();
        int bitCount = Short.toUnsignedInt(header.getShort());
        int compression = header.getInt();
        // Only uncompressed 32-bit data whose width matches the directory entry is accepted.
        if (headerSize < 40 || dibWidth != width || bitCount != 32 || compression != 0) {
            return null;
        }

        int rowBytes = width * 4;
        int pixelOffset = headerSize;
        // The pixel data starts right after the header. A 16x16 entry needs 64 bytes per row times
        // 16 rows, so at least headerSize + 1024 bytes.
        if (pixelOffset > blob.length - rowBytes * height) {
            return null;
        }

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            // DIB rows are stored bottom-up
            int row = pixelOffset + (height - 1 - y) * rowBytes;
            for (int x = 0; x < width; x++) {
                // Each pixel is stored as blue, green, red, alpha, and is repacked as ARGB.
                int b = Byte.toUnsignedInt(blob[row + x * 4]);
                int g = Byte.toUnsignedInt(blob[row + x * 4 + 1]);
                int r = Byte.toUnsignedInt(blob[row + x * 4 + 2]);
                int a = Byte.toUnsignedInt(blob[row + x * 4 + 3]);
                image.setRGB(x, y, (a << 24) | (r << 16) | (g << 8) | b);
            }
        }
        return image;
    }
}
