/*
 * Drives the app's photo backup end to end on a fresh phone named photos, with a SyncServer on
 * port 18089 keeping what it receives in a server folder under the phone's home. Each test writes
 * fake photo files with chosen modification times, steps through the screens by their text and
 * command labels, then checks the server's folders, the menu text or BupMIDlet.properties. The
 * helpers work together: photo makes the inputs, sendPhotos and option replay a menu path back to
 * Last Backup, and sent reads back what arrived.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.SyncServer;

/** Send Photos and Photo Options through the app, against the sync server stand-in. */
public class PhotoTest {
    Phone phone;
    File data;
    SyncServer server;

    @Before
    public void startServer() throws Exception {
        phone = Phone.create("photos");
        data = new File(phone.home, "server");
        server = new SyncServer(18089, data);
        server.start();
    }

    /**
     * JUnit runs this after every test, a failed one too, so the server is stopped and the next
     * test can use the same port again.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Parent folders are made because a photo may sit in a subfolder such as root1/trip. The
     * modification time is set after writing, since the write itself moves it. The content names
     * the path, so no two photos have equal bytes.
     */
    File photo(String path, long modified) throws Exception {
        File file = phone.file(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("jpeg bytes of " + path).getBytes("UTF-8"));
        file.setLastModified(modified);
        return file;
    }

    String[] sent(String folder) {
        String[] names = new File(data, folder).list();
        // File.list gives no fixed order, so the names are sorted before arrays are compared. A
        // folder that does not exist makes list return null, and then the sort throws
        // NullPointerException.
        java.util.Arrays.sort(names);
        return names;
    }

    void sendPhotos(String result) throws Exception {
        phone.command("Last Backup", "Send Photos");
        phone.command(result, "OK");
    }

    /** Opens Photo Options, picks an option, answers its question and leaves the options. */
    String option(String name, String answer) throws Exception {
        phone.command("Last Backup", "Photo Options");
        javax.microedition.lcdui.Displayable options = phone.choose("Photo Options", name);
        // The help is read before the question is answered, so it describes the setting as it was;
        // that is why Autostart answered Yes reports OFF.
        String help = Phone.text(phone.waitFor("Form: " + name));
        phone.command("Form: " + name, answer);
        phone.waitForNew(options, "Photo Options");
        phone.command("Photo Options", "Exit");
        phone.waitFor("Last Backup");
        return help;
    }

    @Test
    public void sendPhotosAsksDestinationThenSendsEachNewPhotoOnce() throws Exception {
        // Of these four files only a.jpg and trip/B.JPEG are expected to go: the text file and the
        // dot file are passed over, the subfolder is searched and the extension check ignores
        // case.
        File first = photo("root1/a.jpg", 1000000000000L);
        photo("root1/trip/B.JPEG", 1100000000000L);
        photo("root1/notes.txt", 1200000000000L);
        photo("root1/.hidden.jpg", 1300000000000L);
        phone.start().register("5553000", "1234");
        phone.command("Last Backup", "Send Photos");
        phone.command("Use less secure HTTP instead?", "OK");
        phone.command("Before we send your photos, you must Choose an email address.", "Choose");
        phone.type("Email Address:", "pics@example.com");
        phone.command("Email Address:", "Enter");
        phone.command("2 photos sent to pics@example.com.", "OK");
        // Outbox names hold a running number, the destination and the photo's file name; a.jpg is
        // numbered first as the older file.
        assertArrayEquals(new String[] {"0001-photo-to-pics@example.com-a.jpg", "0002-photo-to-pics@example.com-B.JPEG"},
                sent("outbox"));
        assertArrayEquals(Files.readAllBytes(first.toPath()),
                Files.readAllBytes(new File(data, "outbox/0001-photo-to-pics@example.com-a.jpg").toPath()));
        String menu = Phone.text(phone.waitFor("Last Backup"));
        // The shown checkpoint is the newest sent time, 1100000000000 of B.JPEG, not the
        // 1300000000000 of the skipped .hidden.jpg.
        assertTrue(menu, menu.contains("Last Sent Photo " + StringUtils.formatDate(1100000000000L)));

        sendPhotos("0 photos sent to pics@example.com.");
        // c.jpg at 1050000000000 is newer than a.jpg but older than the checkpoint 1100000000000,
        // so only d.jpg at 1400000000000 goes out, as the third entry in sorted order.
        photo("root1/c.jpg", 1050000000000L);
        photo("root1/d.jpg", 1400000000000L);
        sendPhotos("1 photo sent to pics@example.com.");
        assertTrue(sent("outbox")[2].endsWith("-d.jpg"));
    }

    @Test
    public void resetCheckpointAndRemoveAfterSendToTheWebsite() throws Exception {
        photo("root1/a.jpg", 1000000000000L);
        photo("root1/b.jpg", 1100000000000L);
        // The PhotoOptionsDeliveryServer property brings up the Photo Send Options choice; website
        // uploads land under photos/ and the registered number, by plain file name.
        phone.start("PhotoOptionsDeliveryServer: true").register("5553001", "1234");
        phone.command("Last Backup", "Send Photos");
        phone.command("Use less secure HTTP instead?", "OK");
        phone.command("Before we send your photos", "Choose");
        phone.choose("Photo Send Options", "Send To website");
        phone.command("2 photos sent to website.", "OK");
        assertArrayEquals(new String[] {"a.jpg", "b.jpg"}, sent("photos/5553001"));

        option("Reset Checkpoint", "RESET");
        assertTrue(option("Remove Photo After Send", "Yes").contains("Bup will not remove your photos"));
        sendPhotos("2 photos sent to website. 2 removed from the phone.");
        assertFalse(phone.file("root1/a.jpg").exists() || phone.file("root1/b.jpg").exists());
        // Two photos in the first send plus the same two again after the reset make 4.
        assertEquals("4", BupMIDlet.properties.getString("PhotoTotalSent"));
    }

    @Test
    public void photoOptionsChangeWhatTheirHelpSays() throws Exception {
        phone.start().register("5553002", "1234");
        phone.command("Last Backup", "Photo Options");
        phone.command("Use less secure HTTP instead?", "OK");
        phone.choose("Photo Options", "Send To");
        phone.command("Your current destination is \"<none>\"", "OK");
        phone.type("Email Address:", "pics@example.com");
        phone.command("Email Address:", "Enter");
        phone.command("Photo Options", "Exit");
        assertTrue(option("Send To", "Cancel").contains("Your current destination is \"pics@example.com\""));
        assertTrue(option("Autostart", "Yes").contains("Currently Autostart is set to OFF"));
        assertTrue(option("Autostart", "No").contains("Currently Autostart is set to ON"));
        assertTrue(option("Display Photo", "Yes").contains("Display the photo as it is being uploaded."));
        assertTrue(option("Remove Photo After Send", "Yes").contains("Bup will not remove your photos"));
        assertTrue(option("Remove Photo After Send", "No").contains("Bup will remove your photos"));
        String usage = option("Show Usage Stats", "OK");
        // Display Photos is true from the earlier Yes, removal is false from the last No, and
        // nothing has been sent yet.
        assertTrue(usage, usage.contains("Photo Email: pics@example.com") && usage.contains("Display Photos: true")
                && usage.contains("Remove Photo After Send: false") && usage.contains("Total No. of Files Sent: 0"));

        phone.command("Last Backup", "Photo Options");
        // Hidden is listed only after Show Debug Info is answered Yes; its label shows the current
        // value in brackets.
        assertFalse(Phone.text(phone.waitFor("Photo Options")).contains("Hidden"));
        phone.choose("Photo Options", "Show Debug Info");
        phone.command("display debugging options", "Yes");
        phone.waitFor("Hidden (false)");
        phone.choose("Photo Options", "Hidden");
        phone.command("also send hidden files?", "Yes");
        assertTrue(Phone.text(phone.waitFor("Hidden (true)")).contains("Extensions (.jpg,.jpeg)"));
    }

    @Test
    public void aUserRootTypedAgainWithoutItsSlashKeepsItsCheckpoint() throws Exception {
        photo("root1/a.jpg", 1000000000000L);
        phone.start().register("5553003", "1234");
        // Storing the delivery and a root ending in a slash directly skips the destination
        // question before the first send.
        BupMIDlet.properties.store("PhotoDelivery", "server");
        BupMIDlet.properties.store("PhotoUserRoots", "root1/");
        phone.command("Last Backup", "Send Photos");
        phone.command("Use less secure HTTP instead?", "OK");
        phone.command("1 photo sent to website.", "OK");

        phone.command("Last Backup", "Photo Options");
        phone.choose("Photo Options", "Show Debug Info");
        phone.command("display debugging options", "Yes");
        phone.waitFor("File System Roots");
        javax.microedition.lcdui.Displayable options = phone.choose("Photo Options", "File System Roots");
        phone.command("Form: File System Roots", "OK");
        // The same root is typed again without its slash; the final send of 0 photos shows a.jpg
        // still counts as already sent.
        phone.type("List All User Roots", "root1");
        phone.command("List All User Roots", "Enter");
        phone.waitForNew(options, "Photo Options");
        phone.command("Photo Options", "Exit");
        sendPhotos("0 photos sent to website.");
    }
}
