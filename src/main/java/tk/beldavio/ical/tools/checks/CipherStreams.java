/*
 * Builds encrypting and decrypting stream wrappers whose data starts with a plain header of the
 * 16-byte salt and the 16-byte IV, followed by AES-CBC ciphertext. decryptStream reads that header
 * in the same order that encryptStream writes it and rederives the key, so only the password has
 * to be supplied. On any failure during setup, the passed stream is closed before the exception is
 * rethrown.
 */
package tk.beldavio.ical.tools.checks;

import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;

import tk.beldavio.android.utils.IoUtils;

public class CipherStreams
{
	public static CipherOutputStream encryptStream(String password, OutputStream stream) throws IOException,
			InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException {
		try {
			Pair<Key, byte[]> deriveNewKeyResult = AesCrypto.deriveNewKey(password);
			Pair<Cipher, byte[]> cipherPair = AesCrypto.createEncryptCipher(deriveNewKeyResult.first);

			// Write salt
			stream.write(deriveNewKeyResult.second);
			// Write IV
			stream.write(cipherPair.second);

			// The returned stream must be closed so that the final padded block is written.
			return new CipherOutputStream(stream, cipherPair.first);
		} catch (Exception e) {
			IoUtils.closeQuietly(stream);
			throw e;
		}
	}

	public static CipherInputStream decryptStream(String password,
												  InputStream stream) throws IOException, InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
		try {
			// Read salt
			byte[] salt = new byte[AesCrypto.SALT_LENGTH];
			readFully(stream, salt);

			// Read IV
			byte[] iv = new byte[AesCrypto.ALIGNMENT_LENGTH];
			readFully(stream, iv);

			Key newKey = AesCrypto.deriveKey(password, salt);
			Cipher decryptCipher = AesCrypto.createDecryptCipher(newKey, iv);
			// The password is not checked here; a wrong one shows up only when the ciphertext is
			// read.
			return new CipherInputStream(stream, decryptCipher);
		} catch (Exception e) {
			IoUtils.closeQuietly(stream);
			throw e;
		}
	}

	/**
	 * Loops because read may return fewer bytes than asked, for example 10 and then 6 for a
	 * 16-byte salt; reaching the end of the stream before the buffer is full throws IOException.
	 */
	private static void readFully(InputStream stream, byte[] buffer) throws IOException {
		int offset = 0;
		while (offset < buffer.length) {
			int count = stream.read(buffer, offset, buffer.length - offset);
			if (count < 0) {
				throw new IOException("Unexpected end of stream");
			}
			offset += count;
		}
	}
}
