/*
 * Lets the user choose when the application next wakes up and registers that as a push-registry
 * alarm for the BupMIDlet class. performTask shows the choice list, turns the choice into an
 * absolute time in milliseconds and returns either the choice index or a negative failure code.
 * showResult turns each of those codes into a message, followed by the menu. status records how
 * far the registration got and is the text shown for code -5. initialize, reset and
 * updateHandsetProperties do nothing here.
 */
import java.util.Date;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.AlertType;

/**
    Lets the user register a one-time alarm through the push registry that
    wakes the application up again as a reminder to perform a backup.
*/
public final class SchedulerScreen extends NetworkTask {

    public String getTitle() {
        return BupMIDlet.properties.getStringOrDefault("SchedulerTitle", "Schedule");
    }

    public String getProcessingText() {
        return BupMIDlet.properties.getStringOrDefault("SchedulerProgress", "Scheduling...");
    }

    public void initialize(String requiredPin) {
    }

    public void reset() {
    }

    public void updateHandsetProperties(String pin) throws ErrorCodeException {
    }

    public SchedulerScreen(BupMIDlet midlet) {
        super(midlet);
    }

    public void showResult(int statusCode) {
        // Codes: -2 goes straight back to the menu, -1 means permission was refused, 0 to 3 are
        // the chosen entries, -3 means the class was not found, -4 means alarms are not supported
        // and -5 is any other failure. Codes below -5 reach the last branch.
        if (statusCode == -2) {
            // menu
            midlet.setMenu();
        } else if (statusCode == -1) {
            BupMIDlet.showMessageFollowedByMenu(BupMIDlet.properties.getStringOrDefault("SchedulerUnalteredText",
                    "Cancelled. Schedule unaltered."), AlertType.INFO);
        } else if (statusCode >= 0) {
            // Code 0 keeps the not-scheduled text, because the Never choice clears the alarm
            // rather than setting one.
            String main = BupMIDlet.properties.getStringOrDefault("SchedulerNotText", "Application not scheduled.");
            if (statusCode == 1) {
                main = BupMIDlet.properties.getStringOrDefault("Scheduler24Text", "Alarm will ring in 24 hrs.");
            } else if (statusCode == 2) {
                main = BupMIDlet.properties.getStringOrDefault("Scheduler7Text", "Alarm will ring in 7 days.");
            } else if (statusCode == 3) {
                main = BupMIDlet.properties.getStringOrDefault("Scheduler2Text", "Alarm will ring in 2 minutes.");
            }
            // The one-time notice is appended to every non-negative result, including Never.
            main += BupMIDlet.properties.getStringOrDefault("SchedulerNoticeText",
                    "\n\nNote: this function activates a one-time alarm to remind you to perform a backup.\n\nAfter the alarm, you must re-schedule again.");
            BupMIDlet.showMessageFollowedByMenu(main, AlertType.INFO);
        } else if (statusCode == -3) {
            BupMIDlet.showMessageFollowedByMenu(BupMIDlet.properties.getStringOrDefault("SchedulerNotInstalledText",
                    "Application not installed correctly. Please run manually."), AlertType.ERROR);
        } else if (statusCode == -4) {
            BupMIDlet.showMessageFollowedByMenu(BupMIDlet.properties.getStringOrDefault("SchedulerNaText",
                    "Application cannot be woken up automatically on this device. Please run manually."), AlertType.WARNING);
        } else if (statusCode == -5) {
            BupMIDlet.showMessageFollowedByMenu(status, AlertType.WARNING);
        } else {
            BupMIDlet.showMessageFollowedByMenu(BupMIDlet.properties.getStringOrDefault("SchedulerNoText",
                    "This phone does not support acess to Contacts, cannot schedule."), AlertType.ERROR);
        }
    }

    public int performTask() throws Exception {
        status = "";
        // The two-minute test entry exists only in debug builds, so index 3 can be chosen only
        // then.
        String[] labels = BupMIDlet.isDebug
            ? new String[4] : new String[3];
        labels[0] = BupMIDlet.properties.getStringOrDefault("SchedulerNeverText", "Never");
        labels[1] = BupMIDlet.properties.getStringOrDefault("Scheduler24HoursText", "24 Hours");
        labels[2] = BupMIDlet.properties.getStringOrDefault("Scheduler7DaysText", "7 Days");
        if (BupMIDlet.isDebug) {
            labels[3] = BupMIDlet.properties.getStringOrDefault("Scheduler2MinsText", "Every 2 minutes (testing)");
        }
        int userChoice = ChoiceDialog.choose(
            BupMIDlet.properties.getStringOrDefault("SchedulerNextText", "Next Alarm/Wake-Up"), labels, null, null, null);
        status = "choice " + userChoice;
        // A negative choice means the dialog was cancelled, and it maps to -2, which shows no
        // message.
        if (userChoice < 0) {
            status = "cancelled";
            return -2;
        } else {
            try {
                // The default covers choice 1. 1000 * 60 * 60 * 24 = 86,400,000 ms, and times 7
                // gives 604,800,000, which still fits in an int before it is added to the long
                // time.
                long alarm = (new Date()).getTime() + (1000 * 60 * 60 * 24); // +24 hrs
                if (userChoice == 0) {
                    // Time 0 is passed for Never; the push registry treats 0 as removing any
                    // pending alarm.
                    alarm = 0; // never
                } else if (userChoice == 2) {
                    alarm = (new Date()).getTime() + (1000 * 60 * 60 * 24 * 7); // +7 days
                } else if (userChoice == 3) {
                    alarm = (new Date()).getTime() + (1000 * 60 * 2); // +2 mins
                }
                status = "calling push";
                // registerAlarm throws ClassNotFoundException when the named class cannot be
                // found, ConnectionNotFoundException when the device cannot wake applications, and
                // SecurityException when the user does not allow it. Each of these maps to its own
                // code below.
                PushRegistry.registerAlarm("BupMIDlet", alarm);
                status = "called push";
            } catch (ClassNotFoundException ee) {
                status = "Could not find Midlet class BupMIDlet for wake up";
                return -3; // "Application not installed correctly. Please run manually."
            } catch (javax.microedition.io.ConnectionNotFoundException eee) {
                status = "Application cannot be woken up";
                return -4; // "Application cannot be woken up automatically on this device. Please run manually."
            } catch (SecurityException ignore) {
                // status stays at "calling push" in this case.
                return -1; // user did not permit
            } catch (Exception e) {
                status = "Application cannot schedule: " + e.getMessage();
                return -5;
            }
            // On success the choice index is returned, so showResult picks its message by that
            // index.
            return userChoice;
        }

    }

    /**
     * status is null until performTask first runs.
     */
    public String status = null;

}
