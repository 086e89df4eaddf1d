/*
 * Deletes every server backup after the user confirms and gives a PIN. initialize shows a
 * confirmation dialog, stores the PIN from confirmPin in pin, then hands it to the superclass
 * initialize. performTask later sends a "delete" request carrying that same PIN, so initialize
 * must run first. Declining throws UserCancelledException with code -2.
 */
import java.io.IOException;

/**
 * Deletes all of the user's backups from the server.
 */
public final class DeleteServerBackupsTask extends NetworkTask {
	public String pin = null;


	/**
	 * Construct a DeleteServerBackups task.
	 */
	public DeleteServerBackupsTask(BupMIDlet parent) {
		super(parent);
	}

	public String getUnknownText() {
		return BupMIDlet.properties.getStringOrDefault( "DeleteTitle", "Delete All Backups");
	}

	public String getProcessingText() {
		return BupMIDlet.properties.getStringOrDefault( "DeleteProgress", "Deleting all server backups...");
	}

	/**
	 * Zero means success and negative codes give empty text; a positive code is appended, so rc 5
	 * ends "...due to code 5."
	 */
	public String getResultText(int rc) {
		if (rc == 0) {
			return BupMIDlet.properties.getStringOrDefault( "DeleteFinishedText", "All server backups deleted");
		} else if (rc < 0) {
			return "";
		} else {
			return BupMIDlet.properties.getStringOrDefault( "DeleteErrorCodeText", "Could not delete backups due to code")+ " "+rc+".";
		}
	}

	public void updateHandsetProperties(String pin) throws ErrorCodeException {
		// do nothing.
	}

	public void initialize(String requiredPin) throws UserCancelledException, ErrorCodeException, IOException {

		// The empty cancel label makes ConfirmDialog use its default cancel text, so both buttons
		// appear.
		boolean confirmed = ConfirmDialog.confirm(BupMIDlet.properties.getStringOrDefault( "DeletePromptTitle", "Delete from Server?"), BupMIDlet.properties.getStringOrDefault( "DeletePromptText", "This will remove ALL your backups and photos from the server."), null,
		BupMIDlet.properties.getStringOrDefault( "DeletePromptRemoveAll", "REMOVE ALL"), "");

		if (confirmed) {
			// Prompt for the PIN.
			pin = confirmPin();

			super.initialize(pin);
		} else {
			throw new UserCancelledException(-2, "Cancelled entering pin for delete server backups");
		}

	}

	public int performTask() throws Exception {
		BupMIDlet.setProgressStatus(BupMIDlet.properties.getStringOrDefault( "DeleteSendingProgress", "Sending delete request..."));
		makeHttpRequest("delete", "", true, -1, -1, null, null, 0, 0, -1, -1, -1, true, pin, false);

		return 0;
	}

}
