/*
 * Compares Sha1.sha1 with the platform's SHA-1 on strings of set lengths built from a repeating
 * alphabet, plus one non-ASCII password. The reference digest is taken from the default-charset
 * bytes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;

import org.junit.Test;

/**
 * Sha1 against java.security.MessageDigest, around the 55, 56 and 64 byte padding edges.
 */
public class Sha1Test {

	@Test
	public void matchesMessageDigest() throws Exception {
		int lengths[] = {0, 3, 55, 56, 63, 64, 65, 120};
		for (int i = 0; i < lengths.length + 1; i++) {
			StringBuffer text = new StringBuffer();
			if (i == lengths.length) {
				text.append("p\u00e4ssw\u00f6rd");
			}
			// The length guard skips the filling on the last round, which has no entry in lengths.
			while (i < lengths.length && text.length() < lengths[i]) {
				text.append((char) ('a' + text.length() % 26));
			}
			byte digest[] = MessageDigest.getInstance("SHA-1").digest(text.toString().getBytes());
			StringBuffer hex = new StringBuffer();
			for (int j = 0; j < digest.length; j++) {
				// OR-ing with 0x100 always gives three hex digits, so substring(1) keeps the
				// leading zero of small bytes.
				hex.append(Integer.toHexString(0x100 | (digest[j] & 0xff)).substring(1));
			}
			assertEquals(text.toString(), hex.toString(), Sha1.sha1(text.toString()));
		}
	}
}
