/*
 * Decrypts Base64 text with AES, using the raw bytes of the key string as the key, and returns the
 * plaintext as UTF-8. decryptBytes builds a new cipher on every call and yields null when decoding
 * or decryption throws.
 */
package com.solridor.wifi.password;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Decryptor
{
	Cipher cipher = null;

	private SecretKeySpec keySpec = null;
	private byte[] keyBytes = null;

	public Decryptor(String key) throws IllegalArgumentException
	{
		this.keyBytes = key.getBytes();
	}

	public String decrypt(String input)
	{
		return new String(this.decryptBytes(input), Charset.forName("UTF-8"));
	}

	protected byte[] decryptBytes(String input)
	{
		byte[] result = null;

		try
		{
			cipher = Cipher.getInstance("AES");
			keySpec = new SecretKeySpec(keyBytes, "AES");
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
			// The input is Base64-decoded first, and then the whole buffer is decrypted in a
			// single doFinal call.
			result = cipher.doFinal(Base64.decode(input.getBytes(), Base64.DEFAULT));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = null;
		}

		return result;
	}
}
