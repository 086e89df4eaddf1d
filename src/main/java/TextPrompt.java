import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Provides a prompt to allow the user to enter/edit text. The user can choose to OK or Cancel.
 */
public final class TextPrompt implements CommandListener {

	/**
	 * A modal text entry screen. Callers normally use prompt(), which blocks until OK or Cancel.
	 */
	public TextBox textBox;
	public Displayable returnTo;
	/**
	 * Stays null unless OK is pressed. Cancel and an interrupted wait both return null.
	 */
	public String result = null;
	/**
	 * Set by commandAction, so an answer given before showAndWait waits is not lost.
	 */
	public boolean answered = false;

	public Command okCommand;
	public Command cancelCommand;

	/**
	 * Loads a text dialog.
	 *
	 * @param caption The prompt for input
	 * @param text Text to start with
	 * @param size Maximum size
	 * @param constraints TextInput constraints
	 * @param returnTo Previous screen
	 * @param customOKText Label of the <em>save</em> button (pass null for no save button).
	 * @param customCancelText Label of the <em>cancel</em> button (pass null for no cancel button).
	 * @return the entered text, or null if cancelled.
	 */
	public static String prompt(String caption, String text, int size, int constraints,
			Displayable returnTo, String customOKText, String customCancelText) {
		// always allow a reasonable size of input
		if (size == 0) {
			// TextBox needs a positive maximum size, so zero is replaced with 100. Negative sizes
			// are passed on unchanged.
			size = 100;
		}

		// load the dialog
		TextPrompt dialog = new TextPrompt(caption, text, size, constraints, returnTo, customOKText, customCancelText);
		// Blocks the calling thread until commandAction runs. Calling it on the thread that
		// delivers commands would never return.
		return dialog.showAndWait();
	}

	/*
	 * Construct a confirmation to prompt for user input. The TextPrompt can be customised to allow setting the
	 * affirmative (default label=Enter) and/or negative (default label=Cancel). The TextPrompt prompt gets set as
	 * the TextBox title.
	 */
	private TextPrompt(String prompt, String text, int size, int constraints, Displayable returnTo, String customOKText,
			String customCancelText) {
		// sanity check
		if (customOKText == null && customCancelText == null) {
			// At least one command is needed, or the user could never dismiss the box and
			// showAndWait would wait forever.
			throw new IllegalArgumentException("Confirmation.Confirmation: " +
					"one of the affirmative or negative buttons must be non-null");
		}
		// store the information
		this.returnTo = returnTo;
		if (customOKText != null && customOKText.length() == 0) {
			// For both labels, an empty string means the configured default label and null means
			// no button.
			customOKText = BupMIDlet.properties.getStringOrDefault("TextInputOkText", "Enter");
		}
		if (customCancelText != null && customCancelText.length() == 0) {
			customCancelText = BupMIDlet.properties.getStringOrDefault("TextInputCancelText", "Cancel");
		}

		// create the commands
		if(customOKText != null) {
			okCommand = new Command(customOKText, Command.SCREEN, 1);
		}
		if (customCancelText != null) {
			cancelCommand = new Command(customCancelText, Command.CANCEL, 2);
		}

		// create the text box
		textBox = new TextBox(prompt, text, size, constraints);
		if (customOKText != null) {
			textBox.addCommand(okCommand);
		}
		if (customCancelText != null) {
			textBox.addCommand(cancelCommand);
		}
		textBox.setCommandListener(this);
	}

	/*
	 * Show the dialog, then synchronize a 'wait' until the dialog is dismissed and the result is set, then
	 * return the result. If the thread is interrupted, return null, just as if the user cancelled.
	 */
	private String showAndWait() {
		// save which screen is currently active
		Displayable originalScreen = returnTo;
		// if there's no current screen assume we're at the top level
		if (originalScreen == null) {
			// Read before textBox is shown, so this is the screen that was current before the
			// prompt.
			originalScreen = BupMIDlet.display.getCurrent();
		}

		// show the dialog
		BupMIDlet.display.setCurrent(textBox);

		// now close the dialog when the action is complete
		synchronized (this) {
			try {
				// Ends once commandAction has answered, or on interruption. Either way, the
				// current value of result is returned.
				while (!answered) {
					wait();
				}
			} catch (InterruptedException e) {
				// drop through if stopped
			}
		}

		// restore the original screen
		try {
			if (originalScreen != null) {
				BupMIDlet.display.setCurrent(originalScreen);
			}
		} catch (Exception e) {
			// do nothing
		}

		// return the entered text
		return result;
	}

	/**
	 * Handles the user resposne to the text dialog, saving the entered text or clearing it depending upon which
	 * button was pressed.
	 */
	public void commandAction(Command c, Displayable d) {
		synchronized (this) {
			// save the text
			if (c == okCommand) {
				// Set inside the lock, so the waiting thread sees the text when it wakes.
				result = textBox.getString();
			} else if (c == cancelCommand) {
				result = null;
			}

			// unlock the 'wait'
			answered = true;
			notify();
		}
	}
}
