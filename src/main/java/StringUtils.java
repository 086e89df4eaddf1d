import java.util.Vector;

/**
 * Static string helpers for CLDC/MIDP. The split and join methods treat a delimiter preceded by an
 * odd number of escapeChar characters as escaped.
 */
public final class StringUtils {

    // Data for string handling
    public static char groupSeparator   = '\u001D';
    public static char recordSeparator  = '\u001E';
    public static char unitSeparator    = '\u001F';

    /**
     * Read by isEscaped and escapeDelimiter, so changing it changes which delimiters count as
     * escaped.
     */
    public static char escapeChar   = '\\';

    /**
     * Remove the spaces in a string. The 1.1 method trim() just removes whitespace from either end of the string.
     * 
     * @param input The string to remove the spaces from
     * @return a string with no spaces
     */
    public static String stripWhitespace(String input )
    {
        if(input == null)
            return null;
        StringBuffer sb = new StringBuffer();
        char c;
        int iLength = input.length();
        
        for(int i = 0; i < iLength; i++)
        {
            // Only these five characters are dropped. Other control characters, such as the
            // separators above, are kept.
            if((c = input.charAt(i)) != ' ' && c != '\t' && c != '\r' && c != '\n' && c != '\f')
                sb.append(c);
        }
        
        return sb.toString();
    }

    /**
     * Lops all but the last 18 characters off the given string.
     * 
     * @param from the String to lop
     */
    public static String lastEighteen(String from) {
        // A null string throws NullPointerException here. A 20-character string returns its
        // characters from index 2 onwards.
        int len = from.length();
        if (len <= 18) {
            return from;
        }
        return from.substring(len - 18, len);
    }

    /**
     * Returns the current date as a string.
     */
    public static String currentDate() {
        return StringUtils.formatDate(System.currentTimeMillis());
    }

    /**
     * Return the long value of the date into a string, in the format MM/DD/YYYY
     */
    public static String formatDate(long date) {
        // Zero is treated as "no date", so it gives an empty string rather than the epoch.
        if (date == 0) {
            return "";
        }

        StringBuffer buf = new StringBuffer(10);
        // The date is broken down in the default time zone of Calendar.getInstance().
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTime(new java.util.Date(date));

        // Calendar.MONTH is zero-based, so add one. February is 1, becomes 2 and is written "02".
        int intValue = cal.get(java.util.Calendar.MONTH) + 1;
        if (intValue < 10) {
            buf.append('0');
        }
        buf.append(intValue);
        buf.append('/');

        intValue = cal.get(java.util.Calendar.DAY_OF_MONTH);
        if (intValue < 10) {
            buf.append('0');
        }
        buf.append(intValue);
        buf.append('/');

        // The year is written as-is with no padding, unlike month and day.
        intValue = cal.get(java.util.Calendar.YEAR);
        buf.append(intValue);

        return buf.toString();
    }

    /**
     * Strip the line endings from a string. eg.   "xyz\r\n" gives "xyz"
     */
    public static String stripLineEnding(String from) {
        return stripTrailing(from, null);
    }

    /**
     * Only strip the specified suffix from a string if it is the end of the string. If the suffix is not
     * present, it will leave the string unchanged.
     */
    private static String stripTrailing(String from, String suffix) {
        if (from == null) {
            return null;
        }

        int len = from.length();
        // A non-empty suffix is removed once, and only if the string ends with it.
        if (suffix != null && suffix.length() > 0) {
            return from.endsWith(suffix) ? from.substring(0, from.length() - suffix.length()) : from;
        }

        // No given suffix, so strip what looks like a line ending.
        if (len >= 2 && from.charAt(len - 2) == '\r' && from.charAt(len - 1) == '\n') {
            return from.substring(0, len - 2);
        } else if (len > 0 && (from.charAt(len - 1) == '\n' || from.charAt(len - 1) == '\r')) {
            return from.substring(0, len - 1);
        }
        return from;
    }
    
    /**
     * True when an odd number of escapeChar characters sit directly before pos. In "a\\,b" the
     * comma is escaped; in "a\\\\,b" the two backslashes escape each other, so it is not. Position
     * 0 and out-of-range positions are never escaped.
     */
    private static boolean isEscaped(String in, int pos)
    {
        int iCount;
        if( in == null || in.length() == 0 || pos == 0 || pos >= in.length() )
            return false;

        iCount = 0;
        for( int x=pos-1; x >= 0; x-- )
        {
            if( in.charAt(x) == escapeChar )
                iCount++;
            else
                break;
        }
        if( ( iCount % 2 ) == 0 )
            return false;
        return true;
    }

    /**
     * Puts escapeChar before every delimiter that is not already escaped. With "," the input
     * "a,b\\,c" becomes "a\\,b\\,c". delimiter must be non-null, because its length is read before
     * any check.
     */
    private static String escapeDelimiter(String input, String delimiter )
    {
        if( input == null )
            return null;

        int iIndex;
        int iLen = input.length();
        int iDelimLen = delimiter.length(); 
        if( iLen == 0 )
            return "";
        if( iDelimLen == 0 || input.indexOf(delimiter) == -1 )
            return input;
        
        StringBuffer sbResult = new StringBuffer();
        int iStartIndex = 0;
        int iLastIndex = 0;
        
        while( iLastIndex < iLen )
        {
            if( iStartIndex < iLen )
                iIndex = input.indexOf(delimiter, iStartIndex);
            else
                iIndex = -1;
            if( iIndex == -1 )
            {
                sbResult.append(input.substring(iLastIndex));
                break;
            }
            else
            {
                // An escaped match stays inside the pending text (iLastIndex is unchanged), and
                // the search resumes after it.
                if( isEscaped(input, iIndex) )
                    iStartIndex = iIndex + iDelimLen;
                else
                {
                    sbResult.append(input.substring(iLastIndex, iIndex ))
                    .append(escapeChar)
                    .append(delimiter);
                    iLastIndex = iIndex + iDelimLen;
                    iStartIndex = iLastIndex;
                }
                    
            }
        }
        return sbResult.toString();
    }

    public static String[] splitOnDelimiter(String toParse, String delimiter) {
        // Trailing unescaped delimiters are trimmed, so "a,b,," gives {"a","b"}.
        return splitToArray(toParse, delimiter, true, false, false, false);
    }

    private static String[] splitDefault(String in, String delim, boolean trim, boolean inclDelim) {
        return splitToArray(in, delim, trim, inclDelim, false, false);
    }
    
    public static String[] split(String in, String delim, boolean trim, boolean inclDelim) {
    	return splitToArray(in, delim, trim, inclDelim, false, false);
    }

    /**
     * Split a string into an array of substrings. The String.split() method does not exist in CLDC/MIDP.
     *
     * @param in     The string to split
     * @param delim  The delimiter to split on
     * @return a String[] of sub-strings. If delim is not found, will return string as single element. 
     */
    public static String[] splitToArray(String in, String delim, boolean trim, boolean inclDelim, boolean multipleConsecutive, boolean unescape) {
    	
    	// first get a vector
    	Vector vectorToConvert = splitToVector(in, delim, trim, inclDelim, multipleConsecutive, unescape);
    	// Null only when the input string is null.
    	if (vectorToConvert == null)
    	{
    		return null;
    	}
    	
        //declare array with size of the Vector, and copy data
        String[] splitString = new String[vectorToConvert.size()];
        vectorToConvert.copyInto(splitString);

        //return the array
        return splitString;
	}
    
	/**
	 * Split a string into array of substrings
	 * This method is similar to splitToArray but returns a vector instead.
	 *
	 * @param in Input string
	 * @param delim Delimiter string (could be one or more characters)
	 * @param trim Should array trailling delimiter be removed
	 * @param inclDelim Should each String step include the delimiter
	 * @param multipleConsecutive Should consecutive delimiters be treated as a single one
	 * @param unescape If we have escaped delimiters in the string, replace them with the bare delimiter
	 * @return Vector
	 */
    public static Vector splitToVector(String in, String delim, boolean trim, boolean inclDelim,
            boolean multipleConsecutive, boolean unescape)
    {
        // Null input gives null. Empty input gives an empty Vector. Input without delim gives one
        // element, even when inclDelim is set. Without trim, "a,b,," gives {"a","b","",""}.
        int next;
        int start;

        if (in == null)
        {
            return null;
        }

        java.util.Vector vectorToConvert = new java.util.Vector();

        // Check for zero length string
        if (in.length() == 0)
            return vectorToConvert;

        // Check for no delimiter
        if (in.indexOf(delim) == -1)
        {
            vectorToConvert.addElement(in);
            return vectorToConvert;
        }

        int iDelimLen = delim.length();

        // Remove all trailing delimiters
        if (trim)
        {
            // Removes every unescaped trailing delimiter, not just one. A trailing escaped
            // delimiter stays as part of the last piece.
            while (in.endsWith(delim) && !isEscaped(in, in.length() - iDelimLen))
            {
                in = in.substring(0, in.length() - iDelimLen);
            }
        }

        int iStart = 0;
        int iLast = 0;
        int iIn = in.length();
        while (iLast < iIn)
        {
            if (iStart < iIn)
                next = in.indexOf(delim, iStart);
            else
                next = -1;
            // The rest of the string is the last piece. With inclDelim, delim is appended here
            // too, so "a,b" gives {"a,","b,"}.
            if (next == -1)
            {
                vectorToConvert.addElement((unescape ? 
                        replaceDelimiter(in.substring(iLast), "\\" + delim, delim) :
                        in.substring(iLast))
                        + (inclDelim ? delim : ""));
                break;
            }
            else
            {
                // An escaped delimiter stays in the current piece. With unescape, the escape is
                // removed when the piece is added.
                if (isEscaped(in, next))
                {
                    iStart = next + iDelimLen;
                }
                else
                {
                    // unescape always looks for a literal backslash before delim, whatever
                    // escapeChar is set to.
                    vectorToConvert.addElement((unescape ? 
                            replaceDelimiter(in.substring(iLast, next), "\\" + delim, delim) :
                            in.substring(iLast, next))
                            + (inclDelim ? delim : ""));
                    iLast = next + iDelimLen;
                    iStart = iLast;

                    if (multipleConsecutive)
                    {
                        // Skips a run of adjacent delimiters, so "a,,b" gives {"a","b"} instead of
                        // {"a","","b"}.
                        while (iLast < iIn && iStart < iIn && (next = in.indexOf(delim, iStart)) == iStart)
                            iLast = iStart = next + iDelimLen;
                    }
                }
            }
        }
        // The loop stops once iLast reaches the end after a trailing delimiter, so the empty final
        // field is added here. With trim this never applies.
        if (in.endsWith(delim) && !isEscaped(in, in.length() - iDelimLen))
            vectorToConvert.addElement("" + (inclDelim ? delim : ""));

        //return the Vector
        return vectorToConvert;
    }


    /**
     * Combines a Vector of strings into a single string, separated by the given delimiter. The given delimiter
     * is inserted between each string.
     *
     * @param joinVector the vector to join
     */
    public static String joinVector(java.util.Vector joinVector, String delim, boolean escapeDelimiters) {
        // Elements must be Strings. A null delim joins with no separator, and escapeDelimiters
        // then needs a non-null delim.
        int iSize = joinVector.size();

        StringBuffer result = new StringBuffer();
        for (int i = 0; i < iSize; i++) {
            result.append(escapeDelimiters ? escapeDelimiter((String) joinVector.elementAt(i), delim):
                (String) joinVector.elementAt(i));
            if (delim != null && i < (iSize - 1) ) {
                result.append(delim);
            }
        }
        return result.toString();
    }


    public static String joinArray(String[] joinArray, String delim, boolean escapeDelimiters) {
        int iSize = joinArray.length;
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < iSize; i++)
        {
           // Null elements add nothing but still keep their separator: {"a",null,"b"} with ","
           // gives "a,,b".
           if( joinArray[i] != null )
           {
            result.append(escapeDelimiters ? escapeDelimiter(joinArray[i], delim ):
                    joinArray[i]);
           }
            if (delim != null && i < (iSize - 1) ) {
                result.append(delim);
            }
        }
        return result.toString();
    }


    /**
     * Replace the string delimiters in a string, with a different delimieter. For example, if the input string
     * is "xx#yyy#zz", and we replace '#' with '%', we get back "xx%yyy%zz".
     *
     * @param input String in which we want to replace delimiters
     * @param newDelim the diliniter to insert
     */
    public static String replaceDelimiter(String input, String oldDelim, String newDelim) {
        // Turn the input text into an array of strings, with delimiter stripped out.
        String[] values = splitDefault(input, oldDelim, false, false);

        // Now join the strings together, using the new delimiter.
        return joinArray(values, newDelim, false);
    }

    /**
     * Returns the simple name of the given class/object, which is just the name without the package qualifier.
     */
    public static String simpleName(String name) {
        // A name without a dot is returned as it is. "a.b.C" gives "C".
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return name;
        }
        return name.substring(dot + 1);
    }
}
