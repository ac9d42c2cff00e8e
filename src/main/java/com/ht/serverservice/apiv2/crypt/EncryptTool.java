/*
 * Encrypts and decrypts the text of the v2 envelope and of the .accounts file. The key is the
 * SHA-256 digest of the password; each call to encrypt draws a new IV for AES/CBC and puts it in
 * front of the cipher text. The result is URL-safe Base64, so it survives the URL decoding of a
 * server reply and is written on one line. Every failure throws Apiv2Exception(ENCRYPTION).
 */
package com.ht.serverservice.apiv2.crypt;

import com.ht.serverservice.apiv2.param.Apiv2Exception;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptTool {

	private static final String TRANSFORMATION	= "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH			= 16;

	public static String encrypt(String text, String password) throws Apiv2Exception {
		try {
			byte[] iv 					= new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher 				= Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key(password), new IvParameterSpec(iv));
			byte[] crypted 				= cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			byte[] out 					= Arrays.copyOf(iv, IV_LENGTH + crypted.length);
			System.arraycopy(crypted, 0, out, IV_LENGTH, crypted.length);
			return Base64.getUrlEncoder().encodeToString(out);
		} catch (Exception e) {
			throw new Apiv2Exception(Apiv2Exception.BasicType.ENCRYPTION, e);
		}
	}

	public static String decrypt(String text, String password) throws Apiv2Exception {
		try {
			byte[] in 					= Base64.getUrlDecoder().decode(text.trim());
			Cipher cipher 				= Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key(password), new IvParameterSpec(in, 0, IV_LENGTH));
			return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new Apiv2Exception(Apiv2Exception.BasicType.ENCRYPTION, e);
		}
	}

	private static SecretKeySpec key(String password) throws Exception {
		byte[] digest 					= MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(digest, "AES");
	}
}
