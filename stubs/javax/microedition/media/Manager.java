package javax.microedition.media;

import java.io.IOException;

/**
 * Stand-in for MMAPI's Manager, replacing microemu-midp's (whose createPlayer returns null): a
 * handset with a camera. It serves "capture://video" with stubs.CameraPlayer and reports jpeg
 * images. It must come before microemu-midp on the class path.
 */
public final class Manager {
    public static String[] getSupportedContentTypes(String protocol) {
        if (protocol == null || "file".equals(protocol) || "capture".equals(protocol)) {
            return new String[] {"image/jpeg"};
        }
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (!"capture://video".equals(locator)) {
            throw new MediaException("Cannot play " + locator);
        }
        return new stubs.CameraPlayer();
    }
}
