package cn.dradaria.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.MessageDigest;

/** Request signing: the parameters sorted behind the access key, hashed with the method the parameters name. */
@RunWith(RobolectricTestRunner.class)
public class SignatureUtilsTest {

    private static String expected(String algorithm, String base) throws Exception {
        return Base64.encodeToString(MessageDigest.getInstance(algorithm).digest(base.getBytes()), Base64.NO_WRAP);
    }

    @Test
    public void signsTheSortedParametersWithTheNamedMethod() throws Exception {
        String params = "q=cat&signature_method=SHA256&page=2";
        String base = "access_key=secret&page=2&q=cat&signature_method=SHA256";
        assertEquals(expected("SHA-256", base), SignatureUtils.sign(params, "secret"));
        // same parameters in another order sign the same
        assertEquals(SignatureUtils.sign(params, "secret"), SignatureUtils.sign("page=2&signature_method=SHA256&q=cat", "secret"));
        assertEquals(expected("SHA-1", "access_key=k&a=1&signature_method=SHA1"),
                SignatureUtils.sign("signature_method=SHA1&a=1", "k"));
        assertEquals(expected("SHA-512", "access_key=k&a=1&signature_method=SHA512"),
                SignatureUtils.sign("signature_method=SHA512&a=1", "k"));
    }

    @Test
    public void signsWhenTheMethodIsTheLastParameter() throws Exception {
        assertEquals(expected("SHA-1", "access_key=k&a=1&signature_method=SHA1"),
                SignatureUtils.sign("a=1&signature_method=SHA1", "k"));
    }

    @Test
    public void unknownMethodOrMissingInputGivesNoSignature() {
        assertNull(SignatureUtils.sign("signature_method=MD5&a=1", "k"));
        assertNull(SignatureUtils.sign(null, "k"));
        assertNull(SignatureUtils.sign("signature_method=SHA1&a=1", null));
    }
}
