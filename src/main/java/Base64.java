/**
 * Turns bytes into Base64 text. encode walks the input in 3-byte groups and hands each group to
 * encodeBlock, which packs the bytes into a 24-bit value and writes the four ALPHABET entries
 * chosen by its 6-bit slices. A short final group is padded with '=', and encode adds a newline
 * byte after every 76 characters of full groups.
 */
public final class Base64 {
   private Base64() {
   }

   private static byte[] encodeBlock(byte[] source, int offset, int length, byte[] dest, int destOffset) {
      byte[] alphabet = ALPHABET;
      // Each present byte moves into its own 8-bit slot of a 24-bit value; shifting left 24 and
      // then unsigned right drops sign extension, so byte -1 becomes 0x00FF0000, and absent bytes
      // add 0.
      int bits = (length > 0?source[offset] << 24 >>> 8:0) | (length > 1?source[offset + 1] << 24 >>> 16:0) | (length > 2?source[offset + 2] << 24 >>> 24:0);
      switch(length) {
      case 1:
         dest[destOffset] = alphabet[bits >>> 18];
         // Each masked 6-bit value selects one of the 64 table entries.
         dest[destOffset + 1] = alphabet[bits >>> 12 & 0x3F];
         dest[destOffset + 2] = '=';
         dest[destOffset + 3] = '=';
         return dest;
      case 2:
         dest[destOffset] = alphabet[bits >>> 18];
         dest[destOffset + 1] = alphabet[bits >>> 12 & 0x3F];
         dest[destOffset + 2] = alphabet[bits >>> 6 & 0x3F];
         dest[destOffset + 3] = '=';
         return dest;
      case 3:
         dest[destOffset] = alphabet[bits >>> 18];
         dest[destOffset + 1] = alphabet[bits >>> 12 & 0x3F];
         dest[destOffset + 2] = alphabet[bits >>> 6 & 0x3F];
         dest[destOffset + 3] = alphabet[bits & 0x3F];
         return dest;
      default:
         return dest;
      }
   }

   /**
    * Encodes length bytes of source starting at offset, adding a newline after every 76 output characters.
    * The number of bytes written is stored in outLength[0].
    */
   public static byte[] encode(byte[] source, int offset, int length, int[] outLength) {
      int baseLength = length * 4 / 3;
      // The buffer holds 4/3 of the input, plus 4 for a partial block, plus one slot per 76
      // characters; for 57 bytes that is 76 + 1 newline = 77.
      byte[] encoded = new byte[baseLength + (length % 3 > 0?4:0) + baseLength / 76];
      int outPos = 0;
      // The loop runs only while at least 3 bytes remain; for 5 bytes it encodes bytes 0-2 and
      // leaves 2 for the tail block.
      int fullBlocksEnd = length - 2;
      int lineLength = 0;

      int inPos;
      for(inPos = 0; inPos < fullBlocksEnd; inPos += 3) {
         encodeBlock(source, inPos + offset, 3, encoded, outPos);
         lineLength += 4;
         if(lineLength == 76) {
            encoded[outPos + 4] = 10;
            ++outPos;
            lineLength = 0;
         }

         outPos += 4;
      }

      if(inPos < length) {
         encodeBlock(source, inPos + offset, length - inPos, encoded, outPos);
         outPos += 4;
      }

      // The array can be longer than what is written (5 bytes give 10 slots but 8 characters), so
      // callers must use this count.
      outLength[0] = outPos;
      return encoded;
   }

   private static final byte[] ALPHABET = new byte[]{65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 43, 47};
}
