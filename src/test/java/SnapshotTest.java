/*
 * Runs the Snapshot screen with a camera that reads the picture named by the camera.image system
 * property. Each phone gets a black 64 by 48 PNG written into its home before the app starts, and
 * capture takes one shot and keeps it. The tests check the saved JPEG, a camera that cannot open,
 * and how a name for a saved picture is asked for again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Snapshot through the app, with the camera stand-in seeing a picture the test made. */
public class SnapshotTest {
    Phone phone(String name, String... properties) throws Exception {
        Phone phone = Phone.create(name);
        File seen = new File(phone.home, "seen.png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", seen);
        // System properties are shared by the whole JVM, so every test sets this one again through
        // this helper.
        System.setProperty("camera.image", seen.getPath());
        return phone.start(properties).register("5554000", "1234");
    }

    void capture(Phone phone) throws Exception {
        phone.command("[Exit] [Capture]", "Capture");
        phone.command("[Save] [Delete]", "Save");
    }

    @Test
    public void snapshotCapturesAndSavesTheCamerasJpeg() throws Exception {
        Phone phone = phone("snapshot");
        phone.command("Last Backup", "Snapshot");
        capture(phone);
        phone.type("Save Picture", "holiday");
        phone.command("Save Picture", "Enter");
        phone.waitFor("[Exit] [Capture]");
        byte[] saved = Files.readAllBytes(phone.file("root1/holiday.jpg").toPath());
        // A JPEG file starts with the bytes FF D8.
        assertEquals(0xFF, saved[0] & 0xFF);
        assertEquals(0xD8, saved[1] & 0xFF);
        // A width of 64 shows the saved image came from the test's picture.
        assertEquals(64, ImageIO.read(phone.file("root1/holiday.jpg")).getWidth());

        phone.command("[Exit] [Capture]", "Capture");
        phone.command("[Save] [Delete]", "Delete");
        phone.command("[Exit] [Capture]", "Exit");
        phone.waitFor("Last Backup");
    }

    @Test
    public void aCameraThatCannotOpenLeavesExit() throws Exception {
        Phone phone = phone("snapshot-no-camera");
        // The property now names a file that was never written, set after start, so the camera
        // cannot open when Snapshot is chosen.
        System.setProperty("camera.image", new File(phone.home, "none.png").getPath());
        phone.command("Last Backup", "Snapshot");
        phone.command("ImageCanvas", "Exit");
        phone.waitFor("Last Backup");
    }

    @Test
    public void saveAsksAgainForAnEmptyOrExistingNameOnTheForm() throws Exception {
        Phone phone = phone("snapshot-names", "SnapshotCameraOnCanvas: true");
        phone.file("root1/beach.jpg").createNewFile();
        phone.command("Last Backup", "Snapshot");
        phone.waitFor("Form: Camera");
        capture(phone);
        phone.type("Save Picture", "");
        phone.command("Save Picture", "Enter");
        phone.command("Please choose a name", "OK");
        phone.type("Save Picture", "beach");
        phone.command("Save Picture", "Enter");
        phone.command("A picture with that name already exists", "OK");
        // The empty beach.jpg that was there before is left unchanged.
        assertEquals(0, phone.file("root1/beach.jpg").length());
        // The form now offers beach-1, and the next capture offers beach-2.
        phone.command("Save Picture | beach-1", "Enter");
        phone.waitFor("[Exit] [Capture]");
        assertTrue(phone.file("root1/beach-1.jpg").length() > 0);
        capture(phone);
        phone.waitFor("Save Picture | beach-2");
    }
}
