package javax.microedition.pim;

import java.util.Enumeration;

/** Stand-in for the JSR-75 PIM API: the list queries that the app calls. */
public interface PIMList {
    Enumeration items() throws PIMException;

    Enumeration items(PIMItem matching) throws PIMException;

    int[] getSupportedFields();

    boolean isSupportedField(int field);

    String getFieldLabel(int field);

    int getFieldDataType(int field);

    int[] getSupportedAttributes(int field);

    boolean isSupportedAttribute(int field, int attribute);

    String getAttributeLabel(int attribute);

    int stringArraySize(int field);

    int[] getSupportedArrayElements(int field);

    void close() throws PIMException;
}
