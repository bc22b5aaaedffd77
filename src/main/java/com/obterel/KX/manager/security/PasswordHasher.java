/*
 * Turns clear-text passwords into prefixed hash strings and checks a password against such a
 * stored string. hash chooses the scheme from DEFAULT_PREFIX, which is the SHA-2 prefix, so it
 * normally returns the SHA-256 form. verify chooses the scheme from the stored string's own
 * prefix: "MD5:" values go to Jetty's Credential, and "SHA2:" values are compared by hashing the
 * password again.
 */
package com.obterel.KX.manager.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.util.encoders.Hex;
import org.eclipse.jetty.util.security.Credential;

/**
 * Static methods wrapper for SHA-2 and MD5 hash
 * 
 *
 */
public class PasswordHasher {
	public static final String MD5_PREFIX = "MD5:";
	public static final String SHA2_PREFIX = "SHA2:";
	public static final String DEFAULT_PREFIX = SHA2_PREFIX;

	public static String hash(String clearText) {
		if (DEFAULT_PREFIX.equals(MD5_PREFIX)) {
			return md5Hash(clearText);
		} else if (DEFAULT_PREFIX.equals(SHA2_PREFIX)) {
			try {
				return sha256Hash(clearText);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		// Reached only when the SHA-256 digest cannot be obtained, so the result is then an MD5
		// credential.
		return md5Hash(clearText);
	}

	public static String md5Hash(String clearText) {
		return Credential.MD5.digest(clearText);
	}

	public static String sha256Hash(String clearText) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		byte[] bytes = md.digest(clearText.getBytes(StandardCharsets.UTF_8));
		String hashedPassword = new String(Hex.encode(bytes));
		// The 32-byte digest becomes 64 hex characters, so a stored value is 69 characters long
		// including the "SHA2:" prefix.
		return SHA2_PREFIX + hashedPassword;
	}

	public static boolean verify(String credential, String password) {
		if (credential.startsWith(MD5_PREFIX)) {
			Credential c = Credential.getCredential(credential);
			if (c.check(password)) return true;
			else return false;
		} else if (credential.startsWith(SHA2_PREFIX)) {
			String hashedPassword = "";
			try {
				hashedPassword = sha256Hash(password);
				// The whole string is compared, prefix included, so the stored value must match
				// sha256Hash output exactly.
				if (hashedPassword.equals(credential)) return true;
				else return false;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return false;
			}
		}

		// A stored string with neither prefix never verifies.
		return false;
	}
}
