/*
 * Runs the photo settings screen as a network task: a menu loop shows each setting with its
 * current value, asks for confirmation through a help dialog, and writes the answer to the shared
 * BupMIDlet.properties store. The parallel static arrays indexed like optionNames hold each menu
 * row's name, suffix, label, help text and button labels. initialize must run before performTask,
 * because it fills optionHelp and the yes/no labels the loop reads. The static helpers
 * getDestinationName and setDelivery read and write the PhotoDelivery and PhotoEmail properties,
 * and other tasks can call them without an instance. reset clears the static firstRun flag, which
 * decides whether performTask opens the menu or goes straight to destination setup.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class PhotoOptions extends NetworkTask {
	/**
	 * Menu row names. Every parallel array below uses the same index, so each of the 16 positions
	 * (0 to 15) must keep its meaning across optionSuffixes, optionLabels, optionHelp,
	 * optionYesLabels, optionNoLabels and the branches in performTask. These are read from
	 * BupMIDlet.properties when the class is initialized, so the properties must be loaded before
	 * this class is first used.
	 */
	public static String[] optionNames = {
			BupMIDlet.properties.getStringOrDefault("PhotoOptionsDeliveryTitle","Send To"),
			BupMIDlet.properties.getStringOrDefault("PhotoOptionsAutostartTitle","Autostart"),
			BupMIDlet.properties.getStringOrDefault("PhotoOptionsCheckpointTitle","Reset Checkpoint"),
			BupMIDlet.properties.getStringOrDefault("PhotoOptionsRemoveTitle","Remove Photo After Send"),
			BupMIDlet.properties.getStringOrDefault("PhotoOptionsDisplayPhoto","Display Photo"),
			BupMIDlet.properties.getStringOrDefault("PhotoOptionsUsageTitle","Show Usage Stats"),
			BupMIDlet.properties.getStringOrDefault("PhotoOptionsDebugTitle","Show Debug Info"),
			BupMIDlet.properties.getStringOrDefault("PhotoOptionsRemoveAllTitle","Remove All Photos..."),
			"Hidden",
			"Slow Scan",
			"Extensions",
			"Ignore Photo Timestamps",
			"File System Roots",
			"HTTP Buffer Size",
			"Photo Buffer Size",
			"Enable Snapshot"
	};
	/**
	 * Per-row value text such as " (true)", rebuilt on every pass of the menu loop and appended to
	 * the name to form optionLabels.
	 */
	public static String[] optionSuffixes = new String[optionNames.length];
	/**
	 * Labels handed to ChoiceDialog.choose. Rows withheld from the menu are set to null after the
	 * labels are rebuilt, so every pass starts again from the full list.
	 */
	public static String[] optionLabels = new String[optionNames.length];
	/**
	 * Confirmation text per row, shown by ConfirmDialog.confirm after a row is picked. Most
	 * entries are set once in initialize. Entries 5, 13 and 14 are rebuilt inside the menu loop.
	 */
	public static String[] optionHelp = new String[optionNames.length];
	/**
	 * Button texts per row for the confirm dialog. initialize sets every entry to "" and then
	 * overrides specific rows.
	 */
	public static String[] optionYesLabels = new String[optionNames.length];
	public static String[] optionNoLabels = new String[optionNames.length];

	/**
	 * Choices for setDelivery. Index 0 leads to email configuration and index 1 stores server
	 * delivery.
	 */
	public static String[] deliveryChoices = new String[] {
		BupMIDlet.properties.getStringOrDefault("PhotoOptionsDeliveryEmailTitle","Choose Email..."),
		BupMIDlet.properties.getStringOrDefault("PhotoOptionsDeliveryServerTitle","Send To website")
	};

	/**
	 * Row last returned by ChoiceDialog.choose. A negative value ends the menu loop.
	 */
	public int selectedIndex = 0;

	/**
	 * Default display strings. The constructor replaces each one with a property override when one
	 * exists.
	 */
	public String noneValue = "NONE";
	public String noneLabel = "<none>";
	public String trueText = "true";
	public String falseText = "false";
	public String resetAltText = "<reset>";
	public String resetText = "RESET";
	public String onText = "On";
	public String offText = "Off";
	public String yesText = "Yes";
	public String noText = "No";
	public String chooseText = "Choose";

	/**
	 * Static, so one flag is shared by every instance. While it is true, performTask may bypass
	 * the menu, and only reset sets it to false.
	 */
	public static boolean firstRun = true;

	/**
	 * Value returned by confirmPin in initialize. It is passed to super.initialize and later used
	 * as the starting address in setDelivery.
	 */
	public String emailAddress = null;
	/**
	 * Controls whether the debug rows (7 to 15) appear in the menu. It is loaded from PhotoDebug
	 * and changed by row 6.
	 */
	public boolean debugEnabled = false;

	public static boolean serverDeliveryEnabled = false;

	// server delivery can be controlled by global parameter
	static {
		// Read once when the class is initialized. A later change to the property has no effect on
		// a class that is already loaded.
		serverDeliveryEnabled = BupMIDlet.properties.getBoolean("PhotoOptionsDeliveryServer");
	}

	public PhotoOptions(BupMIDlet midlet) {
		super(midlet);

		// Each lookup passes the current field value as the fallback, so a missing property keeps
		// the default assigned above.
		noneValue = BupMIDlet.properties.getStringOrDefault("PhotoOptionsNone",noneValue);
		noneLabel = BupMIDlet.properties.getStringOrDefault("PhotoOptionsNone",noneLabel);
		trueText = BupMIDlet.properties.getStringOrDefault("PhotoOptionsTrue",trueText);
		falseText = BupMIDlet.properties.getStringOrDefault("PhotoOptionsFalse",falseText);
		resetAltText = BupMIDlet.properties.getStringOrDefault("PhotoOptionsResetAlt",resetAltText);
		resetText = BupMIDlet.properties.getStringOrDefault("PhotoOptionsReset",resetText);
		onText = BupMIDlet.properties.getStringOrDefault("PhotoOptionsOn",onText);
		offText = BupMIDlet.properties.getStringOrDefault("PhotoOptionsOff",offText);
		yesText = BupMIDlet.properties.getStringOrDefault("PhotoOptionsYes",yesText);
		noText = BupMIDlet.properties.getStringOrDefault("PhotoOptionsNo",noText);
		chooseText = BupMIDlet.properties.getStringOrDefault("PhotoOptionsChoose",chooseText);

	}

	public final String getTitleText() {
		return BupMIDlet.properties.getStringOrDefault("PhotoOptionsTitleText","Photo Options");
	}

	public final void initialize(String pin)
			throws UserCancelledException, ErrorCodeException, IOException {
		// The value confirmPin returns serves both as the stored emailAddress and as the argument
		// to the superclass initialize.
		emailAddress = confirmPin();
		super.initialize(emailAddress);
		// Restores the debug menu state saved by row 6 in an earlier session.
		debugEnabled = BupMIDlet.properties.getBoolean("PhotoDebug");
		getDestinationName();

		String helpText = "Please choose an email address for which all photos will be sent to. "
					+ "You can choose your own email or a friend's email address. "
					+ "You can send your photos to your Flickr account by entering your Flickr email address.\n\n"
					+ "For large photos, consider creating a \"DROP\" at drop.IO and sending your photos to "
					+ "[dropname]@drop.io." ;

		// When server delivery is enabled, the help text also explains the website option,
		// matching the extra choice setDelivery offers in that mode.
		if (serverDeliveryEnabled)
			helpText = "Please choose the destination you want your photos sent to. "
				+ "This can be an email address or select \"website\".\n\n"
				+ "If you choose website, retrieve photos by logging in to www.photoupload.example using your "
				+ "phone number and PIN (and then clicking on the \"Photos\" menu).\n\n"
				+ "If you choose \"email\" you will be prompted for your email address. "
				+ "You can choose your own email or a friend's email address. You can send your photos to "
				+ "your Flickr account by entering your Flickr email address.\n\n"
				+ "For large photos, consider creating a \"DROP\" at drop.IO and sending your photos to "
				+ "[dropname]@drop.io.\n\n"
				+ "The destination can also be set (by using your PC) at www.photoupload.example by selecting "
				+ "\"Update Email\" under the \"Account\" menu.";

		// The current destination and the autostart and removal states are written into the help
		// text at this point. Changes made later in the menu are not reflected in these texts
		// until initialize runs again.
		optionHelp[0] = BupMIDlet.properties.getStringOrDefault("PhotoOptionsDeliveryText",
				helpText)
				+ "\n\n"
				+ BupMIDlet.properties.getStringOrDefault("PhotoOptionsDeliveryText2","Your current destination is \"")
				+ getDestinationName()
				+ BupMIDlet.properties.getStringOrDefault("PhotoOptionsDeliveryText3","\".\n\nDo you wish to update your destination?");
		// Autostart counts as on only when autorun equals PHOTO_ACTION_ID exactly. A negative or
		// any other value reports off.
		optionHelp[1] = BupMIDlet.properties.getStringOrDefault("PhotoOptionsAutostartText",
				"IF \"Autostart\" is enabled, each time Bup is run, it will automatically start sending new photos. Otherwise you will "
				+ "need to select the \"Send Photos\" option explcitly to start sending photos.\n\n"
				+ "Typically this option is set once you have configured your \"Send To\" options.\n\n"
				+ "Currently Autostart is set to ")
				+ (BupMIDlet.autorun == BupMIDlet.PHOTO_ACTION_ID ?
					BupMIDlet.properties.getStringOrDefault("PhotoOptionsOn","ON") : BupMIDlet.properties.getStringOrDefault("PhotoOptionsOff","OFF"))
				+ "\n"
				+ BupMIDlet.properties.getStringOrDefault("PhotoOptionsAutostartText2","Do you want to enable Autostart?");
		optionHelp[2] = BupMIDlet.properties.getStringOrDefault("PhotoOptionsCheckpointText",
				"Bup keeps track of what photos have been sent using its own \"Checkpoint\". This way, Bup will send just new photos.\n\n"
				+ "If for any reason, you want to send all your photos again, select")
				+ " \"" + resetText + "\".";
		// The PhotoDelete flag selects whether the word "not" is inserted between the two halves
		// of the sentence.
		optionHelp[3] = BupMIDlet.properties.getStringOrDefault("PhotoOptionsRemoveText",
				"After Bup sends your photos, it can optionally remove that photo from your phone. This will free up space on your phone.\n\n"
				+ "Note: If selected, previously sent photos will remain on the phone.\n\n"
				+ "Currently this option is set so that Bup will")
				+ (BupMIDlet.properties.getBoolean("PhotoDelete") ? " " : (" " + BupMIDlet.properties.getStringOrDefault("PhotoOptionsNot", "not") + " "))
				+ BupMIDlet.properties.getStringOrDefault("PhotoOptionsRemoveText2","remove your photos.\n\n"
				+ "Do you want to automatically REMOVE photos after they are delivered?");
		optionHelp[4] = BupMIDlet.properties.getStringOrDefault("PhotoOptionsDisplayText",
				"Display the photo as it is being uploaded.\n\n"
				+ "Note: this does not work on all phones. If the application crashes or freezes when "
				+ "this option is on, TURN OFF THIS SETTING.\n\n"
				+ "Do you want to display photos as they are sent?");
		optionHelp[6] = BupMIDlet.properties.getStringOrDefault("PhotoOptionsShowDebugText",
				"Use to display more options that show debugging information about Sending Photos.\n\n"
				+ "Normally you should NEVER choose this option. It is here only to help you get Bup working on your phone. "
				+ "It is likely that playing with these additional options may cause you to lose photos, please use with care.\n\n"
				+ "Do you want to display debugging options?");
		optionHelp[7] = BupMIDlet.properties.getStringOrDefault("PhotoOptionsRemoveAllText","This option will remove all photos from your phone. "
				+ "Normally this is used once you have uploaded all photos and checked that they have been sent successfully. "
				+ "Use with care.\n\n"
				+ "Select") + " \"" + BupMIDlet.properties.getStringOrDefault("PhotoOptionsRemoveAll", "REMOVE ALL") + BupMIDlet.properties.getStringOrDefault("PhotoOptionsRemoveAllText2","\" to remove all photos from your phone.");
		optionHelp[8] = "Sometimes special files are marked as hidden. Typically there are no hidden photos and this option is left alone.\n\n"
				+ "Do you want to also send hidden files?";
		optionHelp[9] = "Pause or wait for a confirm for each directory and file we scan. This is to see what files and directories are on the phone and is used for debugging "
				+ "to find the correct roots for that phone.\n\nEnter a blank screen to turn off slow scan. "
				+ "Enter 0 to pause the scan at each new file and directory or enter the number of seconds to pause the scanning for each new file or directory.";
		optionHelp[10] = "File Extensions are used to determine what files are photos are what are not. Typically we use .jpg and .jpeg. This property MUST be "
				+ "a comma-separated list of file extensions (where each includes the period character).\n\nPlease note: if you update this property you "
				+ "SHOULD reset the CHECKPOINT.\n\n"
				+ "Do you want to update the photo extensions?";
		// The current PhotoIgnoreLastModified value is written into the text as the literal
		// boolean, not as trueText or falseText.
		optionHelp[11] = "Normally we use a photos timestamp to determine its age and whether we sent that photo already. If you choose to ignore timestamps,"
				+ " Bup will store a small bit of information for each photo we upload to ensure that we do not upload the same photo twice. Note that some filesystems do "
				+ "not support timestamps and we always store that information irrespective of this setting.\n\n"
				+ "The current setting is " + BupMIDlet.properties.getBoolean("PhotoIgnoreLastModified") + "\n\n"
				+ "Do you want to ignore timestamps?";
		optionHelp[12] = "Add a 'File System Root' by-hand. Separate each root with a comma. Typically a root looks like 'photos'.\n\n"
				+ "This is used when the J2ME API is incorrect or buggy and we must add a root by-hand in order to see a newly added "
				+ "filesystem or SD Card. Sometimes this is used so the phone will acknowledge when you enter a new SD Card.\n\n"
				+ "Note: setting this may require Bup to be restarted to see the new files.\n\nSelect OK to continue";
		optionHelp[15] = "Snapshot allow you to use Bup to take a snapshot (photo) without leaving Bup. "
				+ "This is handy so you can send the photo to your email right away.\n\n"
				+ "Unfortunately on many phones this only takes a very small sized picture and on some phones it does not work at all.\n\n"
				+ "On some phones this is NOT SUPPORTED and you cannot set this option to true.\n\n"
				+ "Do you wish the enable the EXPERIMENTAL Take Snapshot function?";

		// Clears every button label first, so rows with no override below (0, 9, 11 to 14) get
		// empty strings rather than leftover values.
		for (int i = 0; i < optionNames.length; i++) {
			optionYesLabels[i] = "";
			optionNoLabels[i] = "";
		}
		optionYesLabels[1] = yesText;
		optionNoLabels[1] = noText;
		optionYesLabels[2] = resetText;
		optionYesLabels[3] = yesText;
		optionNoLabels[3] = noText;
		optionYesLabels[4] = yesText;
		optionNoLabels[4] = noText;
		// Row 5 (usage stats) gets a null no-label instead of "", which is the only row treated
		// this way.
		optionNoLabels[5] = null;
		optionYesLabels[6] = yesText;
		optionNoLabels[6] = noText;
		// Row 7 shows the same remove-all text that its help text quotes.
		optionYesLabels[7] = BupMIDlet.properties.getStringOrDefault("PhotoOptionsRemoveAll", "REMOVE ALL");
		optionYesLabels[8] = yesText;
		optionNoLabels[8] = noText;
		optionYesLabels[10] = yesText;
		optionNoLabels[10] = noText;

		optionYesLabels[15] = yesText;
		optionNoLabels[15] = noText;

	}

	/**
	 * A negative autorun of PHOTO_ACTION_ID or PHOTO_OPTIONS_ACTION_ID is cleared to 0 only when a
	 * delivery destination is already stored. firstRun is static, so clearing it affects every
	 * instance.
	 */
	public final void reset() {
		// clear first run
		if (BupMIDlet.autorun < 0 &&
				(Math.abs(BupMIDlet.autorun) == BupMIDlet.PHOTO_OPTIONS_ACTION_ID || Math.abs(BupMIDlet.autorun) == BupMIDlet.PHOTO_ACTION_ID) &&
				BupMIDlet.properties.getStringOrDefault("PhotoDelivery","").length() > 0) {
			// Only the negated first-run forms of the two photo actions are cleared. A positive
			// PHOTO_ACTION_ID set by the Autostart row is left alone.
			midlet.setAutorun(0);
		}
		// After this, performTask always goes to the menu loop instead of the first-run
		// destination setup.
		firstRun = false;
	}

	public final void showResult(int errorCode) {
		// Returns to the main menu whatever error code is passed.
		midlet.setMenu();
	}

	/**
	 * While firstRun stays true and the magnitude of autorun is PHOTO_OPTIONS_ACTION_ID, the options
	 * menu is skipped. The user is taken straight to the destination setup and 0 is returned.
	 */
	public final int performTask()
				throws UserCancelledException, ErrorCodeException, IOException, RecordStoreNotOpenException {
		// if we end up in the menu, then we never set the first run properly
		// and so force a run to the delivery options screen.
		if (Math.abs(BupMIDlet.autorun) == BupMIDlet.PHOTO_OPTIONS_ACTION_ID && firstRun) {

			// First-run path: the delivery dialog is shown with an introduction instead of the
			// options menu. firstRun is not changed here, so this path repeats until reset runs.
			String destinationText = "First we need to setup Bup Photo and we need to know where to send your photos. Please choose an email address.\n\n"
					+ "When you are finished, select \"Send Photos\" from the Menu. Later, check the \"Photo Options\" menu for more options as well.";

			if (serverDeliveryEnabled)
				destinationText = "First we need to setup Bup Photo and we need to know where to send your photos. Please choose an email address or select \"website\".\n\n"
					+ "If you choose website, you can retrieve photos at www.photoupload.example.\n\n"
					+ "If you choose \"email\" you will be prompted for your email address.\n\n"
					+ "When you are finished, select \"Send Photos\" from the Menu. Later, check the \"Photo Options\" menu for more options as well.";

			// Passing a non-null delayText makes setDelivery show the introduction and treat a
			// declined confirmation as a cancellation.
			setDelivery(deliveryChoices, emailAddress,
					BupMIDlet.properties.getStringOrDefault("PhotoOptionsDeliveryTextFirstrun",destinationText), this, null);
			return 0;
		}

		// Loops until the user exits the choice dialog, giving a negative index. An exception
		// thrown by a handler also leaves the loop.
		while (true) {

			optionSuffixes[0] = " (" + getDestinationName() + ")";
			optionSuffixes[1] = " (" + (BupMIDlet.autorun == BupMIDlet.PHOTO_ACTION_ID ? onText : offText) + ")";
			long lastTimestamp = BupMIDlet.properties.getLong("PhotoLastUpload", 0L);
			// A stored PhotoLastUpload of 0 means no checkpoint, so resetAltText is shown instead
			// of a formatted date.
			optionSuffixes[2] = " (" + (lastTimestamp == 0 ? resetAltText : StringUtils.formatDate(lastTimestamp)) + ")";
			optionSuffixes[3] = " (" + ( BupMIDlet.properties.getBoolean("PhotoDelete") ? trueText : falseText) + ")";
			optionSuffixes[4] = " (" + ( BupMIDlet.properties.getBoolean("PhotoDisplayDuringSend") ? trueText : falseText ) + ")";
			optionSuffixes[5] = "";
			optionSuffixes[6] = " (" + ( debugEnabled ? trueText : falseText) + ")";
			optionSuffixes[7] = "";
			optionSuffixes[8] = " (" + ( BupMIDlet.properties.getBoolean("PhotoHidden") ? trueText : falseText) + ")";

			String extensions = BupMIDlet.properties.getStringOrDefault("PhotoExtensions", ".jpg,.jpeg");
			// Keeps the menu row short. For example ".jpg,.jpeg,.png,.gif" (20 characters) is
			// shown as ".jpg,.jpeg,.png".
			if (extensions.length() > 15) extensions = extensions.substring(0, 15);

			optionSuffixes[9] = " (" + BupMIDlet.properties.getStringOrDefault("PhotoSlowScan", "<none>") + ")";
			optionSuffixes[10] = " (" + extensions + ")";
			optionSuffixes[11] = " (" + ( BupMIDlet.properties.getBoolean("PhotoIgnoreLastModified") ? trueText : falseText) + ")";
			optionSuffixes[12] = " (...)";
			// requestSize is the HTTP buffer size; editHttpBufferSize changes it.
			optionSuffixes[13] = " (" + requestSize + ")";
			optionSuffixes[14] = " (" + TimestampVectorCache.getCapacity() + ")";

			// Reports true only when the device supports JPEG snapshots and EnableSnapshot is set.
			// Either condition false gives falseText.
			optionSuffixes[15] = " (" + ( PhotoSupport.snapshotJpeg && BupMIDlet.properties.getBoolean("EnableSnapshot") ?
					trueText : falseText) + ")";

			// Labels are rebuilt from names on every pass, so rows nulled out earlier come back
			// once their condition no longer holds.
			for (int i = 0; i < optionNames.length; i++) {
				optionLabels[i] = optionNames[i] + optionSuffixes[i];
			}

			if (BupMIDlet.properties.getBoolean("PhotoOptionsHideDebug")) {
				// Row 5 is withheld when PhotoOptionsHideDebug is set, even though its help text
				// is still built below.
				optionLabels[5] = null;
			}

			// Rebuilt each pass so the usage statistics reflect changes made in earlier passes of
			// this loop.
			optionHelp[5] = buildUsageText();

			// Help for row 13 is built only in debug mode. Otherwise rows 7 to 15 are withheld
			// from the menu, so their help is not needed.
			if (debugEnabled)
				optionHelp[13] = "Set the size of the HTTP request and response buffer we use when communicating with the server. "
					+ "Some phones require this to be as small as 1800 bytes but most use the default of 9216 bytes. "
					+ "Set this to -1 (the default), 0 or a specific size in bytes.\n\n"
					+ "Note: if the size is set to 0, we use the 'max' size of 9216 bytes.\n\n"
					+ "If set to -1, the size is based on whether the device can flush HTTP requests or not. "
					+ "If -1, we use the default " + (handsetFlush ? "" : "NON-") + "FLUSH size of " + (handsetFlush ? BupMIDlet.DEFAULT_FLUSH_REQUEST_SIZE : BupMIDlet.DEFAULT_NO_FLUSH_REQUEST_SIZE)
					+ " bytes.\n\n"
					+ "Currently, HTTP requests use " + requestSize + " bytes.\n\nDo you want to update the HTTP Buffer size?";
			else optionLabels[7] = optionLabels[8] = optionLabels[9] = optionLabels[10] = optionLabels[11] = optionLabels[12]
			    = optionLabels[13] = optionLabels[14] = optionLabels[15] = null;

			// The text shows the capacity currently in use next to the stored
			// TimestampVectorCapacity property (0 when unset). These can differ because -1 or 0
			// requests an automatic size.
			if (debugEnabled)
				optionHelp[14] = "The Photo Buffer refers to amount of memory space we set aside to be used when scanning directories to find photos. "
					+ "If we cannot fit all the names of the unsent photos into this buffer, we will need to scan all the directories again and again until we finish.\n\n"
					+ "Usually we can fit all the names into the buffer and only one scan is required. Only on phones with very small memory or large number of photos will this become an issue.\n\n"
					+ "If this is set to -1 or 0, we use up to 2/3 of the available memory on the phone.\n\n"
					+ "Currently the photo buffer is " + TimestampVectorCache.getCapacity()
					+ " bytes. The property setting value is " + BupMIDlet.properties.getLong("TimestampVectorCapacity", 0L)
					+ " bytes.\n\nDo you wish to set the buffer size?";

			selectedIndex = ChoiceDialog.choose(BupMIDlet.properties.getStringOrDefault("PhotoOptionsChoicesTitle","Photo Options"), optionLabels, "",
					BupMIDlet.properties.getStringOrDefault("MidletExitText","Exit"), null);

			if (selectedIndex < 0)
				return 0;

			// Every row goes through this confirmation, and its result drives the branches below.
			// Row 5 has no branch, so for it the dialog only displays the statistics.
			boolean prompt = ConfirmDialog.confirm(optionNames[selectedIndex], optionHelp[selectedIndex], null, optionYesLabels[selectedIndex], optionNoLabels[selectedIndex]);

			// Rows 1, 3, 4, 6, 8, 11 and 15 store either answer. Rows 0, 2, 7, 9, 10, 12, 13 and
			// 14 act only on a yes.
			if (selectedIndex == 0 && prompt) {
				setDelivery(deliveryChoices, emailAddress, null, this, null);
			}
			else if (selectedIndex == 1) {
				// PHOTO_ACTION_ID is the value this class reads as Autostart on, and declining writes 0.
				midlet.setAutorun(prompt ? BupMIDlet.PHOTO_ACTION_ID : 0);
			}
			else if (selectedIndex == 2 && prompt) {
				// Clears the sent-photo record so that later sends start from the beginning again.
				PhotoHandler.resetCheckpoint();
			}
			else if (selectedIndex == 3) {
				BupMIDlet.properties.store("PhotoDelete", prompt ? "true" : "false");
			}
			else if (selectedIndex == 4) {
				BupMIDlet.properties.store("PhotoDisplayDuringSend", prompt ? "true" : "false");
			}
			else if (selectedIndex == 6) {
				// The instance flag changes here, and the next pass of the loop shows or withholds
				// the debug rows to match.
				debugEnabled = prompt;
				BupMIDlet.properties.store("PhotoDebug", debugEnabled ? "true" : "false");
			}
			else if (selectedIndex == 7 && prompt) {
				showRemoveAllNotice();
			}
			else if (selectedIndex == 8) {
				BupMIDlet.properties.store("PhotoHidden", prompt ? "true" : "false");
			}
			else if (selectedIndex == 9 && prompt) {
				editSlowScan();
			}
			else if (selectedIndex == 10 && prompt) {
				editExtensions();
			}
			else if (selectedIndex == 11) {
				BupMIDlet.properties.store("PhotoIgnoreLastModified", prompt ? "true" : "false");
			}
			else if (selectedIndex == 12 && prompt) {
				editUserRoots();
			}
			else if (selectedIndex == 13 && prompt) {
				editHttpBufferSize();
			}
			else if (selectedIndex == 14 && prompt) {
				editPhotoBufferSize();
			}

			else if (selectedIndex == 15) {
				// Without device support the property is forced to "false" whatever the user
				// answered.
				if (!PhotoSupport.snapshotJpeg) {
					ConfirmDialog.confirm("Snapshot", "Snapshot is not supported on this device", null, "", null);
					BupMIDlet.properties.store("EnableSnapshot", "false");
				}
				else {
					BupMIDlet.properties.store("EnableSnapshot", prompt ? "true" : "false");
				}
				// Called after both branches, so other parts of the MIDlet see the updated
				// EnableSnapshot value.
				midlet.notifyUpdatedProperties();
			}


		}
	}

	/**
	 * Shows an informational dialog only. No photos are touched.
	 */
	private static void showRemoveAllNotice() {
		ConfirmDialog.confirm(BupMIDlet.properties.getStringOrDefault("PhotoOptionsRemoveAllTitle","Remove All Photos"),
				BupMIDlet.properties.getStringOrDefault("PhotoOptionsNYI","Sorry, that feature is not yet implemented, please complain to support@photoupload.example if you really would like it implemented."), null, "", null);
	}

	private static void editSlowScan() {
		String n = TextPrompt.prompt("Slow Scan",
				BupMIDlet.properties.getStringOrDefault("PhotoSlowScan",""),
				0, TextField.NUMERIC | TextField.NON_PREDICTIVE, BupMIDlet.progressScreen, "", "");
		// A null result (dialog cancelled) keeps the stored value.
		if (n == null)
			return;
		// An empty entry means slow scan is off and is stored as "-1". Digits are stored as typed,
		// with 0 meaning pause at each entry.
		if (n.length() == 0)
			n = "-1";
		BupMIDlet.properties.store("PhotoSlowScan",n);
	}

	private static void editExtensions() {
		String n = TextPrompt.prompt("File Extensions",
				BupMIDlet.properties.getStringOrDefault("PhotoExtensions",".jpg,.jpeg"),
				0, TextField.ANY | TextField.NON_PREDICTIVE, BupMIDlet.progressScreen, "", "");
		// A cancelled dialog leaves PhotoExtensions unchanged. Any other text, even empty,
		// replaces it without validation.
		if (n == null)
			return;
		BupMIDlet.properties.store("PhotoExtensions",n);
	}

	private void editHttpBufferSize() {
		String r = TextPrompt.prompt("HTTP Capacity", "" + requestSize, 20, TextField.NUMERIC, BupMIDlet.progressScreen, "", "");
		// Cancel, empty input or an unchanged number returns early, so nothing is stored and the
		// chunk size is not recomputed.
		if (r == null || r.length() == 0 || Integer.parseInt(r) == requestSize)
			return;
		// For example, with requestSize 9216 and input "1800", requestSize becomes 1800, "1800" is
		// stored under RequestSize, and computeChunkSize runs with the new size.
		requestSize = Integer.parseInt(r);
		BupMIDlet.properties.store("RequestSize", r);
		computeChunkSize();
	}

	private static void editPhotoBufferSize() {
		String r = TextPrompt.prompt("Photo Buffer Capacity", "" + TimestampVectorCache.getCapacity(), 20, TextField.NUMERIC, BupMIDlet.progressScreen, "", "");
		// Same early-exit rule as the HTTP buffer. A new value is applied to the live cache and
		// also stored, so it survives a restart.
		if (r == null || r.length() == 0 || Long.parseLong(r) == TimestampVectorCache.getCapacity())
			return;
		TimestampVectorCache.setCapacity(Long.parseLong(r));
		BupMIDlet.properties.store("TimestampVectorCapacity", r);
	}

	/**
	 * Saves the comma-separated user roots after adding a trailing "/" to each root. It removes
	 * the per-root timestamp property (photoKeyPrefix plus root) for every root that was added or
	 * dropped. Roots present in both the old and new lists keep their timestamps.
	 */
	private static void editUserRoots() {
		String r = BupMIDlet.properties.getStringOrDefault("PhotoUserRoots","");
		// The old list is split before prompting so it can be compared with the new one
		// afterwards.
		Vector originalRoots = StringUtils.splitToVector(r, ",", true, false, true, false);
		String n = TextPrompt.prompt("List All User Roots", r, 0,
				TextField.EMAILADDR | TextField.NON_PREDICTIVE, BupMIDlet.progressScreen, "", "");
		StringBuffer url = new StringBuffer();
		if (n == null)
			return;
		Vector newRoots = StringUtils.splitToVector(n, ",", true, false, true, false);
		int size = newRoots.size();
		for (int i = 0; i < size; i++) {
			// The cancel flag is checked for each root, so a long list can be stopped partway
			// through. In that case PhotoUserRoots is not saved.
			if (BupMIDlet.isCancelled())
				throw new UserCancelledException("User cancelled while scanning user roots");
			String root = (String)newRoots.elementAt(i);
			// Empty entries are skipped and not written to the output list.
			if (root == null || root.length() == 0) continue;
			if (!root.endsWith("/")) {
				// Normalizes to a trailing slash. For example "photos" becomes "photos/", and that
				// form is stored and compared.
				root = root + "/";
				// The normalized form is written back into newRoots so that the second loop
				// compares against it.
				newRoots.setElementAt(root, i);
			}
			url.append(root);
			if (i < size - 1)
				url.append(",");

			// if new root was originally present, don't log a reset
			boolean reset = true;
			// Compares against the old entries as stored. Old entries were saved with slashes, so
			// "photos" typed again matches a stored "photos/".
			int originalSize = originalRoots.size();
			for (int j = 0; j < originalSize; j++) {
				if (originalRoots.elementAt(j).equals(root)) {
					reset = false;
					break;
				}
			}
			if (reset) {
				// A root that is new to the list has any old timestamp under its key removed.
				BupMIDlet.properties.remove(PhotoHandler.photoKeyPrefix + root);
			}
		}

		// if an old root was removed, remove the timestamp
		int oldSize = originalRoots.size();
		// For example, with old "photos/,sd/" and input "photos,card", the stored list becomes
		// "photos/,card/". The key for "card/" is removed by the first loop and the key for "sd/"
		// by this one, while "photos/" keeps its timestamp.
		for (int i = 0; i < oldSize; i++) {
			boolean deleted = false;
			int newSize = newRoots.size();
			String root = (String)originalRoots.elementAt(i);
			if (root == null || root.length() == 0) continue;

			for (int j = 0; j < newSize; j++) {
				if (root.equals(newRoots.elementAt(j))) {
					deleted = true;
					break;
				}
			}

			if (!deleted) {
				BupMIDlet.properties.remove(PhotoHandler.photoKeyPrefix + root);
			}
		}



		// Written only after both loops finish, so a cancellation in the first loop leaves the old
		// list stored.
		BupMIDlet.properties.store("PhotoUserRoots", url.toString());
	}


	/**
	 * Maps the stored delivery mode to a display name. "email" gives the stored address or the
	 * email moniker when the address is empty, "server" gives the website moniker, and any other
	 * value, including unset, gives the none text.
	 */
	public static String getDestinationName() {
		String delivery = BupMIDlet.properties.getStringOrDefault("PhotoDelivery", "");
		if (delivery.equals("email")) {
			String email = BupMIDlet.properties.getStringOrDefault("PhotoEmail", "");
			if (email.length() == 0)
				return BupMIDlet.properties.getStringOrDefault("PhotoEmailMoniker","email");
			else
				return email;
		}
		else if (delivery.equals("server"))
			return BupMIDlet.properties.getStringOrDefault("PhotoServerMoniker","website");
		else
			return BupMIDlet.properties.getStringOrDefault("PhotoOptionsNone", "<none>");
	}

	/**
	 * delayText controls the introduction: null skips it, an empty string shows the built-in text
	 * (or its property override), and any other text is shown as given. Declining the
	 * introduction, or cancelling the destination choice, throws UserCancelledException. sender
	 * and emailAddress are passed to configureEmail, and returnTo to the choice dialog.
	 */
	public static void setDelivery(String[] deliveryChoices, String emailAddress, String delayText, NetworkTask sender, Displayable returnTo)
		throws UserCancelledException, ErrorCodeException, IOException {
		String heading = BupMIDlet.properties.getStringOrDefault("PhotoOptionsDeliveryMenuTitle","Photo Send Options");
		if (delayText != null) {
			if (delayText.length() == 0) {
				String delayTextAlt = "Before we send your photos, you must Choose an email address.\n\n"
						+ "After sending your photos, check the \"Photo Options\" menu for more options.";
				if (serverDeliveryEnabled)
					delayTextAlt = "Before we send your photos, you must Choose a destination... "
						+ "Please choose an email address or select \"website\".\n\n"
						+ "If you choose website, retrieve photos at www.photoupload.example.\n\n"
						+ "If you choose \"email\" you will be prompted for your email address.\n\n"
						+ "After sending your photos, check the \"Photo Options\" menu for more options.";
				delayText = BupMIDlet.properties.getStringOrDefault("PhotoOptionsDeliveryTextAlt",
						delayTextAlt);
			}
			boolean okToSet = ConfirmDialog.confirm(heading,
					delayText, null, BupMIDlet.properties.getStringOrDefault("PhotoOptionsChoose", "Choose"), "");
			if (!okToSet) {
				throw new UserCancelledException("User cancelled setting photo delivery");
			}
		}
		// With server delivery disabled there is no choice to make, so email setup starts
		// directly.
		if (!serverDeliveryEnabled) {
			// configureEmail runs before PhotoDelivery is stored, so if it throws, the delivery
			// mode is left unchanged.
			configureEmail(sender, "PhotoEmail", "photo_email", emailAddress);
			BupMIDlet.properties.store("PhotoDelivery", "email");
			return;
		}

		int delivery = ChoiceDialog.choose(heading,
				deliveryChoices, "", "", returnTo);

		// A negative index from the dialog means the user backed out, which is reported as a
		// cancellation rather than leaving the mode unchanged.
		if (delivery < 0) throw new UserCancelledException("User cancelled setting photo delivery");
		if (delivery == 0) {
			configureEmail(sender, "PhotoEmail", "photo_email",  emailAddress);
			BupMIDlet.properties.store("PhotoDelivery", "email");
		}
		else if (delivery == 1) {
			BupMIDlet.properties.store("PhotoDelivery", "server");
		}
		else {
			// Only indices 0 and 1 are valid because deliveryChoices has two entries.
			throw new IllegalArgumentException("PhotoOptions.setDelivery: invalid option " + delivery + " selected");
		}

	}

	/**
	 * Builds the text for the usage stats row (index 5): one "label value" line per setting, then
	 * the per-root timestamps, memory and record store sizes, and the supported image content
	 * types. Each label can be overridden by a property.
	 */
	private String buildUsageText()
		throws RecordStoreNotOpenException {
		StringBuffer buffer = new StringBuffer();
		String sendToLabel = BupMIDlet.properties.getStringOrDefault("PhotoOptionsUsageDelivery", "Send To:");
		String emailLabel = BupMIDlet.properties.getStringOrDefault("PhotoOptionsUsageEmail", "Photo Email:");
		String totalLabel = BupMIDlet.properties.getStringOrDefault("PhotoOptionsUsageTotal", "Total No. of Files Sent:");
		String autorunLabel = BupMIDlet.properties.getStringOrDefault("PhotoOptionsUsageAutorun", "Autorun:");
		String lastSendLabel = BupMIDlet.properties.getStringOrDefault("PhotoOptionsUsageLastUpload", "Last Send Checkpoint:");
		String removeLabel = BupMIDlet.properties.getStringOrDefault("PhotoOptionsUsageRemove", "Remove Photo After Send:");
		String fileExtensionsLabel = BupMIDlet.properties.getStringOrDefault("PhotoOptionsUsageFile", "File Extensions:");
		String uploadHiddenFilesLabel = BupMIDlet.properties.getStringOrDefault("PhotoOptionsUsageUpload", "Upload Hidden Files:");
		String displayLabel = BupMIDlet.properties.getStringOrDefault("PhotoOptionsUsageDisplay", "Display Photos:");
		String protocolLabel = BupMIDlet.properties.getStringOrDefault("PhotoOptionsUsageProtocol", "Protocol:");
		String extraRootsLabel = BupMIDlet.properties.getStringOrDefault("PhotoOptionsUsageRoots", "Extra Roots:");
		String userRootsLabel = BupMIDlet.properties.getStringOrDefault("PhotoOptionsUsageUser", "User Roots:");
		String rootsTimestampLabel = BupMIDlet.properties.getStringOrDefault("PhotoOptionsUsageRootsTimestamp", "Timestasmps per Root:");

		buffer.append(sendToLabel);
		buffer.append(" ");
		buffer.append(getDestinationName());

		buffer.append("\n");

		buffer.append(emailLabel);
		buffer.append(" ");
		// When no email is stored, noneLabel is shown.
		buffer.append(BupMIDlet.properties.getStringOrDefault("PhotoEmail", noneLabel));

		buffer.append("\n");

		buffer.append(totalLabel);
		buffer.append(" ");
		buffer.append(BupMIDlet.properties.getInt("PhotoTotalSent", 0));

		buffer.append("\n");

		buffer.append(autorunLabel);
		buffer.append(" ");
		// Uses the same exact PHOTO_ACTION_ID test as the Autostart row.
		buffer.append(BupMIDlet.autorun == BupMIDlet.PHOTO_ACTION_ID ? trueText : falseText);

		buffer.append("\n");

		buffer.append(lastSendLabel);
		buffer.append(" ");

		long lastTimestamp = BupMIDlet.properties.getLong("PhotoLastUpload", 0L);
		buffer.append(lastTimestamp == 0 ? resetAltText : StringUtils.formatDate(lastTimestamp));

		buffer.append("\n");

		buffer.append(removeLabel);
		buffer.append(" ");

		buffer.append(BupMIDlet.properties.getBoolean("PhotoDelete") ? trueText : falseText);

		buffer.append("\n");

		buffer.append(fileExtensionsLabel);
		buffer.append(" ");

		buffer.append(BupMIDlet.properties.getStringOrDefault("PhotoExtensions", ".jpg,.jpeg"));

		buffer.append("\n");

		buffer.append(uploadHiddenFilesLabel);
		buffer.append(" ");

		buffer.append(BupMIDlet.properties.getBoolean("PhotoHidden") ? trueText : falseText);

		buffer.append("\n");

		buffer.append(displayLabel);
		buffer.append(" ");

		buffer.append(BupMIDlet.properties.getBoolean("PhotoDisplayDuringSend") ? trueText : falseText);

		buffer.append("\n");

		buffer.append(protocolLabel);
		buffer.append(" ");
		buffer.append("file:///");

		buffer.append("\n");

		buffer.append(extraRootsLabel);
		buffer.append(" ");
		buffer.append(BupMIDlet.properties.getStringOrDefault("PhotoExtraRoots", "C:/predefgallery/predefphotos/"));

		buffer.append("\n");

		buffer.append(userRootsLabel);
		buffer.append(" ");
		buffer.append(BupMIDlet.properties.getStringOrDefault("PhotoUserRoots", ""));

		buffer.append("\n");

		// Each property whose key begins with photoKeyPrefix holds "timestamp:root". For example a
		// value of "1200000000000:photos/" gives timestamp 1200000000000 and root "photos/".
		String rootsAndStamps = "";
		Vector timestamps = BupMIDlet.properties.listKeys(PhotoHandler.photoKeyPrefix);
		for (int i = 0; i < timestamps.size(); i++) {
			String root = BupMIDlet.properties.getStringOrDefault((String)timestamps.elementAt(i), "");
			long timestamp = 0;
			// An empty value leaves timestamp 0 and root empty, which is shown as resetAltText
			// with empty brackets.
			if (root.length() > 0) {
				int end = root.indexOf(":");
				// A non-empty value without a colon throws IllegalArgumentException, and the whole
				// usage text fails to build.
				if (end < 0)
					throw new IllegalArgumentException("PhotoOptions::usage: timestamp property " + root + " must contain a colon");
				timestamp = Long.parseLong(root.substring(0, end));
				root = root.substring(end+1);
			}
			String timestampText = (timestamp == 0 ? resetAltText : StringUtils.formatDate(timestamp));
			// Each entry is formatted as "key:date[root]", and a newline is added after every
			// entry except the last.
			rootsAndStamps = rootsAndStamps + timestamps.elementAt(i) + ":" + timestampText + "[" + root + "]";
			if (i < timestamps.size() - 1)
				rootsAndStamps = rootsAndStamps + "\n";
		}
		buffer.append(rootsTimestampLabel);
		buffer.append(" ");
		buffer.append(rootsAndStamps);

		buffer.append("\n");

		// These figures come from the Java runtime and the property store at the moment the text
		// is built.
		buffer.append("" + "Total Memory: " + Runtime.getRuntime().totalMemory() + "\n");
		buffer.append("" + "Free Memory: " + Runtime.getRuntime().freeMemory() + "\n");
		buffer.append("" + "Record Store Available: " + BupMIDlet.properties.sizeAvailable() + "\n");
		buffer.append("" + "Record Store Used: " + BupMIDlet.properties.size() + "\n");

		buffer.append("" + "Image Content Types Supported: ");
		// Content types are listed only after PhotoSupport has been initialized. Otherwise a fixed
		// message is shown.
		if (PhotoSupport.initialized) {
			String[] supported = PhotoSupport.getImageTypes();
			for (int i = 0; i < supported.length; i++) {
				// Items are separated by ", " with no separator after the last one.
				buffer.append(supported[i]).append(i < supported.length - 1 ? ", " : "");
			}
		}
		else buffer.append("MMAPI JSR 135 Not Supported");

		return buffer.toString();
	}

}
