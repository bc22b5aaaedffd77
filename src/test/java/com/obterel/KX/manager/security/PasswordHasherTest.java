package com.obterel.KX.manager.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PasswordHasherTest {
	@Test
	public void hashedPasswordVerifiesAndWrongOneDoesNot() {
		String stored = PasswordHasher.hash("secret");
		assertTrue(stored.startsWith(PasswordHasher.SHA2_PREFIX));
		assertTrue(PasswordHasher.verify(stored, "secret"));
		assertFalse(PasswordHasher.verify(stored, "Secret"));
		assertTrue(PasswordHasher.verify(PasswordHasher.md5Hash("secret"), "secret"));
	}
}
