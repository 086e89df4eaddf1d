import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.media.Manager;

/**
 * Probes media and file support once, at class load. A failure leaves initialized false and the
 * other flags at their defaults.
 */
final public class PhotoSupport
{
    public static boolean initialized = false;
    public static boolean snapshotJpeg = false;
    public static boolean fileApiV1 = false;
    public static String photoDir = "";
    public static Hashtable imageTypes = null;

    static
    {
	try
	{
	    photoDir = BupMIDlet.properties.getStringOrDefault("PhotoDir", "");
	    String supportedTypes[] = Manager.getSupportedContentTypes("file");
	    imageTypes = new Hashtable();

	    for (int i = 0; i < supportedTypes.length; ++i)
	    {
		// Position 1 matches types such as "image/jpeg" and "Image/png". substring(6) then drops
		// the six-character prefix.
		int indexJpeg = supportedTypes[i].indexOf("mage");

		// keep only "image/..." content types
		if (indexJpeg == 1) 
		{
		    // store the subtype, e.g. "jpeg" from "image/jpeg"
		    imageTypes.put(supportedTypes[i].substring(6), supportedTypes[i].substring(6));
		}
	    }

	    initialized = true; // we have probably access to photos on this phone

	    String snapshotEncodings =
		System.getProperty("video.snapshot.encodings");
	    if (snapshotEncodings != null && snapshotEncodings.length() != 0 &&
		snapshotEncodings.indexOf("jpeg") >= 0)
	    {
		snapshotJpeg = true;
	    }

	    String fileVersion = System.getProperty("microedition.io.file.FileConnection.version");                      
	    // Matches "1." anywhere in the version, e.g. "1.0".
	    if (fileVersion != null && fileVersion.length() != 0 && fileVersion.indexOf("1.") >= 0)
	    {
		fileApiV1 = true;
	    } 
	}
	catch (Exception e)
	{
	    // This means we have no media support. Don't try and take any photos or send any images.
	    // but this not fatal so we allow the user to proceed to the main menu.
	}
    }

    public static String[] getImageTypes()
    {
	// Populated in the static initializer
	// MIDP 1.x has no Object[] or Vector toArray() method
	Vector imageTypesList = new Vector();
       	// The result follows Hashtable enumeration order, not the order the types were reported
       	// in.
       	Enumeration e = imageTypes.keys();
	while (e.hasMoreElements())
	{
	    imageTypesList.addElement(e.nextElement());
	}

	String[] photoTypes = new String[imageTypesList.size()];
	imageTypesList.copyInto(photoTypes);
	
	return photoTypes;
    }

    public static void setPhotoDir(String newPhotoDir)
    {
	// Null or empty input keeps the current directory.
	if (newPhotoDir == null || newPhotoDir.length() == 0)
	{
	    return;
	}

       	// Normalised before comparing, so "X" and "X/" count as the same directory.
       	if (newPhotoDir.endsWith("/") == false)
	{
	    newPhotoDir += "/";
	}

	if (photoDir.equals(newPhotoDir)) // no change?
	{
	    return;
	}

	photoDir = newPhotoDir;
	// Written to the properties only when the directory actually changes.
	BupMIDlet.properties.store("PhotoDir", photoDir);
    }

    public static String getPhotoDir()
    {
	return photoDir;
    }
}
