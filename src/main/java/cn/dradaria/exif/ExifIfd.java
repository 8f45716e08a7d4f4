/*
 * Holds the entries of one image file directory, keyed by tag, together with the directory's id
 * and an offset that callers set and read. Adding an entry stamps it with this directory's id.
 * Equality compares the id, the entry count and every entry except tags that ExifHelper2 marks as
 * ignored.
 */
package cn.dradaria.exif;

import java.util.HashMap;
import java.util.Map;

class ExifIfd {

    /**
     * One entry per tag; putting a second entry with the same tag replaces the first.
     */
    private final Map<Short, ExifEntry> entries = new HashMap<>();
    private final int ifdId;
    private static final int[] typeSizes = { 0, 1, 2, 3, 4 };
    private int offset = 0;

    ExifIfd(int ifdId) {
        this.ifdId = ifdId;
    }

    protected static int[] getTypeSizes() {
        return typeSizes;
    }

    protected ExifEntry [] getEntries() {
        return entries.values().toArray(new ExifEntry[entries.size()]);
    }

    protected int getIfdId() {
        return ifdId;
    }

    protected ExifEntry getEntry(short tag) {
        return entries.get(tag);
    }

    /**
     * Returns the entry previously stored under the same tag, or null if there was none.
     */
    protected ExifEntry putEntry(ExifEntry entry) {
        entry.setIfd(this.ifdId);
        return this.entries.put(entry.getTag(), entry);
    }

    protected void removeEntry(short tag) {
        this.entries.remove(tag);
    }

    protected int getEntryCount() {
        return this.entries.size();
    }

    protected void setOffset(int offset) {
        this.offset = offset;
    }

    protected int getOffset() {
        return offset;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (obj instanceof ExifIfd) {
            ExifIfd other = (ExifIfd) obj;
            if (other.getIfdId() != this.ifdId
                    || other.getEntryCount() != getEntryCount()) {
                return false;
            }
            // Walks the other directory's entries and looks each one up here by tag, so a tag
            // absent here is compared against null.
            for (ExifEntry entry : other.getEntries()) {
                if (ExifHelper2.isIgnoredTag(entry.getTag())) {
                    continue;
                }
                if (!(entry.equals(this.entries.get(entry.getTag())))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
