/*
 * Walks a file from a start position and hands out Pieces whose size adapts to results, using
 * tiers of 16, 64 and 256 KiB and starting at the largest. Callers alternate nextPiece with
 * advance(length) on success or onPieceFailed on failure. nextPiece itself never moves the
 * position.
 */
package cn.dradaria.neoshare.service.fileupload;

import cn.dradaria.neoshare.utils.NeoLog;

import java.io.File;

class Slicer {
    private static final long[] PIECE_SIZES = new long[]{16 * 1024, 64 * 1024, 256 * 1024};
    private static final int MAX_SIZE_INDEX = PIECE_SIZES.length - 1;
    private final File file;
    private int successCount;
    private final long total;
    private long position;
    private int sizeIndex = MAX_SIZE_INDEX;

    Slicer(File file, long position) {
        this.file = file;
        this.position = position;
        total = file.length();
    }

    void setPosition(long position) {
        this.position = position;
    }

    private void growPieceSize() {
        // A failure drops the size to the smallest tier. From there, five successful advances in a
        // row raise it one tier: the count goes 1..4, and the fifth advance sees 4 and steps up.
        if (sizeIndex >= MAX_SIZE_INDEX || successCount != 4) {
            if (sizeIndex < MAX_SIZE_INDEX) {
                successCount++;
            }
        } else {
            successCount = 0;
            sizeIndex++;
            NeoLog.debugFeed("Slicer", "Increase piece size to " + PIECE_SIZES[sizeIndex]);
        }
    }

    private void shrinkPieceSize() {
        if (sizeIndex == 0) {
            return;
        }
        successCount = 0;
        sizeIndex = 0;
        NeoLog.debugFeed("Slicer", "Decrease piece size to " + PIECE_SIZES[sizeIndex]);
    }

    boolean hasRemaining() {
        return position < total;
    }

    Piece nextPiece() {
        boolean last = false;
        long length = PIECE_SIZES[sizeIndex];
        // The tail piece shrinks to fit. With total 300000 and position 262144, 37856 bytes
        // remain, and that piece is marked last.
        if (total - position <= length) {
            length = total - position;
            last = true;
        }
        return new Piece(file, position, length, last);
    }

    void onPieceFailed() {
        advance(0);
    }

    void advance(long length) {
        // A zero length counts as a failure, so onPieceFailed leaves the position unchanged and
        // resets the size to the smallest tier.
        if (length == 0) {
            shrinkPieceSize();
        } else {
            growPieceSize();
        }
        position += length;
    }
}
