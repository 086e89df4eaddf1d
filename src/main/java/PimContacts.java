/*
 * Wraps the JSR 75 PIM API for contacts. On first use it reads which name fields the device's
 * contact list supports, which serial formats it offers and which list to use by default, and
 * caches each answer in static fields for later calls. A contact can be turned into a comparison
 * key (getContactKey), a display name, vCard text, or a record string of field id, attributes and
 * value joined by separators (serializeContact). addField, addFields, buildContact and
 * createContact read that record form back into a Contact. normalizeContact round-trips a vCard
 * through a device list so the text matches how the device stores it. Class initialization fails
 * if the device reports no PIM.
 */
import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.FieldFullException;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;
import javax.microedition.pim.UnsupportedFieldException;

/**
 * This class handles most of the contact information re JSR 75
 */
public final class PimContacts {

    /**
     * The PIM instance set by the static initializer; all list, parse and serialize calls go
     * through it.
     */
    public static PIM pim = null;
    /**
     * "2.1" or "3.0", set by getSerialFormat when the formats are first loaded; null until then.
     */
    public static String vcardVersion = null;

    /**
     * Serial formats the device reports for contact lists, or a single "VCARD/2.1" fallback; null
     * means not yet loaded.
     */
    public static String[] serialFormats = null;
    /**
     * Cached result of getDefaultListName; the empty string means no contact list could be listed.
     */
    public static String defaultListName = null;
    /**
     * Each of these Boolean flags is null until read. loadSupportedFields sets all of them at once
     * from one PIMList, so the first getter call for any flag also loads the others.
     */
    public static Boolean supportsName = null;
    public static Boolean supportsFormattedName = null;
    public static Boolean supportsNickname = null;
    public static Boolean supportsUid = null;
    public static Boolean supportsTel = null;
    /**
     * True when the device labels FORMATTED_NAME as a first name and NAME as a last name, so FN
     * then holds only the given name.
     */
    public static Boolean hasSplitName = null;


    /**
     * Every standard contact field; serializeContact and clearFields use it when a contact reports
     * no fields.
     */
    public static final int[] allFields = new int[] {
        Contact.ADDR,
        Contact.BIRTHDAY,
        Contact.CLASS,
        Contact.EMAIL,
        Contact.FORMATTED_ADDR,
        Contact.FORMATTED_NAME,
        Contact.NAME,
        Contact.NICKNAME,
        Contact.NOTE,
        Contact.ORG,
        Contact.PHOTO,
        Contact.PHOTO_URL,
        Contact.PUBLIC_KEY,
        Contact.PUBLIC_KEY_STRING,
        Contact.REVISION,
        Contact.TEL,
        Contact.TITLE,
        Contact.UID,
        Contact.URL
    };

    // the fields used when building a comparison key
    public final static int[] exportFields = new int[] {
        Contact.ADDR,
        Contact.EMAIL,
        Contact.FORMATTED_ADDR,
        // notes are truncated before being compared
        Contact.NOTE,
        Contact.ORG,
        Contact.PHOTO_URL,
        Contact.PUBLIC_KEY,
        Contact.PUBLIC_KEY_STRING,
        Contact.TEL,
        Contact.TITLE
    };
 
    /**
     * Characters of a NOTE kept in the comparison string; a negative value turns truncation off.
     * The MaxNoteForHash property can override it.
     */
    public static int maxNoteForHash = 50;
    /**
     * When false, serializeContact leaves out PHOTO values.
     */
    public static boolean backupPhotos = false;

    static {
        // Runs at class load, so a missing PIM makes class initialization fail with this exception
        // and the class cannot be used.
        PimContacts.pim = PIM.getInstance();
        if (PimContacts.pim == null) {
            throw new IllegalStateException("No PIM on device");
        }
    }

    static {
        // Static initializers run in order, so this runs after the PIM check; the current value of
        // maxNoteForHash serves as the default.
        maxNoteForHash = BupMIDlet.properties.getInt("MaxNoteForHash", maxNoteForHash);
        backupPhotos = BupMIDlet.properties.getBoolean("BackupPhotos");
    }


    /**
     * Reads from the list which of the name related fields are supported
     * on this device.
     */
    private static void loadSupportedFields(PIMList pimList) {
        // All five flags are stored before any check below, so a later getter finds them set and
        // does not reload.
        supportsName = new Boolean(pimList.isSupportedField(Contact.NAME));
        supportsFormattedName = new Boolean(pimList.isSupportedField(Contact.FORMATTED_NAME));
        supportsNickname = 
            new Boolean(pimList.isSupportedField(Contact.NICKNAME));
        supportsUid =
            new Boolean(pimList.isSupportedField(Contact.UID));
        supportsTel =
            new Boolean(pimList.isSupportedField(Contact.TEL));

        // normalizeKey with caps allowed lowercases and keeps only ASCII letters and digits, so a
        // label such as "First Name" becomes "firstname". Both labels must match for hasSplitName
        // to be true.
        if (supportsName && supportsFormattedName) {
            try {
                boolean splitName;
                String fName = pimList.getFieldLabel(Contact.FORMATTED_NAME);
                fName = PimContacts.normalizeKey(new StringBuffer(fName), true);
                splitName = "firstname".equals(fName);
                fName = pimList.getFieldLabel(Contact.NAME);
                fName = PimContacts.normalizeKey(new StringBuffer(fName), true);
                splitName = splitName && "lastname".equals(fName);
                hasSplitName = new Boolean(splitName);
            } catch (Exception e) {
                // Any failure while reading or normalizing a label counts as no split name.
                hasSplitName = new Boolean(false);
            }
        } else {
            hasSplitName = new Boolean(false);
        }

        // Thrown after the flags are stored, so only the call that loads the flags throws; later
        // getters return the cached flags.
        if (!supportsName && !supportsFormattedName &&
               !supportsNickname) {
            throw new IllegalStateException("This phone does not support "
                    + "Bup because it does not support either"
                    + " of the Vcard FN or NAME fields");
        }
    }

    /**
     * Only the first call reads from the given list; later calls ignore their argument and return
     * the cached value, so the first list seen decides the answer for every list.
     */
    public static boolean isNameSupported(PIMList pimList) {
        if (PimContacts.supportsName == null) {
            loadSupportedFields(pimList);
        }
        return PimContacts.supportsName;
    }

    public static boolean isFormattedNameSupported(PIMList pimList) {
        if (PimContacts.supportsFormattedName == null) {
            loadSupportedFields(pimList);
        }
        return PimContacts.supportsFormattedName;
    }

    public static boolean isUidSupported(PIMList list) {
        if (PimContacts.supportsUid == null) {
            loadSupportedFields(list);
        }
        return PimContacts.supportsUid;
    }

    public static boolean isTelSupported(PIMList list) {
        if (PimContacts.supportsTel == null) {
            loadSupportedFields(list);
        }
        return PimContacts.supportsTel;
    }

    /**
     * Same lazy load as the public getters, using the list the contact belongs to.
     */
    private static boolean hasName(Contact c) {
        if (PimContacts.supportsName == null) {
            loadSupportedFields(c.getPIMList());
        }
        return PimContacts.supportsName;
    }

    private static boolean hasFormattedName(Contact c) {
        if (PimContacts.supportsFormattedName == null) {
            loadSupportedFields(c.getPIMList());
        }
        return PimContacts.supportsFormattedName;
    }

    private static boolean hasNickname(Contact c) {
        if (PimContacts.supportsNickname == null) {
            loadSupportedFields(c.getPIMList());
        }
        return PimContacts.supportsNickname;
    }

    private static boolean hasSplitName(Contact c) {
        if (PimContacts.hasSplitName == null) {
            loadSupportedFields(c.getPIMList());
        }
        return PimContacts.hasSplitName;
    }

    public static String getVersion() {
        // getSerialFormat(0) sets vcardVersion as a side effect of loading the formats.
        if (PimContacts.vcardVersion == null) {
            getSerialFormat(0);
        }
        if (PimContacts.vcardVersion == null) {
            throw new IllegalArgumentException("Contacts not supported, cannot"
                + " get version");
        }
        return PimContacts.vcardVersion;
    }

    public static int getFormatCount() {
        // Once loaded the array has at least one entry, because getSerialFormat replaces a null or
        // empty result with the fallback.
        if (PimContacts.serialFormats == null) {
            getSerialFormat(0);
        }
        return PimContacts.serialFormats.length;
    }

    public static String getSerialFormat(int number) {
        if (PimContacts.serialFormats != null) {
            if (PimContacts.serialFormats.length == 0) {
                throw new IllegalArgumentException("No Contact List Formats"
                    + " supported");
            }
            // An index at or past the end throws IllegalArgumentException.
            if (number >= PimContacts.serialFormats.length) {
                throw new IllegalArgumentException("Invalid item# " + number
                    + " for contact format, must be less than "
                    + PimContacts.serialFormats.length);
            }
            return PimContacts.serialFormats[number];
        }
        // we try a first time, then a second time, then use a default
        for (int i = 0; i < 2; i++) {
            try {
                PimContacts.serialFormats =
                    pim.supportedSerialFormats(PIM.CONTACT_LIST);
                if (PimContacts.serialFormats != null
                        && PimContacts.serialFormats.length > 0) {
                    // Only the first format string decides the version: containing "2.1" gives
                    // 2.1, otherwise containing "3.0" gives 3.0, otherwise it stays 2.1. For
                    // example "VCARD/3.0" gives "3.0".
                    PimContacts.vcardVersion = "2.1"; //default to the likely
                    if (PimContacts.serialFormats[0].indexOf("2.1") >= 0) {
                        PimContacts.vcardVersion = "2.1";
                    } else if (PimContacts.serialFormats[0].indexOf("3.0") >= 0 ) {
                        PimContacts.vcardVersion = "3.0"; //the less likely
                    }
                }
                break;
            } catch (Exception e) {
                try {
                    pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE).close();
                } catch (Exception e2) {
                    // completely discard
                }
            }
        }
        // no formats reported: fall back to vCard 2.1
        if (PimContacts.serialFormats == null
                || PimContacts.serialFormats.length == 0) {
            // Reached when both attempts failed or the device reported no formats. Storing the
            // fallback means later calls skip the query.
            PimContacts.serialFormats = new String[1];
            PimContacts.serialFormats[0] = "VCARD/2.1";
            PimContacts.vcardVersion = "2.1";
        }
        // The recursion ends at once because serialFormats is now non-null, and the index check
        // above runs.
        return getSerialFormat(number);
    }

    public static String getDefaultListName() {
        // The cache includes the empty name, so a failed or empty listing is not retried.
        if (PimContacts.defaultListName != null) {
            return PimContacts.defaultListName;
        }

        // Default list name: try to get a non sim card, if possible.
        String[] listNames = null;
        try {
            listNames = pim.listPIMLists(PIM.CONTACT_LIST);
        } catch (Exception e) {
            // discard, we return an empty name below if this happens
        }
        if (listNames == null || listNames.length == 0) {
            PimContacts.defaultListName = "";
            return PimContacts.defaultListName;
        }

        for (int i = 0; i < listNames.length; i++ ) {
            // The first list whose name does not contain "sim" in any case wins. For example
            // ["SIM", "Phone"] gives "Phone", while ["SIM Card"] has no match and falls through to
            // the first name.
            if (listNames[i].toLowerCase().indexOf("sim") < 0) {
                defaultListName = listNames[i];
                break;
            }
        }

        // sim card is default if it's the only we have
        if (PimContacts.defaultListName == null) {
            PimContacts.defaultListName = listNames[0];
        }
        return PimContacts.defaultListName;
    }

    public static String[] getListNames() {
        // Unlike getDefaultListName this is not cached. A failure and an empty result both give a
        // zero-length array, never null.
        String[] listNames = null;
        try {
            listNames = pim.listPIMLists(PIM.CONTACT_LIST);
        } catch (Exception e) {
            // return an empty array below
        }
        if (listNames == null || listNames.length == 0) {
            return new String[0];
        }
        return listNames;
    }

    /**
     * Trims a name part and adds one trailing space unless it is the last part; null or blank
     * gives "". So given "Ann" and family "Smith" make "Ann Smith", and a missing given name
     * leaves just "Smith".
     */
    private static String formatPart(String part, boolean lastOne) {
        if (part == null) {
            return "";
        }
        part = part.trim();
        if (part.length() == 0) {
            return "";
        }
        if (lastOne) {
            return part;
        }
        return part + " ";
    }

    /**
     * Compare the contacts by reducing to 0-9a-z (plus caps if allowed).
     */
     private static String normalizeKey(StringBuffer key, boolean allowCaps) {
        // With allowCaps true, "First Name" gives "firstname". With allowCaps false, capitals are
        // dropped rather than lowercased, so "555-CALL" gives "555". Characters outside ASCII
        // letters and digits are dropped in both modes.
        if (key == null) {
            return "";
        }
        StringBuffer buf = new StringBuffer("");
        int l = key.length();
        for (int i = 0; i < l ; i++) {
            char ch = key.charAt(i);
            if ((ch >= '0') && (ch <= '9')
                || (allowCaps && ch >= 'A' && ch <= 'Z')
                || ch >= 'a' && ch <= 'z') {
                buf.append(Character.toLowerCase(ch));
            }
        }
        return buf.toString();
    }


    /**
     * Two contacts with the same names give equal keys, since spaces, punctuation and case are
     * removed.
     */
    public static String getContactKey(Contact c) {
        if (c == null) {
            throw new IllegalArgumentException("Contact is null, cannot"
                + " retrieve ID");
        }
        String fnKey = "";
        String nameKey = "";

        // candidates are the split name or FN (fnKey) and the NAME parts
        // (nameKey); the shorter non-empty one is used, NICKNAME is the
        // fallback when both are empty
        
        if (hasSplitName(c)) {
            // This read is outside the try, so a failure reading FN here ends the method with that
            // exception.
            StringBuffer buf = new StringBuffer(
                c.getString(Contact.FORMATTED_NAME, 0));
            String[] arr = null;
            try {
                // The second argument is the value index, and reading with NAME_FAMILY reads the
                // first NAME value. Parts are appended as prefix, given, other, family, suffix
                // (indexes 3, 1, 2, 0, 4). For example {"Smith", "Ann", null, "Ms", "Jr"} gives
                // "MsAnnSmithJr", which normalizes to "msannsmithjr".
                arr = c.getStringArray(Contact.NAME, Contact.NAME_FAMILY);
                if (arr != null) {
                    buf.append(
                    (arr[3] == null) ? "" : arr[3])
                    .append(
                    (arr[1] == null) ? "" : arr[1])
                    .append(
                    (arr[2] == null) ? "" : arr[2])
                    .append(
                    (arr[0] == null) ? "" : arr[0])
                    .append(
                    (arr[4] == null) ? "" : arr[4]);
                }
            } catch (Exception e) {
                // invalid split name?
                try {
                    // whatever we got, put it in the name
                    if (arr != null){
                        // Reached when an index above fails, for example on an array shorter than
                        // five elements. Family and given are then added to whatever was already
                        // appended before the failure.
                        buf.append(
                        (arr[0] == null) ? "" : arr[0])
                        .append(
                        (arr[1] == null) ? "" : arr[1]);
                    }
                } catch (Exception e2) {
                }
            }
            // fnKey now holds the FN text followed by the NAME parts.
            fnKey = PimContacts.normalizeKey(buf, true);
        }

        if (hasFormattedName(c)
            && c.countValues(Contact.FORMATTED_NAME) > 0) {
            // A non-empty FN replaces the split-name key in fnKey.
            StringBuffer buf = new StringBuffer(c.getString(Contact.FORMATTED_NAME, 0));
            // An empty FN keeps the split-name key, so with split names the NAME parts remain in
            // fnKey only when FN is empty.
            if (buf.length() > 0) {
                fnKey = PimContacts.normalizeKey(buf, true);
            }
        }

        if (hasName(c)
                && c.countValues(Contact.NAME) > 0) {
            String[] arr = null;
            try {
                // Same part order as the split-name key, so the two keys are comparable.
                arr = c.getStringArray(Contact.NAME, Contact.NAME_FAMILY);
                if (arr != null) {
                    StringBuffer buf = new StringBuffer();
                    buf.append(arr[3] == null ? "" : arr[3])
                        .append(      arr[1] == null ? "" : arr[1])
                        .append(      arr[2] == null ? "" : arr[2])
                        .append(      arr[0] == null ? "" : arr[0])
                        .append(      arr[4] == null ? "" : arr[4]);
                    nameKey = PimContacts.normalizeKey(buf, true);
                }
            } catch (Exception e) {
                try {
                    // whatever we got, put it in the name
                    if (arr != null){
                        StringBuffer buf = new StringBuffer();
                        // Keeps only family then given when the full five-part read failed.
                        buf.append( arr[0] == null ? "" : arr[0])
                           .append( arr[1] == null ? "" : arr[1]);
                        nameKey = PimContacts.normalizeKey(buf, true);
                    }
                } catch (Exception e2) {
                    // discard, we're going to try some other options if this
                    // happens
                }
            }
        }
        // The shorter non-empty key wins and fnKey wins a tie, e.g. FN key "annsmith" beats NAME
        // key "msannsmithjr"; when both are empty NICKNAME is tried, and failing that the method
        // throws.
        if (fnKey.length() != 0 || nameKey.length() != 0) {
            // prefer the shorter of the non-empty keys
            return 
                (fnKey.length() != 0
                    && (fnKey.length() <= nameKey.length() || nameKey.length() == 0))
                ? fnKey : nameKey;
        }

        // nothing up until now, so we go to the nickname
        if (hasNickname(c)
                && c.countValues(Contact.NICKNAME) > 0) {
            // Read only when both other keys are empty.
            StringBuffer buf = 
                new StringBuffer(c.getString(Contact.NICKNAME, 0));
            if (buf.length() > 0) {
                return PimContacts.normalizeKey(buf, true);
            }
        }
        // Callers such as normalizeContact let this exception propagate.
        throw new IllegalArgumentException("Contact has no NAME"
            + ", FN or NICKNAME field - cannot retrieve its key");
    }

    /**
     * Prefer the split name, else FN, else NICKNAME, else the given and
     * family parts of NAME.
     */
    public static String getDisplayName(Contact c) {
        if (c == null) {
            throw new IllegalArgumentException("Contact is null, cannot"
                + " retrieve name");
        }

        String name = "";
        try {
            // Any exception in the try, including in this branch, ends the search and returns the
            // name found so far, which is "" if it happens here.
            if (hasSplitName(c)) {
                // Builds FN, a space, then given and family from NAME. For example FN "Ann", given
                // "", family "Smith" gives "Ann Smith". An empty FN leaves a leading space.
                StringBuffer gname = 
                    new StringBuffer(c.getString(Contact.FORMATTED_NAME, 0));
                StringBuffer fname = new StringBuffer();
                String[] arr = 
                    c.getStringArray(Contact.NAME, Contact.NAME_FAMILY);
                fname.append(formatPart(arr[1], false))
                     .append(formatPart(arr[0], true));
                return gname.toString() + " " + fname.toString();
            }
            if (hasFormattedName(c) && c.countValues(Contact.FORMATTED_NAME) > 0 ) {
                // Blank values are skipped so the search moves on to the next source.
                name = c.getString(Contact.FORMATTED_NAME, 0).trim();
                if (name.length() > 0) {
                    return name;
                }
            }
            if (hasNickname(c)
                    && c.countValues(Contact.NICKNAME) > 0) {
                name = c.getString(Contact.NICKNAME, 0).trim();
                if (name.length() > 0) {
                    return name;
                }
            }
            if (hasName(c) && c.countValues(Contact.NAME) > 0) {
                String[] nameArr = c.getStringArray(Contact.NAME, 
                                                    Contact.NAME_FAMILY);
                // Gives "given family", for example "Ann Smith", or just the one part that is
                // present.
                return (formatPart(nameArr[1], false)
                    + formatPart(nameArr[0], true));
            }
        } catch (Exception e) {
            // ignore, we're returning the best
            // string we have found, at this point
        }
        // "" when no source gave a name or when reading failed before one was found.
        return name;
    }

    /**
     * Parses a single vCard into a contact.
     */
    public static Contact parseContact(String contactText) 
                                       throws PIMException, 
                                              UnsupportedEncodingException, 
                                              UnsupportedFieldException {
        try {
            // The text is encoded and parsed as UTF-8 on both sides, so characters outside ASCII
            // survive the round trip.
            byte[] contactBytes = contactText.getBytes("UTF-8");
            ByteArrayInputStream byteStream 
                = new ByteArrayInputStream(contactBytes, 
                                           0, contactBytes.length);
            PIMItem[] array = pim.fromSerialFormat(byteStream, "UTF-8");
            // Any item count other than one is rejected. The message shows CR LF as "-r-n" so the
            // vCard fits on one line.
            if (array.length != 1) {
                throw new IllegalArgumentException("Could not turn text "
                    + StringUtils.replaceDelimiter(
                                                    contactText, "\r\n", "-r-n")
                    + " into a contact");
            }
            return (Contact) array[0];
        } catch (UnsupportedEncodingException encex) {
            throw encex;
        } catch (UnsupportedFieldException ufex) {
            throw ufex;
        }

    }



    public static String toSerialText(Contact c) 
                                throws PIMException, 
                                       UnsupportedEncodingException {
        ExposedByteStream bStream = new ExposedByteStream();
        // Uses the first serial format, the same one that getVersion reports.
        pim.toSerialFormat(c, bStream, "UTF-8", getSerialFormat(0));
        // Decodes exactly size() bytes from the start of getBuffer() as UTF-8, matching the
        // encoding given to toSerialFormat.
        return new String(bStream.getBuffer(), 0, bStream.size(), "UTF-8");
    }

    public static String normalizeContact(String contactText, 
                                          ContactList list) 
                                          throws PIMException, 
                                                 UnsupportedEncodingException {
        Contact contact = null;
        Contact imported = null;
        try {
            // normalize the contact for this device's interpretation
            contact = imported = list.importContact(
                    PimContacts.parseContact(contactText));
            contact.commit();

            // a vCard parse may not get every possible field.
            // So, fetch the matching one from the contact list
            // and turn this object, which is in the cl, to a String
            Contact clContact = null;
            // If this throws because the contact has no name fields, finally still removes the
            // imported contact.
            String clKey = PimContacts.getContactKey(contact);
            try {
                Enumeration e = list.items();
                while (e.hasMoreElements()) {
                    clContact = (Contact) e.nextElement();
                    String cKey = getContactKey(clContact);
                    // The last list item whose key equals the imported contact's key is the one
                    // serialized: a contact the list held before the import comes earlier.
                    if (clKey.equals(cKey)) {
                        // Keys are compared in full, so two different contacts with the same name
                        // give equal keys.
                        contact = clContact;
                    }
                }
            } catch (Exception e) {
                // discard, we return the pre-added contact in this case
            }
            return toSerialText(contact);
        } finally {
            // delete the imported contact again
            if (imported != null) {
                try {
                    // Removal errors are swallowed so they neither replace the returned text nor
                    // replace an exception already in flight.
                    list.removeContact(imported);
                } catch (Exception e) {
                    // discard
                }
            }
        }
    }

    /**
     * Each record is field<unitSeparator>attributes<unitSeparator>value. Records with fewer than
     * three parts are skipped, and the first whose numeric id matches returns its third part. For
     * example "7<US>0<US>Ann" with fieldNumber 7 gives "Ann". A value that itself contained
     * separators returns only its first piece, and a non-numeric id throws NumberFormatException.
     */
    public static String findFieldValue(String[] fields, int fieldNumber) {
        String field = null;
        int fieldVal;
        for (int i = 0; i < fields.length; i++) {
            field = fields[i];
            String[] subfields = StringUtils.splitOnDelimiter(field, "" 
                + StringUtils.unitSeparator);
            if (subfields == null || subfields.length <= 2) {
                continue;
            }
            fieldVal = Integer.parseInt(subfields[0]);
            if (fieldVal == fieldNumber) {
                return subfields[2];
            }
        }
        return null;
    }

    public static int parseFieldId(String fieldText) {
        // Throws NumberFormatException for a non-numeric id.
        String[] subfields = 
            StringUtils.splitOnDelimiter(
                fieldText, "" + StringUtils.unitSeparator);
        return Integer.parseInt(subfields[0]);
    }

    /**
     * Restricts the mask to the attributes the list supports for the field.
     */
    private static int supportedAttributeMask(
                            int mask, int fieldId, ContactList activeCl) {
        // Merges the supported attribute bits and keeps only those in the mask. For example mask
        // 0b0110 with supported attributes {0b0010} gives 0b0010, so add calls never receive
        // attributes the list does not accept.
        int supportingMask = 0;
        int[] supportedAttributes = 
            activeCl.getSupportedAttributes(fieldId);

        for (int i = 0; i < supportedAttributes.length; i++) {
            supportingMask |= supportedAttributes[i];
        }
        return mask & supportingMask;
    }

    /**
     * Returns the attributes of a value, or 0 if they cannot be read.
     */
    private static int getAttributesOf(Contact c, int fieldId, int i) {
        try {
            // Any failure, such as an index out of range, reads as no attributes.
            return c.getAttributes(fieldId, i);
        } catch (Exception e) {
            // no attribute here
            return 0;
        }
    }

    /**
     * Serializes the fields of a contact.
     * 
     * With forKeyVal the exportFields are written as a comparison string:
     * per field the field id followed by the sorted attribute+value strings.
     * Otherwise each value is written as a record:
     * field<unitSeparator>attributes<unitSeparator>value, records
     * separated by the recordSeparator.
     */
    public static String serializeContact(
        Contact contact, ContactList cl, 
        boolean forKeyVal, boolean skipIdentityFields) 
        throws UnsupportedFieldException {
        StringBuffer bufStr = new StringBuffer();
        int[] fields = contact.getFields();
        if (fields.length == 0) {
            // The fallback applies only when the contact reports no fields.
            fields = PimContacts.allFields; 
        }
        if (forKeyVal) {
            // In key mode only exportFields are used, whatever fields the contact holds.
            fields = PimContacts.exportFields;
        }
        boolean firstRecord = true;
        for (int i = 0; i < fields.length; i++) {
            int field = fields[i];
            // Fields the target list does not support are left out entirely, in both modes.
            if (!cl.isSupportedField(field)) {
                continue;
            }
            // skipIdentityFields leaves out the identity fields NAME, FN, NICKNAME, UID and REVISION.
            if (skipIdentityFields
                && (field == Contact.NAME
                 || field == Contact.FORMATTED_NAME
                 || field == Contact.REVISION
                 || field == Contact.UID
                 || field == Contact.NICKNAME)) {
                continue;
            }
            
            if (!PimContacts.backupPhotos && field == Contact.PHOTO) {
                continue;
            }

            try {
                cl.getFieldLabel(field);
                // The data type decides how each value is read and turned into text below.
                int dt = cl.getFieldDataType(field);
                int elem = contact.countValues(field);

                // Fields without values add nothing, not even the field id.
                if (elem == 0) {
                    continue; 
                }
                // only the first value of these fields is used
                if (field == Contact.BIRTHDAY
                    || field == Contact.UID
                    || field == Contact.REVISION
                    || field == Contact.FORMATTED_NAME
                    || field == Contact.NAME
                    || field == Contact.NICKNAME
                    || field == Contact.NOTE
                    || field == Contact.ORG
                    || field == Contact.TITLE) { 
                    // For example a contact with two NOTE values contributes only the first one.
                    elem = 1; 
                }
                String[] hashArr = null;
                if (forKeyVal) {
                    hashArr = new String[elem];
                }

                for (int j = 0; j < elem; j++) {
                    try {
                        String str = null;
                        if (dt == Contact.BINARY) {
                            byte[] bv = null;
                            try {
                                bv = contact.getBinary(field, j);
                                // guard heap
                                if (bv != null 
                                         && bv.length > 20480) {
                                    // Values over 20480 bytes, or reads that run out of memory,
                                    // are skipped. The continue leaves hashArr[j] null, so the
                                    // value is left out of both output modes.
                                    bv = null;
                                }
                            } catch (OutOfMemoryError memex) {
                                bv = null;
                                System.gc();
                            }

                            if (bv == null) {
                                continue;  // SAVE HEAP
                            }
                            // Decodes with the platform default charset; addField encodes with the
                            // same default when restoring.
                            str = new String(bv);
                        } else if (dt == Contact.BOOLEAN) {
                            boolean bool = contact.getBoolean(field, j);
                            str = (bool) ? "TRUE" : "FALSE";
                        } else if (dt == Contact.DATE) {
                            Date date = new Date(contact.getDate(field, j));
                            // Dates are written as the millisecond count, which addField parses
                            // back with Long.parseLong.
                            str = date.getTime() + "";
                        } else if (dt == Contact.INT) {
                            int i2 = contact.getInt(field, j);
                            str = i2 + "";
                        } else if (dt == Contact.STRING) {
                            str = contact.getString(field, j);
                        } else if (dt == Contact.STRING_ARRAY) {
                            String[] arr = contact.getStringArray(field, j);
                            // Joined with ";", which addField splits on when rebuilding the array.
                            str = StringUtils.joinArray(arr, ";", true);
                        } else {
                            throw new RuntimeException("Unknown data type " 
                              + dt + " for field " + field);
                        }
                        // The attribute bits as decimal text, "0" when they cannot be read.
                        String attrStr = 
                            getAttributesOf(contact, field, j) + "";
                        if (forKeyVal) {
                            if (field == Contact.NOTE) {
                                // Whitespace is stripped first, then the text is cut to
                                // maxNoteForHash, then cut again at "bupstop". So the marker is
                                // found only within the kept prefix, and text from the marker on
                                // never affects the key.
                                str = StringUtils.stripWhitespace(str);
                                if ((str.length() > maxNoteForHash)
                                       && (maxNoteForHash >= 0)) {
                                    str = str.substring(0, maxNoteForHash);
                                 }
                                int stopPos = str.indexOf("bupstop"); 
                                if (stopPos >= 0) {
                                    // drop footer!
                                    str = str.substring(0, stopPos);
                                }
                                // Each entry is the attribute number followed directly by the
                                // value, with no separator.
                                hashArr[j] = attrStr + str;
                            } else if (field == Contact.TEL) {
                                // compare phone numbers by digits and
                                // lowercase letters only
                                hashArr[j] = attrStr
                                    + normalizeKey(new StringBuffer(str), false);
                            } else {
                                // always strip whitespace before adding to
                                // hashArr
                                hashArr[j] = attrStr 
                                    + StringUtils.stripWhitespace(str);
                            }
                        } else {
                            // firstRecord spans all fields, so separators go only between records
                            // and never before the first or after the last.
                            if (!firstRecord) {
                                bufStr.append(StringUtils.recordSeparator);
                            }
                            bufStr.append(
                                field
                                + ""
                                + StringUtils.unitSeparator
                                + ""
                                + attrStr
                                + ""
                                + StringUtils.unitSeparator
                                + str);
                            firstRecord = false;
                        }
                    } catch (Exception innerEx) {
                        // cannot get this particular value,
                        // move on to the next one
                    }
                }

                // Sorting removes the device's value order from the key, so two contacts holding
                // the same values in a different order give the same string.
                if (forKeyVal) {
                    // enforce a common sort order of the values
                    Vector v = new Vector();
                    for (int j = 0; j < hashArr.length; j++) {
                        if (hashArr[j] != null) {
                                // Ascending with duplicates kept, so each non-null entry lands in
                                // the vector exactly once.
                                insertSorted(v, hashArr[j], true, true);
                        }
                    }
                    int sortedIndex = 0;
                    for (int j = 0; j < hashArr.length; j++) {
                        if (hashArr[j] != null) {
                            // Each sorted entry is appended with the field id in front. For
                            // entries "b" and "a" the output is the field id with "a", then the
                            // field id with "b", with nothing between fields.
                            bufStr.append("" 
                                + field 
                                + v.elementAt(sortedIndex++));
                        }
                    }
                }
            } catch (Exception staticEx) {
                // cannot read this field,
                // continue to next field
            }
        }
        return bufStr.toString();
    }

    public static void insertSorted(Vector vect, 
                               String value, 
                               boolean ascending, 
                               boolean recurring) {
        // Linear scan that inserts before the first element greater than value (ascending) or
        // smaller (descending), so equal values go after the ones already present. For example
        // ["a", "c"] with "b" ascending gives ["a", "b", "c"]. All elements must be Strings, and
        // the vector must already be sorted in the same direction.
        int size = vect.size();
        int i = 0;
        for (; i < size; i++) {
            if (!recurring) {
                // This duplicate check works only because the vector is sorted, so any equal
                // element comes before the break point.
                if (value.equals(vect.elementAt(i))) {
                    return;
                }
            }
            if ((ascending 
                ? ((String) vect.elementAt(i)).compareTo(value) > 0
                : ((String) vect.elementAt(i)).compareTo(value) < 0)) {
                    break;
            }
        }
        vect.insertElementAt(value, i);
    }


    /**
     * Creates a contact with the given NAME and FN values and one more
     * serialized field.
     */
    public static Contact createContact(String name, 
                              String formattedName, 
                              String fieldRecord, 
                              ContactList activeCl) 
                              throws FieldFullException {

        Contact contact = activeCl.createContact(); 
        // Attributes are 0 here; fieldRecord must already be a full serialized record. A plain
        // name has no ";" and lands in the family element of NAME.
        String formattedNameRecord = "" + Contact.FORMATTED_NAME 
            + StringUtils.unitSeparator
            + 0
            + StringUtils.unitSeparator
            + formattedName;
        // FN is added first, then NAME, then the extra record. addField may skip any of them when
        // the list does not support the field, and the contact is not committed here.
        addField(formattedNameRecord, contact, activeCl);

        String nameRecord = "" + Contact.NAME 
            + StringUtils.unitSeparator
            + 0
            + StringUtils.unitSeparator
            + name;
        addField(nameRecord, contact, activeCl);

        addField(fieldRecord, contact, activeCl);

        return contact;
    }

    public static Contact buildContact(String[] contactFields, ContactList activeCl) {
        // The contact is created in the list but not committed; the caller must commit it.
        Contact contact = activeCl.createContact();
        return addFields(contactFields, contact, activeCl);
    }

    public static Contact addFields(String[] contactFields, 
                                    Contact contact, 
                                    ContactList activeCl) {

        // Each record is added on its own, so a record that fails (bad number, full field, unknown
        // type) is skipped and the rest are still added.
        for (int i = 0; i < contactFields.length; i++) {
            try {
                addField(contactFields[i], contact, activeCl);
            } catch (Exception e) { 
                // skip fields that cannot be added
            }
        }

        return contact;
    }

    /**
     * Removes the values of the contact's editable fields.
     */
    public static void clearFields(Contact contact, ContactList activeCl) {
        int[] fields = contact.getFields();
        if (fields.length == 0) {
            fields = PimContacts.allFields;
        }
        for (int i = 0; i < fields.length; i++) {
            int field = fields[i];

            // REVISION, UID, NAME and extended fields are kept. FN is cleared only when the device
            // supports NAME, so the contact keeps at least one of the two name fields.
            if (field == Contact.REVISION
                || field == Contact.UID
                || field == Contact.NAME
                || (field == Contact.FORMATTED_NAME && !hasName(contact))
                || field >= PIMItem.EXTENDED_FIELD_MIN_VALUE) {
                continue;
            }
            if (!activeCl.isSupportedField(field)) {
                // Not currently supported on this system.
                continue;
            }
            try {
                int size = contact.countValues(field);
                // Removing from the highest index down keeps each remaining index valid as values
                // shift.
                for (int j = size - 1; j >= 0 ; j--) {
                    contact.removeValue(field, j);
                }
            } catch (UnsupportedFieldException unsupEx) {
            } catch (Exception dex) { 
                
            }
        }
    }

    /**
     * Adds one serialized field (field, attributes and value separated by
     * the unit separator) to the contact. Returns false if the field was
     * skipped.
     */
    private static boolean addField(String contactField, 
                                    Contact contact, 
                                    ContactList activeCl) 
                                    throws FieldFullException {
        // Records over 20480 characters are skipped, the same size limit serializeContact uses for
        // binary values.
        if (contactField.length() > 20480) {
            return false;
        }
        String[] fields = 
            StringUtils.splitOnDelimiter(
                contactField, "" + StringUtils.unitSeparator);
        if (fields == null) {
            throw new IllegalArgumentException("addField: invalid items for "
                    + "null field " + contactField);
        }

        int fieldVal;
        String fieldType = "";
        String attributesText = "0";  // attributes, zero if missing
        String fieldValue = "";
        // One part is an id with empty value and attributes "0"; two parts add attributes. More
        // than three parts means the value contained unit separators, which are dropped when the
        // pieces are rejoined, so "1<US>0<US>a<US>b" gives the value "ab".
        if (fields.length == 1) {
            fieldType = fields[0];
        } else if (fields.length == 2) {
            fieldType = fields[0];
            attributesText = fields[1];
        } else if (fields.length > 3) {
            // the value contained separators: join the remaining parts
            fieldType = fields[0];
            attributesText = fields[1];
            for (int i = 2; i < fields.length; i++) {
                fieldValue = fieldValue + fields[i];
            }
        } else {
            fieldType = fields[0];
            attributesText = fields[1];
            fieldValue = fields[2];
        }

        // A non-numeric id or attribute text throws NumberFormatException to the caller; addFields
        // catches it, createContact does not.
        fieldVal = Integer.parseInt(fieldType);
        // REVISION and UID are never copied into the contact.
        if (fieldVal == Contact.REVISION
            || fieldVal == Contact.UID) {
            return false;
        }
        if (!activeCl.isSupportedField(fieldVal)) {
            return false;
        }
        int attributes = Integer.parseInt(attributesText);
        // Attribute bits the list does not support are dropped before adding.
        int fieldAttributes = supportedAttributeMask(
            attributes, fieldVal, activeCl);

        int dataType = activeCl.getFieldDataType(fieldVal);
        try {
            if (dataType == Contact.BINARY) {
                // Encodes with the platform default charset, the same one serializeContact used to
                // decode.
                byte[] binary = fieldValue.getBytes();
                contact.addBinary(fieldVal, 
                              fieldAttributes, 
                              binary, 
                              0, 
                              binary.length);
            } else if (dataType == Contact.BOOLEAN) {
                // "false" in any case or "0" gives false; anything else, including "", gives true.
                boolean bool = fieldValue.toLowerCase().equals("false") 
                               || fieldValue.equals("0") ? false : true;
                contact.addBoolean(fieldVal, fieldAttributes, bool);
            } else if (dataType == Contact.DATE) {
                // Expects the millisecond text written by serializeContact's DATE branch.
                long time = Long.parseLong(fieldValue);
                contact.addDate(fieldVal, fieldAttributes, time);
            } else if (dataType == Contact.INT) {
                contact.addInt(fieldVal, 
                           fieldAttributes, 
                           Integer.parseInt(fieldValue));
            } else if (dataType == Contact.STRING) {
                contact.addString(fieldVal, fieldAttributes, fieldValue);
            } else if (dataType == Contact.STRING_ARRAY) {
                // Split on ";", the separator serializeContact uses when joining arrays.
                String[] arr = 
                    StringUtils.splitToArray(fieldValue, ";", false, false, 
                                             false, true);
                // elements the list does not support stay empty strings
                String[] neededArr = 
                    new String[activeCl.stringArraySize(fieldVal)];
                for (int i = 0; i < neededArr.length; i++) {
                    neededArr[i] = "";
                }

                int[] supportedElements = 
                    activeCl.getSupportedArrayElements(fieldVal);

                for (int i = 0; i < supportedElements.length; i++) {
                    int index = supportedElements[i];
                    if (arr.length > index && neededArr.length > index) {
                        if (arr[index] == null) {
                            neededArr[index] = "";
                        } else {
                            neededArr[index] = arr[index];
                        }
                    }
                }
                contact.addStringArray(fieldVal, fieldAttributes, neededArr);
            } else {
                throw new IllegalArgumentException(
                    "addField: Illegal dataType of " + dataType);
            }
        } catch (UnsupportedFieldException unsupEx) {
            // just discard it
        }

        // True is also returned when the add threw UnsupportedFieldException, so true does not
        // guarantee a value was stored.
        return true;
    }

}
