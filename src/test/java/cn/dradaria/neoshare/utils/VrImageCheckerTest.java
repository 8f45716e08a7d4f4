package cn.dradaria.neoshare.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A 360° photo, as the picker tells it apart: an equirectangular GPano projection in its XMP and
 * a frame twice as wide as high.
 */
@RunWith(RobolectricTestRunner.class)
public class VrImageCheckerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A JPEG of this size, with an XMP packet naming the projection when one is given. */
    private File jpeg(int width, int height, String projection) throws Exception {
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, encoded);
        byte[] image = encoded.toByteArray();
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image, 0, 2);
            if (projection != null) {
                String xmp = "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                        + "<rdf:Description rdf:about=\"\" xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\""
                        + " GPano:ProjectionType=\"" + projection + "\"/></rdf:RDF></x:xmpmeta>";
                byte[] payload = ("http://ns.adobe.com/xap/1.0/\0" + xmp).getBytes(StandardCharsets.UTF_8);
                int length = payload.length + 2;
                out.write(new byte[] {(byte) 0xFF, (byte) 0xE1, (byte) (length >> 8), (byte) length});
                out.write(payload);
            }
            out.write(image, 2, image.length - 2);
        }
        return file;
    }

    @Test
    public void onlyAnEquirectangularPhotoTwiceAsWideAsHighIsAPanorama() throws Exception {
        assertTrue(VrImageChecker.isPanoramaImage(jpeg(400, 200, "equirectangular").getPath()));
        assertFalse(VrImageChecker.isPanoramaImage(jpeg(400, 300, "equirectangular").getPath()));
        assertFalse(VrImageChecker.isPanoramaImage(jpeg(400, 200, "cylindrical").getPath()));
        assertFalse(VrImageChecker.isPanoramaImage(jpeg(400, 200, null).getPath()));
    }
}
