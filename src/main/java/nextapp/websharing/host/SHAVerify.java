/*
 * Checks client credentials against hashes the client sends. testPassword hashes the password
 * followed by the host uid with SHA-256. testData computes an HMAC-SHA256 over the trimmed request
 * data, keyed by "HMAC:" plus password plus uid. Both turn strings into big-endian UTF-16 bytes
 * with no byte-order mark and compare Base64 text, so the client must encode the same way.
 */
package nextapp.websharing.host;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import nextapp.websharing.util.Base64;

public class SHAVerify {
	private static final boolean DEBUG = false;
	private static final String UTF_16 = "UTF-16";
	
	/**
	 * Java's UTF-16 encoder starts its output with a two-byte byte-order mark, and these two bytes
	 * are dropped. If the mark begins with 0xFF the units are little-endian, so each byte pair is
	 * swapped into big-endian order. "A" encodes as FE FF 00 41 and comes back as 00 41.
	 */
	private static byte[] getUnicodeBigUnmarkedBytes(String s) throws UnsupportedEncodingException {
		byte[] bytes = s.getBytes(UTF_16);
		// An empty string encodes to no bytes and no mark.
		if (bytes.length == 0) {
			return bytes;
		}
		byte[] unmarked = new byte[bytes.length - 2];
		System.arraycopy(bytes, 2, unmarked, 0, unmarked.length);
		boolean reversed = bytes[0] == (byte) 0xFF;
		if (reversed) {
			for (int i = 0; i < unmarked.length; i += 2) {
				byte b = unmarked[i];
				unmarked[i] = unmarked[i + 1]; 
				unmarked[i + 1] = b;
			}
			return unmarked;
		} else {
			return unmarked;
		}
	}
	
	public static boolean testPassword(Host host, String password, String authHash) throws HostException {
		try {
			String uidPass = password + host.getUid();
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			byte[] verifyHashBytes = messageDigest.digest(getUnicodeBigUnmarkedBytes(uidPass));
			String verifyHash = new String(Base64.encode(verifyHashBytes));
			
			return verifyHash.equals(authHash);
		} catch (NoSuchAlgorithmException ex) {
			throw new HostException("SHA-256 not supported.", ex);
		} catch (UnsupportedEncodingException ex) {
			throw new HostException(UTF_16 + " not supported.", ex);
		}
	}
	
	public static boolean testData(Host host, String password, String authHash, String authData) throws HostException {
		// With hash verification turned off in Configuration, any data passes and nothing is
		// computed.
		if (!host.getConfiguration().isHashVerificationEnabled()) {
			return true;
		}
		
		try {
			String key = "HMAC:" + password + host.getUid();
			SecretKeySpec keySpec = new SecretKeySpec(getUnicodeBigUnmarkedBytes(key), "HmacSHA256");
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(keySpec);
			
			// Trimming means leading or trailing whitespace in the data does not change the
			// result.
			byte[] verifyHashBytes = mac.doFinal(getUnicodeBigUnmarkedBytes(authData.trim()));
			String verifyHash = new String(Base64.encode(verifyHashBytes));
			
			return authHash.equals(verifyHash);
		} catch (InvalidKeyException ex) {
			throw new HostException("Invalid key.", ex);
		} catch (NoSuchAlgorithmException ex) {
			throw new HostException("SHA-256 not supported.", ex);
		} catch (UnsupportedEncodingException ex) {
			throw new HostException(UTF_16 + " not supported.", ex);
		}
	}
}
