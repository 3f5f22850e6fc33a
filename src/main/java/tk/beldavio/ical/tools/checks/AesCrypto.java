/*
 * Password-based AES helpers: a 128-bit key is derived from a password and salt with
 * PBKDF2-HMAC-SHA1 at 1000 iterations, and messages are encrypted with AES/CBC/PKCS5Padding under
 * a random 16-byte IV. encrypt returns Base64 of the IV followed by the ciphertext, and decrypt
 * splits that layout again with the same key. deriveNewKey draws a fresh salt and returns it with
 * the key, and the caller must keep that salt so deriveKey can rebuild the same key.
 */
package tk.beldavio.ical.tools.checks;

import android.annotation.SuppressLint;
import android.util.Base64;
import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressLint("TrulyRandom")
public class AesCrypto
{
	/**
	 * Salt size in bytes; stream headers written by CipherStreams start with exactly this many
	 * salt bytes.
	 */
	public static final int SALT_LENGTH = 16;
	public static final int ALIGNMENT_LENGTH = 16;

	public static Key deriveKey(String password, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		// Key length is given in bits, so 128 yields a 16-byte AES-128 key, and the same password
		// and salt always give the same bytes.
		KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 1000, 128);
		SecretKey tmp = factory.generateSecret(spec);
		// The PBKDF2 result is rewrapped so that Cipher accepts it as an AES key.
		return new SecretKeySpec(tmp.getEncoded(), "AES");
	}

	public static String decrypt(Key key,
								 String base64OfEncrypted) throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// These flags must match encrypt, which writes no '=' padding and no line breaks.
		byte[] encryptedMsg = Base64.decode(base64OfEncrypted, Base64.NO_PADDING | Base64.NO_WRAP);

		// Extract IV.
		byte[] iv = new byte[ALIGNMENT_LENGTH];
		// Everything after the first 16 bytes is ciphertext; input that decodes to fewer than 16
		// bytes gives a negative size and throws NegativeArraySizeException.
		byte[] messageWithoutIv = new byte[encryptedMsg.length - iv.length];

		System.arraycopy(encryptedMsg, 0, iv, 0, iv.length);
		System.arraycopy(encryptedMsg, iv.length, messageWithoutIv, 0, messageWithoutIv.length);

		// Decrypt the message, given derived key and initialization vector.
		Cipher cipher = createDecryptCipher(key, iv);
		// A wrong key normally fails the PKCS5 padding check here with BadPaddingException, though
		// it can also yield garbage text.
		return new String(cipher.doFinal(messageWithoutIv), "UTF-8");
	}

	public static String encrypt(Key key,
								 String msg) throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] cleartext = msg.getBytes("UTF-8");
		Pair<Cipher, byte[]> cipherPair = createEncryptCipher(key);
		byte[] encrypted = cipherPair.first.doFinal(cleartext);

		// Prepend IV
		byte[] encryptedMsg = new byte[encrypted.length + cipherPair.second.length];
		int count = 0;
		System.arraycopy(cipherPair.second, 0, encryptedMsg, count, cipherPair.second.length);
		count += cipherPair.second.length;
		System.arraycopy(encrypted, 0, encryptedMsg, count, encrypted.length);

		return Base64.encodeToString(encryptedMsg, Base64.NO_PADDING | Base64.NO_WRAP);
	}

	public static Pair<Key, byte[]> deriveNewKey(String password) throws NoSuchAlgorithmException,
			InvalidKeySpecException {
		// Generate a 128-bit salt using a CSPRNG.
		SecureRandom rand = new SecureRandom();
		byte[] salt = rand.generateSeed(SALT_LENGTH);

		// Derive a key from the password.
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		KeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, 1000, 128);
		SecretKey tmp = factory.generateSecret(keySpec);
		SecretKey secretKey = new SecretKeySpec(tmp.getEncoded(), "AES");

		// The salt is returned with the key because deriveKey needs it to reproduce the key from
		// the password.
		return new Pair<Key, byte[]>(secretKey, salt);
	}

	public static Cipher createDecryptCipher(Key key,
											 byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
		return cipher;
	}

	public static Pair<Cipher, byte[]> createEncryptCipher(Key key) throws InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		// Generate a 16-byte IV using a CSPRNG.
		SecureRandom rand = new SecureRandom();
		byte[] iv = rand.generateSeed(ALIGNMENT_LENGTH);

		// Set up the cipher for encryption.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		// The IV is returned with the cipher because decryption needs it and it is not part of the
		// ciphertext.
		return new Pair<Cipher, byte[]>(cipher, iv);
	}
}
