/*
 * Holds one byte range of a file, with inclusive start and end, and reads that range into memory
 * on demand. Slicer creates these objects, and readBytes opens and closes its own stream on each
 * call.
 */
package cn.dradaria.neoshare.service.fileupload;

import cn.dradaria.neoshare.utils.NeoLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

class Piece {
    private final File file;
    private final long start;
    private final long length;
    private final long end;
    private final boolean last;

    Piece(File file, long start, long length, boolean last) {
        this.file = file;
        this.start = start;
        this.length = length;
        // The end is inclusive: start 0 and length 16384 give end 16383.
        this.end = start + length - 1;
        this.last = last;
    }

    byte[] readBytes() {
        FileInputStream inputStream = null;
        byte[] buffer = null;
        try {
            inputStream = new FileInputStream(file);
            // The whole range is buffered at once, so length must fit in an int.
            buffer = new byte[(int)length];
            long skipped = inputStream.skip(start);
            // A short skip is only logged, and the read still goes ahead from wherever the stream
            // stands.
            if (skipped != start) {
                NeoLog.debugFeed("Piece", "File stream can not skip " + start);
            }
            inputStream.read(buffer);
        } catch (IOException e) {
            NeoLog.debugFeed("Piece", e.getMessage());
            // Any I/O failure returns null instead of a buffer, so callers must check for it.
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    NeoLog.debugFeed("Piece", "Close file failed " + e.getMessage());
                }
            }
        }
        return buffer;
    }

    long getLength() {
        return length;
    }

    long getStart() {
        return start;
    }

    long getEnd() {
        return end;
    }

    boolean isLast() {
        return last;
    }

    @Override
    public String toString() {
        return "Piece start: " + start + " end: " + end + " length: " +
                length + " Last: " + last;
    }
}
