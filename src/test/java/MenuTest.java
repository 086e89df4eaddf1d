/*
 * Menu jobs driven through Phone on a registered phone: the help pages with their Next step, and
 * the Phone Info entry, shown only with HelpShowInfo. It also covers the ChoiceDialog's handling
 * of an early answer, removing the stored PIN and closing the record store on exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.pim.ContactList;

import org.junit.Test;

/** Help, Clear PIN and Exit from the menu. */
public class MenuTest {
    @Test
    public void helpShowsPagesStepsWithNextAndReturns() throws Exception {
        Phone phone = Phone.create("help").start().register("5552000", "1234");
        phone.command("Last Backup", "Help");
        phone.choose("Help Choices", "About");
        phone.waitFor("This is Bup version 1.0.0");
        phone.command("This is Bup version", "Next");
        phone.waitFor("If you lose your phone, we still have your numbers.");
        phone.command("If you lose your phone", "Done");
        String list = Phone.text(phone.waitFor("Help Choices"));
        // Without HelpShowInfo the last help slot is left out of the list.
        assertFalse(list, list.contains("Phone Info"));
        phone.command("Help Choices", "Exit");
        phone.waitFor("Last Backup");
    }

    @Test
    public void phoneInfoReportsTheContactListAndClosesIt() throws Exception {
        Phone phone = Phone.create("phone-info").start("HelpShowInfo: true").register("5552003", "1234");
        // Comparing this count with the one after the page shows that Phone Info closed the
        // contact list it opened.
        int open = ContactList.openLists;
        phone.command("Last Backup", "Help");
        phone.choose("Help Choices", "Phone Info");
        phone.waitFor("List 0: Contacts, Supports: N FN");
        assertEquals(open, ContactList.openLists);
        phone.command("List 0: Contacts", "Done");
        phone.command("Help Choices", "Exit");
        phone.waitFor("Last Backup");
    }

    /** The user picks before the asking thread has started to wait: the answer still counts. */
    @Test(timeout = 30000)
    public void aChoiceMadeBeforeTheDialogWaitsIsTaken() throws Exception {
        Phone phone = Phone.create("early-choice").start();
        phone.waitFor("To start");
        // The null middle entry is left out of the list, so list index 1 is "Third", and
        // showAndWait returns its index in the array, 2. The value -2 marks that no answer
        // arrived.
        final ChoiceDialog dialog = new ChoiceDialog("Pick one", new String[] {"First", null, "Third"}, "", "", null);
        final int[] chosen = {-2};
        Thread asking = new Thread() {
            public void run() {
                chosen[0] = dialog.showAndWait();
            }
        };
        // Holding the dialog's monitor while the screen appears and the pick is made keeps the
        // asking thread out of any synchronized part of showAndWait until commandAction has run.
        // The answer therefore comes before the wait starts.
        synchronized (dialog) {
            asking.start();
            phone.waitFor("Pick one");
            dialog.list.setSelectedIndex(1, true);
            dialog.commandAction(dialog.selectCommand, dialog.list);
        }
        asking.join();
        assertEquals(2, chosen[0]);
    }

    @Test
    public void clearPinRemovesTheStoredPin() throws Exception {
        Phone phone = Phone.create("clear-pin").start().register("5552001", "1234");
        phone.command("Last Backup", "Clear PIN");
        phone.command("PIN removed", "OK");
        assertFalse(Phone.text(phone.waitFor("Last Backup")).contains("[Clear PIN]"));
        // The menu loses Clear PIN and the property is gone, so a restart must ask for the PIN
        // again.
        assertNull(BupMIDlet.properties.getString("PIN"));
        // the next start asks for the PIN again
        phone.start();
        phone.waitFor("Please enter PIN");
    }

    @Test
    public void exitClosesTheRecordStore() throws Exception {
        Phone phone = Phone.create("exit").start().register("5552002", "1234");
        phone.command("Last Backup", "Exit");
        // Exit leaves the record store field null, and the next start still shows the number, so
        // the stored data survived the close.
        assertNull(BupMIDlet.properties.recordStore);
        phone.start().waitFor("Phone # 5552002");
    }
}
