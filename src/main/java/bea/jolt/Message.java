/*
 * Declares the field methods that JoltMessage has, with the same names and signatures, plus
 * getInputs and getOutputs. These two give the JoltMessage objects behind a request and its reply.
 */
package bea.jolt;

/**
 * The fields of a request, set before a call, and of its reply, read after it.
 */
public interface Message {
    void clear();
    /**
     * In JoltMessage, add appends to a possibly repeating field and set replaces the field with a
     * single value.
     */
    void addByte(String name, byte value);
    void addShort(String name, short value);
    void addInt(String name, int value);
    void addFloat(String name, float value);
    void addDouble(String name, double value);
    void addString(String name, String value);
    void addBytes(String name, byte value[], int length);
    void setByte(String name, byte value);
    void setShort(String name, short value);
    void setInt(String name, int value);
    void setFloat(String name, float value);
    void setDouble(String name, double value);
    void setString(String name, String value);
    void setBytes(String name, byte value[], int length);
    /**
     * In JoltMessage, the Item setters replace the value at an index below the count, append at
     * the count, and throw beyond it.
     */
    void setByteItem(String name, int item, byte value);
    void setShortItem(String name, int item, short value);
    void setIntItem(String name, int item, int value);
    void setFloatItem(String name, int item, float value);
    void setDoubleItem(String name, int item, double value);
    void setStringItem(String name, int item, String value);
    void setBytesItem(String name, int item, byte value[], int length);
    void delete(String name);
    void deleteItem(String name, int item);
    int getOccurrenceCount(String name);
    byte getByteDef(String name, byte defval);
    short getShortDef(String name, short defval);
    int getIntDef(String name, int defval);
    float getFloatDef(String name, float defval);
    double getDoubleDef(String name, double defval);
    String getStringDef(String name, String defval);
    byte[] getBytesDef(String name, byte[] defval);
    /**
     * In JoltMessage, the Def getters return the default when the field or the item is absent.
     */
    byte getByteItemDef(String name, int item, byte defval);
    short getShortItemDef(String name, int item, short defval);
    int getIntItemDef(String name, int item, int defval);
    float getFloatItemDef(String name, int item, float defval);
    double getDoubleItemDef(String name, int item, double defval);
    String getStringItemDef(String name, int item, String defval);
    byte[] getBytesItemDef(String name, int item, byte[] defval);
    JoltMessage getInputs();
    JoltMessage getOutputs();
}
