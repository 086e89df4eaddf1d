/*
 * End-to-end tests of the contact jobs. Each test writes the phone's contacts file, registers
 * through the first-run screens, picks menu commands and answers dialogs through Phone. It then
 * checks what the SyncServer wrote under its data folder, the mails in its outbox or the rewritten
 * contacts file. The server prints to standard output, which is routed into log so tests can count
 * which contacts it asked for. startServer gives every test a new phone home and a new server, and
 * stopServer puts standard output back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.SyncServer;

/** The contact jobs through the app, against the sync server stand-in. */
public class ContactJobsTest {
    /**
     * Three vCard 2.1 entries with CRLF line ends. The server keys each one by its formatted name,
     * lowercased with the space removed, and these are the keys the assertions read.
     */
    static final String CONTACTS = "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:Ann Smith\r\nN:Smith;Ann;;;\r\n"
            + "TEL;CELL:5550001\r\nEMAIL:ann@example.com\r\nEND:VCARD\r\n"
            + "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:Bob Jones\r\nN:Jones;Bob;;;\r\nTEL;HOME:5550002\r\nEND:VCARD\r\n"
            + "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:Cy Young\r\nN:Young;Cy;;;\r\nTEL;WORK:5550003\r\n"
            + "ORG:Example Inc\r\nEND:VCARD\r\n";

    Phone phone;
    File data;
    SyncServer server;
    /**
     * Holds everything printed to standard output during a test; tests reset it just before the
     * step whose server lines they count.
     */
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    /**
     * The original stream, kept so stopServer can restore it.
     */
    PrintStream out = System.out;

    @Before
    public void startServer() throws Exception {
        phone = Phone.create("contacts");
        data = new File(phone.home, "server");
        // Redirected before the server starts so that its first lines land in log too; autoflush
        // keeps log current whenever it is read.
        System.setOut(new PrintStream(log, true));
        // The port matches Phone.SERVER_URL, which start writes into the descriptor; the server
        // keeps its files inside this phone's home.
        server = new SyncServer(18089, data);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
        // Restored only after stopping, so the server's last lines still go to log.
        System.setOut(out);
    }

    void contacts(String vcards) throws Exception {
        // Phone.create points pim.contacts.file at this file, so this is what the phone's contact
        // list reads.
        Files.write(new File(phone.home, "contacts.vcf").toPath(), vcards.getBytes("UTF-8"));
    }

    String contacts() throws Exception {
        return new String(Files.readAllBytes(new File(phone.home, "contacts.vcf").toPath()), "UTF-8");
    }

    Properties stored(String folder, String number) throws Exception {
        Properties properties = new Properties();
        // A missing file gives empty Properties, so a size of 0 covers both no backup at all and
        // an emptied one.
        File file = new File(data, folder + "/" + number + ".properties");
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }

    /** An account on the server, made as its first request would make it. */
    void account(String number, String pin, long created) throws Exception {
        Properties account = new Properties();
        account.setProperty("pin", pin);
        account.setProperty("created", "" + created);
        new File(data, "accounts").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(data, "accounts/" + number + ".properties"))) {
            account.store(out, null);
        }
    }

    /** Picks a menu command; the first network job of a start asks about plain HTTP. */
    void run(String command, boolean firstNetworkJob) throws Exception {
        // The menu's text holds "Last Backup", so this waits for the menu before picking.
        phone.command("Last Backup", command);
        if (firstNetworkJob) {
            phone.command("Use less secure HTTP instead?", "OK");
        }
    }

    String outbox() throws Exception {
        // With no outbox folder, listFiles returns null and the result is empty. Each mail adds
        // its file name, which carries the recipient, and then its body.
        StringBuilder all = new StringBuilder();
        File[] mails = new File(data, "outbox").listFiles();
        for (int i = 0; mails != null && i < mails.length; i++) {
            all.append(mails[i].getName()).append('\n').append(new String(Files.readAllBytes(mails[i].toPath()), "UTF-8"));
        }
        return all.toString();
    }

    @Test
    public void backupSendsOnlyNewOrChangedContacts() throws Exception {
        contacts(CONTACTS);
        phone.start().register("5551000", "1234");
        run("Backup", true);
        phone.command("Done! Contacts backed up successfully.", "OK");
        assertEquals(3, stored("backups", "5551000").size());
        // The menu's Last Backup line shows today's date once a backup has finished.
        assertTrue(Phone.text(phone.waitFor("Last Backup")).contains(StringUtils.currentDate()));

        contacts(CONTACTS.replace("5550002", "5550009"));
        log.reset();
        run("Backup", false);
        phone.command("Done! Contacts backed up successfully.", "OK");
        assertEquals(log.toString(), 1, log.toString().split("asked R ").length - 1);
        assertTrue(log.toString(), log.toString().contains("asked R bobjones"));
        assertTrue(stored("backups", "5551000").getProperty("bobjones").contains("5550009"));
        assertEquals(3, stored("backups", "5551000").size());
    }

    @Test
    public void fullBackupMakesTheServersBackupThePhonesList() throws Exception {
        contacts(CONTACTS);
        phone.start().register("5551001", "1234");
        run("Full Backup", true);
        phone.command("Done! Contacts backed up successfully.", "OK");
        Properties backup = stored("backups", "5551001");
        assertEquals(3, backup.size());
        assertTrue(backup.getProperty("annsmith").contains("5550001"));
        assertTrue(backup.getProperty("annsmith").contains("ann@example.com"));
        assertTrue(backup.getProperty("cyyoung").contains("Example Inc"));
    }

    @Test
    public void restorePutsTheBackupOnAnEmptiedPhone() throws Exception {
        contacts(CONTACTS);
        phone.start().register("5551002", "1234");
        run("Full Backup", true);
        phone.command("Done! Contacts backed up successfully.", "OK");
        contacts("");
        run("Restore", false);
        phone.command("Done! Contacts restored successfully.", "OK");
        String restored = contacts();
        assertTrue(restored, restored.contains("FN:Ann Smith") && restored.contains("TEL;CELL:5550001")
                && restored.contains("EMAIL:ann@example.com") && restored.contains("N:Jones;Bob;;;")
                && restored.contains("ORG:Example Inc"));
    }

    @Test
    public void emailBackupAsksPinAndAddressThenBacksUpAndMails() throws Exception {
        contacts(CONTACTS);
        phone.start().register("5551003", "1234");
        phone.start();
        run("Email Backup...", false);
        phone.type("Confirm with PIN", "1234");
        phone.command("Confirm with PIN", "Enter");
        phone.command("Use less secure HTTP instead?", "OK");
        phone.type("Email Address:", "me@example.com");
        phone.command("Email Address:", "Enter");
        phone.command("Email of current backup sent to me@example.com. The latest Backup contained 3 contacts.", "OK");
        String mail = outbox();
        assertTrue(mail, mail.contains("backup-to-me@example.com") && mail.contains("FN:Bob Jones"));

        run("Email Backup...", false);
        phone.command("me@example.com", "Enter");
        phone.waitFor("The latest Backup contained 3 contacts.");
    }

    @Test
    public void emailPreviousBackupWarnsAsksPinAndAddress() throws Exception {
        contacts(CONTACTS);
        phone.start().register("5551004", "1234");
        run("Full Backup", true);
        phone.command("Done!", "OK");
        phone.start("EmailWithoutBackup: true");
        run("Email Previous Backup...", false);
        phone.command("Email will only send the last backup", "OK");
        phone.type("Confirm with PIN", "1234");
        phone.command("Confirm with PIN", "Enter");
        phone.type("Email Address:", "old@example.com");
        phone.command("Email Address:", "Enter");
        phone.waitFor("Email of current backup sent to old@example.com. The latest Backup contained 3 contacts.");
        assertTrue(outbox().contains("backup-to-old@example.com"));
    }

    @Test
    public void removeBackupsDeletesTheAccountsBackup() throws Exception {
        contacts(CONTACTS);
        phone.start().register("5551005", "1234");
        run("Full Backup", true);
        phone.command("Done!", "OK");
        run("Remove Backups...", false);
        phone.command("This will remove ALL your backups", "REMOVE ALL");
        phone.command("All server backups deleted", "OK");
        assertEquals(0, stored("backups", "5551005").size());
        contacts("");
        run("Restore", false);
        phone.command("Done! Contacts restored successfully.", "OK");
        assertEquals("", contacts());
    }

    @Test
    public void wrongPinShowsInvalidPinAndTheRightOneResumes() throws Exception {
        contacts(CONTACTS);
        account("5551006", "1234", System.currentTimeMillis());
        phone.start().register("5551006", "9999");
        run("Backup", true);
        phone.type("Invalid PIN", "1234");
        phone.command("Invalid PIN", "Save");
        phone.command("Store PIN", "Yes");
        phone.command("Done! Contacts backed up successfully.", "OK");
        assertEquals(3, stored("backups", "5551006").size());
    }

    @Test
    public void expiredTrialShowsTheExpiredMessage() throws Exception {
        contacts(CONTACTS);
        account("5551007", "1234", System.currentTimeMillis() - SyncServer.TRIAL_MILLIS - 1000);
        phone.start().register("5551007", "1234");
        run("Backup", true);
        phone.waitFor("Your free trial has expired");
        assertEquals(0, stored("backups", "5551007").size());
    }

    @Test
    public void notifySendsAddressAndModelFromAPhoneWithoutPim() throws Exception {
        System.clearProperty("microedition.pim.version");
        phone.start().register("5551008", "1234");
        run("Backup", false);
        phone.command("cannot run on your phone", "OK");
        run("Notify", false);
        phone.type("Email Address:", "help+bup@example.com");
        phone.command("Email Address:", "Enter");
        phone.type("Phone make and model", "Acme X1 & X2=new");
        phone.command("Phone make and model", "Enter");
        phone.command("Thank you.", "OK");
        String message = outbox();
        assertTrue(message, message.contains("email: help+bup@example.com") && message.contains("phone: Acme X1 & X2=new")
                && message.contains("5551008"));
        assertFalse(Phone.text(phone.waitFor("Last Backup")).contains("[Backup]"));
    }

    @Test
    public void fragmentsGatherAndRestoredHashesAreKept() throws Exception {
        // Twenty-five cards, numbered 10 to 34, are backed up with RequestSize 300, so the backup
        // takes several requests, and all of them must arrive. After Restore the file holds 25
        // cards again, counted as the split parts minus the empty part before the first
        // BEGIN:VCARD.
        StringBuilder many = new StringBuilder();
        for (int i = 10; i < 35; i++) {
            many.append("BEGIN:VCARD\r\nVERSION:2.1\r\nFN:Person").append(i).append("\r\nN:Person").append(i)
                    .append(";;;;\r\nTEL;HOME:55500").append(i).append("\r\nEND:VCARD\r\n");
        }
        contacts(many.toString());
        phone.start("RequestSize: 300").register("5551009", "1234");
        run("Full Backup", true);
        phone.command("Done! Contacts backed up successfully.", "OK");
        assertEquals(25, stored("backups", "5551009").size());
        contacts("");
        run("Restore", false);
        phone.command("Done! Contacts restored successfully.", "OK");
        assertEquals(25, contacts().split("BEGIN:VCARD").length - 1);
        // the restored contacts' hashes came back with 'H', so a backup asks for none of them
        log.reset();
        run("Backup", false);
        phone.command("Done! Contacts backed up successfully.", "OK");
        assertFalse(log.toString(), log.toString().contains("asked R"));
    }

    @Test
    public void restoreMergesChangedContactsInThePhonesOrder() throws Exception {
        contacts(CONTACTS);
        phone.start().register("5551010", "1234");
        run("Full Backup", true);
        phone.command("Done!", "OK");
        contacts(CONTACTS.replace("5550001", "5559991").replace("5550003", "5559993"));
        run("Restore", false);
        phone.command("Done! Contacts restored successfully.", "OK");
        String merged = contacts();
        assertTrue(merged, merged.contains("5550001") && merged.contains("5550003") && !merged.contains("555999"));
        assertEquals(3, merged.split("BEGIN:VCARD").length - 1);
    }

    @Test
    public void backupKeepsNonAsciiContactsWholeAndSeesChangesAtTheirEnd() throws Exception {
        String zoe = "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:Zo\u00eb Bront\u00eb\r\nN:Bront\u00eb;Zo\u00eb;;;\r\n"
                + "NOTE:Caf\u00e9 M\u00fcller\r\nTITLE:Chef de caf\u00e9\r\nEND:VCARD\r\n";
        contacts(CONTACTS + zoe);
        phone.start().register("5551011", "1234");
        run("Backup", true);
        phone.command("Done! Contacts backed up successfully.", "OK");
        String stored = stored("backups", "5551011").getProperty("zobront");
        assertTrue(stored, stored.endsWith("Caf\u00e9 M\u00fcller\u001E116\u001F0\u001FChef de caf\u00e9"));

        contacts(CONTACTS + zoe.replace("Chef de caf\u00e9", "Chef de caf\u00e8"));
        log.reset();
        run("Backup", false);
        phone.command("Done! Contacts backed up successfully.", "OK");
        assertTrue(log.toString(), log.toString().contains("asked R zobront"));
        assertTrue(stored("backups", "5551011").getProperty("zobront").endsWith("Chef de caf\u00e8"));
    }

    @Test
    public void firstBackupLeavesAContactNamedLikeItsTestContact() throws Exception {
        String namesake = "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:buptestonly lastname\r\nN:lastname;buptestonly;;;\r\n"
                + "TEL;WORK:5550123\r\nEND:VCARD\r\n";
        contacts(CONTACTS + namesake);
        phone.start().register("5551012", "1234");
        run("Backup", true);
        phone.command("Done! Contacts backed up successfully.", "OK");
        String left = contacts();
        assertTrue(left, left.contains("TEL;WORK:5550123") && !left.contains("5555551212"));
        assertEquals(4, left.split("BEGIN:VCARD").length - 1);
    }

    @Test
    public void anUnreachableFirstServerIsPassedOver() throws Exception {
        contacts(CONTACTS);
        phone.start("ServerURLs: http://localhost:1/sync/," + Phone.SERVER_URL).register("5551013", "1234");
        run("Backup", true);
        phone.command("Done! Contacts backed up successfully.", "OK");
        assertEquals(3, stored("backups", "5551013").size());
    }
}
