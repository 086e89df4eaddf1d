import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.FieldFullException;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.UnsupportedFieldException;

/**
 * Synchronizes, backs up and restores the handset contacts with the server.
 * The <code>configureContacts</code> method is called to detect how the
 * current handset model behaves.
 */ 
public final class ContactSync extends NetworkTask {

    /** For accessing the PIM API on the handset */
    public PIM pim = null;

    /** The contact list we are using  */
    public ContactList contactList = null;

    /** The contact list as opened, used for imports and removals */
    public ContactList openList = null;

    /** For enumerating through all contacts */
    public Enumeration contactEnum = null;

    /** Have we loaded our enum with all contacts for computing stats? */
    private boolean enumLoaded = false;

    /** Have we loaded our enum with all contacts for lookups by nid? */
    private boolean existsLoaded = false;

    /** Have we loaded our enum with all contacts for supporting merges? */
    private boolean mergesLoaded = false;

    /** 
     * Contact read ahead during enumeration of split contacts; it belongs
     * to the next key and is consumed before the enumeration moves on.
     */
    public Contact pendingContact = null;

    /** Key of the pending contact, cached to avoid computing it again */
    public String pendingContactHash = null;

    /**
     * The current command for this task instance, empty meaning "sync".
     */
    public String command = "";

    /** True when the command is a full backup */
    public boolean fullBackup = false;

    /** Whether an email summary is sent after the task */
    public boolean emailEnabled = false;

    /** Result of sending the email summary */
    public String lastResult = "";

    /** Whether the handset splits one contact into several items sharing a key */
    public boolean split = false;

    /** Serial format used for saving contacts */ 
    public String serialSettings = "";

    /**
     * Whether imported contacts must be looked up again by enumeration
     * before their hashes can be computed.
     */
    public boolean reEnumerate = false;

    /**
     * Whether a re-enumeration may return the contacts in another order, in
     * which case the hashes are matched by nid.
     */
    public boolean reEnumerateUnordered = false;

    /**
     * If re-enumerate is true this holds the hash+nid strings received from
     * the server in the order they arrived.
     */
    public Vector orderedHashes = null;

    /** If re-enumerate unordered is true then we use this instead, keyed by nid */
    public Hashtable unorderedHashes = null;

    /** Serialize contacts with the PIM API instead of the own serializer */
    public boolean serializeUsingPim = false;

    /** Don't send the new hash back to the server after an import or merge */
    public boolean dontSendBackHash = false;

    /** Merge by removing and re-adding contacts (Samsung models containing 737) */
    public boolean mergeUsingRemoveAdd = false;

    /** Set for Sony models containing 850 */
    public boolean sonyQuirk = false;

    // Progress labels, localized in the constructor
    public String statusLabel = "Status:";
    public String sendLabel = "Send:";
    public String finishLabel = "Finish:";
    public String deleteLabel = "Delete:";
    public String skipLabel = "Skip:";
    public String foundLabel = "Found:";
    public String updateLabel = "Update:";
    public String importLabel = "Import:";

    public ContactSync(BupMIDlet midlet) {
        super(midlet);
        super.functionName = "sync";
        // A space is appended to each label so that a name or nid can follow directly.
        statusLabel = BupMIDlet.properties.getStringOrDefault("SyncStatusProgress", statusLabel) + " ";
        sendLabel = BupMIDlet.properties.getStringOrDefault("SyncSendingItemProgress", sendLabel) + " ";
        finishLabel = BupMIDlet.properties.getStringOrDefault("SyncFinishingProgress", finishLabel) + " ";
        deleteLabel = BupMIDlet.properties.getStringOrDefault("SyncDeleteProgress", deleteLabel) + " ";
        skipLabel = BupMIDlet.properties.getStringOrDefault("SyncSkipProgress", skipLabel) + " ";
        foundLabel = BupMIDlet.properties.getStringOrDefault("SyncFoundProgress", foundLabel) + " ";
        updateLabel = BupMIDlet.properties.getStringOrDefault("SyncUpdateProgress", updateLabel) + " ";
        importLabel = BupMIDlet.properties.getStringOrDefault("SyncImportProgress", importLabel) + " ";
    }

    /**
     * Set the command, once set then various titles will change. The values
     * can be "backup", "fullBackup" or "restore", but "sync" is assumed if
     * null or empty "".
     */
    public final void setCommand(String newCommand) {
        command = newCommand;
        if (command == null)  {
            command = "";
        }
        // A null or empty command means sync. Any other value throws.
        if (command.length() == 0 || "backup".equals(command) || "fullBackup".equals(command) || "restore".equals(command)) {
            // fullBackup is derived from newCommand each time, so switching back from "fullBackup"
            // clears it.
            fullBackup = "fullBackup".equals(newCommand);
            return;
        }
        throw new IllegalArgumentException("Command must be null/blank, \"backup\", \"fullBackup\" or \"restore\"");
    }

    public final String getUnknownText() {
        if ("backup".equals(command)) {
            return BupMIDlet.properties.getStringOrDefault("BackupTitle", "Bup Backup");
        } else if ("fullBackup".equals(command)) {
            return BupMIDlet.properties.getStringOrDefault("FullBackupTitle", "Bup Full Backup");
        } else if ("restore".equals(command)) {
            return BupMIDlet.properties.getStringOrDefault("RestoreTitle", "Bup Restore");
        }
        return BupMIDlet.properties.getStringOrDefault("SyncTitle", "Bup Synchronize");
    }

    public final String getProcessingText() {
        if ("backup".equals(command)) {
            return BupMIDlet.properties.getStringOrDefault("BackupProgress", "Backing up...");
        } else if ("fullBackup".equals(command)) {
            return BupMIDlet.properties.getStringOrDefault("FullBackupProgress", "Full Backup...");
        } else if ("restore".equals(command)) {
            return BupMIDlet.properties.getStringOrDefault("RestoreProgress", "Restoring...");
        }
        return BupMIDlet.properties.getStringOrDefault("SyncProgress", "Synchronizing...");
    }

    /**
     * Adds the vCard version and the list name to the parameters, plus the
     * optimization settings in debug mode.
     */
    public final String buildSourceParams() {
        final StringBuffer vsb = new StringBuffer(super.buildSourceParams());
        vsb.append("&vver=").append(UrlEncoder.encode(PimContacts.getVersion()));
        vsb.append("&pim_list=").append(UrlEncoder.encode(PimContacts.getDefaultListName()));
        // In debug mode the detected handset settings go to the server with the request
        // parameters.
        if (BupMIDlet.isDebug) {
            // Debug only - optimization settings
            vsb.append("&split=").append(split ? "true" : "false");
            vsb.append("&re_enumerate=").append(reEnumerate ? "true" : "false");
            vsb.append("&re_enumerate_unordered=").append(reEnumerateUnordered ? "true" : "false");
            vsb.append("&serialize_using_pim=").append(serializeUsingPim ? "true" : "false");
            vsb.append("&dont_send_back_hash=").append(dontSendBackHash ? "true" : "false");
            vsb.append("&merge_using_remove_add=").append(mergeUsingRemoveAdd ? "true" : "false");
        }
        return vsb.toString();
    }

    /**
     * Initializes the PIM and contacts api for this session.
     */
    public final void initialize(String pin) throws UserCancelledException, ErrorCodeException, IOException {
        BupMIDlet.setProgressStatus(BupMIDlet.properties.getStringOrDefault("ReadingPhoneProgress", "Reading phone..."));
        if (pim == null) {
            try {
                // Ensure that CLDC 1.0 or 1.1 is supported
                String sysval = System.getProperty("microedition.configuration");
                // Both the configuration and the profile are matched as substrings of the platform
                // property.
                if (sysval == null || (sysval.indexOf("CLDC-1.0") < 0 && sysval.indexOf("CLDC-1.1") < 0)) {
                    throw new InternalStateException("CLDC not version 1.0 or 1.1 it is " + sysval);
                }
                sysval = System.getProperty("microedition.profiles");
                if (sysval == null || sysval.indexOf("MIDP-2") < 0) {
                    throw new InternalStateException("MIDP not version 2.X it is " + sysval);
                }
                sysval = System.getProperty("microedition.pim.version");
                if (sysval == null || sysval.length() == 0) {
                    throw new InternalStateException("PIM not supported, non-existant");
                }
                if (sysval.indexOf("1.") < 0) {
                    throw new InternalStateException("PIM not version 1.X it is " + sysval);
                }
            } catch (InternalStateException ise) {
                // This is rethrown so the message is not wrapped a second time by the generic
                // catch below.
                throw ise;
            } catch (SecurityException se) {
                // Security exceptions may carry more information
                throw se;
            } catch (Exception ex) {
                throw new InternalStateException("Could not access PIM because: " + ex.getMessage());
            }
            try {
                pim = PIM.getInstance();
                if (pim == null) {
                    throw new IllegalArgumentException("PIM instance not found");
                }
            } catch (final SecurityException se) {
                // Security exceptions may carry more information
                throw se;
            } catch (final Exception ex) {
                throw new InternalStateException("Could not access PIM because: " + ex.getMessage());
            }
        }
        if (contactList == null) {
            try {
                final String listName = PimContacts.getDefaultListName();
                // An empty list name opens the default contact list.
                if (listName.length() == 0) {
                    contactList = (ContactList)pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
                } else {
                    contactList = (ContactList)pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE, listName);
                }
                if (contactList == null) {
                    throw new InternalStateException("Could not open contact list");
                }
                openList = contactList;
            } catch (final SecurityException se) {
                // Security exceptions may carry more information
                throw se;
            } catch (final Exception ex) {
                throw new InternalStateException("Could not access ContactList because: " + ex.getMessage());
            }
        }
        try {
            // This probes the open list. Any failure is reported as an InternalStateException with
            // the same message.
            PimContacts.isNameSupported(contactList);
        } catch (Exception ex) {
            throw new InternalStateException(ex.getMessage());
        }

        lastResult = "";

        // Confirm the PIN only for email
        super.initialize(emailEnabled ? confirmPin() : pin);

        // reset ourself for process method
        resetEnumeration();

        // resetEnumeration above ensures that a new stats enumeration is loaded here.
        loadStats();

        // If not already configured, then do it now
        if (!NetworkTask.bypassConfigure) configureContacts(contactList);

        // An unset value, which means still undecided, lets the session continue. Only a detected
        // "false" stops it.
        if (BupMIDlet.properties.getStringOrDefault("HandsetEnumContacts", "").length() > 0) {
            if (!BupMIDlet.properties.getBoolean("HandsetEnumContacts")) {
                throw new InternalStateException(BupMIDlet.properties.getStringOrDefault("ConsistentContactsUnsupportedText", "Phone does not support consistent contact listings"));
            }
        }

        // These are read after configureContacts so that the values detected in this session
        // apply.
        split = BupMIDlet.properties.getBoolean("HandsetSplit");
        reEnumerate = BupMIDlet.properties.getBoolean("HandsetReEnumerationRequired");
        reEnumerateUnordered = BupMIDlet.properties.getBoolean("HandsetReEnumerationUnordered");

        // Prepare ordered hashes if going to use them
        if (reEnumerate && !reEnumerateUnordered) {
            // Hash lists are cleared on every initialize, so nothing from a previous session is
            // resolved.
            if (orderedHashes == null) {
                orderedHashes = new Vector();
            }
            orderedHashes.removeAllElements();
        }
        // Prepare unordered hashes if going to use them
        if (reEnumerate && reEnumerateUnordered) {
            if (unorderedHashes == null) {
                unorderedHashes = new Hashtable();
            }
            unorderedHashes.clear();
        }

        // Cache these two values from the properties file
        dontSendBackHash = BupMIDlet.properties.getBoolean("DontSendBackHash");
        // These settings and both quirks are derived again on each initialize.
        serializeUsingPim = BupMIDlet.properties.getBoolean("SerializeUsingPim");
        // Cache this make/model specific merge quirk:
        mergeUsingRemoveAdd = super.handsetMake.toLowerCase().equals("samsung") && super.handsetModel.toLowerCase().indexOf("737") >= 0;
        // Cache this make/model specific sony quirk:
        sonyQuirk = super.handsetMake.toLowerCase().indexOf("sony") >= 0 && super.handsetModel.toLowerCase().indexOf("850") >= 0;
        
        if (emailEnabled) {
            NetworkTask.configureEmail(this, "Email", "email", pin);
        }
    }

    /**
     * Resets the enumeration state and the collected hashes.
     */
    public final void reset() {
        resetEnumeration();
        // Unlike resetEnumeration, this also clears the collected hashes.
        if (orderedHashes != null) orderedHashes.removeAllElements();
        if (unorderedHashes != null) unorderedHashes.clear();
        super.reset();
    }

    /** 
     * Detects how the handset handles contacts and stores the results in
     * the properties, then sends the supported fields to the server once.
     */
    private void configureContacts(final ContactList contactList) throws ErrorCodeException {
        serialSettings = PimContacts.getSerialFormat(0);
        final String enumStr = BupMIDlet.properties.getStringOrDefault("HandsetEnumContacts", "");
        String splitStr = BupMIDlet.properties.getStringOrDefault("HandsetSplit", "");
        final String reEnumStr = BupMIDlet.properties.getStringOrDefault("HandsetReEnumerationRequired", "");
        final boolean sentFields = BupMIDlet.properties.getBoolean("HandsetSentFields");
        final boolean prevBackup = BupMIDlet.properties.getBoolean("HandsetPreviousBackup");
        // See if two enumerations return the contacts in the same order
        if (enumStr.length() == 0) {
            BupMIDlet.setProgressStatus(BupMIDlet.properties.getStringOrDefault("ConfiguringCompatabilityProgress", "Configuring compatability..."));
            // i counts matching pairs, or is -1 on a mismatch. The loop compares up to six pairs.
            // With fewer than six contacts, for example three, i ends at 3 and the property stays
            // unset, so the check runs again on the next session.
            int i = 0; // -1: mismatch, >=5: OK
            Enumeration enum1;
            Enumeration enum2;
            try {
                enum1 = contactList.items();
                enum2 = contactList.items();
            } catch (final Exception ex) {
                BupMIDlet.setProgressStatus("Configure: FAILED");
                addFailure("Phone does not support contact listings: " + ex.getMessage());
                throw new IllegalArgumentException("Phone does not support contact listings: " + ex.getMessage());
            }
            try {
                // Compare up to 5 elements
                while (enum1.hasMoreElements()) {
                    final Contact contact1 = (Contact)enum1.nextElement();
                    final Contact contact2 = (Contact)enum2.nextElement();
                    if (!PimContacts.getContactKey(contact1).equals(PimContacts.getContactKey(contact2))) {
                        BupMIDlet.properties.store("HandsetEnumContacts", "false");
                        i = -1;
                        break;
                    }
                    // This is tested after the comparison, so the sixth pair is compared before
                    // the loop stops.
                    if (i >= 5) {
                        break;
                    }
                    i++;
                }
            } catch (final Exception ex) {
                // Ignored, the result stays undecided
            }
            // A failure while enumerating leaves i below 5. The result then stays undecided rather
            // than false.
            if (i >= 5) {
                BupMIDlet.properties.store("HandsetEnumContacts", "true");
            }
        }
        // A first backup becomes a full backup if the server holds nothing yet
        if (!prevBackup && "backup".equals(command)) {
            // A failed stats request leaves -1. That keeps a regular backup, and the check repeats
            // next session because HandsetPreviousBackup stays unset.
            int prevBackupCount = -1;
            BupMIDlet.setProgressStatus(BupMIDlet.properties.getStringOrDefault("PreviousBackupProgress", "Checking for previous backup..."));
            try {
                prevBackupCount = Integer.parseInt(requestText("stats", null, true, -1, 0, null, null, 0, 0, -1, -1, -1, false, null, false));
            } catch (final Exception ex) {
                // It failed, just do a regular backup
            }
            // An empty server turns this backup into a full backup. A count above zero is
            // remembered so the request is not sent again.
            if (prevBackupCount == 0) {
                setCommand("fullBackup");
            } else if (prevBackupCount > 0) {
                BupMIDlet.properties.store("HandsetPreviousBackup", "true");
            }
        }
        if (splitStr.length() == 0 || reEnumStr.length() == 0 || !sentFields) {
            // The phone lines are added only when TEL is supported. That matches the split test
            // below, which sets split to false when TEL is not supported.
            final String simpleVCard = "BEGIN:VCARD\r\nVERSION:" + PimContacts.getVersion() + "\r\n" +
                (PimContacts.isUidSupported(contactList) ? "UID:ABCDEF12\r\n" : "") +
                (PimContacts.isFormattedNameSupported(contactList) ? "FN:buptestonly lastname\r\n" : "") +
                (PimContacts.isNameSupported(contactList) ? "N:lastname;buptestonly;;;\r\n" : "") +
                (PimContacts.isTelSupported(contactList) ? "TEL:5555551212\r\nTEL:7777777777\r\nTEL;HOME;PREF:#666\r\n" : "") +
            "END:VCARD";
            // Split is needed if a round trip loses the second phone number
            if (splitStr.length() == 0) {
                BupMIDlet.setProgressStatus(BupMIDlet.properties.getStringOrDefault("ConfiguringContactsProgress", "Configuring contacts..."));
                try {
                    if (!PimContacts.isTelSupported(contactList)) {
                        BupMIDlet.properties.store("HandsetSplit", "false");
                        splitStr = "false";
                    }
                    if (splitStr.length() == 0) {
                        final String serialString = PimContacts.normalizeContact(simpleVCard, contactList);
                        // A handset that keeps one value per field drops the second number. Such a
                        // handset is marked as split.
                        String newSplitStr = serialString.indexOf("7777777777") < 0 ? "true" : "false";
                        if (splitStr.length() == 0) {
                            BupMIDlet.properties.store("HandsetSplit", newSplitStr);
                            addMessage("Split set to " + newSplitStr, true);
                        }
                    }
                } catch (final Exception ex) {
                    BupMIDlet.setProgressStatus("Configure: error: " + ex.getMessage());
                    addFailure("configure: error determining split: " + ex.getMessage());
                    if (splitStr.length() == 0) {
                        BupMIDlet.properties.store("HandsetSplit", "false");
                    }
                }
            }
            // Import a test contact and see if it reads back the same; it is removed afterwards
            if (reEnumStr.length() == 0) {
                BupMIDlet.setProgressStatus(BupMIDlet.properties.getStringOrDefault("ConfiguringSerializationProgress", "Configuring serialization..."));
                Contact contact = null;
                try {
                    // The test contact is imported, committed and read back through
                    // items(contact). If the two serializations differ, the handset changes
                    // contacts on import and hashes must be taken again.
                    contact = contactList.importContact(PimContacts.parseContact(simpleVCard));
                    contact.commit();
                    final Enumeration contactEnum2 = contactList.items(contact);
                    if (contactEnum2.hasMoreElements()) {
                        final Contact existContact = (Contact)contactEnum2.nextElement();
                        // If not equal then we must re-enumerate
                        final boolean reEnumerationRequired = !PimContacts.toSerialText(existContact).equals(PimContacts.toSerialText(contact));
                        BupMIDlet.properties.store("HandsetReEnumerationRequired", reEnumerationRequired ? "true" : "false");
                        // Unordered is always set, so the resolve step matches by nid rather than
                        // by position.
                        BupMIDlet.properties.store("HandsetReEnumerationUnordered", "true");
                        addMessage("Re-enumeration required set to " + (reEnumerationRequired ? "true" : "false") + ", Re-enumeration Unordered set to true", true);
                    } else {
                        addMessage("Re-enumeration required set to true, Re-enumeration Unordered set to true", true);
                        BupMIDlet.properties.store("HandsetReEnumerationRequired", "true");
                        BupMIDlet.properties.store("HandsetReEnumerationUnordered", "true");
                    }
                } catch (final Exception ex) {
                    addFailure("configure: Cannot configure re-enumeration because: " + ex.getMessage());
                } finally {
                    // Always cleanup if able
                    if (contact != null) {
                        // The test contact is removed even when detection fails, so it does not
                        // stay in the phone.
                        try { contactList.removeContact(contact); } catch (Exception exx) { }
                    }
                }
            }
        }
        // Send the supported fields and attributes to the server once
        if (!sentFields && super.handsetMake.length() > 0) {
            // This runs only once a make is known. The property is set only after the request
            // succeeds, so any other failure retries the next session.
            try {
                BupMIDlet.setProgressStatus(BupMIDlet.properties.getStringOrDefault("ExaminingPhoneProgress", "Examining phone..."));
                final StringBuffer sb = new StringBuffer();
                int maxNote = getMaxNote();
                // The list is "MaxNote", a unit separator and the value. Then comes a group
                // separator and id, unit separator, label for each field, followed by a record
                // separator and id, unit separator, label for each attribute.
                sb.append("MaxNote").append(StringUtils.unitSeparator).append(maxNote).append(StringUtils.groupSeparator);
                // For each field, get the list of attributes
                final int[] fieldIds = contactList.getSupportedFields();
                for(int i=0; i<fieldIds.length;i++) {
                	BupMIDlet.setProgressStatus(new StringBuffer().append("Field ").append(i).append(
                		" SKIP ").append(sonyQuirk?"true":"false").
                		append("MAKE ").append(super.handsetMake).
                		append(" MODEL ").append(super.handsetModel).
                		toString());
                	if (contactList.isSupportedField(fieldIds[i])) {
                        final String fieldLabel = contactList.getFieldLabel(fieldIds[i]);
                        if (sb.length() != 0) sb.append(StringUtils.groupSeparator);
                        sb.append(fieldIds[i]).append(StringUtils.unitSeparator).append(fieldLabel);
                        final int[] attIds = contactList.getSupportedAttributes(fieldIds[i]);
                        for(int a=0;a<attIds.length;a++) {
                            if (contactList.isSupportedAttribute(fieldIds[i], attIds[a])) {
                                try {
                                    final String attrLabel = contactList.getAttributeLabel(attIds[a]);
                                    sb.append(StringUtils.recordSeparator).append(attIds[a]).append(StringUtils.unitSeparator).append(attrLabel);
                                } catch (Exception exx) {
                                    addFailure("Sync::configure: ignoring attribute label for field " + fieldIds[i] + " and attribute " + attIds[a] + ": " + exx.getMessage());
                                }
                            }
                        }
                    }
                }
                final byte[] fieldBytes = sb.toString().getBytes("UTF-8");
                makeHttpRequest("fields", null, true, -1, 0, null, fieldBytes, 0, fieldBytes.length, -1, -1, -1, true, null, false);
                BupMIDlet.properties.store("HandsetSentFields", "true");
                addMessage("Fields and attributes sent to server as: " + sb, true);
            } catch (final ErrorCodeException ece) {
                // Server error codes are passed on. Other failures only log.
                throw ece;
            } catch (final Exception ex) {
                addFailure("Sync::configure: could not find fields and attributes: " + ex.getMessage());
            }
        }
        BupMIDlet.setProgressStatus("");
    }

    // Value sent to the server as MaxNote
    private static int getMaxNote() {
        // This value is sent as MaxNote in the field list.
        return -2;
    }

    /**
     * Used to show descriptive status to the user
     */
    public final String getResultText(final int optionSelected) {
        final StringBuffer sb = new StringBuffer(BupMIDlet.properties.getStringOrDefault("SyncDoneText", "Done! Contacts"));
        sb.append(" ");
        if ("backup".equals(command)) {
            sb.append(BupMIDlet.properties.getStringOrDefault("SyncBackedUpText", "backed up"));
        } else if ("fullBackup".equals(command)) {
            sb.append(BupMIDlet.properties.getStringOrDefault("SyncFullBackupText", "backed up"));
        } else if ("restore".equals(command)) {
            sb.append(BupMIDlet.properties.getStringOrDefault("SyncRestoredText", "restored"));
        } else {
            sb.append(BupMIDlet.properties.getStringOrDefault("SyncSynchronizedText", "synchronized"));
        }
        // A negative option means the task was cancelled.
        if (optionSelected < 0) {
            sb.append(" ").append(BupMIDlet.properties.getStringOrDefault("SyncCancelledText", "CANCELLED."));
        } else {
            sb.append(" ").append(BupMIDlet.properties.getStringOrDefault("SyncSuccessfulText", "successfully."));
        }
        // The email outcome is shown only for an enabled email and a task that was not cancelled.
        if (emailEnabled && optionSelected >= 0) {
            sb.append("\n").append(getEmailResultMessage(optionSelected, lastResult));
        }
        return sb.toString();
    }

    /**
     * Sends a stat for every contact, then processes the tokens the server
     * returns until it returns nothing more, and finally resolves the hashes
     * kept for re-enumeration.
     * @return 0 when done, -2 if the user declined to sync an empty phone
     */
    public final int performTask() throws Exception {
        // Warn before syncing a phone without contacts
        if (!contactEnum.hasMoreElements() && BupMIDlet.properties.getStringOrDefault("LastSynchronize", "").length() > 0 && command.length() == 0) {
            // The warning appears only for a sync that has run before on a phone now empty.
            // contactEnum must already be loaded by initialize.
            if (!ConfirmDialog.confirm(
                    BupMIDlet.properties.getStringOrDefault("BupWarning","Bup WARNING"), 
                    BupMIDlet.properties.getStringOrDefault("MayRemoveWarning","There are NO contacts on this phone."+
                    " Proceeding may remove any previously synchronized contacts from the server"), 
                    BupMIDlet.progressScreen, "", "")
            ) {
                return -2;
            }
        }

        BupMIDlet.setProgressStatus(BupMIDlet.properties.getStringOrDefault("SyncInitStatusProgress", "Status"));

        // Every request of this method uses "sync". The command travels as a separate parameter.
        final String cmd = "sync";
        int tokens = 0;
        ExposedByteStream baos = new ExposedByteStream();
        ExposedByteStream responseBuffer = null;
        InputStream in = null;
        try {
            // Only the nid and hash of each contact are sent here
            baos.write('A');
            baos.write(StringUtils.groupSeparator);
            while (true) {
                if (BupMIDlet.isCancelled()) {
                    throw new UserCancelledException("User cancelled while reading status");
                }
                // The stat buffer starts with 'A' and a separator. After the last contact, 'F' is
                // added.
                try {
                    // statContacts returns -1 when no contacts are left
                    if (statContacts(baos, null) < 0) {
                        baos.write('F');
                        break;
                    }
                } catch (final Exception exx) {
                    // A contact that fails is skipped, and the loop goes on with the next one.
                    continue;
                }
                tokens++;
                if (baos.size() >= requestSize-1) {
                    // Tell connection more fragments follow
                    baos.write('X');
                    requestBuffered(cmd, command, true, -1, -1, null, baos, -1, -1, -1, true, null, false);
                    baos = new ExposedByteStream();
                }
            }

            addMessage("Starting with " + tokens + " contacts", true);
            // This drops the stats enumeration. The token lookups then load their own enumeration
            // from the start.
            resetEnumeration();
            if ("fullBackup".equals(command)) {
                // For a full backup, the count covers only the tokens processed from now on.
                tokens = 0;
            }
            BupMIDlet.setProgressStatus(BupMIDlet.properties.getStringOrDefault("SyncSendingProgress", "Sending..."));
            System.gc();

            // Keep requesting while the last response contained tokens
            boolean sendAgain = true;
            // The first pass sends the stat buffer. Each later pass sends the responses to the
            // tokens of the previous answer, which may be an empty buffer. The loop ends when the
            // server answers with nothing, or with a response that holds no token.
            while (sendAgain) {
                if (BupMIDlet.isCancelled()) {
                    throw new UserCancelledException("User cancelled during sending");
                }
                // Requests sent early with 'X' carry true in the same position, where this one
                // carries false.
                responseBuffer = requestBuffered(cmd, command, true, -1, -1, null, baos, -1, -1, -1, false, null, false);
                baos = new ExposedByteStream();
                if (responseBuffer == null) {
                    addFailure("process: Unexpected NULL HTTP Response");
                    addMessage("process: Unexpected NULL HTTP Response", false);
                    throw new RuntimeException("process: Unexpected NULL HTTP Response");
                }
                // Done if the server returned nothing
                if (responseBuffer.size() == 0) {
                    break;
                }
                in = new ByteArrayInputStream(responseBuffer.getBuffer(), 0, responseBuffer.size());
                sendAgain = false;
                while(true) {
                    if (BupMIDlet.isCancelled()) {
                        throw new UserCancelledException("User cancelled during inner loop");
                    }
                    // readToken returns -1 when the response is used up
                    if (readToken(in, baos) < 0) {
                        try { in.close(); } catch (final Exception exx) { addFailure("process: Could not close input stream"); }
                        in = null;
                        if (responseBuffer != null) {
                            try { responseBuffer.close(); } catch (final Exception exx) { addFailure("process: Could not close responseBuffer stream"); }
                            responseBuffer = null;
                        }
                        System.gc();
                        break;
                    }
                    tokens++;
                    sendAgain = true;
                    // Send early if the buffer is full and more tokens follow
                    if (baos.size() >= requestSize-1 && in.available() > 0) {
                        // An early send happens only while more tokens remain. The rest of the
                        // buffer goes out with the next pass of the outer loop.
                        baos.write('X');
                        requestBuffered(cmd, command, true, -1, -1, null, baos, -1, -1, -1, true, null, false);
                        baos = new ExposedByteStream();
                    }
                }
            }

            // Resolve hashes of imported contacts in the order they were received
            if (orderedHashes != null && orderedHashes.size() > 0) {
                // findContact moves forward only. Resolving works only if the received order
                // matches the enumeration order. A contact that cannot be found is logged and
                // skipped.
                final int nr = orderedHashes.size();
                String c = "resolve";
                baos = new ExposedByteStream();
                String hashNidStr = null;
                Contact[] cc = null;
                Contact contact = null;
                loadStats();
                for(int i=0; i<nr; i++) {
                    if (BupMIDlet.isCancelled()) {
                        throw new UserCancelledException("User cancelled while sending hashes");
                    }
                    // Stored as 8 hash characters followed by the nid
                    hashNidStr = (String)orderedHashes.elementAt(i);
                    String nid = hashNidStr.substring(8);
                    final byte[] hashBytes;
                    if (split) {
                        // loadStats above starts a new enumeration, because the token pass loaded
                        // its own.
                        cc = findContacts(nid);
                        if (cc != null && cc.length != 0) {
                            hashBytes = contactsHash(cc);
                        } else {
                            addFailure("process: could not find contacts for " + nid + " for final re-enumerate resolve");
                            continue;
                        }
                    } else {
                        contact = findContact(nid);
                        if (contact != null) {
                            hashBytes = contactHash(contact);
                        } else {
                            addFailure("process: could not find contact " + nid + " for final re-enumerate resolve");
                            continue;
                        }
                    }
                    baos.write('H');
                    baos.write(hashBytes, 0, 8);
                    baos.write(hashNidStr.getBytes());
                    baos.write(StringUtils.groupSeparator);
                    BupMIDlet.setProgressStatus(finishLabel + nid + " (" + (i+1) + "/" + nr + ")");
                    // Batched request
                    if (baos.size() < requestSize-1 || i >= nr-1) {
                        continue;
                    }
                    // A full buffer is sent before the last element. The buffer after the last
                    // element is sent once the loop ends.
                    requestBuffered(c, command, true, -1, -1, null, baos, -1, -1, -1, true, null, false);
                    baos = new ExposedByteStream();
                }
                if (baos.size() > 0) {
                    requestBuffered(c, command, true, -1, -1, null, baos, -1, -1, -1, true, null, false);
                }
                addMessage("Sent " + tokens + " (ordered) hashes for resolve (for re-enumerate)", true);
            }

            // Resolve hashes of imported contacts by matching their nids
            if (unorderedHashes != null && unorderedHashes.size() > 0) {
                String c = "resolve";
                loadStats();
                tokens = 0;
                baos = new ExposedByteStream();
                while (true) {
                    if (BupMIDlet.isCancelled()) {
                        throw new UserCancelledException("User cancelled while sending hashes");
                    }
                    try {
                        // Only contacts whose nid is in the table write a record. The whole
                        // contact list is enumerated.
                        final int k = statContacts(baos, unorderedHashes);
                        if (k < 0) break;
                    } catch (final Exception exx) {
                        continue;
                    }
                    tokens++;
                    if ((baos.size() >= requestSize-1))
                     	{
	                    	requestBuffered(c, command, true, -1, -1, null, baos, -1, -1, -1, true, null, false);
	                    	baos = new ExposedByteStream();
                    	}
                }
                if (baos.size() > 0) {
                    requestBuffered(c, command, true, -1, -1, null, baos, -1, -1, -1, true, null, false);
                }
                addMessage("Sent " + tokens + " (unordered) hashes for resolve (for re-enumerate)", true);
            }

            // Save timestamp, except for restores
            if (!"restore".equals(command)) {
                midlet.setLastSynchronize();
            }
            addMessage("Processed " + tokens + " tokens", true);
            if (emailEnabled && !BupMIDlet.isCancelled()) {
                lastResult = sendEmail(null);
            }
            return 0;
        } finally {
            // Ensure that no matter what, we try our best to get all streams closed
            try { baos.close(); } catch (Exception exx) { }
            if (responseBuffer != null) {
                try { responseBuffer.close(); } catch (Exception exx) { }
            }
            if (in != null) {
                try { in.close(); } catch (Exception exx) { }
            }
        }
    }

    /**
     * Writes a stat for the next contact (or all contacts sharing its key
     * when split). In a full backup the whole contact is written instead.
     * With a hashtable of hashes by nid, a hash record is written only for
     * contacts found in it.
     * @return number of bytes written, or -1 if no more contacts to enumerate
     */
    private int statContacts(final OutputStream baos, final Hashtable hashesByNid) throws IOException, PIMException {
        Contact contact = null;
        Contact[] contacts = null;
        String hashNidStr = null;
        // Callers only test this result for a negative value, which marks the end of the
        // enumeration. The other numbers are byte counts. A contact read ahead earlier stays in
        // pendingContact, so the method goes on while either it or the enumeration has something
        // left.
        if (pendingContact != null || contactEnum.hasMoreElements()) {
            byte[] hashBytes = null;
            try {
                // The parts of one split contact must come next to each other in the enumeration.
                // The first part with a different key ends the group and is kept as pendingContact
                // for the next call.
                if (split) {
                    final Vector parts = new Vector();
                    if (pendingContact != null) {
                        contact = pendingContact;
                        hashNidStr = pendingContactHash;
                    } else {
                        contact = (Contact)contactEnum.nextElement();
                        hashNidStr = PimContacts.getContactKey(contact);
                    }
                    parts.addElement(contact);
                    pendingContact = null;
                    pendingContactHash = null;
                    // Collect all following contacts with the same key
                    while (contactEnum.hasMoreElements()) {
                        pendingContact = (Contact)contactEnum.nextElement();
                        pendingContactHash = PimContacts.getContactKey(pendingContact);
                        if (pendingContactHash.equals(hashNidStr)) {
                            parts.addElement(pendingContact);
                            pendingContact = null;
                            pendingContactHash = null;
                            continue;
                        }
                        // Leave it pending for the next call
                        break;
                    }
                    contacts = new Contact[parts.size()];
                    parts.copyInto(contacts);
                    hashBytes = contactsHash(contacts);
                } else {
                    contact = (Contact)contactEnum.nextElement();
                    if (fullBackup) {
                        contacts = new Contact[1];
                        contacts[0] = contact;
                    }
                    hashBytes = contactHash(contact);
                    hashNidStr = PimContacts.getContactKey(contact);
                }
                if (BupMIDlet.isCancelled()) {
                    throw new UserCancelledException("User cancelled during sendStat");
                }
                // A UserCancelledException thrown above is unchecked, so the catch below turns it
                // into a return of 0. The caller's loop then sees isCancelled and throws again.
                if (null != hashesByNid) {
                    // Only contacts with a stored hash are resolved
                    final String storedHash = (String)hashesByNid.remove(hashNidStr);
                    // Contacts without a stored hash write nothing and return 0. Each match is
                    // removed from the table, so no nid is resolved twice.
                    if (null == storedHash) { return 0; }
                    BupMIDlet.setProgressStatus(finishLabel + hashNidStr);
                    baos.write('H');
                    baos.write(hashBytes, 0, 8);
                    baos.write(storedHash.getBytes(), 0, 8);
                    baos.write(hashNidStr.getBytes());
                    baos.write(StringUtils.groupSeparator);
                    // The record is 'H', 8 new hash bytes, 8 stored hash bytes, the nid and a
                    // separator. With nid "42" that is 1+8+8+2+1 = 20, or length+18.
                    return hashNidStr.length()+18;
                } else if (fullBackup) {
                    // Write the whole contact
                    BupMIDlet.setProgressStatus(statusLabel + PimContacts.getDisplayName(contact));
                    final ExposedByteStream lbaos = new ExposedByteStream();
                    writeContacts(contacts, lbaos);
                    baos.write(lbaos.getBuffer(), 0, lbaos.size());
                    baos.write(StringUtils.groupSeparator);
                    // The count covers the record and its separator. Without PIM serialization it
                    // also adds one per extra part of a split contact.
                    int written = lbaos.size()+1;
                    if (!serializeUsingPim) { written += (contacts.length-1); }
                    // With PIM serialization the hash is sent separately
                    if (serializeUsingPim) {
                         baos.write('H');
                         baos.write(hashBytes, 0, 8);
                         baos.write(hashNidStr.getBytes());
                         baos.write(StringUtils.groupSeparator);
                         written += hashNidStr.length()+10;
                     }
                    return written;
                } else {
                    // Write a stat
                    BupMIDlet.setProgressStatus(statusLabel + PimContacts.getDisplayName(contact));
                    // The stat record is 'S', 8 hash bytes, the nid and a separator. With nid "42"
                    // that is 1+8+2+1 = 12, or length+10.
                    baos.write('S');
                    baos.write(hashBytes, 0, 8);
                    baos.write(hashNidStr.getBytes());
                    baos.write(StringUtils.groupSeparator);
                    return hashNidStr.length()+10;
                }
            } catch (final Exception exx) {
                // The failing contact is logged and skipped with 0, so one bad contact does not
                // end the stat loop.
                addMessage("Cannot stat contact " + (hashNidStr != null ? hashNidStr : "<unknown>") + ". Because: " + exx.getMessage(), false);
                return 0;
            }
        }
        // Done
        return -1;
    }

    /**
     * Reads one token, up to the group separator, from the server response
     * and processes it.
     * @return number of bytes written to the output, or -1 when the input
     * is used up
     */
    private int readToken(final InputStream in, final OutputStream baos) throws IOException, PIMException, UnsupportedEncodingException {
        if (in == null) {
            return -1;
        } else if (baos == null) {
            // Without an output buffer the response must be empty
            if (in.available() != 0) {
                addFailure("readToken: Expected empty response, instead saw available data");
                throw new IllegalArgumentException("readToken: Expected empty response, instead saw available data");
            }
            if (in.read() != -1) {
                addFailure("readToken: Expected empty response, instead saw response data");
                throw new IllegalArgumentException("readToken: Expected empty response, instead saw response data");
            }
            return -1;
        }
        
        // The loop ends when the buffered response has no bytes left.
        if (in.available() == 0) {
            return -1;
        }
        final ExposedByteStream sb = new ExposedByteStream();
        int ch = -1;
        // A token ends at a group separator or at the end of the stream. The separator itself is
        // not kept.
        while (true) {
            try {
                ch = in.read();
            } catch (final IOException ex) {
                addFailure("readToken: IO Error reading input stream in readToken: " + ex.getMessage());
                throw ex;
            }
            // A stream that ends with a separator leaves an empty read here, which counts as the
            // end and not as an empty token.
            if (ch == -1 && sb.size() == 0) {
                return -1;
            }
            // A token ends at end of stream or at the group separator
            if (ch == -1 || ch == StringUtils.groupSeparator) {
                break;
            }
            sb.write(ch);
        }
        try {
            return processToken(sb.getBuffer(), 0, sb.size(), baos);
        } catch (final PIMException ex) {
            addFailure("readToken: Error processing token: " + ex.getMessage());
            addMessage("Error processing contact " + tokenNid(sb.getBuffer(), 0, sb.size()), false);
            return 0;
        } catch (final UnsupportedEncodingException ex) {
            addFailure("readToken: Encoding error processing token: " + ex.getMessage());
            addMessage("Encoding error processing contact " + tokenNid(sb.getBuffer(), 0, sb.size()), false);
            return 0;
        } catch (final UserCancelledException uce) {
            // Cancellation is passed on. Other errors in one token are logged and give 0, so the
            // remaining tokens are still processed.
            throw uce;
        } catch (final Exception ex) {
            addFailure("readToken: Parse error: " + ex.getMessage());
            return 0;
        }
    }

    /**
     * Returns the nid of a token, for use in error messages.
     * @return the nid, or "&lt;unknown&gt;" if none can be found
     */
    private String tokenNid(final byte[] token, final int startPos, final int length) {
        String result = null;
        int nidEnd = 0;
        byte tokenCommand;
        // This uses the same layout as processToken. It falls back to the first 'B' after index 9
        // when there is no record separator.
        if ((tokenCommand = token[startPos]) == 'D' || tokenCommand == 'R') {
            result = new String(token, startPos+1, length-1);
        } else if (tokenCommand == 'M' || tokenCommand == 'N' || tokenCommand == 'O') {
            result = new String(token, startPos, length);
            // The nid starts after the command and 8 hash characters
            nidEnd = result.indexOf(StringUtils.recordSeparator, 9);
            if (nidEnd < 0) {
                nidEnd = result.indexOf('B', 9);
            }
            if (nidEnd >= 0) {
                result = result.substring(9, nidEnd);
            } else {
                addFailure("tokenNid: invalid token has no TSEP or B after nid");
            }
        }
        if (result == null || result.length() == 0) {
            result = "<unknown>";
        }
        return result;
    }

    /**
     * Performs the command of a token received from the server: 'N' adds a
     * contact, 'M' and 'O' merge one, 'D' deletes one and 'R' sends one back.
     * @param token the token, its first byte is the command
     * @param curpos position of the command
     * @param length length of the token
     * @param baos where responses are written to
     * @return number of bytes written to the response
     */
    private int processToken(final byte[] token, final int curpos, final int length, final OutputStream baos) throws IOException, PIMException, UnsupportedEncodingException {
        String nid = null;
        int rsPos = -1;
        byte[] newHash = null;
        byte tokenCommand = token[curpos];
        // D nid
        // R nid
        // N/M/O hash nid rs data
        int written = 0;
        // 'D' and 'R' tokens are the command followed directly by the nid. 'N', 'M' and 'O' tokens
        // hold the command, 8 server hash characters, the nid, a record separator and then the
        // fields.
        if (tokenCommand == 'D' || tokenCommand == 'R') {
            nid = new String(token, curpos+1, length-1);
        } else if (tokenCommand == 'M' || tokenCommand == 'N' || tokenCommand == 'O') {
            final String tokenText = new String(token, curpos, length);
            // The nid always starts at index 9. In "N" + 8 hash characters + "42" + RS + fields,
            // rsPos is 11 and the nid is "42".
            rsPos = tokenText.indexOf(StringUtils.recordSeparator, 9);
            if (rsPos < 0) {
                throw new IllegalArgumentException("processToken: invalid token has no TSEP after nid");
            }
            nid = tokenText.substring(9, rsPos);
            // Data starts after the separator
            rsPos++;
        } else {
            throw new IllegalArgumentException("processToken: invalid response command " + tokenCommand + " for data " + new String(token, curpos, length));
        }
        if (nid == null || nid.length() == 0) {
            throw new IllegalArgumentException("processToken: nid is empty for token " + new String(token, curpos, length));
        }

        // Each load method creates a new enumeration only once per flag. Lookups for tokens of one
        // kind therefore share one forward-only enumeration, and their nids must arrive in
        // enumeration order. Switching between 'M' and the other kinds starts a new enumeration,
        // because enumerateContacts clears all flags.
        if (tokenCommand == 'M') {
            loadMerges();
        } else if (tokenCommand != 'N') {
            loadExists();
        }
        // 'N' needs no lookup, so it leaves the current enumeration untouched.
        if (tokenCommand == 'N') {
            newHash = addContact(token, rsPos, length-rsPos, openList, false);
        } else if (tokenCommand == 'M') {
            final Contact[] contacts = findContacts(nid);
            newHash = mergeContact(nid, token, rsPos, length-rsPos, openList, contacts);
        } else if (tokenCommand == 'O') {
            final Contact[] contacts = findContacts(nid);
            newHash = mergeContact(nid, token, rsPos, length-rsPos, openList, contacts);
        } else if (tokenCommand == 'D') {
            Contact[] contacts = findContacts(nid);
            if (contacts == null || contacts.length == 0) {
                throw new IllegalArgumentException("D Did not find contacts with nid " + nid + " to delete");
            }
            BupMIDlet.setProgressStatus(deleteLabel + PimContacts.getDisplayName(contacts[0]));
            // If removing one part fails, the others are still removed, and the deletion is
            // confirmed anyway.
            for(int i=0;i<contacts.length;i++) {
                try {
                    openList.removeContact(contacts[i]);
                } catch (final PIMException ex) {
                    // Ignored
                }
            }
            // The acknowledgement is 'E', the nid and a separator, which is 1+length+1 bytes.
            baos.write('E');
            baos.write(nid.getBytes());
            baos.write(StringUtils.groupSeparator);
            written = 1+nid.length()+1;
        } else {
            if (tokenCommand != 'R') {
                throw new IllegalArgumentException("invalid protocol token with command " + new String(token, curpos, 1));
            }
            final Contact[] contacts = findContacts(nid);
            if (contacts == null || contacts.length == 0) {
                throw new IllegalArgumentException("R " + nid + " Did not find any contacts with nid " + nid + " to retrieve");
            }
            // Write the full contact
            BupMIDlet.setProgressStatus(BupMIDlet.properties.getStringOrDefault("SyncSendingProgress", "Sending:") + " " + PimContacts.getDisplayName(contacts[0]));
            final ExposedByteStream lbaos = new ExposedByteStream();
            writeContacts(contacts, lbaos);
            baos.write(lbaos.getBuffer(), 0, lbaos.size());
            baos.write(StringUtils.groupSeparator);
            if (serializeUsingPim) {
                written = lbaos.size()+1;
            } else {
                written = lbaos.size()+1;
            }
        }
        // Report the new hash of an added or merged contact
        if (tokenCommand == 'M' || tokenCommand == 'N' || tokenCommand == 'O') {
            // Without re-enumeration, newHash is set by addContact and mergeContact. With it,
            // the server hash is stored here and newHash is never written.
            if (reEnumerate) {
                // Keep the server hash and nid to resolve later
                if (reEnumerateUnordered) {
                    // Stored as the 8 server hash characters followed by the nid. The resolve step
                    // takes the nid back with substring(8).
                    unorderedHashes.put(nid, new String(token, curpos+1, 8) + nid);
                } else {
                    orderedHashes.addElement(new String(token, curpos+1, 8) + nid);
                }
            } else if (serializeUsingPim || !dontSendBackHash) {
                // The record is 'H', the new hash, the server hash copied from the token, the nid
                // and a separator.
                baos.write('H');
                baos.write(newHash, 0, 8);
                baos.write(token, curpos+1, 8);
                baos.write(nid.getBytes());
                baos.write(StringUtils.groupSeparator);
                written += nid.length()+18;
            }
        }
        return written;
    }

    /**
     * Write a full serialization of contacts out.
     */
    private void writeContacts(final Contact[] contacts, final OutputStream baos) throws IOException, PIMException, UnsupportedEncodingException, UnsupportedFieldException {
        byte[] contHash = null;
        // With the own serializer the record starts with 'J' and the 8-byte hash of all parts.
        // With PIM serialization there is no header, and statContacts sends the hash as a separate
        // 'H' record.
        if (!serializeUsingPim) {
            baos.write('J');
            contHash = contactsHash(contacts);
            baos.write(contHash, 0, 8);
        }
        String serialized = null;
        for(int i=0; i<contacts.length; i++) {
            if (!serializeUsingPim) {
                // Parts after the first of a split contact are serialized with skipIdentityFields
                // set, and they are separated by a record separator.
                serialized = PimContacts.serializeContact(contacts[i], openList, false, i != 0 && split);
                if (i > 0) {
                    baos.write(StringUtils.recordSeparator);
                }
                final byte[] vcdBytes = serialized.getBytes("UTF-8");
                baos.write(vcdBytes, 0, vcdBytes.length);
            } else {
                pim.toSerialFormat(contacts[i], baos, "UTF-8", serialSettings);
            }
        }
    }

    private Contact findContact(final String nid) {
        Contact cd = null;
        // The search only moves forward. A nid that is not found uses up the enumeration, so every
        // later lookup on it also fails until it is loaded again.
        while (contactEnum.hasMoreElements()) {
            if (BupMIDlet.isCancelled()) {
                throw new UserCancelledException("User cancelled during findContact");
            }
            cd = (Contact)contactEnum.nextElement();
            if (PimContacts.getContactKey(cd).equals(nid)) {
                return cd;
            }
            if (BupMIDlet.isDebug) {
                BupMIDlet.setProgressStatus(skipLabel + PimContacts.getDisplayName(cd) + "/" + PimContacts.getContactKey(cd));
            }
        }
        return null;
    }

    private Contact[] findContacts(final String nid) {
        if (!split) {
            final Contact cd = findContact(nid);
            if (cd == null) {
                return new Contact[0];
            }
            final Contact[] contacts = new Contact[1];
            contacts[0] = cd;
            return contacts;
        }
        // Read until a different key follows and leave that contact pending
        Contact cd = null;
        boolean found = false;
        final Vector parts = new Vector();
        // Contacts with other keys are skipped until the nid matches. Then the adjacent parts with
        // the same key are collected. An empty array means the nid was not found, and the
        // enumeration is used up.
        while (pendingContact != null || contactEnum.hasMoreElements()) {
            if (BupMIDlet.isCancelled()) {
                throw new UserCancelledException("User cancelled during findContacts");
            }
            if (pendingContact != null) {
                cd = pendingContact;
            } else {
                cd = (Contact)contactEnum.nextElement();
            }
            pendingContact = null;
            if (PimContacts.getContactKey(cd).equals(nid)) {
                parts.addElement(cd);
                found = true;
            } else if (found) {
                // The first part with another key is kept for the next lookup or stat.
                pendingContact = cd;
                break;
            }
            if (BupMIDlet.isDebug) {
                if (found) {
                    BupMIDlet.setProgressStatus(foundLabel + PimContacts.getDisplayName(cd) + "/" + PimContacts.getContactKey(cd));
                } else {
                    BupMIDlet.setProgressStatus(skipLabel + PimContacts.getDisplayName(cd) + "/" + PimContacts.getContactKey(cd));
                }
            }
        }
        final Contact[] contacts = new Contact[parts.size()];
        parts.copyInto(contacts);
        return contacts;
    }


    /**
     * Imports a contact from the received fields.
     * @return the hash of the imported contact, or null if re-enumeration is required
     */
    private byte[] addContact(final byte[] data, int offset, int length, final ContactList cl, final boolean updating) throws UnsupportedEncodingException, PIMException {
        if (length == 0) {
            throw new IllegalArgumentException("Sync::addContact: cannot add becuase no data");
        }
        int i;
        String[] fields = StringUtils.splitOnDelimiter(new String(data, offset, length, "UTF-8"), StringUtils.recordSeparator+"");

        // On split handsets every field becomes a contact of its own
        if (split) {
            // With re-enumeration no hash is returned, so the parts are not collected.
            Vector parts = null;
            if (!reEnumerate) {
                parts = new Vector();
            }
            String formattedName = PimContacts.findFieldValue(fields, Contact.FORMATTED_NAME);
            String name = PimContacts.findFieldValue(fields, Contact.NAME);
            boolean shown = false;
            for (i=0; i<fields.length; i++) {
                final int fieldId = PimContacts.parseFieldId(fields[i]);
                // These fields are added to every partial contact
                switch(fieldId) {
                    case Contact.NAME:
                    case Contact.FORMATTED_NAME:
                    case Contact.REVISION:
                    case Contact.UID:
                    case Contact.NICKNAME:
                        continue;
                    default:
                }

                // A field that the list rejects is skipped. Only parts that were committed go into
                // the hash.
                try {
                    final Contact partial = PimContacts.createContact(name, formattedName, fields[i], cl);
                    if (!shown) {
                        BupMIDlet.setProgressStatus((updating?updateLabel:importLabel) + PimContacts.getDisplayName(partial));
                        shown = true;
                    }

                    final Contact contact = cl.importContact(partial);
                    contact.commit();

                    if (!reEnumerate) {
                        parts.addElement(partial);
                    }
                } catch (final FieldFullException ex) {
                    // Skip this field
                } catch (final PIMException ex) {
                    // Skip this field
                }
            }
            // The hash covers the parts created here, in the order they were imported.
            // contactsHash sorts them, so the order does not matter.
            if (!reEnumerate) {
                // Return the hash of everything we just added
                final Contact[] contacts = new Contact[parts.size()];
                parts.copyInto(contacts);
                return contactsHash(contacts);
            }
            return null;
        }
        // Non-split handsets get one contact holding all fields.
        final Contact contact = PimContacts.buildContact(fields, cl);
        BupMIDlet.setProgressStatus((updating?updateLabel:importLabel) + PimContacts.getDisplayName(contact));
        final Contact myCopy = cl.importContact(contact);
        myCopy.commit();
        if (!reEnumerate) {
            return contactHash(contact);
        }
        return null;
    }

    /**
     * Merge the received fields into the existing contacts, either in place
     * or by importing them anew and removing the old ones.
     * @return the new hash, or null if re-enumeration is required
     */
    private byte[] mergeContact(final String nid, final byte[] data, final int offset, final int length, final ContactList cl, final Contact[] contacts) throws UnsupportedEncodingException, PIMException {
        int i;
        if (contacts == null || contacts.length == 0) {
            throw new IllegalArgumentException("Cannot merge because contact with nid " + nid + " is missing");
        }
        if (length == 0) {
            throw new IllegalArgumentException("Sync::mergeContact: cannot merge becuase no data");
        }
        BupMIDlet.setProgressStatus(updateLabel + PimContacts.getDisplayName(contacts[0]));
        // On split handsets, and where mergeUsingRemoveAdd is set, the received contact is
        // imported first and the old parts are removed afterwards. If the import fails, the old
        // contacts stay. If a removal fails, it is ignored.
        if (split || mergeUsingRemoveAdd) {
            // Import first, then remove the old contacts
            byte[] hashBytes = addContact(data, offset, length, cl, true);
            for(i=0;i<contacts.length;i++) {
                try {
                    cl.removeContact(contacts[i]);
                } catch (final PIMException ex) {
                    // Ignored
                }
            }
            return hashBytes;
        }
        // There must be only one contact here
        if (contacts.length != 1) {
            throw new IllegalArgumentException("mergeContact: existing must have length 1 for non-split contact, instead length is " + contacts.length);
        }
        // Only the non-split path reaches here, so index 0 is the only contact.
        int existing = 0;
        final String[] fields = StringUtils.splitOnDelimiter(new String(data, offset, length, "UTF-8"), StringUtils.recordSeparator+"");
        // Replace the fields of the existing contact with the received ones
        PimContacts.clearFields(contacts[existing], cl);
        // The existing fields are cleared first so that no old values remain beside the received
        // ones.
        PimContacts.addFields(fields, contacts[existing], cl);
        byte[] hashBytes = null;
        // The hash is taken from the changed contact before its commit.
        if (!reEnumerate) {
            hashBytes = contactHash(contacts[existing]);
        }
        contacts[existing].commit();
        return hashBytes;
    }

   /**
     * Generate the hash of a contact from its serialization.
     */
     private byte[] contactHash(final Contact contact) throws PIMException, UnsupportedEncodingException {
        if (serializeUsingPim) {
            final ExposedByteStream fos = new ExposedByteStream();
            pim.toSerialFormat(contact, fos, "UTF-8", serialSettings);
            return trimHash(fos.getBuffer(), 0, fos.size());
       } else {
             final byte[] vcard = PimContacts.serializeContact(contact, contactList, true, false).getBytes();
            return trimHash(vcard, 0, vcard.length);
        }
    }

   /**
     * Generate the hash of several contacts sharing one key. Their
     * serializations are sorted first so the hash doesn't depend on the
     * enumeration order.
     */
     private byte[] contactsHash(final Contact[] contacts) throws PIMException, UnsupportedEncodingException {
        if (contacts == null || contacts.length == 0) {
            throw new IllegalArgumentException("contactHash: no contacts for hash");
        }
        // A single contact is hashed with contactHash, which follows serializeUsingPim. Groups
        // always use the own serializer.
        if (contacts.length == 1) {
            return contactHash(contacts[0]);
        }
        // Sorting makes parts A and B give the same hash whether they are enumerated as A,B or as
        // B,A.
        final Vector sorted = new Vector();
        String serialized = null;
        for(int i=0;i<contacts.length;i++) {
            serialized = PimContacts.serializeContact(contacts[i], contactList, true, false);
            PimContacts.insertSorted(sorted, serialized, true, true);
        }

        final StringBuffer returning = new StringBuffer();
        for(int i=0;i<sorted.size();i++) {
            returning.append(sorted.elementAt(i));
        }
        final byte[] returningBytes = returning.toString().getBytes();
        return trimHash(returningBytes, 0, returningBytes.length);
    }

    /**
     * Hash the given bytes without leading and trailing whitespace or control characters.
     */
	private static byte[] trimHash(final byte[] bytes, int startPos, int length) {
		// Only bytes above 0x20 count as content. For "  X \r\n" the hashed range is just "X".
		// Input made only of such bytes gives a zero length.
		int endPos = startPos+length-1;
		while (startPos <= endPos) {
		    if ((bytes[startPos] & 0xFF) > 0x20) { break; }
		    startPos++;
		}
		while (endPos >= startPos) {
		    if ((bytes[endPos] & 0xFF) > 0x20) { break; }
		    endPos--;
		}
		// Callers use the first 8 bytes of this hex string as the hash.
		return Crc32Util.crcHexPadded(bytes, startPos, endPos-startPos+1).getBytes();
	}
	/**
	 * Simple function to reset the enumeration tracking variables
	 */
	private void resetEnumeration() {
        contactEnum = null;
        enumLoaded = false;
        existsLoaded = false;
        mergesLoaded = false;
        pendingContact = null;
        pendingContactHash = null;
	}
    /**
     * Loads the enumeration for computing stats, once
     */
    private void loadStats() {
        // The enumeration is loaded only once, so repeated calls continue from the current
        // position. resetEnumeration clears the flag so the next call starts a new enumeration.
        if (enumLoaded) { return; }
        contactEnum = enumerateContacts("stats");
        enumLoaded = true;
    }

    /** 
     * Loads the enumeration for lookups, once
     */
    private void loadExists() {
        // This does not start over while existsLoaded is set. A stats or merges load clears the
        // flag.
        if (existsLoaded) { return; }
        contactEnum = enumerateContacts("exists");
        existsLoaded = true;
    }

    /** 
     * Loads the enumeration for merges, once
     */
    private void loadMerges() {
        // This does not start over while mergesLoaded is set. A stats or exists load clears the
        // flag.
        if (mergesLoaded) { return; }
        contactEnum = enumerateContacts("merges");
        mergesLoaded = true;
    }

    /**
     * Create a new enumeration of the contact list and clear the tracking state
     */
    private Enumeration enumerateContacts(final String label) {
        Enumeration enumeration = null;
        try {
            BupMIDlet.setProgressStatus("Reading contacts...");
            enumeration = contactList.items();
            if (enumeration == null) {
                throw new InternalStateException("could not open " + label + " enumeration");
            }
        } catch (final InternalStateException ise) {
            throw ise;
        } catch (final SecurityException se) {
            // Security exceptions may carry more information
            throw se;
        } catch (final Exception ex) {
            throw new InternalStateException("Could not enumerate " + label + " ContactList because: " + ex.getMessage());
        }
        // A new enumeration makes every earlier loaded flag stale. The next load of another kind
        // therefore enumerates again.
        enumLoaded = false;
        existsLoaded = false;
        mergesLoaded = false;
        // A pending contact belongs to the old enumeration and would be out of place in the new
        // one.
        pendingContact = null;
        pendingContactHash = null;
        return enumeration;
    }
}
