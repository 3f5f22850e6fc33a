/*
 * Wraps an output stream so that each written byte updates an MD5 digest and a byte counter.
 */
package tk.beldavio.ical.processor.hashing;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashingOutputStream extends DigestOutputStream {

	private long count = 0;
	
	public HashingOutputStream(OutputStream out) throws NoSuchAlgorithmException {
		super(out, MessageDigest.getInstance("MD5"));
	}
	
	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		// The superclass updates the digest and forwards the bytes. The counter adds count even if
		// digesting has been switched off.
		super.write(buffer, offset, count);
		this.count += count;
	}
	
	@Override
	public void write(int oneByte) throws IOException {
		super.write(oneByte);
		count++;
	}

	public long getCount(){
		return count;
	}
	
	public String getHexDigest(){
		// digest() resets the MessageDigest, so a second call covers only bytes written after the
		// first. Leading zero nibbles are dropped from the hex string.
		BigInteger bi = new BigInteger(1, getMessageDigest().digest());
		return bi.toString(16);
	}

}
