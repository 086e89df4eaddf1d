/*
 * Only contact lists exist in this stub, and openPIMList throws PIMException for any other list
 * type, whereas the JSR-75 PIM API also defines event and to-do lists that a handset may serve.
 */
package javax.microedition.pim;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Stand-in for the JSR-75 PIM API (not served by MicroEmulator): the phone's PIM, holding one
 * contact list (see ContactList) and reading and writing contacts as vCard 2.1 text.
 */
public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_WRITE = 3;
    /** System property naming the vCard file that holds the phone's contacts. */
    public static final String CONTACTS_FILE_PROPERTY = "pim.contacts.file";

    private static final PIM INSTANCE = new PIM();

    public static PIM getInstance() {
        return INSTANCE;
    }

    public String[] listPIMLists(int type) {
        return type == CONTACT_LIST ? new String[] {ContactList.LIST_NAME} : new String[0];
    }

    /**
     * The mode argument is ignored in this stub, unlike JSR-75, where it limits the opened list to
     * reading, writing or both.
     */
    public PIMList openPIMList(int type, int mode) throws PIMException {
        if (type != CONTACT_LIST) {
            throw new PIMException("Only contact lists are supported");
        }
        return new ContactList(System.getProperty(CONTACTS_FILE_PROPERTY));
    }

    public PIMList openPIMList(int type, int mode, String name) throws PIMException {
        if (!ContactList.LIST_NAME.equals(name)) {
            throw new PIMException("No list named " + name);
        }
        return openPIMList(type, mode);
    }

    public String[] supportedSerialFormats(int type) {
        return type == CONTACT_LIST ? new String[] {"VCARD/2.1"} : new String[0];
    }

    /** Reads every vCard of the stream into contacts that belong to no list. */
    public PIMItem[] fromSerialFormat(InputStream is, String enc) throws PIMException, UnsupportedEncodingException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            for (int b = is.read(); b >= 0; b = is.read()) {
                bytes.write(b);
            }
        } catch (IOException e) {
            throw new PIMException(e.getMessage());
        }
        // unfold: a line that starts with white space continues the one before
        String text = bytes.toString(enc).replace("\r\n", "\n").replace("\n ", "").replace("\n\t", "");
        Vector contacts = new Vector();
        Contact contact = null;
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String[] head = line.substring(0, colon).split(";");
            String name = head[0].substring(head[0].lastIndexOf('.') + 1).toUpperCase();
            String value = line.substring(colon + 1);
            if (name.equals("BEGIN") && value.equalsIgnoreCase("VCARD")) {
                contact = new Contact(null);
            } else if (name.equals("END") && contact != null) {
                contacts.addElement(contact);
                contact = null;
            } else if (contact != null) {
                int index = indexOf(ContactList.VCARD_NAMES, name);
                if (index >= 0) {
                    addValue(contact, ContactList.FIELDS[index], head, value);
                }
            }
        }
        PIMItem[] items = new PIMItem[contacts.size()];
        contacts.copyInto(items);
        return items;
    }

    private static void addValue(Contact contact, int field, String[] head, String value) throws PIMException {
        int attributes = 0;
        for (int i = 1; i < head.length; i++) {
            String[] types = head[i].substring(head[i].indexOf('=') + 1).split(",");
            for (int j = 0; j < types.length; j++) {
                int index = indexOf(ContactList.ATTRIBUTE_NAMES, types[j].toUpperCase());
                attributes |= index < 0 ? 0 : ContactList.ATTRIBUTES[index];
            }
        }
        Object data;
        int type = ContactList.typeOf(field);
        if (type == PIMItem.STRING_ARRAY) {
            String[] parts = new String[field == Contact.NAME ? 5 : 7];
            Vector split = splitUnescaped(value);
            for (int i = 0; i < parts.length; i++) {
                parts[i] = i < split.size() ? (String) split.elementAt(i) : "";
            }
            data = parts;
        } else if (type == PIMItem.DATE) {
            String digits = value.replace("-", "");
            if (digits.length() < 8) {
                throw new PIMException("Invalid date " + value);
            }
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.clear();
            calendar.set(Integer.parseInt(digits.substring(0, 4)), Integer.parseInt(digits.substring(4, 6)) - 1,
                    Integer.parseInt(digits.substring(6, 8)));
            data = Long.valueOf(calendar.getTime().getTime());
        } else {
            data = String.join(";", splitUnescaped(value));
        }
        try {
            contact.add(field, attributes, data);
        } catch (FieldFullException e) {
            // a second value of a one-value field is dropped
        }
    }

    /** Splits on the semicolons that no backslash escapes, and undoes the escapes. */
    private static Vector splitUnescaped(String value) {
        Vector parts = new Vector();
        StringBuilder part = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                part.append(next == 'n' || next == 'N' ? '\n' : next);
            } else if (c == ';') {
                parts.addElement(part.toString());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        parts.addElement(part.toString());
        return parts;
    }

    /** Writes the contact as one vCard 2.1. */
    public void toSerialFormat(PIMItem item, OutputStream os, String enc, String dataFormat)
            throws PIMException, UnsupportedEncodingException {
        // The dataFormat argument is ignored and every item is written as vCard 2.1, while JSR-75
        // throws IllegalArgumentException for a format that the platform does not list as
        // supported.
        StringBuilder card = new StringBuilder("BEGIN:VCARD\r\nVERSION:2.1\r\n");
        Vector values = ((Contact) item).values;
        for (int i = 0; i < values.size(); i++) {
            Object[] entry = (Object[]) values.elementAt(i);
            int index = ContactList.indexOf(ContactList.FIELDS, ((Integer) entry[0]).intValue());
            if (index < 0) {
                continue;
            }
            card.append(ContactList.VCARD_NAMES[index]);
            int attributes = ((Integer) entry[1]).intValue();
            for (int a = 0; a < ContactList.ATTRIBUTES.length; a++) {
                if ((attributes & ContactList.ATTRIBUTES[a]) != 0) {
                    card.append(';').append(ContactList.ATTRIBUTE_NAMES[a]);
                }
            }
            card.append(':');
            if (entry[2] instanceof String[]) {
                String[] parts = (String[]) entry[2];
                for (int p = 0; p < parts.length; p++) {
                    card.append(p > 0 ? ";" : "").append(escape(parts[p]));
                }
            } else if (entry[2] instanceof Long) {
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calendar.setTimeInMillis(((Long) entry[2]).longValue());
                card.append(String.format("%04d-%02d-%02d", calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)));
            } else {
                card.append(escape(String.valueOf(entry[2])));
            }
            card.append("\r\n");
        }
        card.append("END:VCARD\r\n");
        try {
            os.write(card.toString().getBytes(enc));
        } catch (UnsupportedEncodingException e) {
            throw e;
        } catch (IOException e) {
            throw new PIMException(e.getMessage());
        }
    }

    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace(";", "\\;").replace("\r", "").replace("\n", "\\n");
    }

    private static int indexOf(String[] array, String value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }
}
