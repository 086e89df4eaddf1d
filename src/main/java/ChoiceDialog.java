import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Provides a dialog with a list of items for the user to choose from.
 */
public final class ChoiceDialog implements CommandListener {

	public List list;
	/**
	 * Stays 0 until commandAction sets it. An interrupted wait therefore returns 0.
	 */
	public int selectedIndex;
	/**
	 * Set by commandAction, so an answer given before showAndWait waits is not lost.
	 */
	public boolean answered = false;
	/**
	 * Maps a list position to its index in the original choices, because null choices are left
	 * out. {"a",null,"c"} shows "a","c" and maps to {0,2}.
	 */
	public int[] originalIndices = null;
	public Displayable returnTo = null;
	public Command selectCommand = null;
	public Command cancelCommand = null;

	/**
	 * Loads a choice dialog.
	 *
	 * @param caption The question to ask the user
	 * @param choices The list options to choose
	 * @param customSelectText Label of the <em>select</em> button (pass null for default &quot;Enter&quot;).
	 * @param customCancelText Label of the <em>cancel</em> button (pass null for no cancel button).
	 * @param returnTo Return to this screen
	 * @return the selected choice index, zero-based; or -1 if cancelled.
	 */
	public static int choose(String caption, String[] choices, String customSelectText, String customCancelText,
			Displayable returnTo) {
		// load the dialog
		ChoiceDialog dialog = new ChoiceDialog(caption, choices, customSelectText, customCancelText, returnTo);
		return dialog.showAndWait();
	}

	/*
	 * Construct a dialog to prompt for user input. The ChoiceDialog prompt gets set as the List label. A help
	 * message is not allowed. The ChoiceDialog can be customised to allow setting the affirmative (default label=Enter)
	 * and/or negative (default label=Cancel), but may not be customised with other buttons.
	 */
	public ChoiceDialog(String caption, String[] choices, String customSelectText, String customCancelText, Displayable returnTo)
	{
		// save the reurn screen
		this.returnTo = returnTo;

		// create commands
		if (customSelectText == null || customSelectText.length() == 0) {
			// There is always a select button. A null or empty label gets the configured default.
			customSelectText = BupMIDlet.properties.getStringOrDefault("SelectDefaultPromptText", "Enter");
		}
		selectCommand = new Command(customSelectText, Command.SCREEN, 1);

		// A null cancel label means no cancel button, so picking an item is the only way out.
		if (customCancelText != null) {
			if (customCancelText.length() == 0) {
				customCancelText = BupMIDlet.properties.getStringOrDefault("SelectCancelText", "Cancel");
			}
			cancelCommand = new Command(customCancelText, Command.CANCEL, 2);
		}

		// Pare the choice down to non-nulls
		int nElements = 0;
		int n;
		// Counts first, because the filtered arrays are sized before they are filled. A null
		// choices array throws here.
		for (int i = 0; i < choices.length; i++) {
			if (choices[i] != null) {
				nElements++;
			}
		}
		String[] filteredChoices = new String[nElements];
		originalIndices = new int[nElements];

		nElements = 0;
		for (int i = 0; i < choices.length; i++) {
			if (choices[i] != null) {
				n = nElements++;
				filteredChoices[n] = choices[i];
				originalIndices[n] = i;
			}
		}

		// create the list
		list = new List(caption, List.IMPLICIT, filteredChoices, null);
		list.addCommand(selectCommand);
		if (cancelCommand != null) {
			list.addCommand(cancelCommand);
		}
		// In an IMPLICIT List, choosing an item fires selectCommand, so commandAction receives the
		// same command as the button.
		list.setSelectCommand(selectCommand);
		list.setCommandListener(this);
	}

	/*
	 * Show the dialog, then synchronize a 'wait' until the dialog is dismissed and the result code is set, then return
	 * the result.
	 */
	public int showAndWait() {
		// save which screen is currently active
		Displayable originalScreen = returnTo;
		// if there's no current screen assume we're at the top level
		if (originalScreen == null) {
			// Read before the list is shown, so this is the screen that was current before the
			// dialog.
			originalScreen = BupMIDlet.display.getCurrent();
		}

		// show the dialog
		answered = false;
		BupMIDlet.display.setCurrent(list);

		// now close the dialog when the action is complete
		synchronized (this) {
			try {
				while (!answered) {
					wait();
				}
			} catch (InterruptedException e) {
				// drop through if stopped
			}
		}

		// restore the original screen
		try {
			BupMIDlet.display.setCurrent(originalScreen);
		} catch (Exception e) {
			// do nothing
		}

		// return the result
		return selectedIndex;
	}

	/**
	 * Handles the user resposne to the list dialog, saving the chosen index or -1 depending upon which button
	 * was pressed.
	 */
	public void commandAction(Command c, Displayable d) {
		synchronized (this) {
			// save the choice selected
			if (c == selectCommand) {
				// Converted back to the caller's index, which counts the null entries that were
				// skipped. An empty list has no selection, which counts as cancelled.
				int position = list.getSelectedIndex();
				selectedIndex = position < 0 ? -1 : originalIndices[position];
			} else if (c == cancelCommand) {
				selectedIndex = -1;
			}

			// unlock the 'wait'
			answered = true;
			notify();
		}
	}
}
