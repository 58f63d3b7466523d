/*
 * Implements a JCE cipher that moves every byte by a fixed shift. engineInit must run first,
 * because it sets the shift that every update and final call adds. All update and final forms end
 * in the loop of the five-argument engineUpdate, and nothing is buffered between calls.
 */
package com.example.jce.cipher;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.Cipher;

/**
 * Caesar cipher over bytes: encryption adds the key's shift to each byte, decryption subtracts
 * it, both modulo 256. It has no modes, padding, IV or parameters.
 */
public class CaesarCipher extends CipherSpi {

	/**
	 * Signed amount added to each byte. It is negated for decryption, so one loop serves both
	 * directions.
	 */
	private int mShift;

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		byte[] encoded = key.getEncoded();
		// Any Key whose algorithm is "Caesar" and whose encoding is exactly one byte is accepted,
		// not only CaesarKey.
		if (!"Caesar".equals(key.getAlgorithm()) || encoded == null || encoded.length != 1) {
			throw new InvalidKeyException("Caesar key with one byte expected");
		}
		// Every opmode other than ENCRYPT_MODE subtracts. Example: key byte 3 turns input 0xFE
		// into (byte)(-2 + 3) = 0x01, and decrypting turns 0x01 into (byte)(1 - 3) = 0xFE.
		// Negating -128 gives int 128, and the byte cast in the loop still wraps it modulo 256.
		mShift = opmode == Cipher.ENCRYPT_MODE ? encoded[0] : -encoded[0];
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException {
		// Parameters are ignored; only the key matters.
		engineInit(opmode, key, random);
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException {
		engineInit(opmode, key, random);
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		byte[] output = new byte[inputLen];
		engineUpdate(input, inputOffset, inputLen, output, 0);
		return output;
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output,
			int outputOffset) {
		// Each input byte yields exactly one output byte, so the caller must provide room for
		// inputLen bytes from outputOffset.
		for (int i = 0; i < inputLen; i++) {
			output[outputOffset + i] = (byte) (input[inputOffset + i] + mShift);
		}
		return inputLen;
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) {
		return engineUpdate(input, inputOffset, inputLen);
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output,
			int outputOffset) {
		return engineUpdate(input, inputOffset, inputLen, output, outputOffset);
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		return inputLen;
	}

	@Override
	protected int engineGetBlockSize() {
		// 0 tells the JCE that this is not a block cipher, which fits the one-byte-in,
		// one-byte-out loop.
		return 0;
	}

	@Override
	protected byte[] engineGetIV() {
		return null;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		return null;
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		throw new NoSuchAlgorithmException("Caesar has no modes");
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		throw new NoSuchPaddingException("Caesar has no padding");
	}
}
