/*
 * Holds one loaded image together with the resource path it came from.
 */
import javax.microedition.lcdui.Image;

/**
 * 图片缓存项：同一路径只保留一张图片。
 */
public final class ImageEntry {
    public Image image;
    public String path;
}
