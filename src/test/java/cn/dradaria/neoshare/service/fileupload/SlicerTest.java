package cn.dradaria.neoshare.service.fileupload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An upload is cut into pieces that grow after successes and shrink after a failure. */
@RunWith(RobolectricTestRunner.class)
public class SlicerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File file(int size) throws Exception {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) i;
        }
        File file = folder.newFile("photo.jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    @Test
    public void theFileIsSentInLargestPiecesAndTheTailEndsIt() throws Exception {
        File file = file(300 * 1024);
        Slicer slicer = new Slicer(file, 0);
        Piece first = slicer.nextPiece();
        assertEquals(256 * 1024, first.getLength());
        assertFalse(first.isLast());
        slicer.advance(first.getLength());

        Piece tail = slicer.nextPiece();
        assertEquals(256 * 1024, tail.getStart());
        assertEquals(44 * 1024, tail.getLength());
        assertEquals(300 * 1024 - 1, tail.getEnd());
        assertTrue(tail.isLast());
        byte[] bytes = tail.readBytes();
        assertEquals((byte) (256 * 1024), bytes[0]);
        assertEquals((byte) (300 * 1024 - 1), bytes[bytes.length - 1]);
        slicer.advance(tail.getLength());
        assertFalse(slicer.hasRemaining());
    }

    @Test
    public void aFailureRetriesFromThePositionInSmallestPiecesThatGrowAfterFiveSuccesses() throws Exception {
        Slicer slicer = new Slicer(file(1024 * 1024), 0);
        slicer.onPieceFailed();
        long[] sizes = new long[7];
        long position = 0;
        for (int i = 0; i < sizes.length; i++) {
            Piece piece = slicer.nextPiece();
            assertEquals(position, piece.getStart());
            sizes[i] = piece.getLength();
            position += piece.getLength();
            slicer.advance(piece.getLength());
        }
        long k16 = 16 * 1024;
        long k64 = 64 * 1024;
        assertArrayEquals(Arrays.toString(sizes), new long[] {k16, k16, k16, k16, k16, k64, k64}, sizes);
    }
}
