/*
 * Checks that each Reminder choice sets, moves or clears the alarm the AlarmRegistry from stubs
 * keeps under BupMIDlet, and that a stored Autorun value starts an action when the app launches.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import stubs.AlarmRegistry;
import stubs.SyncServer;

/** Reminder with the alarm registry stand-in, and Autorun. */
public class ReminderTest {
    @Test
    public void reminderRegistersTheChosenAlarm() throws Exception {
        Phone phone = Phone.create("reminder").start().register("5555000", "1234");
        phone.command("Last Backup", "Reminder");
        phone.choose("Next Alarm/Wake-Up", "24 Hours");
        phone.command("Alarm will ring in 24 hrs.", "OK");
        // wanted is taken after the alarm was set, so the one-minute tolerance of 60000 ms covers
        // the time the screens took.
        long wanted = System.currentTimeMillis() + 24L * 60 * 60 * 1000;
        assertTrue(Math.abs((Long) AlarmRegistry.alarms.get("BupMIDlet") - wanted) < 60000);

        phone.command("Last Backup", "Reminder");
        phone.choose("Next Alarm/Wake-Up", "7 Days");
        phone.command("Alarm will ring in 7 days.", "OK");
        // Seven days from now lie six days past wanted, well over the five-day bound.
        assertTrue((Long) AlarmRegistry.alarms.get("BupMIDlet") - wanted > 5L * 24 * 60 * 60 * 1000);

        phone.command("Last Backup", "Reminder");
        phone.choose("Next Alarm/Wake-Up", "Never");
        phone.command("Application not scheduled.", "OK");
        assertNull(AlarmRegistry.alarms.get("BupMIDlet"));
    }

    @Test
    public void aStoredAutorunStartsItsActionAtLaunch() throws Exception {
        Phone phone = Phone.create("autorun");
        // a negative id runs once, after the PIN question of the first run
        phone.start("Autorun: -11").answerFirstRun("5555001", "1234");
        phone.command("Help Choices", "Exit");
        phone.waitFor("Last Backup");
        // After its one run the autorun has set the stored value back to 0.
        assertEquals("0", BupMIDlet.properties.getString("Autorun"));

        // Photo Options' Autostart makes Send Photos start at launch
        SyncServer server = new SyncServer(18089, new File(phone.home, "server"));
        // The server uses port 18089 like PhotoTest, and the finally block stops it even when an
        // assertion fails.
        server.start();
        try {
            Files.write(phone.file("root1/a.jpg").toPath(), new byte[] {1, 2, 3});
            BupMIDlet.properties.store("PhotoDelivery", "server");
            phone.command("Last Backup", "Photo Options");
            phone.command("Use less secure HTTP instead?", "OK");
            phone.choose("Photo Options", "Autostart");
            phone.command("Form: Autostart", "Yes");
            phone.waitFor("Autostart (On)");
            phone.command("Autostart (On)", "Exit");
            // This second start passes no properties, so the stored Autorun alone sends the photo,
            // and its value stays 13 afterwards.
            phone.start();
            phone.command("1 photo sent to website.", "OK");
            assertEquals("13", BupMIDlet.properties.getString("Autorun"));
        } finally {
            server.stop();
        }
    }
}
