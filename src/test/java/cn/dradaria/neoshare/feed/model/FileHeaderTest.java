package cn.dradaria.neoshare.feed.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import cn.dradaria.neoshare.utils.AesUtils;

public class FileHeaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void anEncryptedPictureDecryptsWithTheKeyFromItsHeader() throws Exception {
        byte[] key = new byte[32];
        byte[] iv = new byte[16];
        Arrays.fill(key, (byte) 7);
        Arrays.fill(iv, (byte) 3);
        File file = folder.newFile("picture.enc");
        OutputStream out = new FileOutputStream(file);
        out.write("neoshare".getBytes("UTF-8"));
        out.write(key);
        out.write(iv);
        out.write(new byte[8]);
        OutputStream encrypted = AesUtils.openEncryptStream(key, iv, out);
        encrypted.write("pixels".getBytes("UTF-8"));
        encrypted.close();

        FileHeader header = new FileHeader();
        FileInputStream in = header.readHeader(new FileInputStream(file));
        InputStream decrypted = AesUtils.openDecryptStream(header.getSecretKey(), header.getSecureRandom(), in);
        byte[] data = new byte[6];
        int read = decrypted.read(data);
        decrypted.close();

        assertArrayEquals("neoshare".getBytes("UTF-8"), header.getMagic());
        assertEquals("pixels", new String(data, 0, read, "UTF-8"));
    }

    @Test
    public void aFileShorterThanTheHeaderIsNoEncryptedPicture() throws Exception {
        File file = folder.newFile("plain.jpg");
        OutputStream out = new FileOutputStream(file);
        out.write(new byte[] {(byte) 0xff, (byte) 0xd8});
        out.close();

        FileHeader header = new FileHeader();
        header.readHeader(new FileInputStream(file)).close();

        assertEquals(0, header.getMagic().length);
    }
}
