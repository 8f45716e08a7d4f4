package cn.dradaria.exif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.ExifInterface;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The upload's EXIF copy: a photo's EXIF data moves into its re-encoded JPEG. */
@RunWith(RobolectricTestRunner.class)
public class ExifHelper2Test {
    /** SOI, a JFIF APP0 segment, EOI. */
    private static final byte[] PLAIN_JPEG = {
        (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0,
        (byte) 0xFF, (byte) 0xD9};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File jpeg(String name) throws IOException {
        File file = folder.newFile(name);
        Files.write(file.toPath(), PLAIN_JPEG);
        return file;
    }

    @Test
    public void copiesThePhotosExifIntoTheCompressedFile() throws Exception {
        File photo = jpeg("photo.jpg");
        ExifInterface source = new ExifInterface(photo.getAbsolutePath());
        source.setAttribute(ExifInterface.TAG_MAKE, "NeoCam");
        source.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        source.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2026:12:14 10:00:00");
        source.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.01");
        source.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "31/1,12/1,30/1");
        source.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        source.saveAttributes();
        File compressed = jpeg("compressed.jpg");
        File target = new File(folder.getRoot(), "upload.jpg");

        ExifHelper2 helper = new ExifHelper2();
        helper.setSource(photo.getAbsolutePath());
        assertTrue(helper.hasExif());
        helper.copyTo(compressed.getAbsolutePath(), target.getAbsolutePath());

        ExifInterface copy = new ExifInterface(target.getAbsolutePath());
        assertEquals("NeoCam", copy.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals(6, copy.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals("2026:12:14 10:00:00", copy.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
        assertEquals(0.01, copy.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0), 1e-9);
        assertEquals("N", copy.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        assertEquals("31/1,12/1,30/1", copy.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        // The compressed image's own segments and data stay, after the new EXIF segment.
        byte[] written = Files.readAllBytes(target.toPath());
        assertArrayEquals(Arrays.copyOfRange(PLAIN_JPEG, 0, 20), Arrays.copyOfRange(written, 0, 20));
        assertEquals((byte) 0xE1, written[21]);
        assertArrayEquals(Arrays.copyOfRange(PLAIN_JPEG, 20, 22), Arrays.copyOfRange(written, written.length - 2, written.length));

        // Read back, the copy holds the same entries as the photo.
        ExifHelper2 reread = new ExifHelper2();
        reread.setSource(target.getAbsolutePath());
        reread.copyTo(compressed.getAbsolutePath(), target.getAbsolutePath() + "2");
        assertArrayEquals(written, Files.readAllBytes(new File(target.getAbsolutePath() + "2").toPath()));
    }

    @Test
    public void aPhotoWithoutExifHasNone() throws Exception {
        ExifHelper2 helper = new ExifHelper2();
        helper.setSource(jpeg("plain.jpg").getAbsolutePath());
        assertFalse(helper.hasExif());
    }

    @Test(expected = IOException.class)
    public void copyingIntoAFileThatIsNoJpegFails() throws Exception {
        File text = folder.newFile("note.txt");
        Files.write(text.toPath(), "not an image".getBytes("UTF-8"));
        new ExifHelper2().copyTo(text.getAbsolutePath(), new File(folder.getRoot(), "out.jpg").getAbsolutePath());
    }
}
