/*
 * Empty implementation of ImageLoader, with no state or behaviour.
 */
package gs.util.ocr.image;

public class ImageLoaderImpl implements ImageLoader {

    public ImageLoaderImpl() {
    }
}
