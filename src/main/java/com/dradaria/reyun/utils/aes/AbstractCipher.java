/*
 * Shared machinery for CBC-mode encryption. Subclasses fix the block size and implement encrypt,
 * typically by delegating to doEncrypt with their algorithm. doEncrypt wraps the raw key and IV
 * bytes in specs, gets a JCA Cipher named algorithm/CBC/padding from getCipher, and pads the input
 * itself when the mode is SpacePadding. encryptString converts its three strings with the platform
 * default charset, calls encrypt, and hands the result to AppLog.encode. Each checked JCA
 * exception is rethrown as the unchecked CryptoException.
 */
package com.dradaria.reyun.utils.aes;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
Base class for CBC-mode encryption
 */
public abstract class AbstractCipher {
 
	/**
	 * Block size as validated by the constructor; doEncrypt passes it unchanged to
	 * PaddingUtils.padToBlockSize.
	 */
	protected final int blockSize;
 
	protected final PaddingMode paddingMode;
 
	public AbstractCipher(int blockSize, PaddingMode paddingMode) {
 
		// Only sizes divisible by 64 are accepted: 128 passes, while 96 throws before any field is
		// assigned.
		if ((blockSize % 64) != 0)
			throw new CryptoException("The block size must be a multiple of 64.");
		this.blockSize = blockSize;
		this.paddingMode = paddingMode;
 
	}
 
	public abstract byte[] encrypt(byte[] key, byte[] iv, byte[] data);
 
	private Cipher getCipher(CryptoMode cryptoMode, CipherMode cipherMode) {
 
		// Only PKCS5Padding reaches the JCA transformation name. Every other mode, SpacePadding
		// included, maps to NoPadding, so the provider adds no padding in those cases.
		String paddingModeName = (this.paddingMode != PaddingMode.PKCS5Padding) ?
				PaddingMode.NoPadding.name() : // default to no padding
				paddingMode.name();
 
		String cipherName = cryptoMode.name() + "/" + cipherMode.name() + "/" + paddingModeName;
		try {
			return Cipher.getInstance(cipherName);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e);
		} catch (NoSuchPaddingException e) {
			throw new CryptoException(e);
		}
 
	}
 
	protected byte[] doEncrypt(CryptoMode cryptoMode, byte[] key, byte[] iv, byte[] data) {
		try {
			SecretKeySpec secretKey = new SecretKeySpec(key, cryptoMode.name());
			IvParameterSpec initializationVector = new IvParameterSpec(iv);
			Cipher cipher = getCipher(cryptoMode, CipherMode.CBC);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, initializationVector);
			// SpacePadding is applied here because the cipher was created with NoPadding. Other
			// modes pass the data to doFinal unchanged.
			return (paddingMode == PaddingMode.SpacePadding) ?
					cipher.doFinal(PaddingUtils.padToBlockSize(blockSize, data)) : cipher.doFinal(data);
		} catch (InvalidKeyException e) {
			throw new CryptoException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new CryptoException(e);
		} catch (IllegalBlockSizeException e) {
			throw new CryptoException(e);
		} catch (BadPaddingException e) {
			throw new CryptoException(e);
		}
	}
 
	public String encryptString(String key, String iv, String data) {
		return AppLog.encode(encrypt(key.getBytes(),iv.getBytes(),data.getBytes()));

	}
 
}
