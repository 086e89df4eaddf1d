import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: starts BupMIDlet headless in this JVM, as MicroEmulator runs it, and acts on it as
 * a user does, through the emulator's DisplayAccess (commands and key presses).
 */
public final class Phone {
    public static final String SERVER_URL = "http://localhost:18089/sync/";

    /** The phone's home: its file system (.microemulator/filesystem) and record stores. */
    public final File home;

    private Phone(File home) {
        this.home = home;
    }

    /** Sets up a phone with PIM, FileConnection and a jpeg camera in a new folder. */
    public static Phone create(String name) {
        File home = new File("target/phones/" + name + "-" + System.nanoTime()).getAbsoluteFile();
        new File(home, ".microemulator/filesystem/root1").mkdirs();
        System.setProperty("microedition.configuration", "CLDC-1.1");
        System.setProperty("microedition.profiles", "MIDP-2.0");
        System.setProperty("microedition.pim.version", "1.0");
        System.setProperty("microedition.io.file.FileConnection.version", "1.0");
        System.setProperty("video.snapshot.encodings", "encoding=jpeg");
        System.setProperty("pim.contacts.file", new File(home, "contacts.vcf").getPath());
        return new Phone(home);
    }

    /** Starts the MIDlet as a handset does, with the descriptor's properties plus the given ones. */
    public Phone start(String... extraProperties) throws Exception {
        System.setProperty("user.home", home.getPath());
        File jad = new File(home, "bup.jad");
        StringBuilder text = new StringBuilder(new String(
                java.nio.file.Files.readAllBytes(new File("src/main/midlet/MANIFEST.MF").toPath()), "UTF-8")
                .replace("http://localhost:18080/sync/", SERVER_URL));
        for (String property : extraProperties) {
            text.append(property).append('\n');
        }
        java.nio.file.Files.write(jad.toPath(), text.toString().getBytes("UTF-8"));
        // a new launch in this JVM starts from the class state of a new one
        BupMIDlet.init = false;
        BupMIDlet.cachedAppName = null;
        BupMIDlet.pinEntered = false;
        BupMIDlet.pinVerified = false;
        BupMIDlet.autorun = 0;
        BupMIDlet.autorunPending = false;
        NetworkTask.protocolConfigured = false;
        NetworkTask.handsetConfigured = false;
        NetworkTask.handsetPropertiesSet = false;
        Field cookie = NetworkTask.class.getDeclaredField("sessionCookie");
        cookie.setAccessible(true);
        cookie.set(null, null);
        Field emulatorHome = org.microemu.app.Config.class.getDeclaredField("meHome");
        emulatorHome.setAccessible(true);
        emulatorHome.set(null, new File(home, ".microemulator"));
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
            "--propertiesjad", jad.getPath(), "--impl", "org.microemu.cldc.file.FileSystem", "--impl", "stubs.FileSpace", "--impl", "stubs.AlarmRegistry", "BupMIDlet"});
        // as PhotoOptions' static initializer sets it when a launch loads the class
        PhotoOptions.serverDeliveryEnabled = BupMIDlet.properties.getBoolean("PhotoOptionsDeliveryServer");
        // as HelpScreen's static initializer sets it; the Help job hides the slot when it is not shown
        HelpScreen.helpTitles[HelpScreen.helpTitles.length - 1] = "Phone Info";
        return this;
    }

    public File file(String path) {
        return new File(home, ".microemulator/filesystem/" + path);
    }

    public DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public Displayable current() {
        return display().getCurrent();
    }

    /** Waits until the current screen's text holds the given text, and returns that screen. */
    public Displayable waitFor(String wanted) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            if (d != null && text(d).contains(wanted)) {
                return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Waited for \"" + wanted + "\", the screen shows: " + text(current()));
    }

    /** Waits for a screen other than the one given, whose text holds the given text. */
    public Displayable waitForNew(Displayable old, String wanted) throws Exception {
        Displayable d = waitFor(wanted);
        while (d == old || !text(d).contains(wanted)) {
            Thread.sleep(50);
            d = current();
        }
        return d;
    }

    /** Picks the command with this label on the current screen, after waiting for the text. */
    public void command(String screenText, String label) throws Exception {
        Displayable d = waitFor(screenText);
        for (Command c : commands(d)) {
            if (c.getLabel().equals(label)) {
                act(c, d);
                return;
            }
        }
        if (d instanceof Alert && ("Done".equals(label) || "OK".equals(label))) {
            act(Alert.DISMISS_COMMAND, d);
            return;
        }
        throw new AssertionError("No command " + label + " on " + text(d));
    }

    /**
     * Fires the command, again while the screen stays as it was: the app's dialogs show their
     * screen before they wait for the answer, and an answer given in between is not seen.
     */
    private void act(Command c, Displayable d) throws Exception {
        String before = text(d);
        for (int attempt = 0; attempt < 5; attempt++) {
            display().commandAction(c, d);
            long end = System.currentTimeMillis() + 1500;
            while (System.currentTimeMillis() < end) {
                if (current() != d || !text(d).equals(before)) {
                    return;
                }
                Thread.sleep(20);
            }
        }
    }

    /** Types on the current screen: key presses on a canvas, the text of a text box. */
    public void type(String screenText, String input) throws Exception {
        Displayable d = waitFor(screenText);
        if (d instanceof TextBox) {
            ((TextBox) d).setString(input);
        } else {
            for (char c : input.toCharArray()) {
                display().keyPressed(c);
            }
            settle();
        }
    }

    /** Waits until the emulator's event queue has handled what was put in it so far. */
    public void settle() throws Exception {
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        done.await(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Chooses an entry of the current list by its text; returns the list. */
    public Displayable choose(String screenText, String entry) throws Exception {
        while (!(waitFor(screenText) instanceof javax.microedition.lcdui.List)) {
            Thread.sleep(50);
        }
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).startsWith(entry)) {
                list.setSelectedIndex(i, true);
                // what the select key fires on an implicit list
                Field select = javax.microedition.lcdui.List.class.getDeclaredField("selCommand");
                select.setAccessible(true);
                act((Command) select.get(list), list);
                return list;
            }
        }
        throw new AssertionError("No entry " + entry + " in " + text(list));
    }

    /** The first-run flow: number, referral code, PIN twice, PIN stored. Ends on the menu. */
    public Phone register(String number, String pin) throws Exception {
        answerFirstRun(number, pin);
        waitFor("Last Backup");
        return this;
    }

    /** The first-run screens, up to the answer to the store-PIN question. */
    public void answerFirstRun(String number, String pin) throws Exception {
        command("To start", "Done");
        type("Enter Your Phone Number", number);
        command("Enter Your Phone Number", "Save");
        command("Referral Code", "Next");
        type("Please choose a PIN", pin);
        command("Please choose a PIN", "Next");
        type("Confirm PIN", pin);
        command("Confirm PIN", "Save");
        command("Store PIN", "Yes");
    }

    public static List<Command> commands(Displayable d) throws Exception {
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        return new ArrayList<Command>((Vector<Command>) getCommands.invoke(d));
    }

    /** What a user reads on the screen: titles, texts, items, list entries and command labels. */
    public static String text(Displayable d) throws Exception {
        if (d == null) {
            return "<nothing>";
        }
        StringBuilder sb = new StringBuilder(d.getClass().getName()).append(": ").append(d.getTitle());
        if (d instanceof Alert) {
            sb.append(" | ").append(((Alert) d).getString());
        } else if (d instanceof Form) {
            Form form = (Form) d;
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                sb.append(" | ").append(item.getLabel());
                if (item instanceof StringItem) {
                    sb.append(" ").append(((StringItem) item).getText());
                }
            }
        } else if (d instanceof TextBox) {
            sb.append(" | ").append(((TextBox) d).getString());
        } else if (d instanceof javax.microedition.lcdui.List) {
            javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) d;
            for (int i = 0; i < list.size(); i++) {
                sb.append(" | ").append(list.getString(i));
            }
        }
        for (Field f : d.getClass().getFields()) {
            if (d instanceof Canvas && f.getType() == String.class) {
                sb.append(" | ").append(f.get(d));
            }
        }
        for (Command c : commands(d)) {
            sb.append(" [").append(c.getLabel()).append("]");
        }
        return sb.toString();
    }
}
