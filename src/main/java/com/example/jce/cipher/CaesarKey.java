/*
 * Immutable one-byte secret key whose "Caesar" algorithm name and single encoded byte are exactly
 * what CaesarCipher.engineInit checks.
 */
package com.example.jce.cipher;

import javax.crypto.SecretKey;

/**
 * The key of the Caesar cipher: the shift added to each byte.
 */
public class CaesarKey implements SecretKey {

	private static final long serialVersionUID = 1L;

	private final byte mShift;

	public CaesarKey(byte shift) {
		mShift = shift;
	}

	@Override
	public String getAlgorithm() {
		return "Caesar";
	}

	@Override
	public String getFormat() {
		return "RAW";
	}

	/**
	 * One byte: the shift.
	 */
	@Override
	public byte[] getEncoded() {
		// A fresh array on each call, so callers cannot change the stored shift.
		return new byte[] { mShift };
	}
}
