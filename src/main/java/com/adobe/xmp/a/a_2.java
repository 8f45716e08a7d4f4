/*
 * Decodes standard Base64 text, given as bytes, into raw bytes. The static block builds the lookup
 * table b from the alphabet a, and decoding then packs every four 6-bit values into three bytes.
 */
package com.adobe.xmp.a;

public class a_2
{
    // Base64 alphabet
    private static byte[] a = { (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F',
        (byte) 'G', (byte) 'H', (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O',
        (byte) 'P', (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X',
        (byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f', (byte) 'g',
        (byte) 'h', (byte) 'i', (byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p',
        (byte) 'q', (byte) 'r', (byte) 's', (byte) 't', (byte) 'u', (byte) 'v', (byte) 'w', (byte) 'x', (byte) 'y',
        (byte) 'z', (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7',
        (byte) '8', (byte) '9', (byte) '+', (byte) '/' };

    // Decode table: -1 invalid, -2 whitespace, -3 padding '='
    private static byte[] b;

    static
    {
        // Filling the table with -1 first makes any byte not in the alphabet, and not marked
        // below, count as invalid.
        b = new byte[255];
        for (int i = 0; i < 255; i++)
        {
            a_2.b[i] = -1;
        }
        for (int i = 0; i < a_2.a.length; i++)
        {
            a_2.b[a_2.a[i]] = (byte) i;
        }
        a_2.b[9] = a_2.b[10] = a_2.b[13] = a_2.b[32] = -2;
        a_2.b[61] = -3;
    }

    public static final byte[] a(byte[] in)
        throws IllegalArgumentException
    {
        int pos = 0;
        for (int i = 0; i < in.length; i++)
        {
            // Valid 6-bit values are packed in place at the front of in, so the caller's array is
            // overwritten. Whitespace and '=' are skipped, and any other byte throws.
            byte decodeByte = a_2.b[in[i]];

            if (decodeByte >= 0)
            {
                in[pos++] = decodeByte;
            }
            else if (decodeByte == -1)
            {
                throw new IllegalArgumentException("Invalid base 64 string");
            }
        }

        while (pos > 0 && in[pos - 1] == -3)
        {
            pos--;
        }
        // Four 6-bit values make three bytes, so 4 values give 3 bytes and 3 leftover values give
        // 3*3/4 = 2.
        byte[] out = new byte[pos * 3 / 4];

        int inPos = 0;
        int outPos = 0;
        // This loop handles whole groups of four values. The one or two trailing bytes of a
        // partial group are produced below.
        for (; outPos < out.length - 2; inPos += 4, outPos += 3)
        {
            out[outPos] = (byte) ((in[inPos] << 2 & 255) | (in[(inPos + 1)] >>> 4 & 3));
            out[(outPos + 1)] = (byte) ((in[(inPos + 1)] << 4 & 255) | (in[(inPos + 2)] >>> 2 & 15));
            out[(outPos + 2)] = (byte) ((in[(inPos + 2)] << 6 & 255) | in[(inPos + 3)] & 63);
        }
        // A first trailing byte takes all 6 bits of one value and the top 2 bits of the next. A
        // second takes the low 4 bits of that next value and the top 4 of the third.
        if (outPos < out.length)
        {
            out[outPos] = (byte) ((in[inPos] << 2 & 255) | (in[(inPos + 1)] >>> 4 & 3));
        }
        outPos++;
        if (outPos < out.length)
        {
            inPos += 2;
            out[outPos] = (byte) ((in[(inPos - 1)] << 4 & 255) | (in[inPos] >>> 2 & 15));
        }
        return out;
    }
}
