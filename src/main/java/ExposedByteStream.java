import java.io.ByteArrayOutputStream;

/**
 * Provides access to the protected array inside the simple byte stream.
 */
public final class ExposedByteStream extends ByteArrayOutputStream {
    /**
     * Return the protected buffer member.
     */
    public byte[] getBuffer() {
        // The live backing array, not a copy. Only the first size() bytes are valid, and any later
        // write may replace the array.
        return buf;
    }
}
