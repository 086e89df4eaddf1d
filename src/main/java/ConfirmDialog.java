import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * Provides a dialog form with an affirmative and a negative prompt button. The user can choose to answer yes or no
 * to the prompt. The calling thread waits until the dialog panel is dismissed.
 */
public final class ConfirmDialog implements ItemCommandListener, CommandListener {

	public Form form;
	/**
	 * Stays false unless OK is pressed. Cancel and an interrupted wait both give false.
	 */
	public boolean confirmed = false;
	/**
	 * Set by commandAction, so an answer given before showAndWait waits is not lost.
	 */
	public boolean answered = false;
	public Displayable returnTo;
	public Command okCommand = null;
	public Command cancelCommand = null;

	/**
	 * Loads a text dialog.
	 *
	 * @param caption The prompt for input
	 * @param help Help text for the user
	 * @param returnTo Return to this screen
	 * @param customOKText Label of the <em>save</em> button (pass null for no save button).
	 * @param customCancelText Label of the <em>cancel</em> button (pass null for no cancel button).
	 * @return true if OK was pressed.
	 */
	public static boolean confirm(String caption, String help, Displayable returnTo, String customOKText,
			String customCancelText) {
		// load the dialog
		ConfirmDialog dialog = new ConfirmDialog(caption, help, returnTo, customOKText, customCancelText);
		return dialog.showAndWait();
	}

	/*
	 * Construct a confirmation to prompt for user input. The ConfirmDialog can be customised to allow setting the
	 * affirmative (default label=OK) and/or negative (default label=Cancel).
	 */
	private ConfirmDialog(String prompt, String help, Displayable returnTo, String customOKText, String customCancelText)
	{
		// sanity check
		if (customOKText == null && customCancelText == null) {
			// At least one command is needed, or the form could never be dismissed and showAndWait
			// would wait forever.
			throw new IllegalArgumentException("Confirmation.Confirmation: " + "one of the affirmative or negative buttons must be non-null");
		}

		// store the information
		this.returnTo = returnTo;
		// Captured before the form is shown, so showAndWait goes back to the screen that was
		// current at construction time.
		if( this.returnTo == null ) 
			this.returnTo = BupMIDlet.display.getCurrent();
		
		// For both labels, an empty string means the configured default label and null means no
		// button.
		if (customOKText != null && customOKText.length() == 0) {
			customOKText = BupMIDlet.properties.getStringOrDefault("ConfirmOkText", "OK");
		}

		if (customCancelText != null && customCancelText.length() == 0) {
			customCancelText = BupMIDlet.properties.getStringOrDefault("ConfirmCancelText", "Cancel");
		}

		// create the buttons
		if(customOKText != null) {
			okCommand = new Command(customOKText, Command.SCREEN, 1);
		}
		if (customCancelText != null) {
			cancelCommand = new Command(customCancelText, Command.CANCEL, 2);
		}

		// load the dialog
		form = new Form(prompt);
		form.append(help);
		if (customOKText != null) {
			form.addCommand(okCommand);
		}
		if (customCancelText != null) {
			form.addCommand(cancelCommand);
		}
		form.setCommandListener(this);
	}

	/*
	 * Show the dialog, then synchronize a 'wait' until the dialog is dismissed and the result code is set, then return
	 * the result. If the thread is interrupted, return NO, just as if the user said "No".
	 */
	private boolean showAndWait() {

		// show the dialog
		BupMIDlet.display.setCurrent(form);

		// now close the dialog when the action is complete
		synchronized (this) {
			try {
				// Ends once commandAction has answered, or on interruption, and returns
				// whatever confirmed holds at that point.
				while (!answered) {
					wait();
				}
			} catch (InterruptedException e) {
				// drop through if stopped
			}
		}

		// restore the original screen
		try {
			if (returnTo != null) {
				BupMIDlet.display.setCurrent(returnTo);
			}
		} catch (Exception e) {
			// Do nothing 
		}
		// return the result
		return confirmed;
	}

	/**
	 * Handles the user's response to the form dialog.
	 */
	public void commandAction(Command c, Displayable d) {
		synchronized (this) {
			// set the result code
			if (c == okCommand) {
				confirmed = true;
			} else if (c == cancelCommand) {
				confirmed = false;
			}

			// unlock the 'wait'
			answered = true;
			notify();
		}
	}

	/**
	 * Handles the user's response to the form dialog.
	 */
	public void commandAction(Command c, Item item) {
		// Same result rule as the screen-level handler, for commands reached through an Item.
		synchronized (this) {
			// set the result code
			if (c == okCommand) {
				confirmed = true;
			} else if (c == cancelCommand) {
				confirmed = false;
			}

			// unlock the 'wait'
			answered = true;
			notify();
		}
	}
}
