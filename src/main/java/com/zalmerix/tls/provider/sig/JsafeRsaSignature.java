/*
 * Adapts a JSAFE_Signature object to the provider's Signature API for RSA with PKCS#1
 * block-type-01 padding. A name given to the constructor becomes an index that picks MD5, SHA1,
 * MD2 or no digest. Each init method then builds a JSAFE object for that digest and starts it for
 * signing or verifying. The signing flag routes update calls to the matching JSAFE update. sign
 * and verify finish that object, and library exceptions are rethrown as java.security exceptions
 * that keep only the message.
 */
package com.zalmerix.tls.provider.sig;

import COM.rsa.jsafe.JSAFE_InvalidParameterException;
import COM.rsa.jsafe.JSAFE_Signature;
import COM.rsa.jsafe.JSAFE_UnimplementedException;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.Signature;
import com.zalmerix.tls.provider.keys.JSafeRSAPrivateKey;
import com.zalmerix.tls.provider.keys.JSafeRSAPublicKey;
import com.zalmerix.tls.provider.keyfactory.RsaKeyFactory;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public final class JsafeRsaSignature extends Signature implements Cloneable {
	/**
	 * Set only by the init methods or the private constructor, so update, sign and verify need an
	 * init call first.
	 */
	private JSAFE_Signature jsafeSignature;
	private boolean         signing;
	/**
	 * 0 none, 1 MD5, 2 SHA1, 3 MD2; the same index picks the name from the array in initSign.
	 */
	private int             digestType = 0;

	public JsafeRsaSignature() {
		try {
			JSAFE_Signature.getInstance("NoDigest/RSA/PKCS1Block01Pad", "Java");
		}
		catch(JSAFE_UnimplementedException ex) {
		}
		catch (JSAFE_InvalidParameterException ex) {
		};
	}

	/**
	 * Used by clone to pair a JSAFE object with the current mode.
	 */
	private JsafeRsaSignature(JSAFE_Signature jsafeSignature, boolean signing) {
		this.jsafeSignature = jsafeSignature;
		this.signing = signing;
	}

	public JsafeRsaSignature(String hashName) {
		try {
			JSAFE_Signature.getInstance("NoDigest/RSA/PKCS1Block01Pad", "Java");
		}
		catch(JSAFE_UnimplementedException ex) {
		}
		catch (JSAFE_InvalidParameterException ex) {
		};

		// Tests run in order, so a name containing both MD5 and SHA picks MD5; a name matching
		// none keeps 0, meaning no digest.
		if (hashName.indexOf("MD5") >= 0) {
			digestType = 1;
		} else if (hashName.indexOf("SHA") >= 0) {
			digestType = 2;
		} else if (hashName.indexOf("MD2") >= 0) {
			digestType = 3;
		}

		signing = true;
	}

	public Object clone() throws CloneNotSupportedException {
		// The copy takes a clone of the JSAFE object along with the mode and the digest index.
		JsafeRsaSignature copy = new JsafeRsaSignature((JSAFE_Signature)jsafeSignature.clone(), signing);
		copy.digestType = digestType;
		return copy;
	}

	public void initSign(PrivateKey key, SecureRandom random) throws InvalidKeyException {
		try {
			JSafeRSAPrivateKey privateKey;
			if ((key instanceof JSafeRSAPrivateKey)) {
				privateKey = (JSafeRSAPrivateKey)key;
			} else if ((key instanceof RSAPrivateKey)) {
				RsaKeyFactory rkf = new RsaKeyFactory();
				// Keys of other RSAPrivateKey types are rebuilt from their encoded form through
				// RsaKeyFactory.
				privateKey = (JSafeRSAPrivateKey)rkf.generatePrivate(key.getEncoded(), null);
			} else {
				throw new InvalidKeyException(Resources.getMessage("97"));
			}

			// For example, digestType 2 gives "SHA1/RSA/PKCS1Block01Pad".
			jsafeSignature = JSAFE_Signature.getInstance(new String[] {"NoDigest", "MD5", "SHA1", "MD2"}[digestType] + "/RSA/PKCS1Block01Pad", "Java");
			jsafeSignature.signInit(privateKey.getJsafeKey(), random);
			signing = true;
		}
		catch(Exception ex) {
			// Every failure, including the unsupported-key case above, surfaces as
			// InvalidKeyException carrying the original message.
			throw new InvalidKeyException(ex.getMessage());
		}
	}

	public void initVerify(PublicKey key) throws InvalidKeyException {
		try {
			JSafeRSAPublicKey publicKey;
			if ((key instanceof JSafeRSAPublicKey)) {
				publicKey = (JSafeRSAPublicKey)key;
			} else if ((key instanceof RSAPublicKey)) {
				// Other RSAPublicKey types are rebuilt from modulus and public exponent.
				publicKey = new JSafeRSAPublicKey(((RSAPublicKey)key).getModulus(), ((RSAPublicKey)key).getPublicExponent());
			} else {
				throw new InvalidKeyException(Resources.getMessage("97"));
			}

			// Mirrors the name array in initSign; any other index falls back to no digest.
			switch (digestType) {
				case 1:
					jsafeSignature = JSAFE_Signature.getInstance("MD5/RSA/PKCS1Block01Pad", "Java");
					break;
				case 2:
					jsafeSignature = JSAFE_Signature.getInstance("SHA1/RSA/PKCS1Block01Pad", "Java");
					break;
				case 3:
					jsafeSignature = JSAFE_Signature.getInstance("MD2/RSA/PKCS1Block01Pad", "Java");
					break;
				default:
					jsafeSignature = JSAFE_Signature.getInstance("NoDigest/RSA/PKCS1Block01Pad", "Java");
			}

			jsafeSignature.verifyInit(publicKey.getJsafeKey(), null);
			signing = false;
		}
		catch(Exception ex) {
			throw new InvalidKeyException(ex.getMessage());
		}
	}

	public byte[] sign() throws SignatureException {
		try {
			return jsafeSignature.signFinal();
		}
		catch(Exception ex) {
			throw new SignatureException(ex.getMessage());
		}
	}

	public String toString() {
		return "";
	}

	public void update(byte b) throws SignatureException {
		update(new byte[]{b});
	}

	public void update(byte[] b) throws SignatureException {
		update(b, 0, b.length);
	}

	public void update(byte[] b, int startInd, int length) throws SignatureException {
		try {
			// The flag is set by the most recent init call.
			if (signing) {
				jsafeSignature.signUpdate(b, startInd, length);
			} else {
				jsafeSignature.verifyUpdate(b, startInd, length);
			}
		}
		catch(Exception ex) {
			throw new SignatureException(ex.getMessage());
		}
	}

	public boolean verify(byte[] s) throws SignatureException {
		try {
			// Checks all of s against the bytes fed in by update.
			return jsafeSignature.verifyFinal(s, 0, s.length);
		}
		catch(Exception ex) {
			throw new SignatureException(ex.getMessage());
		}
	}
}
