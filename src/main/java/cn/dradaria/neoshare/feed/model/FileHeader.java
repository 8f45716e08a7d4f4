package cn.dradaria.neoshare.feed.model;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The 64-byte header in front of a photo file that is kept AES-encrypted: the magic "neoshare"
 * (8 bytes), the AES key (32 bytes) and the IV (16 bytes), then reserved bytes. The encrypted image
 * follows the header.
 */
public class FileHeader {

    public static final int LENGTH = 64;

    private byte[] magic = new byte[0];
    private byte[] secretKey = new byte[0];
    private byte[] secureRandom = new byte[0];

    /**
     * Reads the header from the start of the stream and returns the stream, positioned after the
     * header. A file shorter than a header leaves the fields empty.
     */
    public FileInputStream readHeader(FileInputStream in) throws IOException {
        byte[] header = new byte[LENGTH];
        int read = 0;
        while (read < LENGTH) {
            int count = in.read(header, read, LENGTH - read);
            if (count < 0) {
                return in;
            }
            read += count;
        }
        magic = Arrays.copyOfRange(header, 0, 8);
        secretKey = Arrays.copyOfRange(header, 8, 40);
        secureRandom = Arrays.copyOfRange(header, 40, 56);
        return in;
    }

    public byte[] getMagic() {
        return magic;
    }

    public byte[] getSecretKey() {
        return secretKey;
    }

    public byte[] getSecureRandom() {
        return secureRandom;
    }

    @Override
    public String toString() {
        return "FileHeader{magic=" + new String(magic) + ", key=" + secretKey.length + " bytes, iv="
                + secureRandom.length + " bytes}";
    }
}
