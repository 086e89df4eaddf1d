/*
 * Shows a menu of help pages and then the chosen page on one reused form, until the user leaves
 * the menu. The constructor fills in the backup text if needed and builds the form with Done and
 * Next, and initialize decides whether the last "Phone Info" entry is offered and builds the
 * choice dialog, so it must run before performTask. performTask runs on its own thread, shows a
 * page and then blocks on this object's monitor. commandAction, on the UI side, either moves to
 * the next page in place or sets pageDone and notifies, which sends performTask back to the menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

final public class HelpScreen extends NetworkTask implements CommandListener
{
    /**
     * Seven titles against six texts in helpTexts: the last title has no text entry and is served
     * by buildSystemInfo instead, so index helpTitles.length - 1 must never be used to read
     * helpTexts.
     */
    public static  String helpTitles[] = {
	BupMIDlet.properties.getStringOrDefault("HelpAboutTitleText", "About"),
	BupMIDlet.properties.getStringOrDefault("HelpBackupTitleText", "Backup and Restore"),
	BupMIDlet.properties.getStringOrDefault("HelpPhotoTitleText", "Send Photos"),
	BupMIDlet.properties.getStringOrDefault("HelpEmailTitleText", "Email"),
	BupMIDlet.properties.getStringOrDefault("HelpDeleteTitleText", "Remove"),
	BupMIDlet.properties.getStringOrDefault("HelpAdvancedTitleText", "Advanced"),
        BupMIDlet.properties.getStringOrDefault("HelpInfoTitleText", "Phone Info")
    };

    /**
     * Built once when the class loads, so property values read here are fixed for the life of the
     * class; the array reference is final but its elements are not, which lets the constructor
     * replace entry 1.
     */
    public static final String helpTexts[] = {
	BupMIDlet.properties.getStringOrDefault("HelpAboutText1","This is") + " " +
	BupMIDlet.properties.getStringOrDefault("MIDlet-Name", "Bup") + " " +
	BupMIDlet.properties.getStringOrDefault("HelpVersionText", "version") + " " +
	BupMIDlet.properties.getStringOrDefault("MIDlet-Version", "<unknown>") +
	BupMIDlet.properties.getStringOrDefault("HelpAboutText2", ".\nBup is produced by") + " " +
	BupMIDlet.properties.getStringOrDefault("MIDlet-Vendor", "<unknown>") +
	BupMIDlet.properties.getStringOrDefault("HelpAboutText3", ".\n\nFor more information, use a PC and go to http://www.phonevault.example/ and login using your phone number and PIN. For customer support email to support@phonevault.example."),
	BupMIDlet.properties.getStringOrDefault("HelpBackupText",""), // filled in by the constructor when empty
	BupMIDlet.properties.getStringOrDefault("HelpPhotoText",
				       "Bup will scan your phone for unsent photos and send then to your email, Flickr account or leave them on the PhoneVault website (from which you can retrieve your photos by logging in to www.phonevault.example using your phone number and PIN).\n\nUse the Photo Options menu to specify where you want the photos sent to (email, or the phonevault.example website) and whether to remove the photos from your phone after they are uploaded.\nBup will only send photos that are new since the last time you ran Bup (but you can reset this using the Reset Checkpoint item from the Photo Options menu)."),
	BupMIDlet.properties.getStringOrDefault("HelpEmailText",
				       "Bup will email your contacts to you. The email function will send the last backup but it will not make a backup.\n\nBefore making this request, consider backing up your phone now."),
	BupMIDlet.properties.getStringOrDefault("HelpDeleteText",
				       "Remove will remove all contacts from the Bup website.\n\nThe contacts on your phone are unaffected."),
	BupMIDlet.properties.getStringOrDefault("HelpAdvancedText",
				       "Using the website you can change your PIN and deactivate Bup from running on your phone (see the \"Kill Switch\" under Preferences).\n\nBup will not backup any contact that has the word \"nobup\" placed on any line in any contact.\n\nWhen importing contacts Bup ignores any contact without a phone number (this can be changed with the Preferences).\n\nUse your PC to access more features on the website at www.phonevault.example including a way to download and upload vCard files from your desktop to the PhoneVault website."),
    };

    public Form helpForm = null;
    public StringItem helpTextItem = null;
    public int currentIndex = 0;
    public Command doneCommand = null;
    public Command nextCommand = null;
    public ChoiceDialog helpChoices = null;
    /**
     * Set in initialize; it decides both whether the last title is blanked and how many pages the
     * Next command cycles through.
     */
    public boolean showInfo = false;
    /**
     * Set by commandAction when the user is done with a page, so it is not lost before the wait.
     */
    public boolean pageDone = false;

    public HelpScreen(BupMIDlet midlet)
    {
	super(midlet);

	// Fall back to built-in backup help text when no property supplies it
        if (helpTexts[1] == null || helpTexts[1].length() == 0)
        {
	    // Only runs while entry 1 is still empty, and helpTexts is static, so the first HelpScreen
	    // built fixes the backup text for every later one.
	    if (BupMIDlet.properties.getBoolean("EnableFullBackup"))
            {
                helpTexts[1] = "If you lose your phone, we still have your numbers. Bup uses the phone's Internet connection to backup your contacts. This is done without Bluetooth or cables.\n\nIf someone steals your phone, use a PC and go to phonevault.example. Sign in using your phone number and PIN (remember the PIN is always numeric). Then, change your PIN or go to \"Preferences\" and click the \"Kill Switch\".\n\nUse \"Restore\" to restore contacts from the previous Backup onto your phone.\n\n\"Full Backup\" differs from \"Backup\" in that for \"Full Backup\" all contacts are copied from phone to website, whereas with \"Backup\" only those contacts that are out of date or changed are copied. For most phones using the \"Backup\" function over \"Full Backup\" is much faster. In fact, for some phones the \"Full Backup\" option is not needed and thus is not provided.";
            }
	    else
            {
                helpTexts[1] = "If you lose your phone, we still have your numbers. Bup uses the phone's Internet connection to backup your contacts. This is done without Bluetooth or cables.\n\nIf someone steals your phone, use a PC and go to phonevault.example. Sign in using your phone number and PIN (remember the PIN is always numeric). Then, change your PIN or go to \"Preferences\" and click the \"Kill Switch\".\n\nUse \"Restore\" to restore contacts from the previous Backup onto your phone.";
            }
	}

	// One form and one StringItem serve every page; performTask and commandAction only change the
	// item's text and label.
	helpForm = new Form(null);
	helpTextItem = new StringItem(null, "");
        helpForm.append(helpTextItem);

	doneCommand = new Command(BupMIDlet.properties.getStringOrDefault("MidletDoneText", "Done"), Command.EXIT, 1);
	nextCommand = new Command(BupMIDlet.properties.getStringOrDefault("MidletNextText", "Next"), Command.SCREEN, 2);
	// commandAction tells apart only nextCommand, so Done, or any other command the device
	// delivers, ends the current page.
	helpForm.addCommand(doneCommand);
	helpForm.addCommand(nextCommand);

	currentIndex = 0;
	helpForm.setCommandListener(this);
    }

    public String getUnknownText()
    {
	return BupMIDlet.properties.getStringOrDefault("HelpTitleText", "Help");
    }

    public String getProcessingText()
    {
	return BupMIDlet.properties.getStringOrDefault("HelpProgress", "Help");
    }

    public void initialize(String requiredPin)
    {
	// Don't show the info unless the MIDlet property is set to true
	// or if we are running in debug mode.
	showInfo = BupMIDlet.properties.getBoolean("HelpShowInfo");
	// Debug mode shows Phone Info whatever the property says.
	if (BupMIDlet.isDebug)
	{
	    showInfo = true;
	}

	if (showInfo == false)
	{
	    // Clears the entry in the static array shared by all instances, before the titles go to
	    // the choice dialog.
	    helpTitles[helpTitles.length - 1] = null; // hide last menu item
	}

	// helpChoices is created only here, so performTask depends on initialize having run first.
	helpChoices = new ChoiceDialog(BupMIDlet.properties.getStringOrDefault("HelpChoicesText", "Help Choices"),
				       helpTitles, "", 
				       BupMIDlet.properties.getStringOrDefault("MidletExitText", "Exit"), null);
    }

    public void reset()
    {
    }

    public void updateHandsetProperties(String pin) throws ErrorCodeException
    {
    }

    /**
     * Goes straight back to the main menu instead of showing a result screen.
     */
    public void showResult(int result)
    {
	super.midlet.setMenu();
    }

    public int performTask()
    {
	for (;;)
	{
	    currentIndex = helpChoices.showAndWait();
	    // A negative choice ends the task with result zero; any other index shows that page.
	    if (currentIndex < 0)
	    {
		return 0;
	    }

	    // Special case help menu item for "Phone Info" (which is conditionally shown)
	    if ((currentIndex == helpTitles.length - 1) && (showInfo == true))
	    {
		// The Phone Info text is built fresh each time it is chosen, so it reflects the device at
		// that moment.
		helpTextItem.setText("\n" + buildSystemInfo());
	    }
	    else
	    {	
		helpTextItem.setText("\n" + helpTexts[currentIndex]);
	    }

	    helpTextItem.setLabel(helpTitles[currentIndex]);
	    // Cleared before the form is shown, so a Done from the previous page cannot end this one,
	    // while a Done pressed right after display still sets the flag the loop checks.
	    pageDone = false;
	    BupMIDlet.display.setCurrent(helpForm);

	    // Wait until commandAction() signals that the user is done with this page.
	    synchronized (this)
	    {
		try
		{
		    // The loop re-checks the flag, so a notify that happens before wait() is reached, or a
		    // wakeup without one, does not end the page early.
		    while (!pageDone)
		    {
			wait();
		    }
		}
		catch (InterruptedException e)
		{
		}
	    }
	}
    }

    /**
     * Runs on the UI event thread and shares currentIndex, pageDone and the form item with
     * performTask, so all of it is done under this object's monitor.
     */
    public void commandAction(Command c, Displayable d)
    {
	synchronized (this)
	{
	    if (c != doneCommand && c == nextCommand)
	    {
		// With showInfo true the cycle has seven pages, so index 6 wraps to 0; with it false the
		// modulus is 6, so index 5 wraps to 0 and the hidden Phone Info page is skipped.
		currentIndex = (currentIndex + 1) % (showInfo ? helpTitles.length : helpTitles.length - 1);

		// Special case help menu item for "Phone Info" (which is conditionally shown)
		if ((currentIndex == helpTitles.length - 1) && (showInfo == true))
		{
		    helpTextItem.setText("\n" + buildSystemInfo());
		}
		else
		{
		    helpTextItem.setText("\n" + helpTexts[currentIndex]);
		}

		helpTextItem.setLabel(helpTitles[currentIndex]);

		// Returns without notify, so performTask keeps waiting and the form stays on screen
		// showing the new page.
		return; // stay on the help form
	    }

	    pageDone = true;
	    notify(); // signal done
	}
    }

    /**
     * Returns the Java runtime, file connection and PIM versions of this device,
     * plus the supported contact formats and, for each contact list, which name fields it supports.
     */
    private static String buildSystemInfo()
    {
	// Each missing system property is appended as the text "null", since string concatenation
	// turns a null reference into that word.
	StringBuffer info = new StringBuffer();

	// Java Runtimes
	String jvmConfiguration = System.getProperty("microedition.configuration");
	info.append("CLDC " + jvmConfiguration + "\n");
	String jvmProfiles = System.getProperty("microedition.profiles");
	info.append("MIDP " + jvmProfiles + "\n");

	// JSR 75 FILE Connection and PIM API Support Versions
	String fileConnVersion = System.getProperty("microedition.io.file.FileConnection.version");
	info.append("FILE " + fileConnVersion + "\n");
	String pimVersion = System.getProperty("microedition.pim.version");
	info.append("PIM " + pimVersion + "\n");

	// PIM support
	if (pimVersion != null && pimVersion.length() > 0) 
	{
	    // The PIM part is built only when the PIM version property is non-empty.
	    PIM pim = PIM.getInstance();
	    info.append("Versions: ");
	    // Formats are joined with ", " and no separator after the last one, so two formats give
	    // "A, B".
	    for (int i = 0; i < PimContacts.getFormatCount(); ++i)
	    {
		info.append(PimContacts.getSerialFormat(i));
		if (i < PimContacts.getFormatCount() - 1)
		{
		    info.append(", ");
		}
	    }
	    info.append("\n");
	    String[] list = PimContacts.getListNames();
	    for (int i = 0; i < list.length; ++i)
	    {
		// Stays "unsupported" when opening the list throws or returns null; a list that opens but
		// supports neither name field ends up with an empty title instead.
		String title = "unsupported";
		try
		{
		    ContactList pimList = null;
		    // An empty name opens the default contact list
		    if (list[i].length() == 0)
			pimList = (ContactList)pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
		    else
			pimList = (ContactList)pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE, list[i]);
		    if (pimList != null)
		    {
			// "N " marks NAME support and "FN " FN support, so both give "N FN ".
			title = PimContacts.isNameSupported(pimList) ? "N " : "";
			title += PimContacts.isFormattedNameSupported(pimList) ? "FN " : "";
			pimList.close();
		    }
		}
		catch (Exception e2) 
		{
		    // can't open the list; it is reported as unsupported
		}
		// For example, list 0 supporting both fields adds "List 0: <name>, Supports: N FN " on its
		// own line.
		info.append("List " + i + ": " + list[i] + ", Supports: " + title + "\n");
            }
	}

	return info.toString();
    }
}
