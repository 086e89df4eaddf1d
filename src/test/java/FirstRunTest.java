/*
 * Walks the first-run screens and rejects each bad input in turn: an empty number, mismatched PINs
 * and a two-digit PIN. It then accepts valid input and checks the menu's phone number, its
 * commands and the stored referral code. A second start must go straight to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirstRunTest {
    @Test
    public void firstRunAsksNumberCodeAndPinThenShowsMenu() throws Exception {
        Phone phone = Phone.create("first-run").start();
        phone.command("To start", "Done");
        phone.command("Enter Your Phone Number", "Save");
        // Saving with no number typed shows the empty-number alert, and Done returns to the number
        // screen.
        phone.waitFor("Number cannot be empty!");
        phone.command("Number cannot be empty!", "Done");
        phone.type("Enter Your Phone Number", "5551234");
        phone.command("Enter Your Phone Number", "Save");
        phone.command("Referral Code", "Next");
        phone.type("Please choose a PIN", "1234");
        phone.command("Please choose a PIN", "Next");
        phone.type("Confirm PIN", "4321");
        phone.command("Confirm PIN", "Save");
        phone.command("PINs don't match!", "Done");
        phone.type("Please choose a PIN", "12");
        phone.command("Please choose a PIN", "Next");
        phone.command("PINs must be 4 digits long", "Done");
        phone.type("Please choose a PIN", "1234");
        phone.command("Please choose a PIN", "Next");
        phone.type("Confirm PIN", "1234");
        phone.command("Confirm PIN", "Save");
        phone.command("Store PIN", "Yes");
        String menu = Phone.text(phone.waitFor("Last Sent Photo"));
        assertTrue(menu, menu.contains("Phone # 5551234"));
        for (String command : new String[] {"Backup", "Full Backup", "Restore", "Send Photos", "Photo Options",
                "Snapshot", "Clear PIN", "Email Backup...", "Remove Backups...", "Reminder", "Help", "Exit"}) {
            assertTrue(command + " in " + menu, menu.contains("[" + command + "]"));
        }
        // Next on the referral screen with nothing typed stores "0000".
        assertEquals("0000", BupMIDlet.properties.getString("ReferralCode"));

        // a later start with everything stored goes from the splash to the menu
        phone.start();
        menu = Phone.text(phone.waitFor("Last Sent Photo"));
        assertTrue(menu, menu.contains("Phone # 5551234"));
    }
}
