/*
 * Runs an interactive camera screen. run checks that a camera is supported, builds a Form or an
 * ImageCanvas with its commands, starts a capture player showing live video, and then loops
 * waiting on this object's monitor. commandAction only sets one of four request flags and
 * notifies. The loop wakes and handles the request: Capture takes a snapshot and shows the still
 * with Save and Delete; Save and Delete both return to live video, and Save first writes the
 * picture to a file. Because run blocks in wait, it must run on a thread other than the one
 * delivering commands. Exit ends the loop; the finally block closes the player, releases the
 * screen objects and returns to the menu.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class SnapshotScreen extends NetworkTask implements CommandListener {

    public Form cameraForm;
    public ImageCanvas cameraCanvas;
    public Displayable screen;
    public Item videoItem;
    public Image snapshot = null;
    public byte[] imageBytes = null;
    public Command exitCommand, captureCommand, saveCommand, deleteCommand;
    public Player player = null;
    public VideoControl videoControl;
    /**
     * -1 means the item is not currently in the form; append returns the new index.
     */
    public int videoIndex = -1, imageIndex = -1;
    /**
     * The name is static, so the suggested name carries over to later camera sessions; each save
     * moves it on to the next numbered name.
     */
    public static String lastFileName = "";
    // concurrency variables
    public boolean exitRequested = false;
    /**
     * These flags are set by commandAction and cleared by the run loop after it has handled them.
     */
    public boolean captureRequested = false;
    public boolean saveRequested = false;
    public boolean deleteRequested = false;

    public SnapshotScreen(BupMIDlet midlet) {
        super(midlet);
    }

    /**
     * The camera work happens in run; this only returns 0.
     */
    public int performTask() throws Exception {
        return 0;
    }

    public void commandAction(Command c, Displayable d) {
        // Only the matching flag is set. The notify afterwards wakes the loop in run, which waits
        // on the same monitor.
        if (c == exitCommand) {
            exitRequested = true;
        } else if (c == captureCommand) {
            captureRequested = true;
        } else if (c == saveCommand) {
            saveRequested = true;
        } else if (c == deleteCommand) {
            deleteRequested = true;
        }
        synchronized (this) {
            notify();
        }
    }

    private void setCommands(boolean includeCapture) {
        // Exactly one pair is offered: Exit and Capture while video is live, Save and Delete while
        // a still is shown.
        if (includeCapture) {
            screen.addCommand(exitCommand);
            screen.addCommand(captureCommand);
            screen.removeCommand(saveCommand);
            screen.removeCommand(deleteCommand);
        } else {
            screen.removeCommand(exitCommand);
            screen.removeCommand(captureCommand);
            screen.addCommand(saveCommand);
            screen.addCommand(deleteCommand);
        }
    }

    public void run() {
        try {
            // These checks throw before any screen is built, and the finally block still returns
            // to the menu.
            if (!PhotoSupport.initialized) {
                throw new IllegalArgumentException("Snapshot::run: MMAPI JSR 135 not supported");
            }
            if (!PhotoSupport.snapshotJpeg) {
                throw new IllegalArgumentException("Snapshot::run: camera not supported");
            }
            // fresh variables
            exitRequested = false;
            captureRequested = false;
            saveRequested = false;
            deleteRequested = false;
            // The indexes are reset because a new or emptied form holds no items.
            videoIndex = -1;
            imageIndex = -1;
            // The Form is used when the "SnapshotCameraOnCanvas" property is enabled, otherwise
            // the ImageCanvas. Commands and the listener are created once per screen.
            if (screen == null) {
                if (BupMIDlet.properties.getBoolean("SnapshotCameraOnCanvas")) {
                    cameraForm = new Form("Camera");
                    screen = cameraForm;
                } else {
                    cameraCanvas = new ImageCanvas(BupMIDlet.display);
                    screen = cameraCanvas;
                }
                exitCommand = new Command("Exit", Command.EXIT, 0);
                captureCommand = new Command(BupMIDlet.properties.getStringOrDefault("SnapshotCapture", "Capture"), Command.SCREEN, 0);
                saveCommand = new Command(BupMIDlet.properties.getStringOrDefault("SnapshotSave", "Save"), Command.SCREEN, 0);
                deleteCommand = new Command(BupMIDlet.properties.getStringOrDefault("SnapshotDelete", "Delete"), Command.EXIT, 0);
                // One listener serves all four commands, so a new command needs a branch in
                // commandAction and a flag handled by the loop.
                screen.setCommandListener(this);
            } else {
                if (cameraForm != null) {
                    cameraForm.deleteAll();
                }
                if (cameraCanvas != null) {
                    cameraCanvas.setImage(null);
                }
            }
            // The player is started before the screen is shown, so the video item and the
            // live-mode commands are already in place.
            startPlayer();
            if (screen != null) {
                BupMIDlet.display.setCurrent(screen);
            }
            while (!exitRequested) {
                synchronized (this) {
                    try {
                        // One request is handled per wake-up, and capture is checked before save
                        // or delete.
                        wait();
                    } catch (InterruptedException ex) {
                    }
                    // process task
                    if (captureRequested) {
                        try {
                            System.gc();
                            // Passing null asks for the player's default snapshot encoding; the
                            // bytes are kept in imageBytes for saving.
                            imageBytes = videoControl.getSnapshot(null);
                            System.gc();
                            snapshot = Image.createImage(imageBytes, 0, imageBytes.length);
                            showSnapshot();
                            System.gc();
                        } catch (MediaException ex) {
                        }
                        // If capture fails, the live view and its commands stay as they were and
                        // only the flag is cleared.
                        captureRequested = false;
                    } else if (saveRequested || deleteRequested) {
                        if (saveRequested) {
                            try {
                                saveImage(imageBytes);
                            } catch (Exception ex) {
                                // A failed save is reported in a dialog. The code then falls
                                // through and discards the still just as Delete does.
                                ConfirmDialog.confirm(
                                        BupMIDlet.properties.getStringOrDefault("SnapshotTitle", "Snapshot"),
                                        BupMIDlet.properties.getStringOrDefault("SnapshotCouldNotSavePrefix", "Could not save because ")
                                        + ex.getMessage(),
                                        screen, "", null);
                            }
                        }
                        // Save and Delete both drop the still and its bytes before live video is
                        // shown again.
                        imageBytes = null;
                        snapshot = null;
                        showVideo();
                        saveRequested = false;
                        deleteRequested = false;
                    }
                }
            }
        } finally {
            // free resources and finally exit
            imageBytes = null;
            if (player != null) {
                try {
                    // Closing the player releases the camera; close errors are ignored so the
                    // cleanup can finish.
                    player.close();
                } catch (Exception e) {
                }
                player = null;
            }
            videoItem = null;
            videoControl = null;
            if (cameraForm != null) {
                cameraForm.deleteAll();
                cameraForm = null;
            }
            if (cameraCanvas != null) {
                cameraCanvas.setImage(null);
                cameraCanvas = null;
            }
            screen = null;
            snapshot = null;
            exitCommand = null;
            captureCommand = null;
            saveCommand = null;
            deleteCommand = null;
            // Reached on every exit path, including the unsupported-camera exceptions above.
            midlet.setMenu();
        }
    }

    /**
     * Order matters: realize before asking for VideoControl, and set the display mode before
     * start. Any failure leaves the screen without video and is not reported; Exit stays offered.
     */
    private void startPlayer() {
        try {
            player = Manager.createPlayer("capture://video");
            player.realize();
            videoControl = (VideoControl) player.getControl("VideoControl");
            if (videoControl != null) {
                if (cameraForm != null) {
                    // The Form needs an Item built as an LCDUI primitive, while the canvas has the
                    // video drawn directly onto it.
                    videoItem = (Item) videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
                }
                if (cameraCanvas != null) {
                    videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, cameraCanvas);
                }
                showVideo();
            }
            player.start();
        } catch (Exception e) {
            screen.addCommand(exitCommand);
            return;
        }
    }

    private void showSnapshot() {
        setCommands(false);
        if (cameraForm != null) {
            // The video item is removed before the still is appended, so the form holds only one
            // of the two at any time.
            if (videoIndex >= 0) {
                cameraForm.delete(videoIndex);
                videoIndex = -1;
            }
            imageIndex = cameraForm.append(snapshot);
        }
        if (cameraCanvas != null) {
            // The video is hidden and shrunk to 0 by 0 so it does not cover the still drawn by the
            // canvas. Each call has its own try so that one failing call does not skip the rest.
            videoControl.setVisible(false);
            try {
                videoControl.setDisplayFullScreen(false);
            } catch (Exception e) {
            }
            try {
                videoControl.setDisplaySize(0, 0);
            } catch (Exception e) {
            }
            cameraCanvas.setImage(snapshot);
        }
    }

    private void showVideo() {
        if (cameraForm != null) {
            // This mirrors showSnapshot: the still is removed by its index and the video item is
            // appended again.
            if (imageIndex >= 0) {
                cameraForm.delete(imageIndex);
                imageIndex = -1;
            }
            videoIndex = cameraForm.append(videoItem);
        }
        if (cameraCanvas != null) {
            videoControl.setVisible(true);
            cameraCanvas.setImage(null);
            try {
                videoControl.setDisplayFullScreen(true);
            } catch (Exception e) {
            }
        }
        setCommands(true);
    }

    /**
     * Loops until the file is written or the prompt is cancelled. A cancel returns without error,
     * so the caller then discards the still. Errors such as no file system or too little space
     * leave the loop and propagate to the dialog in run.
     */
    private void saveImage(byte[] buffer) throws MediaException, IOException, Exception {
        if (buffer == null || buffer.length == 0) {
            throw new IllegalArgumentException("Snapshot::save: no image bytes supplied");
        }
        if (!PhotoSupport.fileApiV1) {
            throw new MediaException(BupMIDlet.properties.getStringOrDefault("SnapshotFilesSaveNotSupported", "device does not support saving pictures"));
        }
        FileConnection fcon = null;
        DataOutputStream os = null;
        boolean done = false;
        String filename = null;
        String photoDir = PhotoSupport.getPhotoDir();
        try {
            while (!done) {
                filename = TextPrompt.prompt("Save Picture", lastFileName, 0, TextField.URL | TextField.NON_PREDICTIVE, screen, "", "");
                if (filename == null) {
                    return;
                }
                // An empty name gets a notice, and the loop prompts again.
                if (filename.length() == 0) {
                    ConfirmDialog.confirm(
                            BupMIDlet.properties.getStringOrDefault("SnapshotTitle", "Snapshot"),
                            BupMIDlet.properties.getStringOrDefault("SnapshotChooseName", "Please choose a name"),
                            screen, "", null);
                } else {
                    lastFileName = filename;
                    String url;
                    // When no photo directory is known, the picture goes to the first file system
                    // root returned.
                    if (photoDir.length() == 0) {
                        // no photo directory known: use the first file system root
                        Enumeration roots = FileSystemRegistry.listRoots();
                        if (!roots.hasMoreElements()) {
                            throw new RuntimeException("there is no file system to save the picture");
                        }
                        String root = (String) roots.nextElement();
                        url = "file:///" + root + lastFileName;
                    } else {
                        url = photoDir + lastFileName;
                    }
                    // Unless StringUtils.simpleName of the URL equals jpg or jpeg, ignoring case,
                    // ".jpg" is appended to the URL.
                    if (!"jpg".equals(StringUtils.simpleName(url).toLowerCase())
                            && !"jpeg".equals(StringUtils.simpleName(url).toLowerCase())) {
                        url = url + ".jpg";
                    }
                    fcon = (FileConnection) Connector.open(url);
                    // The free space is checked before the file is created, so a failed check
                    // leaves no empty file.
                    if (fcon.availableSize() < buffer.length) {
                        throw new IOException(
                                BupMIDlet.properties.getStringOrDefault("SnapshotFilesSaveNoSpace", "there is not enough space to save the picture"));
                    }
                    // The suggestion moves on before the existence check, so after a name clash
                    // the prompt offers the next name, for example "photo.jpg" becomes
                    // "photo-1.jpg".
                    lastFileName = nextFileName(lastFileName);
                    if (fcon.exists()) {
                        // The connection is closed before the loop prompts again and opens a new
                        // one.
                        fcon.close();
                        ConfirmDialog.confirm(
                                BupMIDlet.properties.getStringOrDefault("SnapshotTitle", "Snapshot"),
                                BupMIDlet.properties.getStringOrDefault("SnapshotFilenameExists", "A picture with that name already exists, Please choose another name"),
                                screen, "", null);
                    } else {
                        fcon.create();
                        os = fcon.openDataOutputStream();
                        os.write(buffer);
                        os.close();
                        fcon.close();
                        done = true;
                    }
                }
            }
        } finally {
            // The finally block closes the stream and connection again on every path, ignoring
            // errors. This matters when a write or close throws before done is set.
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ee) {
                }
            }
            if (fcon != null) {
                try {
                    fcon.close();
                } catch (Exception ee) {
                }
            }
        }
    }

    /**
     * Increments a number after the last dash and before the extension. "pic-3.jpg" becomes
     * "pic-4.jpg", "pic-" becomes "pic-1", and "pic.jpg" becomes "pic-1.jpg". A non-numeric suffix
     * such as "pic-a.jpg" is returned unchanged. A leading dash is not counted, so "-5" becomes
     * "-5-1".
     */
    private static String nextFileName(String name) {
        if (name == null || name.length() == 0) {
            return "";
        }
        int dash = 0;
        if ((dash = name.lastIndexOf('-')) > 0) {
            if (dash >= name.length() - 1) {
                return name + "1";
            }
            int dot = name.lastIndexOf('.');
            String frag = name.substring(dash + 1);
            // The dot counts only if it comes after the dash; in "a.b-2" the fragment is "2",
            // giving "a.b-3".
            if (dot > dash) {
                frag = name.substring(dash + 1, dot);
            }
            if (frag.length() == 0) {
                frag = "1";
            } else {
                try {
                    frag = "" + (Integer.parseInt(frag) + 1);
                } catch (Exception ee) {
                    return name;
                }
            }
            return name.substring(0, dash) + "-" + frag + (dot > dash ? name.substring(dot) : "");
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return name + "-1";
        }
        return name.substring(0, dot) + "-1" + name.substring(dot);
    }
}
