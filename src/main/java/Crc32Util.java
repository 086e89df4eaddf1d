import java.io.UnsupportedEncodingException;

/**
 * CRC32 checksum helper. The checksum is zero when the input contains the
 * case-insensitive marker "nobup".
 */
public final class Crc32Util
{
    private int crc = 0;
    private boolean hasNoBupMarker = false;

    /**
     * Lookup table for the reflected CRC-32 polynomial 0xEDB88320, one entry per byte value.
     */
    private static int[] crcTable = buildCrcTable();

    private static int[] buildCrcTable()
    {
	int c;

        int[] crcTable = new int[256];
        for (int n = 0; n < 256; n++)
        {
            c = n;
	    int k = 8;
   	    while (--k >= 0)
            {
        	if ((c & 1) != 0)
        	{
                    c = 0xedb88320 ^ (c >>> 1);
        	}
        	else
        	{
                    c = c >>> 1;
        	}
            }
            crcTable[n] = c;
        }
        return crcTable;
    }

    private static long computeCrc(byte[] bytes, int ndx, int len)
    {
        // A fresh instance per call, so no CRC or marker state carries over between checksums.
        Crc32Util c = new Crc32Util();
	c.update(bytes, ndx, len);
	return c.getValue();
    }

    /*
     * Generate a CRC32 of the UTF-8 encoded string as eight hex digits.
     */
    public static String crcHex(String src)
    {
	byte[] bytes = null;

	try
	{
	    bytes = src.getBytes("UTF-8");
	}
	catch(UnsupportedEncodingException e)
	{
	}

	if (bytes == null)
	{
	    // Falls back to the platform default encoding when UTF-8 is unavailable.
	    bytes = src.getBytes();
	}

	return crcHexPadded(bytes, 0, bytes.length);
    }

    public static String crcHexPadded(byte[] buffer, int ndx, int len)
    {
	long crc = computeCrc(buffer, ndx, len);
	// toHexString drops leading zeros, e.g. 0x1A2B gives "1A2B", which the switch pads to
	// "00001A2B".
	String crcHex = Integer.toHexString((int)(crc & 0xFFFFFFFF)).toUpperCase();
	if (crcHex.length() > 8) // at most 8 hex digits expected
	{
	    throw new IllegalArgumentException("Illegal CRC32 value \"" + crcHex + "\", more than 8 characters");
	}

	String padding = "0";
	switch (crcHex.length())
	{
	    case 1: return padding + padding + padding + padding + padding + padding + padding + crcHex;
	    case 2: return padding + padding + padding + padding + padding + padding + crcHex;
	    case 3: return padding + padding + padding + padding + padding + crcHex;
	    case 4: return padding + padding + padding + padding + crcHex;
	    case 5: return padding + padding + padding + crcHex;
	    case 6: return padding + padding + crcHex;
	    case 7: return padding + crcHex;
	    case 8: return crcHex;
	    case 0:
		return "00000000";
	    default:
		{
		    // never get here, due to check above of length > 8
		    throw new IllegalArgumentException("Illegal CRC32 value \"" + crcHex + "\"");
		}
        }
    }

/**
 * This method returns the CRC calculated so far, or zero if the NoBup marker was found in the input.
 * @return crc accumulated, or zero if marker found
 */
    private long getValue()
    {
	if (hasNoBupMarker)
	    return 0;
        return (crc & 0xFFFFFFFFL);
    }

    private void update(byte[] b, int off, int len)
    {
	// A length of -1 means the whole array.
	if (len == -1)
	{
	    len = b.length;
	}

	// Once the marker has been found the checksum stays zero.
	if (hasNoBupMarker)
	    return;

        // The stored CRC is uncomplemented; it is complemented on the way in and on the way out.
        int c = ~crc;
        while (--len >= 0)
        {
	    // Stop at a case-insensitive "nobup" marker.
	    if (len >= 4 && (b[off] == 'n' || b[off] == 'N') && 
		(b[off+1] == 'o' || b[off+1] == 'O') && 
		(b[off+2] == 'b' || b[off+2] == 'B') && 
		(b[off+3] == 'u' || b[off+3] == 'U') &&
		(b[off+4] == 'p' || b[off+4] == 'P'))
	    {
		// The CRC is left unfinished; getValue() now returns 0, so "x nobup" hashes to "00000000".
		hasNoBupMarker = true;
		return; 
	    }

	    // Bytes are signed, so & 0xFF keeps the table index within 0..255.
	    c = crcTable[(c ^ b[off++]) & 0xFF] ^ (c >>> 8);
        }

	crc = ~c;
    }
}
