/*
 * Finds photo files under every file system root and sends each one not yet sent over HTTP, one
 * request per photo. performTask gets the roots from listRoots. For each root it runs scan, which
 * walks the folders recursively and files candidates into the shared static TimestampVectorCache
 * under that root. It then pops the entries and hands each to send, which uploads the photo and
 * records it in BupMIDlet.properties. initialize resets the sent and deleted counters, send grows
 * them and getResultText reads them, so initialize has to run before performTask for the counts to
 * cover one run.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

/**
 * Sends the photos on the phone's file system that are new since the checkpoint to the chosen
 * destination, oldest first. The checkpoint is kept per root, as "timestamp:root" under
 * photoKeyPrefix + root, and the newest timestamp sent is kept as PhotoLastUpload. Photos without
 * a timestamp, and all photos while PhotoIgnoreLastModified is set, are remembered one by one
 * under the PhotoUploadedPrefix instead.
 */
public final class PhotoHandler extends NetworkTask {

    /**
     * Evaluated once, when the class is initialized, so performTask, send and resetCheckpoint all
     * use the prefix as it was read at that moment.
     */
    public static String photoKeyPrefix = BupMIDlet.properties.getStringOrDefault(
            BupMIDlet.PHOTO_ROOT_LAST_MODIFIED_PREFIX_PROP_NAME, "PhotoRootLastModified-");

    /** Photos sent and removed in this run, for the result text */
    public int sent = 0;
    /**
     * Grows only when the delete setting is on and the photo's upload returned without throwing.
     */
    public int deleted = 0;

    public PhotoHandler(BupMIDlet midlet) {
        super(midlet);
        super.functionName = "photo";
    }

    public final String getUnknownText() {
        return BupMIDlet.properties.getStringOrDefault(BupMIDlet.PHOTO_TITLE_TEXT_PROP_NAME, "Send Photos");
    }

    public final String getProcessingText() {
        return BupMIDlet.properties.getStringOrDefault(BupMIDlet.PHOTO_PROGRESS_PROP_NAME, "Sending photos...");
    }

    /**
     * A negative code gives an empty text and a positive code gives an error line. Zero gives the
     * summary: sent 3 and deleted 2 yield "3 photos sent to <destination>. 2 removed from the
     * phone.", while sent 1 uses the singular text, which carries its own count.
     */
    public final String getResultText(int resultCode) {
        if (resultCode < 0) {
            return "";
        } else if (resultCode > 0) {
            return BupMIDlet.properties.getStringOrDefault(BupMIDlet.PHOTO_ERROR_CODE_TEXT_PROP_NAME,
                    "Could not send photos due to code") + " " + resultCode + ".";
        }
        String text = sent == 1
                ? BupMIDlet.properties.getStringOrDefault(BupMIDlet.PHOTO_UPLOADED_SINGLE_TEXT_PROP_NAME, "1 photo sent to")
                : sent + " " + BupMIDlet.properties.getStringOrDefault(BupMIDlet.PHOTO_UPLOADED_TEXT_PROP_NAME, "photos sent to");
        text += " " + PhotoOptions.getDestinationName() + ".";
        if (deleted > 0) {
            text += " " + deleted + " " + BupMIDlet.properties.getStringOrDefault(BupMIDlet.PHOTO_DELETED_TEXT_PROP_NAME,
                    "removed from the phone.");
        }
        return text;
    }

    /**
     * The file API check comes before super.initialize, so an unsupported phone fails before the
     * base class sets anything up; the counters are zeroed only after that setup succeeds.
     */
    public final void initialize(String pin) throws UserCancelledException, ErrorCodeException, IOException {
        if (!PhotoSupport.fileApiV1) {
            throw new InternalStateException("FileConnection API 1.x not supported");
        }
        super.initialize(pin);
        sent = 0;
        deleted = 0;
    }

    /**
     * Clears the checkpoint, the per-root timestamps and the photos remembered one by one, so the
     * next send starts over.
     */
    public static void resetCheckpoint() {
        // All three kinds of stored progress go together, since any one left behind makes the next
        // scan skip photos: the per-root timestamps skip dated photos and the remembered keys skip
        // undated ones. setLastPhotoUpload runs last, after the values are gone.
        BupMIDlet.properties.remove(BupMIDlet.PHOTO_LAST_UPLOAD_PROP_NAME);
        BupMIDlet.properties.removeByPrefix(photoKeyPrefix);
        BupMIDlet.properties.removeByPrefix(uploadedPrefix());
        BupMIDlet.midlet.setLastPhotoUpload();
    }

    /**
     * Read from the properties on each call, unlike photoKeyPrefix, which is fixed when the class
     * is initialized.
     */
    private static String uploadedPrefix() {
        return BupMIDlet.properties.getStringOrDefault(BupMIDlet.PHOTO_UPLOADED_PREFIX_PROP_NAME, "PhotoUploaded-");
    }

    public final int performTask() throws Exception {
        // the first send asks where the photos go
        if (BupMIDlet.properties.getStringOrDefault(BupMIDlet.PHOTO_DELIVERY_PROP_NAME, "").length() == 0) {
            PhotoOptions.setDelivery(PhotoOptions.deliveryChoices, BupMIDlet.getPin(), "", this, null);
            // Puts the progress screen back after the delivery dialog, before scanning starts.
            midlet.setProgress();
        }
        Vector roots = listRoots();
        for (int i = 0; i < roots.size(); i++) {
            String root = (String) roots.elementAt(i);
            // A root never sent from has no stored value and reads as "0:", which gives checkpoint
            // 0, so every photo with a nonzero timestamp counts as new. The timestamp is the text
            // before the first colon, which stays correct for roots that contain colons
            // themselves: "1700000:C:/" parses to 1700000.
            String stamp = BupMIDlet.properties.getStringOrDefault(photoKeyPrefix + root, "0:");
            long checkpoint = Long.parseLong(stamp.substring(0, stamp.indexOf(':')));
            boolean breached;
            int before;
            // When the names do not all fit in the cache, the root is scanned again after the
            // photos that fit were sent.
            do {
                // Emptied before each pass so that nothing filed by an earlier root or pass is
                // sent twice.
                TimestampVectorCache.clearAll();
                try {
                    scan(root, "file:///" + root, checkpoint);
                } catch (IOException e) {
                    // A failed scan is recorded rather than thrown, and the photos it filed before
                    // the error are still sent below.
                    addFailure("Cannot scan " + root + ": " + e.getMessage());
                }
                // Read before popping, since popping empties the cache.
                breached = TimestampVectorCache.isBreached();
                // Remembers the count so the loop can tell whether this pass sent anything. A pass
                // that sent nothing ends the loop even if the cache overflowed again, so the loop
                // never repeats without progress.
                before = sent;
                TimestampVectorCache.Entry entry;
                while ((entry = TimestampVectorCache.pop(root)) != null) {
                    // Checked between photos; photos sent before the cancel keep the checkpoints
                    // that send stored for them.
                    if (BupMIDlet.isCancelled()) {
                        throw new UserCancelledException("User cancelled while sending photos");
                    }
                    send(root, entry);
                    // The local checkpoint moves past each sent photo so that a rescan of this
                    // root skips it. Undated entries carry 0 and leave it as it is; a rescan skips
                    // them through their remembered key instead.
                    checkpoint = Math.max(checkpoint, entry.timestamp);
                }
            } while (breached && sent > before);
        }
        // Scan failures go through addFailure and a failing send throws out of the loop, so
        // reaching this point always returns 0.
        return 0;
    }

    /** The roots that FileSystemRegistry lists, then PhotoUserRoots and PhotoExtraRoots, each once. */
    private static Vector listRoots() {
        // Registry roots come first. The configured roots are joined with a comma, so an empty
        // user list leaves an empty first entry, which the length check drops. The contains check
        // keeps a root the registry already listed from being scanned twice.
        Vector roots = new Vector();
        Enumeration registered = FileSystemRegistry.listRoots();
        while (registered.hasMoreElements()) {
            roots.addElement(registered.nextElement());
        }
        String more = BupMIDlet.properties.getStringOrDefault(BupMIDlet.PHOTO_USER_ROOTS_PROP_NAME, "") + ","
                + BupMIDlet.properties.getStringOrDefault(BupMIDlet.PHOTO_EXTRA_ROOTS_PROP_NAME, "C:/predefgallery/predefphotos/");
        Vector extra = StringUtils.splitToVector(more, ",", true, false, true, false);
        for (int i = 0; i < extra.size(); i++) {
            String root = (String) extra.elementAt(i);
            if (root.length() > 0 && !roots.contains(root)) {
                roots.addElement(root);
            }
        }
        return roots;
    }

    /** Puts the photos of the folder and its subfolders that are not sent yet in the root's cache. */
    private void scan(String root, String url, long checkpoint) throws IOException {
        // Runs once per folder, so the status line names each folder visited, and the settings are
        // read again on every recursive call.
        BupMIDlet.setProgressStatus(BupMIDlet.properties.getStringOrDefault(BupMIDlet.PHOTO_SCAN_PROGRESS_PROP_NAME, "Scanning") + " " + url);
        boolean hidden = BupMIDlet.properties.getBoolean(BupMIDlet.PHOTO_HIDDEN_PROP_NAME);
        boolean ignoreLastModified = BupMIDlet.properties.getBoolean(BupMIDlet.PHOTO_IGNORE_LAST_MODIFIED_PROP_NAME);
        String[] extensions = StringUtils.splitOnDelimiter(
                BupMIDlet.properties.getStringOrDefault(BupMIDlet.PHOTO_EXTENSIONS_PROP_NAME, ".jpg,.jpeg").toLowerCase(), ",");
        // Opened read-only. A folder that does not exist returns without error, and the finally
        // block still closes the connection.
        FileConnection folder = (FileConnection) Connector.open(url, Connector.READ);
        try {
            if (!folder.exists()) {
                return;
            }
            // The second argument includes hidden files only when the hidden setting is on.
            Enumeration names = folder.list("*", hidden);
            while (names.hasMoreElements()) {
                if (BupMIDlet.isCancelled()) {
                    throw new UserCancelledException("User cancelled while scanning photos");
                }
                String name = (String) names.nextElement();
                // Names ending in a slash are subfolders; appending one to url keeps the URL
                // ending in a slash for the next level.
                if (name.endsWith("/")) {
                    scan(root, url + name, checkpoint);
                } else if (isPhoto(name, extensions)) {
                    // The file is opened only to read its modification time and is closed at once,
                    // before the next name is taken.
                    FileConnection file = (FileConnection) Connector.open(url + name, Connector.READ);
                    long modified;
                    try {
                        modified = file.lastModified();
                    } finally {
                        file.close();
                    }
                    // A time of 0 means the file has none. Such photos, and all photos while the
                    // ignore setting is on, are checked by their full URL against the remembered
                    // keys. Dated photos are compared with the checkpoint instead, and an equal
                    // time counts as sent: with checkpoint 5000, a photo at 5000 is skipped and
                    // one at 5001 is filed.
                    if (ignoreLastModified || modified == 0) {
                        if (BupMIDlet.properties.getString(uploadedPrefix() + url + name) != null) {
                            continue;
                        }
                    } else if (modified <= checkpoint) {
                        continue;
                    }
                    // Filed under the root with its timestamp and full URL; the cache, not this
                    // method, handles being full.
                    TimestampVectorCache.addEntry(root, modified, url + name);
                }
            }
        } finally {
            folder.close();
        }
    }

    /**
     * A case-insensitive suffix match against the trimmed extensions, skipping empty ones:
     * "IMG_1.JPG" matches with ".jpg,.jpeg", and "notes.txt" does not.
     */
    private static boolean isPhoto(String name, String[] extensions) {
        for (int i = 0; i < extensions.length; i++) {
            String extension = extensions[i].trim();
            if (extension.length() > 0 && name.toLowerCase().endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /** Sends one photo, then moves the checkpoint past it. */
    private void send(String root, TimestampVectorCache.Entry entry) throws Exception {
        String delivery = BupMIDlet.properties.getStringOrDefault(BupMIDlet.PHOTO_DELIVERY_PROP_NAME, "");
        boolean binary = BupMIDlet.properties.getBoolean(BupMIDlet.PHOTO_SEND_BINARY_DATA_PROP_NAME);
        // Opened without a mode, which the Generic Connection Framework treats as read-write, as
        // the later delete needs.
        FileConnection file = (FileConnection) Connector.open(entry.key);
        try {
            String name = file.getName();
            BupMIDlet.setProgressStatus(BupMIDlet.properties.getStringOrDefault(BupMIDlet.PHOTO_UPLOAD_PROGRESS_PROP_NAME, "Sending") + " " + name);
            // sent + 1 is the one-based number of the photo now going out.
            BupMIDlet.setProgressProgress(sent + 1);
            // The whole photo is read into memory, since both the request and the optional preview
            // take its buffer.
            ExposedByteStream photo = new ExposedByteStream();
            InputStream in = file.openInputStream();
            try {
                copyStream(in, photo);
            } finally {
                in.close();
            }
            // A photo that cannot be decoded only adds a message; the upload still goes ahead.
            if (BupMIDlet.properties.getBoolean(BupMIDlet.PHOTO_DISPLAY_DURING_SEND_PROP_NAME)) {
                try {
                    BupMIDlet.showProgressImage(Image.createImage(photo.getBuffer(), 0, photo.size()));
                } catch (Exception e) {
                    addMessage("Cannot display " + name, true);
                }
            }
            // The form holds the URL-encoded file name, the timestamp and the binary flag; the
            // email address is added only for email delivery.
            StringBuffer params = new StringBuffer();
            params.append("name=").append(UrlEncoder.encode(name));
            params.append("&modified=").append(entry.timestamp);
            params.append("&binary=").append(binary);
            if ("email".equals(delivery)) {
                params.append("&email=").append(UrlEncoder.encode(
                        BupMIDlet.properties.getStringOrDefault(BupMIDlet.PHOTO_EMAIL_PROP_NAME, "")));
            }
            makeHttpRequest("photo", delivery, true, -1, -1, params.toString().getBytes(), photo.getBuffer(), 0,
                    photo.size(), -1, -1, -1, true, null, !binary);
            // Deletion happens only after makeHttpRequest returned without throwing, so a failed
            // upload never removes the photo.
            if (BupMIDlet.properties.getBoolean(BupMIDlet.PHOTO_DELETE_PROP_NAME)) {
                file.delete();
                deleted++;
            }
        } finally {
            file.close();
        }
        // Counting and bookkeeping come after the file is closed. If anything above throws, the
        // photo is neither counted nor recorded, and the next scan finds it again.
        sent++;
        // Uses the same test as scan, so an undated photo is remembered under entry.key, the URL
        // that scan built, which is exactly what scan looks up next time.
        if (entry.timestamp == 0 || BupMIDlet.properties.getBoolean(BupMIDlet.PHOTO_IGNORE_LAST_MODIFIED_PROP_NAME)) {
            BupMIDlet.properties.store(uploadedPrefix() + entry.key, "" + entry.timestamp);
        } else {
            // The root is written after the colon, and performTask reads back only the part before
            // it.
            BupMIDlet.properties.store(photoKeyPrefix + root, entry.timestamp + ":" + root);
            // PhotoLastUpload only grows, so a root whose photos are older than another root's
            // cannot move it back.
            if (entry.timestamp > BupMIDlet.properties.getLong(BupMIDlet.PHOTO_LAST_UPLOAD_PROP_NAME, 0L)) {
                BupMIDlet.properties.store(BupMIDlet.PHOTO_LAST_UPLOAD_PROP_NAME, "" + entry.timestamp);
            }
        }
        // A running total across runs, which resetCheckpoint leaves alone.
        BupMIDlet.properties.store(BupMIDlet.PHOTO_TOTAL_SENT,
                "" + (BupMIDlet.properties.getInt(BupMIDlet.PHOTO_TOTAL_SENT, 0) + 1));
        midlet.setLastPhotoUpload();
    }
}
