/*
 * AES form of the abstract CBC cipher, with a fixed block size of 128, forwarding encryption to
 * the shared doEncrypt routine.
 */
package com.dradaria.reyun.utils.aes;

public class AesCipher extends AbstractCipher {

	public AesCipher(PaddingMode paddingMode) {
		super(128,paddingMode);

	}
	
	@Override
	public byte[] encrypt(byte[] key, byte[] iv, byte[] data) {
		return doEncrypt(CryptoMode.AES,key, iv, data);
	}


}
