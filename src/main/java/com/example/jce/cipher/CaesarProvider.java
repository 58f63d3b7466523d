/*
 * Registers the "Caesar" KeyGenerator and Cipher names, so getInstance lookups through this
 * provider map to the two implementing class names.
 */
package com.example.jce.cipher;

import java.security.Provider;

/**
 * Provides the Caesar KeyGenerator and Cipher to the JCE.
 */
public class CaesarProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public CaesarProvider() {
		super("Caesar", 1.0, "Caesar cipher: KeyGenerator and Cipher");
		put("KeyGenerator.Caesar", CaesarKeyGenerator.class.getName());
		put("Cipher.Caesar", CaesarCipher.class.getName());
	}
}
