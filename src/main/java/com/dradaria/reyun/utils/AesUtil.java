/*
 * Encrypts a string with AES through AesCipher in PKCS5 padding mode, after fitting both key and
 * IV to exactly 16 characters.
 */
package com.dradaria.reyun.utils;

import com.dradaria.reyun.utils.aes.PaddingMode;
import com.dradaria.reyun.utils.aes.AesCipher;

public class AesUtil {

	public static String encrypt(String key,String iv,String content)throws Exception {
		AesCipher	aesCipher = new AesCipher(PaddingMode.PKCS5Padding);
		return aesCipher.encryptString(padKey(key), padKey(iv), content);
	}

	/**
	 * Longer values are cut to 16 characters and shorter ones are right-padded with '0'. For
	 * example, "abc" gets the format "%013d" and becomes "abc" plus 13 zeros.
	 */
	private static String padKey(String key){
		String fkey = key;
		int klen = fkey.length();
		if(klen > 16){
			fkey = fkey.substring(0,16);
		}else if(klen < 16){
			String skey = "%0"+(16-klen)+"d";
			fkey += String.format(skey, 0);
		}	
		return fkey;
	}
}
