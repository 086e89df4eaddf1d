/*
 * Holds the contacts in memory and, when a file name is given, mirrors them to a vCard file. read
 * reloads only when the file's modification time differs from the one last read or written, and
 * save rewrites every contact after each commit or removal. The fixed tables below set which
 * fields are supported, their types and attributes, and which fields hold one value, and these
 * decide what importContact keeps. openLists counts constructions minus close calls. Unlike
 * JSR-75, where ContactList is an interface reached through PIM.openPIMList, this is a class.
 */
package javax.microedition.pim;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for the JSR-75 PIM API (not served by MicroEmulator): the phone's one contact list,
 * with the fields and attributes of a usual handset. It is kept in the vCard file that the
 * system property pim.contacts.file names: read when the list is opened and again when another
 * program changed the file, written on every commit and removal. Without that property the list
 * lives in memory only.
 */
public class ContactList implements PIMList {
    public static final String LIST_NAME = "Contacts";
    static final int[] FIELDS = {Contact.ADDR, Contact.BIRTHDAY, Contact.EMAIL, Contact.FORMATTED_NAME,
        Contact.NAME, Contact.NICKNAME, Contact.NOTE, Contact.ORG, Contact.TEL, Contact.TITLE, Contact.UID,
        Contact.URL};
    static final String[] VCARD_NAMES = {"ADR", "BDAY", "EMAIL", "FN", "N", "NICKNAME", "NOTE", "ORG", "TEL",
        "TITLE", "UID", "URL"};
    private static final String[] LABELS = {"Address", "Birthday", "Email", "Formatted Name", "Name",
        "Nickname", "Note", "Organization", "Phone", "Title", "UID", "URL"};
    static final int[] ATTRIBUTES = {Contact.ATTR_FAX, Contact.ATTR_HOME, Contact.ATTR_MOBILE,
        Contact.ATTR_PREFERRED, Contact.ATTR_WORK};
    static final String[] ATTRIBUTE_NAMES = {"FAX", "HOME", "CELL", "PREF", "WORK"};
    private static final String[] ATTRIBUTE_LABELS = {"Fax", "Home", "Mobile", "Preferred", "Work"};

    /** The lists opened and not closed yet; each holds one of the handset's list handles. */
    public static int openLists = 0;

    private final String file;
    private final Vector items = new Vector();
    private long readModified = -1;

    ContactList(String file) throws PIMException {
        this.file = file;
        read();
        openLists++;
    }

    /**
     * Only the counter drops here, and the list keeps answering afterwards, whereas in JSR-75
     * calls on a closed list throw PIMException.
     */
    public void close() {
        openLists--;
    }

    private void read() throws PIMException {
        if (file == null || new File(file).lastModified() == readModified) {
            return;
        }
        items.removeAllElements();
        readModified = new File(file).lastModified();
        try (InputStream in = new FileInputStream(file)) {
            PIMItem[] read = PIM.getInstance().fromSerialFormat(in, "UTF-8");
            for (int i = 0; i < read.length; i++) {
                items.addElement(importContact((Contact) read[i]));
            }
        } catch (FileNotFoundException e) {
            // a phone without contacts yet
        } catch (IOException e) {
            throw new PIMException("Cannot read " + file + ": " + e.getMessage());
        }
    }

    public Contact createContact() {
        return new Contact(this);
    }

    /** Copies the values this list supports into a new contact of the list, to be committed. */
    public Contact importContact(Contact contact) {
        Contact copy = new Contact(this);
        for (int i = 0; i < contact.values.size(); i++) {
            Object[] entry = (Object[]) contact.values.elementAt(i);
            int field = ((Integer) entry[0]).intValue();
            if (isSupportedField(field)) {
                int attributes = ((Integer) entry[1]).intValue() & attributeMask(field);
                try {
                    copy.add(field, attributes, entry[2]);
                } catch (FieldFullException e) {
                    // a second value of a one-value field is dropped
                }
            }
        }
        return copy;
    }

    public void removeContact(Contact contact) throws PIMException {
        if (!items.removeElement(contact)) {
            throw new PIMException("The contact is not in the list");
        }
        save();
    }

    void commit(Contact contact) throws PIMException {
        if (!items.contains(contact)) {
            items.addElement(contact);
        }
        save();
    }

    private void save() throws PIMException {
        if (file == null) {
            return;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < items.size(); i++) {
                PIM.getInstance().toSerialFormat((Contact) items.elementAt(i), out, "UTF-8", "VCARD/2.1");
            }
        } catch (IOException e) {
            throw new PIMException("Cannot write " + file + ": " + e.getMessage());
        }
        readModified = new File(file).lastModified();
    }

    public Enumeration items() throws PIMException {
        read();
        return ((Vector) items.clone()).elements();
    }

    /** The contacts that hold every value of matching: strings and array elements as parts, ignoring case. */
    public Enumeration items(PIMItem matching) {
        Vector found = new Vector();
        Vector wanted = ((Contact) matching).values;
        for (int i = 0; i < items.size(); i++) {
            Contact candidate = (Contact) items.elementAt(i);
            boolean all = true;
            for (int j = 0; all && j < wanted.size(); j++) {
                all = holds(candidate, (Object[]) wanted.elementAt(j));
            }
            if (all) {
                found.addElement(candidate);
            }
        }
        return found.elements();
    }

    private static boolean holds(Contact candidate, Object[] wanted) {
        for (int i = 0; i < candidate.values.size(); i++) {
            Object[] entry = (Object[]) candidate.values.elementAt(i);
            if (entry[0].equals(wanted[0]) && matches(entry[2], wanted[2])) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(Object value, Object wanted) {
        if (value instanceof String) {
            return ((String) value).toLowerCase().indexOf(((String) wanted).toLowerCase()) >= 0;
        }
        if (value instanceof String[]) {
            String[] have = (String[]) value;
            String[] want = (String[]) wanted;
            for (int i = 0; i < want.length; i++) {
                if (want[i] != null && want[i].length() > 0 && (i >= have.length || have[i] == null
                        || !matches(have[i], want[i]))) {
                    return false;
                }
            }
            return true;
        }
        return value.equals(wanted);
    }

    public int[] getSupportedFields() {
        return (int[]) FIELDS.clone();
    }

    public boolean isSupportedField(int field) {
        return indexOf(FIELDS, field) >= 0;
    }

    public String getFieldLabel(int field) {
        return LABELS[supportedIndex(field)];
    }

    public int getFieldDataType(int field) {
        supportedIndex(field);
        return typeOf(field);
    }

    public int[] getSupportedAttributes(int field) {
        supportedIndex(field);
        int mask = attributeMask(field);
        Vector found = new Vector();
        for (int i = 0; i < ATTRIBUTES.length; i++) {
            if ((ATTRIBUTES[i] & mask) != 0) {
                found.addElement(Integer.valueOf(ATTRIBUTES[i]));
            }
        }
        int[] result = new int[found.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) found.elementAt(i)).intValue();
        }
        return result;
    }

    public boolean isSupportedAttribute(int field, int attribute) {
        return isSupportedField(field) && indexOf(ATTRIBUTES, attribute) >= 0 && (attributeMask(field) & attribute) != 0;
    }

    public String getAttributeLabel(int attribute) {
        int index = indexOf(ATTRIBUTES, attribute);
        if (index < 0) {
            throw new UnsupportedFieldException("Attribute " + attribute + " is not supported");
        }
        return ATTRIBUTE_LABELS[index];
    }

    public int stringArraySize(int field) {
        supportedIndex(field);
        if (typeOf(field) != PIMItem.STRING_ARRAY) {
            throw new IllegalArgumentException("Field " + field + " is not a string array");
        }
        return field == Contact.NAME ? 5 : 7;
    }

    public int[] getSupportedArrayElements(int field) {
        int[] elements = new int[stringArraySize(field)];
        for (int i = 0; i < elements.length; i++) {
            elements[i] = i;
        }
        return elements;
    }

    static int typeOf(int field) {
        if (field == Contact.NAME || field == Contact.ADDR) {
            return PIMItem.STRING_ARRAY;
        }
        return field == Contact.BIRTHDAY ? PIMItem.DATE : PIMItem.STRING;
    }

    static boolean isSingle(int field) {
        return field != Contact.ADDR && field != Contact.EMAIL && field != Contact.TEL && field != Contact.URL;
    }

    private static int attributeMask(int field) {
        if (field == Contact.TEL) {
            return Contact.ATTR_FAX | Contact.ATTR_HOME | Contact.ATTR_MOBILE | Contact.ATTR_PREFERRED | Contact.ATTR_WORK;
        } else if (field == Contact.EMAIL) {
            return Contact.ATTR_HOME | Contact.ATTR_PREFERRED | Contact.ATTR_WORK;
        }
        return field == Contact.ADDR ? Contact.ATTR_HOME | Contact.ATTR_WORK : 0;
    }

    private int supportedIndex(int field) {
        int index = indexOf(FIELDS, field);
        if (index < 0) {
            throw new UnsupportedFieldException("Field " + field + " is not supported");
        }
        return index;
    }

    static int indexOf(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }
}
