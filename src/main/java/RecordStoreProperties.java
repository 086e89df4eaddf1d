import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Key/value properties stored one record per key. Values are mirrored in values and record ids in
 * recordIds. Reads fall back to the MIDlet's application properties.
 */
public final class RecordStoreProperties {
	public String storeName;
	public RecordStore recordStore;
	public BupMIDlet midlet = null;
	public Hashtable recordIds = new Hashtable();
	public Hashtable values = new Hashtable();
	public boolean loaded = false;

	/**
	 * Constructor
	 * @param midlet
	 * @param storeName
	 */
	public RecordStoreProperties(BupMIDlet midlet, String storeName) {
		this.midlet = midlet;
		this.storeName = storeName;
	}

	/**
	 * Returns the size of the record store in bytes, loading it first if needed.
	 */
	public final int size() throws RecordStoreNotOpenException {
		if(!loaded) { ensureLoaded(); }
		return recordStore.getSize();
	}

	/**
	 * Returns the space in bytes still available to the record store.
	 */
	public final int sizeAvailable() throws RecordStoreNotOpenException {
		if(!loaded) { ensureLoaded(); }
		return recordStore.getSizeAvailable();
	}

	/**
	 * Converts the loaded properties to key=value lines.
	 */
	public final synchronized byte[] serialize() {
		if(!loaded) { ensureLoaded(); }
		StringBuffer sb = new StringBuffer();
		Enumeration e = values.keys();
		while(e.hasMoreElements()) {
			String key = (String)e.nextElement();
			String value = (String)values.get(key);
			sb.append(key).append("=").append(value).append("\r\n");
		}

		// Hashtable order is unspecified, so the lines come out in no fixed order.
		return StringUtils.stripLineEnding(sb.toString()).getBytes();
	}

	/**
	 * Parses the lines of the byte array and performs the following actions:
	 * o Skips empty lines and lines starting with #
	 * o Stores key=value or key:value
	 * o Removes the entry named by a line without a separator
	 */
	public final synchronized void load(byte[] body, int start, int length) {
		if(!loaded) { ensureLoaded(); }

		// The bytes are decoded with the platform's default encoding.
		final String input = new String(body, start, length);
		String sa[] = StringUtils.splitOnDelimiter(input, "\r\n");
		for (int l = 0; l < sa.length; ++l) {
			String x = sa[l].trim();
			if((x.length() == 0) || x.charAt(0) == '#')
				continue;
			int index1 = x.indexOf("=");
			int index2 = x.indexOf(":");
			if ((index1 < 0) && (index2 < 0)) {
				remove(x);
			} else {
				// Whichever of '=' and ':' comes first is the separator, so "a:b=c" gives key "a"
				// and value "b=c". When a key repeats, the later line wins.
				int sep = index1;
				if ((index1 < 0) || ((index2 < index1) && (index2 >= 0)))
					sep = index2;
				String key = x.substring(0, sep).trim();
				if (key.length() != 0) {
					// A separator in the last position yields an empty value.
					String value = sep >= x.length() - 1 ? "" : x.substring(
							sep + 1).trim();
					store(key, value);
				}
			}
		}
		System.gc();
		midlet.notifyUpdatedProperties();
	}

	/**
	 * Closes the record store, deleting it if it holds no records, and
	 * discards the loaded properties.
	 */
	public final synchronized void close() {
		try {
			if (recordStore != null) {
				int size = recordStore.getNumRecords();
				recordStore.closeRecordStore();
				// A store left with no records is deleted instead of being kept.
				if(size == 0 || recordIds.size() == 0) {
					RecordStore.deleteRecordStore(storeName);
				}
				recordStore = null;
			}
			if (recordIds != null) {
				recordIds.clear();
				recordIds = null;
			}
			if (values != null) {
				values.clear();
				values = null;
			}
			loaded = false;
		} catch (Exception exception) {
		}
		System.gc();
	}

	/**
	 * Adds or updates the record holding the key and value.
	 * @param key
	 * @param val
	 */
	public final synchronized void store(final String key, final String val) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// Record layout is the key as UTF followed by the value's bytes, with no length
			// prefix. ensureLoaded reads the rest of the record as the value.
			dos.writeUTF(key);
			dos.write(val.getBytes());
			byte[] data = baos.toByteArray();
			dos.close();
			baos.close();
			// findRecordId loads and opens the store, if needed, before the record is written.
			int recordId = findRecordId(key);
			if (recordId == -1) {
				recordId = recordStore.addRecord(data, 0, data.length);
				recordIds.put(key, new Integer(recordId));
			} else {
				recordStore.setRecord(recordId, data, 0, data.length);
			}
			// The cached value changes only after the record write has succeeded.
			values.put(key, val);
		} catch (Exception exception) {
			// Any failure is rethrown unchecked, carrying only the cause's message.
			throw new IllegalArgumentException("Cannot store property " + storeName + ":" + key + " because: " + exception.getMessage());
		}
	}

	/**
	 * Returns false for an empty value, "0" or "false", true otherwise.
	 * @param key
	 */
	public final synchronized boolean getBoolean(String key) {
		String v = getStringOrDefault(key, "0");
		// A missing key defaults to "0". "FALSE" in any case also counts as false; any other
		// non-empty text counts as true.
		if ((v.length() != 0) && (!"0".equals(v)) && (!"false".equals(v.toLowerCase()))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @param key
	 * @param defaultV returned when the key has no value
	 */
	public final synchronized int getInt(String key, int defaultV) {
		String v = getString(key);
		// Integer.parseInt throws NumberFormatException on text that is not a number.
		if(v == null) { return defaultV; }
		else { return Integer.parseInt(v); }
	}

	/**
	 * @param key
	 * @param defaultV returned when the key has no value
	 */
	public final synchronized long getLong(String key, long defaultV) {
		String v = getString(key);
		if(v == null) { return defaultV; }
		else { return Long.parseLong(v); }
	}

	/**
	 * @param key
	 * @return the value or null
	 */
	public final synchronized String getString(String key) {
		return getStringOrDefault(key, null);
	}

	/**
	 * First looks if the desired key is in the set of values and if so, returns
	 * that value, else returns the MIDlet's application property with \n
	 * sequences turned into newlines, else the default value.
	 * @param key
	 * @param defaultValue
	 */
	public final synchronized String getStringOrDefault(String key, String defaultValue) {
		if(!loaded) { ensureLoaded(); }
		String value = (String)values.get(key);
		if(value == null) {
			// Stored values take precedence over application properties.
			value = midlet.getAppProperty(key);
			if(value == null) { return defaultValue; }
			else {
				// Replaces each two-character sequence backslash-n with a real newline.
				value = StringUtils.replaceDelimiter(value.trim(), "\\n", "\n");
			}
		}
		return value;
	}

	/**
	 * Removes the record with the given key.
	 *
	 * @param key to remove
	 */
	public final synchronized void remove(String key) {
		try {
			int recordId = findRecordId(key);
			if (recordId != -1) {
				recordStore.deleteRecord(recordId);
				recordIds.remove(key);
			}
			values.remove(key);
			System.gc();
		} catch (Exception exception) {
		}
	}

	/**
	 * Removes all records that start with the prefix.
	 * @param prefix
	 */
	public final synchronized void removeByPrefix(String prefix) {
		try {
			if (!loaded) {
				ensureLoaded();
			}
			String key;
			Enumeration enumeration = values.keys();
			while (enumeration.hasMoreElements()) {
				key = (String) enumeration.nextElement();
				if(key.startsWith(prefix)) {
					remove(key);
				}
			}
			System.gc();
		} catch(Exception exception) { }
	}

	/**
	 * Retrieve a list of all keys that start with the prefix
	 * @param prefix
	 */
	public final synchronized Vector listKeys(String prefix) {
		Vector keys = new Vector();
		try {
			if (!loaded) {
				ensureLoaded();
			}
			String key;
			Enumeration enumeration = values.keys();
			while (enumeration.hasMoreElements()) {
				key = (String) enumeration.nextElement();
				if(key.startsWith(prefix)) {
					keys.addElement(key);
				}
			}
			System.gc();
		} catch(Exception exception) { }
		return keys;
	}
	/**
	 * Loads the values into a hashtable
	 */
	private synchronized void ensureLoaded() {
		// Failures are swallowed and loaded stays false, so the next call tries again.
		try {
			if (!loaded) {
				recordStore = RecordStore.openRecordStore(storeName, true);
				RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
				String key;
				String value;
				int recordId;
				while (enumeration.hasNextElement()) {
					recordId = enumeration.nextRecordId();
					byte[] bytes = recordStore.getRecord(recordId);
					if (bytes != null) {
						ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
						DataInputStream dis = new DataInputStream(bais);
						// Keys and values are trimmed as they are loaded.
						key = dis.readUTF().trim();
						bytes = new byte[dis.available()];
						dis.read(bytes);
						value = new String(bytes).trim();
						recordIds.put(key, new Integer(recordId));
						values.put(key, value);
						dis.close();
						bais.close();
					}
				}
				enumeration.destroy();
				System.gc();
				loaded = true;
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * @param key key of the record
	 * @return the record id or -1 if not found
	 */
	private int findRecordId(String key) {
		try {
			if (!loaded) {
				ensureLoaded();
			}
			int recordId = -1;
			Integer storedId = (Integer) recordIds.get(key);
			if (storedId != null) {
				recordId = storedId.intValue();
			}
			return recordId;
		} catch (Exception exception) {
		}
		return -1;
	}
}
