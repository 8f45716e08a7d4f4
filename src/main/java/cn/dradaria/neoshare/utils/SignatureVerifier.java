/*
 * Verifies SHA256withRSA signatures over UTF-8 content. The public key is given as hex of an
 * X.509-encoded key. The signature comes as hex in verifySignature, which converts it and
 * delegates, or as raw bytes in verifyWithKey. Each checked crypto exception is printed and turned
 * into a false result.
 */
package cn.dradaria.neoshare.utils;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class SignatureVerifier {
    private static final String TAG = SignatureVerifier.class.getSimpleName();

    public static boolean verifySignature(String publicKeyHex, String content, String signature) {
        NeoLog.debug(TAG, "content:" + content);
        NeoLog.debug(TAG, "signature:" + signature);

        byte[] signatureBytes = HexUtil.hexToBytes(signature);
        return verifyWithKey(publicKeyHex, content, signatureBytes);
    }

    /**
     * Returns false when the key bytes do not parse as an X.509 RSA public key or when the
     * signature does not match.
     */
    public static boolean verifyWithKey(String publicKeyHex, String content, byte[] signature) {
        byte[] publicKeyBytes = HexUtil.hexToBytes(publicKeyHex);

        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(publicKey);
            // The content is encoded as UTF-8, so verification succeeds only if the signer signed
            // those exact bytes.
            sig.update(content.getBytes(Charset.forName("UTF-8")));
            return sig.verify(signature);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        }
        return false;
    }
}
