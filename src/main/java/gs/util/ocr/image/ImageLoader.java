package gs.util.ocr.image;

/**
 * Bound in NetworkModule; no member is used yet.
 */
public interface ImageLoader {
}
