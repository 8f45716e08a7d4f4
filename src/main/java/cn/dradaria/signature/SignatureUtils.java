/*
 * Computes a request signature from a query-style parameter string and an access key. sign reads
 * the signature_method value to choose SHA-1, SHA-256 or SHA-512, buildSignatureBase sorts the
 * "&"-separated pairs and puts the key first, and the chosen digest is Base64-encoded without line
 * breaks. The three MessageDigest instances are shared static state created once, which is why
 * sign is synchronized.
 */
package cn.dradaria.signature;

import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.util.Arrays;

public class SignatureUtils {
	
	private static boolean debugEnabled=false;
	
	private static MessageDigest sha1Digest = null;
	private static MessageDigest sha256Digest = null;
	private static MessageDigest sha512Digest = null;
	
    static {
        try {
            // The standard provider name "SHA" selects SHA-1.
            sha1Digest = MessageDigest.getInstance("SHA");
            sha256Digest = MessageDigest.getInstance("SHA-256");
            sha512Digest = MessageDigest.getInstance("SHA-512");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public static synchronized String sign(String paramsString, String accKey) {

		if (paramsString == null || accKey == null) {
			return null;
		}
		String ret = null;

		// Uses the first occurrence of the text, and the value runs to the next "&" or to the end.
		// For example, "b=2&signature_method=SHA256&a=1" yields "SHA256", while "MD5" or lowercase
		// "sha256" matches no branch and null is returned.
		int start = paramsString.indexOf("signature_method");
		if (start < 0) {
			return null;
		}
		int end = paramsString.indexOf("&", start);
		if (end < 0) {
			end = paramsString.length();
		}
		String signMehod = paramsString.substring(start + "signature_method=".length(), end);

		if (signMehod.equals("SHA1")) {
			ret = signWithSha1(paramsString, accKey);
		} else if (signMehod.equals("SHA256")) {
			ret = signWithSha256(paramsString, accKey);
		}else if (signMehod.equals("SHA512")) {
			ret = signWithSha512(paramsString, accKey);
		}

		return ret;
	}

	private static String signWithSha1(String paramsString, String accKey) {

        String str = buildSignatureBase(paramsString, accKey);
		if(debugEnabled){
		    Log.d("SignDebug",str);
		}
        // digest() below also resets the shared instance, so the next call starts clean;
        // synchronized on sign keeps calls from interleaving update and digest.
        sha1Digest.update(str.getBytes());


		String ret = null;
        ret = Base64.encodeToString(sha1Digest.digest(),android.util.Base64.NO_WRAP);

		return ret;
	}

	private static String signWithSha256(String paramsString, String accKey) {

        String str = buildSignatureBase(paramsString, accKey);
        if(debugEnabled){
            Log.d("SignDebug",str);
        }

        sha256Digest.update(str.getBytes());

		String ret = null;
        ret = Base64.encodeToString(sha256Digest.digest(),android.util.Base64.NO_WRAP);

		return ret;
	}

    private static String signWithSha512(String paramsString, String accKey) {
        String str = buildSignatureBase(paramsString, accKey);

        if(debugEnabled){
            Log.d("SignDebug",str);
        }


        sha512Digest.update(str.getBytes());

        String ret = null;
        ret = Base64.encodeToString(sha512Digest.digest(),android.util.Base64.NO_WRAP);

        return ret;
    }
		
	// Builds "access_key=<key>" followed by the sorted "&"-separated parameters.
	private static String buildSignatureBase(String paramsString, String accKey){

	       StringBuffer baseStr = new StringBuffer();
	        String[] array = paramsString.split("&");

			if(debugEnabled){
				Log.d("SignDebug", "Split results:\n");
				for (int i = 0; i < array.length; i++) {
					Log.d("SignDebug", array[i]);
				}
			}

	        // Whole pairs are sorted in plain String order, so parameter order does not matter:
	        // "b=2&a=1" and "a=1&b=2" both give "access_key=K&a=1&b=2". The signature_method pair
	        // is sorted like any other.
	        Arrays.sort(array);

	        if (debugEnabled) {
	            System.out.print("sort results:\n");
	            
	            for (int i = 0;i < array.length;i++){
	                Log.d("SignDebug", array[i]);
	            }
	        }

	        // The key always comes first and is not part of the sort.
	        baseStr.append("access_key="+accKey);
	        
	        for (int i = 0;i < array.length;i++){
	             baseStr.append("&");
	             baseStr.append(array[i]);
	        }

      return baseStr.toString();
	}
}
