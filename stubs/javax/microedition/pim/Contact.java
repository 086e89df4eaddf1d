/*
 * Keeps one contact's values as {field, attributes, value} entries in the order they were added;
 * an index for a field counts only that field's entries, and a contact with no list accepts any
 * field. Unlike JSR-75, where Contact is an interface and items come from a list, this is a class
 * whose constructor only its own package calls.
 */
package javax.microedition.pim;

import java.util.Vector;

/**
 * Stand-in for the JSR-75 PIM API (not served by MicroEmulator): one contact of the phone, its
 * values kept in the order they were added, each with its field and attributes. A contact read
 * from a vCard belongs to no list until a list imports it.
 */
public class Contact implements PIMItem {
    public static final int ADDR = 100;
    public static final int BIRTHDAY = 101;
    public static final int CLASS = 102;
    public static final int EMAIL = 103;
    public static final int FORMATTED_ADDR = 104;
    public static final int FORMATTED_NAME = 105;
    public static final int NAME = 106;
    public static final int NICKNAME = 107;
    public static final int NOTE = 108;
    public static final int ORG = 109;
    public static final int PHOTO = 110;
    public static final int PHOTO_URL = 111;
    public static final int PUBLIC_KEY = 112;
    public static final int PUBLIC_KEY_STRING = 113;
    public static final int REVISION = 114;
    public static final int TEL = 115;
    public static final int TITLE = 116;
    public static final int UID = 117;
    public static final int URL = 118;
    public static final int ATTR_FAX = 4;
    public static final int ATTR_HOME = 8;
    public static final int ATTR_MOBILE = 16;
    public static final int ATTR_PREFERRED = 128;
    public static final int ATTR_WORK = 512;
    public static final int NAME_FAMILY = 0;

    final ContactList list;
    /** Each element is {Integer field, Integer attributes, value}. */
    final Vector values = new Vector();

    Contact(ContactList list) {
        this.list = list;
    }

    public PIMList getPIMList() {
        return list;
    }

    public void commit() throws PIMException {
        if (list == null) {
            throw new PIMException("The contact belongs to no list");
        }
        list.commit(this);
    }

    public int[] getFields() {
        Vector fields = new Vector();
        for (int i = 0; i < values.size(); i++) {
            Object field = ((Object[]) values.elementAt(i))[0];
            if (!fields.contains(field)) {
                fields.addElement(field);
            }
        }
        int[] result = new int[fields.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) fields.elementAt(i)).intValue();
        }
        return result;
    }

    public int countValues(int field) {
        checkSupported(field);
        int count = 0;
        for (int i = 0; i < values.size(); i++) {
            if (((Integer) ((Object[]) values.elementAt(i))[0]).intValue() == field) {
                count++;
            }
        }
        return count;
    }

    public int getAttributes(int field, int index) {
        return ((Integer) value(field, index)[1]).intValue();
    }

    public String getString(int field, int index) {
        return (String) value(field, index)[2];
    }

    public String[] getStringArray(int field, int index) {
        return (String[]) ((String[]) value(field, index)[2]).clone();
    }

    public byte[] getBinary(int field, int index) {
        return (byte[]) value(field, index)[2];
    }

    public boolean getBoolean(int field, int index) {
        return ((Boolean) value(field, index)[2]).booleanValue();
    }

    public long getDate(int field, int index) {
        return ((Long) value(field, index)[2]).longValue();
    }

    public int getInt(int field, int index) {
        return ((Integer) value(field, index)[2]).intValue();
    }

    public void addString(int field, int attributes, String value) {
        add(field, attributes, value);
    }

    public void addStringArray(int field, int attributes, String[] value) {
        add(field, attributes, value.clone());
    }

    public void addBinary(int field, int attributes, byte[] value, int offset, int length) {
        byte[] copy = new byte[length];
        System.arraycopy(value, offset, copy, 0, length);
        add(field, attributes, copy);
    }

    public void addBoolean(int field, int attributes, boolean value) {
        add(field, attributes, Boolean.valueOf(value));
    }

    public void addDate(int field, int attributes, long value) {
        add(field, attributes, Long.valueOf(value));
    }

    public void addInt(int field, int attributes, int value) {
        add(field, attributes, Integer.valueOf(value));
    }

    public void removeValue(int field, int index) {
        values.removeElement(value(field, index));
    }

    /** Adds a value; a field that holds one value only throws FieldFullException on a second. */
    void add(int field, int attributes, Object value) {
        checkSupported(field);
        if (ContactList.isSingle(field) && countValues(field) > 0) {
            throw new FieldFullException("Field " + field + " holds one value only");
        }
        values.addElement(new Object[] {Integer.valueOf(field), Integer.valueOf(attributes), value});
    }

    private Object[] value(int field, int index) {
        checkSupported(field);
        int count = 0;
        for (int i = 0; i < values.size(); i++) {
            Object[] entry = (Object[]) values.elementAt(i);
            if (((Integer) entry[0]).intValue() == field && count++ == index) {
                return entry;
            }
        }
        throw new IndexOutOfBoundsException("No value " + index + " in field " + field);
    }

    private void checkSupported(int field) {
        if (list != null && !list.isSupportedField(field)) {
            throw new UnsupportedFieldException("Field " + field + " is not supported");
        }
    }
}
