/*
 * Converts between byte arrays and lowercase hexadecimal strings; both methods return null for
 * null input.
 */
package cn.dradaria.accountsdk.http.util;

abstract class Hex
{
    private static final char[] HEX_CHAR_TABLE = "0123456789abcdef".toCharArray();

    /**
     * convert hex string to bin array
     * @param sourceStr hex string
     * @return binary data
     */
    public static byte [] hex2bin(String sourceStr){
        if(sourceStr == null){
            return null;
        }
        else{
            byte[] tempByte = new byte[sourceStr.length()/2];
            int j = 0;
            for(int i=0;i< tempByte.length; i++){
                // Each pair of characters forms one byte, high nibble first, so "1f" gives 0x1F.
                // An odd trailing character is ignored because the array length is length/2.
                tempByte[i] = (byte) ((byte)(Character.digit(sourceStr.charAt(j),16) & 0x0F) << 4 | (byte)(Character.digit(sourceStr.charAt(j+1), 16) & 0x0F));
                j=j+2;
            }
            return tempByte;
        }
    }

    /**
     * convert bin array to hex string
     * @param sourceByte binary data
     * @return hex string,lower
     */
    public static String bin2hex(byte[] sourceByte) {
        if (sourceByte != null) {
            StringBuilder sb = new StringBuilder(sourceByte.length * 2);
            for (byte b : sourceByte) {
                // Masking drops the sign, so a byte of -1 (0xFF) indexes the table at 15 twice and
                // yields "ff".
                sb.append(HEX_CHAR_TABLE[(b & 0xf0) >> 4]);
                sb.append(HEX_CHAR_TABLE[b & 0x0f]);
            }
            return sb.toString();
        }
        else{
            return null;
        }
    }
}
