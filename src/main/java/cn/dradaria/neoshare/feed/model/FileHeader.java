package cn.dradaria.neoshare.feed.model;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The 64-byte header in front of an encrypted picture file: the magic "neoshare" (8 bytes), the
 * AES key (32 bytes) and the IV (16 bytes), then 8 unused bytes. The encrypted data follows it.
 */
public class FileHeader {
    private static final int LENGTH = 64;
    private static final int MAGIC_LENGTH = 8;
    private static final int KEY_LENGTH = 32;
    private static final int IV_LENGTH = 16;

    private byte[] magic = new byte[0];
    private byte[] secretKey = new byte[0];
    private byte[] secureRandom = new byte[0];

    /**
     * Reads the header from the start of the stream and hands the stream back, positioned at the
     * data. A file shorter than the header leaves the fields empty.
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
        magic = Arrays.copyOfRange(header, 0, MAGIC_LENGTH);
        secretKey = Arrays.copyOfRange(header, MAGIC_LENGTH, MAGIC_LENGTH + KEY_LENGTH);
        secureRandom = Arrays.copyOfRange(header, MAGIC_LENGTH + KEY_LENGTH, MAGIC_LENGTH + KEY_LENGTH + IV_LENGTH);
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
