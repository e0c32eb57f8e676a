/*
 * Holds named fields as lists of boxed values, so one name can repeat, and converts them to and
 * from the byte layout a request carries. The add, set and setItem families all end in the private
 * add helper. The Def getters read through a get that returns null when nothing is there.
 * serialize and unserialize connect the fields to SOutputBuffer and SInputBuffer. A value's Java
 * class decides its wire kind, so the setter a caller uses decides how the field is sent.
 */
package bea.jolt;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The fields of a request or a reply. Each name holds one value or more (a repeating field),
 * each a byte, short, int, float, double, String or byte[].
 */
public class JoltMessage {

    /**
     * Used here only to name the service in error texts; unserialize may replace it.
     */
    private JoltDefinition  m_def;      /* The service the fields are for. */
    /**
     * Every name present maps to a non-empty Vector: add creates it on first use, deleteItem
     * removes the name with its last value, and clear removes everything.
     */
    private Hashtable       m_fields = new Hashtable();     /* name -> Vector of values */

    JoltMessage(JoltDefinition def) {
        m_def = def;
    }

    public void clear() {
        m_fields.clear();
    }

    /**
     * Appends, so repeated adds build a repeating field in call order: addInt("N",1) then
     * addInt("N",2) gives N[0]=1 and N[1]=2.
     */
    private void add(String name, Object value) {
        Vector v = (Vector) m_fields.get(name);
        if (v == null)
            m_fields.put(name, v = new Vector());
        v.addElement(value);
    }

    /**
     * Removes every existing value first, so a repeating field shrinks to a single value at item
     * 0.
     */
    private void set(String name, Object value) {
        m_fields.remove(name);
        add(name, value);
    }

    /* An item below the count replaces that value; the item at the count is appended. */
    private void setItem(String name, int item, Object value) {
        // A negative item, or one above the count, reaches field and throws MessageException. For
        // example, with 2 values, item 2 appends and item 3 throws.
        if (item == getOccurrenceCount(name))
            add(name, value);
        else
            field(name, item).setElementAt(value, item);
    }

    /**
     * Returns the Vector only when item indexes an existing value. Otherwise the exception text
     * names the field, the item and, when a definition is known, the service.
     */
    private Vector field(String name, int item) {
        Vector v = (Vector) m_fields.get(name);
        if (v == null || item < 0 || item >= v.size())
            throw new MessageException(Jolt.getString("JoltMessage_no_item") + name + "[" + item + "]"
                + (m_def == null ? "" : Jolt.getString("for_service") + m_def.getName()));
        return v;
    }

    /**
     * The lenient counterpart of field: a missing name or an out-of-range item gives null, which
     * the Def getters turn into their default.
     */
    private Object get(String name, int item) {
        Vector v = (Vector) m_fields.get(name);
        return v == null || item < 0 || item >= v.size() ? null : v.elementAt(item);
    }

    /**
     * The add methods box primitives and append, so a field can hold values of mixed types.
     */
    public void addByte(String name, byte value) { add(name, Byte.valueOf(value)); }
    public void addShort(String name, short value) { add(name, Short.valueOf(value)); }
    public void addInt(String name, int value) { add(name, Integer.valueOf(value)); }
    public void addFloat(String name, float value) { add(name, Float.valueOf(value)); }
    public void addDouble(String name, double value) { add(name, Double.valueOf(value)); }
    public void addString(String name, String value) { add(name, value); }
    /**
     * The array is copied to length, so later changes to the caller's array don't reach the
     * message. A length past the end pads with zeros, and a negative length throws
     * NegativeArraySizeException.
     */
    public void addBytes(String name, byte value[], int length) { add(name, Arrays.copyOf(value, length)); }

    /**
     * Each set method replaces the whole field with one value.
     */
    public void setByte(String name, byte value) { set(name, Byte.valueOf(value)); }
    public void setShort(String name, short value) { set(name, Short.valueOf(value)); }
    public void setInt(String name, int value) { set(name, Integer.valueOf(value)); }
    public void setFloat(String name, float value) { set(name, Float.valueOf(value)); }
    public void setDouble(String name, double value) { set(name, Double.valueOf(value)); }
    public void setString(String name, String value) { set(name, value); }
    public void setBytes(String name, byte value[], int length) { set(name, Arrays.copyOf(value, length)); }

    public void setByteItem(String name, int item, byte value) { setItem(name, item, Byte.valueOf(value)); }
    public void setShortItem(String name, int item, short value) { setItem(name, item, Short.valueOf(value)); }
    public void setIntItem(String name, int item, int value) { setItem(name, item, Integer.valueOf(value)); }
    public void setFloatItem(String name, int item, float value) { setItem(name, item, Float.valueOf(value)); }
    public void setDoubleItem(String name, int item, double value) { setItem(name, item, Double.valueOf(value)); }
    public void setStringItem(String name, int item, String value) { setItem(name, item, value); }
    public void setBytesItem(String name, int item, byte value[], int length) {
        setItem(name, item, Arrays.copyOf(value, length));
    }

    public void delete(String name) {
        m_fields.remove(name);
    }

    /**
     * Throws MessageException for a missing item. The items after it move down by one, so item 2
     * becomes item 1.
     */
    public void deleteItem(String name, int item) {
        Vector v = field(name, item);
        v.removeElementAt(item);
        if (v.isEmpty())
            m_fields.remove(name);
    }

    public int getOccurrenceCount(String name) {
        Vector v = (Vector) m_fields.get(name);
        return v == null ? 0 : v.size();
    }

    /**
     * Each Def getter reads item 0 of its field.
     */
    public byte getByteDef(String name, byte defval) { return getByteItemDef(name, 0, defval); }
    public short getShortDef(String name, short defval) { return getShortItemDef(name, 0, defval); }
    public int getIntDef(String name, int defval) { return getIntItemDef(name, 0, defval); }
    public float getFloatDef(String name, float defval) { return getFloatItemDef(name, 0, defval); }
    public double getDoubleDef(String name, double defval) { return getDoubleItemDef(name, 0, defval); }
    public String getStringDef(String name, String defval) { return getStringItemDef(name, 0, defval); }
    public byte[] getBytesDef(String name, byte[] defval) { return getBytesItemDef(name, 0, defval); }

    /**
     * A value stored as another type makes the cast throw ClassCastException instead of returning
     * the default; after setInt("N",5), getShortDef("N",0) throws.
     */
    public byte getByteItemDef(String name, int item, byte defval) {
        Object v = get(name, item);
        return v == null ? defval : ((Byte) v).byteValue();
    }

    public short getShortItemDef(String name, int item, short defval) {
        Object v = get(name, item);
        return v == null ? defval : ((Short) v).shortValue();
    }

    public int getIntItemDef(String name, int item, int defval) {
        Object v = get(name, item);
        return v == null ? defval : ((Integer) v).intValue();
    }

    public float getFloatItemDef(String name, int item, float defval) {
        Object v = get(name, item);
        return v == null ? defval : ((Float) v).floatValue();
    }

    public double getDoubleItemDef(String name, int item, double defval) {
        Object v = get(name, item);
        return v == null ? defval : ((Double) v).doubleValue();
    }

    public String getStringItemDef(String name, int item, String defval) {
        Object v = get(name, item);
        return v == null ? defval : (String) v;
    }

    /**
     * Returns the stored array itself, so writing into it changes the message.
     */
    public byte[] getBytesItemDef(String name, int item, byte[] defval) {
        Object v = get(name, item);
        return v == null ? defval : (byte[]) v;
    }

    /**
     * Writes each value as its field name (format 0), a kind byte (0 byte, 1 short, 2 int,
     * 3 float, 4 double, 5 String in format 1, 6 byte[]) and the value.
     */
    void serialize(SOutputBuffer sob) {
        // Hashtable enumeration order is not defined, so fields may go out in any order. The
        // values of one name keep their item order.
        for (Enumeration e = m_fields.keys(); e.hasMoreElements(); ) {
            String name = (String) e.nextElement();
            Vector v = (Vector) m_fields.get(name);
            for (int i = 0; i < v.size(); i++) {
                Object value = v.elementAt(i);
                // Every value repeats its field name, so a field with three values writes the name
                // three times; unserialize rebuilds the list by appending.
                sob.writeString(name, 0);
                if (value instanceof Byte) {
                    sob.write(0);
                    sob.write(((Byte) value).byteValue());
                } else if (value instanceof Short) {
                    sob.write(1);
                    sob.writeShort(((Short) value).shortValue());
                } else if (value instanceof Integer) {
                    sob.write(2);
                    sob.writeInt(((Integer) value).intValue());
                } else if (value instanceof Float) {
                    sob.write(3);
                    // Floats and doubles travel as their IEEE 754 bit patterns, in 4 and 8
                    // big-endian bytes.
                    sob.writeInt(Float.floatToIntBits(((Float) value).floatValue()));
                } else if (value instanceof Double) {
                    sob.write(4);
                    sob.writeLong(Double.doubleToLongBits(((Double) value).doubleValue()));
                } else if (value instanceof String) {
                    sob.write(5);
                    sob.writeString((String) value, 1);
                } else {
                    sob.write(6);
                    sob.writeBytes((byte[]) value, ((byte[]) value).length);
                }
            }
        }
    }

    /**
     * Replaces the fields with those serialize wrote.
     * @param def The service the data is for; null keeps this message's own.
     */
    void unserialize(SInputBuffer sib, JoltDefinition def) throws IOException {
        // A null def keeps the current definition, so error texts can still name the service.
        if (def != null)
            m_def = def;
        // Clears before reading, so a failure midway leaves only the fields read up to that point.
        clear();
        while (sib.available() > 0) {
            String name = sib.readString();
            // The kind byte follows serialize's numbering. An unknown kind throws MessageException
            // naming the field, and a truncated buffer ends in IOException.
            switch (sib.readByte()) {
            case 0: add(name, Byte.valueOf(sib.readByte())); break;
            case 1: add(name, Short.valueOf(sib.readShort())); break;
            case 2: add(name, Integer.valueOf(sib.readInt())); break;
            case 3: add(name, Float.valueOf(sib.readFloat())); break;
            case 4: add(name, Double.valueOf(sib.readDouble())); break;
            // Names and string values both go through readString, which reads the format byte that
            // serialize wrote before each one.
            case 5: add(name, sib.readString()); break;
            case 6:
                byte[] b = new byte[sib.readInt()];
                sib.readFully(b);
                add(name, b);
                break;
            default:
                throw new MessageException(Jolt.getString("JoltMessage_bad_kind") + name);
            }
        }
    }
}
