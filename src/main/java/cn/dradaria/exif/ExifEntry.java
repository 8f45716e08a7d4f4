package cn.dradaria.exif;

import java.util.Arrays;

/**
 * One IFD entry: its tag, TIFF type, component count and value. Numbers are kept as longs
 * (rationals as {@link Rational}), text and undefined data as bytes.
 */
class ExifEntry {
    static final short TYPE_BYTE = 1;
    static final short TYPE_ASCII = 2;
    static final short TYPE_SHORT = 3;
    static final short TYPE_LONG = 4;
    static final short TYPE_RATIONAL = 5;
    static final short TYPE_SBYTE = 6;
    static final short TYPE_UNDEFINED = 7;
    static final short TYPE_SSHORT = 8;
    static final short TYPE_SLONG = 9;
    static final short TYPE_SRATIONAL = 10;

    private final short tag;
    private final short type;
    private final int count;
    private final Object value;
    private int ifd;

    ExifEntry(short tag, short type, int count, Object value) {
        this.tag = tag;
        this.type = type;
        this.count = count;
        this.value = value;
    }

    /** Bytes of one component of a TIFF type, 0 for an unknown type. */
    static int componentSize(short type) {
        switch (type) {
            case TYPE_BYTE: case TYPE_ASCII: case TYPE_SBYTE: case TYPE_UNDEFINED:
                return 1;
            case TYPE_SHORT: case TYPE_SSHORT:
                return 2;
            case TYPE_LONG: case TYPE_SLONG:
                return 4;
            case TYPE_RATIONAL: case TYPE_SRATIONAL:
                return 8;
            default:
                return 0;
        }
    }

    short getTag() {
        return tag;
    }

    short getType() {
        return type;
    }

    int getCount() {
        return count;
    }

    /** byte[] for byte, text and undefined types, long[] for integers, Rational[] for rationals. */
    Object getValue() {
        return value;
    }

    int getDataSize() {
        return componentSize(type) * count;
    }

    void setIfd(int ifd) {
        this.ifd = ifd;
    }

    int getIfd() {
        return ifd;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ExifEntry)) {
            return false;
        }
        ExifEntry other = (ExifEntry) obj;
        return other.tag == tag && other.type == type && other.count == count && other.ifd == ifd
                && Arrays.deepEquals(new Object[] {value}, new Object[] {other.value});
    }

    @Override
    public int hashCode() {
        return tag;
    }
}
