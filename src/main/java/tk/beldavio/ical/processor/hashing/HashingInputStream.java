/*
 * Computes an MD5 hex digest of an input stream while reporting progress. The digest covers every
 * byte read through this stream since it was constructed, including bytes read before
 * computeDigest.
 */
package tk.beldavio.ical.processor.hashing;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import tk.beldavio.ical.processor.ProgressCallback;
import tk.beldavio.ical.processor.ProgressTracker;

public class HashingInputStream extends DigestInputStream {

	public HashingInputStream(InputStream in) throws NoSuchAlgorithmException {
		super(in, MessageDigest
				.getInstance("MD5"));
	}

	public String computeDigest(ProgressCallback progress, long total) throws IOException {
		ProgressTracker tracker = new ProgressTracker(progress);
		tracker.setTotal(total);
		
		byte[] buffer = new byte[1024];
		int read;
		// Drains the stream and stops at end of stream (-1) or a zero-length read. Each chunk
		// advances the tracker toward total.
		while((read = read(buffer)) > 0){
			tracker.advance(read);
		}
		
		// Signum 1 keeps the value positive. toString(16) drops leading zeros, so a digest
		// starting with byte 0x0f yields a string starting with "f".
		BigInteger bi = new BigInteger(1, getMessageDigest().digest());
		return bi.toString(16);
	}

}
