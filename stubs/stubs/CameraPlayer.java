package stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 * Stand-in for a handset camera ("capture://video"): a Player whose VideoControl sees the
 * picture in the image file that the system property camera.image names, and whose snapshot is
 * that picture encoded as JPEG. Without such a file the camera cannot be opened, as a busy one.
 */
public class CameraPlayer implements Player, VideoControl {
    /** System property naming the image file the camera sees. */
    public static final String IMAGE_PROPERTY = "camera.image";

    private int state = UNREALIZED;

    public void realize() throws MediaException {
        if (!new File(System.getProperty(IMAGE_PROPERTY, "")).isFile()) {
            throw new MediaException("The camera cannot be opened: set " + IMAGE_PROPERTY + " to an image file");
        }
        state = REALIZED;
    }

    public void prefetch() {
        state = PREFETCHED;
    }

    public void start() {
        state = STARTED;
    }

    public void stop() {
        state = PREFETCHED;
    }

    public void deallocate() {
        state = REALIZED;
    }

    public void close() {
        state = CLOSED;
    }

    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "video/x-camera";
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        return "VideoControl".equals(type) || VideoControl.class.getName().equals(type) ? this : null;
    }

    /** On a Form the camera view is an item showing the picture; on a Canvas nothing is returned. */
    public Object initDisplayMode(int mode, Object arg) {
        if (mode != USE_GUI_PRIMITIVE) {
            return null;
        }
        try {
            byte[] jpeg = getSnapshot(null);
            return new ImageItem("Camera", Image.createImage(jpeg, 0, jpeg.length), Item.LAYOUT_CENTER, "camera");
        } catch (MediaException e) {
            return new ImageItem(e.getMessage(), null, Item.LAYOUT_CENTER, "camera");
        }
    }

    /** The picture the camera sees, as JPEG. */
    public byte[] getSnapshot(String imageType) throws MediaException {
        String file = System.getProperty(IMAGE_PROPERTY);
        try {
            BufferedImage seen = file == null ? null : ImageIO.read(new File(file));
            if (seen == null) {
                throw new MediaException("The camera sees nothing: set " + IMAGE_PROPERTY + " to an image file");
            }
            BufferedImage rgb = new BufferedImage(seen.getWidth(), seen.getHeight(), BufferedImage.TYPE_INT_RGB);
            rgb.getGraphics().drawImage(seen, 0, 0, null);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(rgb, "jpeg", jpeg);
            return jpeg.toByteArray();
        } catch (IOException e) {
            throw new MediaException("Cannot read " + file + ": " + e.getMessage());
        }
    }

    public void setVisible(boolean visible) {
    }

    public void setDisplayFullScreen(boolean fullScreen) {
    }

    public void setDisplaySize(int width, int height) {
    }
}
