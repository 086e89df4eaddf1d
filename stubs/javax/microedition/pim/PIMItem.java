package javax.microedition.pim;

/** Stand-in for the JSR-75 PIM API: the data types and the members of an item that the app calls. */
public interface PIMItem {
    int BINARY = 0;
    int BOOLEAN = 1;
    int DATE = 2;
    int INT = 3;
    int STRING = 4;
    int STRING_ARRAY = 5;
    int EXTENDED_FIELD_MIN_VALUE = 0x1000000;

    void commit() throws PIMException;
}
