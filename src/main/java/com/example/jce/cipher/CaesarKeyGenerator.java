/*
 * Supplies Caesar cipher keys through the JCE key generator interface; init only stores a
 * randomness source, parameter specs are rejected, and generation wraps one random byte in a
 * CaesarKey.
 */
package com.example.jce.cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public class CaesarKeyGenerator extends KeyGeneratorSpi {

	SecureRandom mRandomSource;

	@Override
	public void engineInit(SecureRandom random) {
		mRandomSource = random;

	}

	@Override
	public void engineInit(AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidAlgorithmParameterException {
		throw new InvalidAlgorithmParameterException(
				"No parameters supported in this class");
	}

	@Override
	public SecretKey engineGenerateKey() {
		// Covers key generation when no init method was called first.
		if (mRandomSource == null) {
			mRandomSource = new SecureRandom();
		}
		// The byte cast keeps only the low eight bits, so 300 becomes 44.
		return new CaesarKey((byte) Math.abs(mRandomSource.nextInt()));
	}

	@Override
	protected void engineInit(int keysize, SecureRandom random) {
		// Ignore keysize; only the source of randomness is used
		engineInit(random);
	}
}
