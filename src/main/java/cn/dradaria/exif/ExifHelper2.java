package cn.dradaria.exif;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Reads the EXIF data of a JPEG file (IFD0 with its Exif, GPS and interoperability IFDs) and writes
 * it into another JPEG file, such as the re-encoded copy of a photo that is uploaded.
 */
public class ExifHelper2 {
    private static final int IFD_0 = 0;
    private static final int IFD_EXIF = 1;
    private static final int IFD_GPS = 2;
    private static final int IFD_INTEROP = 3;
    private static final short TAG_EXIF_IFD = (short) 0x8769;
    private static final short TAG_GPS_IFD = (short) 0x8825;
    private static final short TAG_INTEROP_IFD = (short) 0xA005;
    private static final short TAG_JPEG_FORMAT = (short) 0x0201;
    private static final short TAG_JPEG_FORMAT_LENGTH = (short) 0x0202;
    private static final byte[] EXIF_HEADER = {'E', 'x', 'i', 'f', 0, 0};
    private static final int MARKER_SOI = 0xD8;
    private static final int MARKER_APP0 = 0xE0;
    private static final int MARKER_APP1 = 0xE1;

    private final ExifIfd[] ifds = new ExifIfd[4];
    private ByteOrder order = ByteOrder.BIG_ENDIAN;

    /** Offset tags: their values follow the file's layout, so they are written anew, never copied. */
    static boolean isIgnoredTag(short tag) {
        return tag == TAG_EXIF_IFD || tag == TAG_GPS_IFD || tag == TAG_INTEROP_IFD
                || tag == TAG_JPEG_FORMAT || tag == TAG_JPEG_FORMAT_LENGTH;
    }

    /** Reads the EXIF data of the JPEG file at path; a file without any leaves this helper empty. */
    public void setSource(String path) throws IOException {
        Arrays.fill(ifds, null);
        byte[] tiff = findExif(readFile(path));
        if (tiff == null) {
            return;
        }
        try {
            ByteBuffer buffer = ByteBuffer.wrap(tiff);
            order = tiff[0] == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
            buffer.order(order);
            if (buffer.getShort(2) != 42) {
                throw new IOException("Not a TIFF header");
            }
            readIfd(buffer, buffer.getInt(4), IFD_0);
        } catch (IndexOutOfBoundsException | BufferUnderflowException e) {
            Arrays.fill(ifds, null);
            throw new IOException("Corrupt EXIF data", e);
        }
    }

    public boolean hasExif() {
        for (ExifIfd ifd : ifds) {
            if (ifd != null && ifd.getEntryCount() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Writes the JPEG file at fromPath to toPath with this helper's EXIF data in place of its own. */
    public void copyTo(String fromPath, String toPath) throws IOException {
        byte[] jpeg = readFile(fromPath);
        if (jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != MARKER_SOI) {
            throw new IOException("Not a JPEG file: " + fromPath);
        }
        byte[] app1 = writeExif();
        try (OutputStream out = new FileOutputStream(toPath)) {
            out.write(jpeg, 0, 2);
            int pos = 2;
            boolean written = false;
            while (pos + 4 <= jpeg.length && (jpeg[pos] & 0xFF) == 0xFF) {
                int marker = jpeg[pos + 1] & 0xFF;
                if (marker < MARKER_APP0 || marker > 0xEF) {
                    break;
                }
                int length = ((jpeg[pos + 2] & 0xFF) << 8 | (jpeg[pos + 3] & 0xFF)) + 2;
                if (marker != MARKER_APP0 && !written) {
                    out.write(app1);
                    written = true;
                }
                if (!(marker == MARKER_APP1 && startsWith(jpeg, pos + 4, EXIF_HEADER))) {
                    out.write(jpeg, pos, Math.min(length, jpeg.length - pos));
                }
                pos += length;
            }
            if (!written) {
                out.write(app1);
            }
            out.write(jpeg, pos, jpeg.length - pos);
        }
    }

    private void readIfd(ByteBuffer buffer, int offset, int ifdId) {
        if (ifds[ifdId] != null) {
            return;
        }
        ExifIfd ifd = new ExifIfd(ifdId);
        ifds[ifdId] = ifd;
        int count = buffer.getShort(offset) & 0xFFFF;
        for (int i = 0; i < count; i++) {
            int pos = offset + 2 + i * 12;
            short tag = buffer.getShort(pos);
            short type = buffer.getShort(pos + 2);
            int components = buffer.getInt(pos + 4);
            long size = (long) ExifEntry.componentSize(type) * components;
            if (size <= 0) {
                continue;
            }
            if (size > buffer.limit()) {
                throw new IndexOutOfBoundsException("EXIF value exceeds its data");
            }
            int valuePos = size <= 4 ? pos + 8 : buffer.getInt(pos + 8);
            if (tag == TAG_EXIF_IFD && ifdId == IFD_0) {
                readIfd(buffer, buffer.getInt(valuePos), IFD_EXIF);
            } else if (tag == TAG_GPS_IFD && ifdId == IFD_0) {
                readIfd(buffer, buffer.getInt(valuePos), IFD_GPS);
            } else if (tag == TAG_INTEROP_IFD && ifdId == IFD_EXIF) {
                readIfd(buffer, buffer.getInt(valuePos), IFD_INTEROP);
            } else if (!isIgnoredTag(tag)) {
                ifd.putEntry(new ExifEntry(tag, type, components, readValue(buffer, valuePos, type, components)));
            }
        }
    }

    private static Object readValue(ByteBuffer buffer, int pos, short type, int count) {
        switch (type) {
            case ExifEntry.TYPE_RATIONAL:
            case ExifEntry.TYPE_SRATIONAL:
                Rational[] rationals = new Rational[count];
                for (int i = 0; i < count; i++) {
                    int numerator = buffer.getInt(pos + i * 8);
                    int denominator = buffer.getInt(pos + i * 8 + 4);
                    rationals[i] = type == ExifEntry.TYPE_RATIONAL
                            ? new Rational(numerator & 0xFFFFFFFFL, denominator & 0xFFFFFFFFL)
                            : new Rational(numerator, denominator);
                }
                return rationals;
            case ExifEntry.TYPE_SHORT:
            case ExifEntry.TYPE_SSHORT:
            case ExifEntry.TYPE_LONG:
            case ExifEntry.TYPE_SLONG:
                long[] numbers = new long[count];
                for (int i = 0; i < count; i++) {
                    switch (type) {
                        case ExifEntry.TYPE_SHORT: numbers[i] = buffer.getShort(pos + i * 2) & 0xFFFF; break;
                        case ExifEntry.TYPE_SSHORT: numbers[i] = buffer.getShort(pos + i * 2); break;
                        case ExifEntry.TYPE_LONG: numbers[i] = buffer.getInt(pos + i * 4) & 0xFFFFFFFFL; break;
                        default: numbers[i] = buffer.getInt(pos + i * 4); break;
                    }
                }
                return numbers;
            default:
                byte[] bytes = new byte[count];
                for (int i = 0; i < count; i++) {
                    bytes[i] = buffer.get(pos + i);
                }
                return bytes;
        }
    }

    /** The APP1 segment, marker included, that holds this helper's IFDs as a TIFF structure. */
    private byte[] writeExif() throws IOException {
        ExifIfd ifd0 = ifds[IFD_0] != null ? ifds[IFD_0] : new ExifIfd(IFD_0);
        ExifIfd exif = ifds[IFD_EXIF];
        ExifIfd gps = ifds[IFD_GPS];
        ExifIfd interop = ifds[IFD_INTEROP];
        boolean hasInterop = interop != null && interop.getEntryCount() > 0;
        boolean hasExif = hasInterop || exif != null && exif.getEntryCount() > 0;
        boolean hasGps = gps != null && gps.getEntryCount() > 0;
        if (hasExif && exif == null) {
            exif = new ExifIfd(IFD_EXIF);
        }
        // Pointer entries first hold 0, so that the sizes are known; their offsets follow.
        if (hasExif) {
            ifd0.putEntry(pointer(TAG_EXIF_IFD, 0));
        }
        if (hasGps) {
            ifd0.putEntry(pointer(TAG_GPS_IFD, 0));
        }
        if (hasInterop) {
            exif.putEntry(pointer(TAG_INTEROP_IFD, 0));
        }
        ExifIfd[] layout = {ifd0, hasExif ? exif : null, hasInterop ? interop : null, hasGps ? gps : null};
        int offset = 8;
        for (ExifIfd ifd : layout) {
            if (ifd != null) {
                ifd.setOffset(offset);
                offset += ifdSize(ifd);
            }
        }
        if (hasExif) {
            ifd0.putEntry(pointer(TAG_EXIF_IFD, exif.getOffset()));
        }
        if (hasGps) {
            ifd0.putEntry(pointer(TAG_GPS_IFD, gps.getOffset()));
        }
        if (hasInterop) {
            exif.putEntry(pointer(TAG_INTEROP_IFD, interop.getOffset()));
        }

        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        OrderedDataOutputStream out = new OrderedDataOutputStream(tiff).setByteOrder(order);
        out.write(order == ByteOrder.LITTLE_ENDIAN ? new byte[] {'I', 'I'} : new byte[] {'M', 'M'});
        out.writeShort((short) 42).writeInt(8);
        for (ExifIfd ifd : layout) {
            if (ifd != null) {
                writeIfd(out, ifd);
            }
        }
        out.flush();
        int length = 2 + EXIF_HEADER.length + tiff.size();
        if (length > 0xFFFF) {
            throw new IOException("EXIF data too large for one segment");
        }
        ByteArrayOutputStream segment = new ByteArrayOutputStream();
        segment.write(0xFF);
        segment.write(MARKER_APP1);
        segment.write(length >> 8);
        segment.write(length & 0xFF);
        segment.write(EXIF_HEADER);
        tiff.writeTo(segment);
        return segment.toByteArray();
    }

    private static ExifEntry pointer(short tag, int offset) {
        return new ExifEntry(tag, ExifEntry.TYPE_LONG, 1, new long[] {offset});
    }

    private static int ifdSize(ExifIfd ifd) {
        int size = 2 + ifd.getEntryCount() * 12 + 4;
        for (ExifEntry entry : ifd.getEntries()) {
            if (entry.getDataSize() > 4) {
                size += (entry.getDataSize() + 1) & ~1;
            }
        }
        return size;
    }

    private static void writeIfd(OrderedDataOutputStream out, ExifIfd ifd) throws IOException {
        ExifEntry[] entries = ifd.getEntries();
        Arrays.sort(entries, Comparator.comparingInt(entry -> entry.getTag() & 0xFFFF));
        int dataOffset = ifd.getOffset() + 2 + entries.length * 12 + 4;
        out.writeShort((short) entries.length);
        for (ExifEntry entry : entries) {
            out.writeShort(entry.getTag()).writeShort(entry.getType()).writeInt(entry.getCount());
            int size = entry.getDataSize();
            if (size <= 4) {
                writeValue(out, entry);
                for (int i = size; i < 4; i++) {
                    out.write(0);
                }
            } else {
                out.writeInt(dataOffset);
                dataOffset += (size + 1) & ~1;
            }
        }
        out.writeInt(0);
        for (ExifEntry entry : entries) {
            int size = entry.getDataSize();
            if (size > 4) {
                writeValue(out, entry);
                if ((size & 1) != 0) {
                    out.write(0);
                }
            }
        }
    }

    private static void writeValue(OrderedDataOutputStream out, ExifEntry entry) throws IOException {
        Object value = entry.getValue();
        if (value instanceof byte[]) {
            out.write((byte[]) value);
        } else if (value instanceof Rational[]) {
            for (Rational rational : (Rational[]) value) {
                out.writeRational(rational);
            }
        } else {
            boolean isShort = entry.getType() == ExifEntry.TYPE_SHORT || entry.getType() == ExifEntry.TYPE_SSHORT;
            for (long number : (long[]) value) {
                if (isShort) {
                    out.writeShort((short) number);
                } else {
                    out.writeInt((int) number);
                }
            }
        }
    }

    /** The TIFF data of the file's first APP1 EXIF segment, or null. */
    private static byte[] findExif(byte[] jpeg) {
        if (jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != MARKER_SOI) {
            return null;
        }
        int pos = 2;
        while (pos + 4 <= jpeg.length && (jpeg[pos] & 0xFF) == 0xFF) {
            int marker = jpeg[pos + 1] & 0xFF;
            int length = (jpeg[pos + 2] & 0xFF) << 8 | (jpeg[pos + 3] & 0xFF);
            if (marker == MARKER_APP1 && startsWith(jpeg, pos + 4, EXIF_HEADER)) {
                int start = pos + 4 + EXIF_HEADER.length;
                return Arrays.copyOfRange(jpeg, start, Math.min(pos + 2 + length, jpeg.length));
            }
            if (marker < MARKER_APP0 || marker > 0xEF) {
                return null;
            }
            pos += 2 + length;
        }
        return null;
    }

    private static boolean startsWith(byte[] data, int pos, byte[] prefix) {
        if (pos + prefix.length > data.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[pos + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    private static byte[] readFile(String path) throws IOException {
        try (InputStream in = new FileInputStream(new File(path))) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) != -1) {
                data.write(chunk, 0, read);
            }
            return data.toByteArray();
        }
    }
}
