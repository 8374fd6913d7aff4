import javax.microedition.lcdui.Image;

/**
 * 调色板换色：把 PNG 的 PLTE 块中与 src[i] 相同的颜色换成 dst[i]，重算该块的 CRC-32 后再建图。
 */
public final class ImageLoader {

    /** CRC-32 of each byte value, polynomial 0xEDB88320 as PNG uses it; CLDC has no CRC32. */
    private static int[] crcTable;

    /** Rewrites png in place and returns the image made from it. */
    public Image createRecolored(byte[] png, int[] src, int[] dst) {
        // Chunks follow the 8-byte signature: length, type, data, CRC over type and data.
        int pos = 8;
        while (pos + 8 <= png.length) {
            int len = readInt(png, pos);
            if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                for (int e = pos + 8; e + 3 <= pos + 8 + len; e += 3) {
                    int rgb = (png[e] & 0xFF) << 16 | (png[e + 1] & 0xFF) << 8 | png[e + 2] & 0xFF;
                    for (int i = 0; i < src.length; i++) {
                        if (rgb == src[i]) {
                            png[e] = (byte) (dst[i] >> 16);
                            png[e + 1] = (byte) (dst[i] >> 8);
                            png[e + 2] = (byte) dst[i];
                            break;
                        }
                    }
                }
                int crc = crc32(png, pos + 4, len + 4);
                for (int k = 0; k < 4; k++) {
                    png[pos + 8 + len + k] = (byte) (crc >>> (24 - 8 * k));
                }
                break;
            }
            pos += 12 + len;
        }
        return Image.createImage(png, 0, png.length);
    }

    private static int readInt(byte[] b, int at) {
        return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | b[at + 3] & 0xFF;
    }

    private static int crc32(byte[] b, int off, int len) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        int c = 0xFFFFFFFF;
        for (int i = off; i < off + len; i++) {
            c = crcTable[(c ^ b[i]) & 0xFF] ^ (c >>> 8);
        }
        return ~c;
    }
}
