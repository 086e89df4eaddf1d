/*
 * Runs the email request as a network task: initialize shows a one-time warning, confirms the PIN
 * and passes it to the base class, then performTask configures the email and calls sendEmail,
 * keeping the returned text in lastResult so getResultText can build the result message from it.
 */
import java.io.IOException;

final public class EmailScreen extends NetworkTask
{
    public String recipients = null;
    public String lastResult = "";

    public EmailScreen(BupMIDlet bupMIDlet)
    {
	super(bupMIDlet);
    }

    public String getUnknownText()
    {
	return BupMIDlet.properties.getStringOrDefault("EmailTitle", "Email");
    }

    public String getProcessingText()
    {
	return BupMIDlet.properties.getStringOrDefault("EmailProgress", "Emailing server backup...");
    }

    public String getResultText(int result)
    {
	return getEmailResultMessage(result, lastResult);
    }

    public void initialize(String requiredPin) throws UserCancelledException,ErrorCodeException, IOException
    {
	// Cleared first so a cancelled or failed run never shows reply text left over from an earlier
	// run.
	lastResult = "";

	// The warning appears only while the stored flag is false; cancelling throws before the flag
	// is stored, so the warning comes back on the next attempt.
	if (BupMIDlet.properties.getBoolean("EmailWarningMessage") == false)
	{
	    boolean ok = ConfirmDialog.confirm(BupMIDlet.properties.getStringOrDefault("EmailWarningTitle", "Email Warning"), 
					       BupMIDlet.properties.getStringOrDefault("EmailWarningExplanation",
									      "Note: Email will only send the last backup performed to your email address. You should use the Backup function at least once before using this email function.\n\nPress cancel to go back to the main menu or OK to continue and send your latest backup."),
	    null, "", ""					       							      
	    );
	    if (ok == false)
	    {
		throw new UserCancelledException("User cancelled while reading email warning prompt");		
	    }

	    // Once the user accepts, don't show the warning again
	    BupMIDlet.properties.store("EmailWarningMessage", "true");
	}

	String password = super.confirmPin();

	super.initialize(password);
    }

    public void updateHandsetProperties(String pin) throws ErrorCodeException
    {
    }

    public int performTask() throws Exception
    {
	// Email sends the last backup stored on the server
	NetworkTask.configureEmail(this, "Email", "email", recipients);
	lastResult = sendEmail(recipients);

	// Always zero; failures reach the caller as exceptions from configureEmail or sendEmail.
	return 0;
    }
}
