package com.zalmerix.tls.session;

import com.zalmerix.locale.Resources;
import com.zalmerix.net.ssl.TrustManager;
import com.zalmerix.net.ssl.wrapper.CertificateCallbackTrustManager;
import com.zalmerix.security.cert.internal.x509.X509CertImpl;
import com.zalmerix.tls.keys.CipherSuiteRegistry;
import com.zalmerix.tls.provider.Cipher;
import com.zalmerix.tls.provider.KeyFactory;
import com.zalmerix.tls.provider.KeyPairGenerator;
import com.zalmerix.tls.provider.MessageDigest;
import com.zalmerix.tls.provider.Signature;
import com.zalmerix.tls.provider.spec.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * This holds the trusted certificates, the local certificate chains with their private keys
 * grouped by key type, two RSA key pairs split by modulus size, and the trust manager used for
 * chain checks. Each chain vector and its key vector must stay index-aligned, and every add and
 * remove below touches both at the same index.
 */
public final class CertificateChainStore implements Serializable {

	/**
	 * List of trusted certificates.
	 */
	private Vector certificates = new Vector();

	/**
	 * The trust manager implementing the verification policy of Certificate
	 * signatures.
	 */
	private TrustManager trustManager = new CertificateCallbackTrustManager();

	/**
	 * Optional data that can be used by the trust manager.
	 */
	private Object callbackData = null;

	/**
	 * List of RSA certificate chains. The element with index i in this vector
	 * corresponds to the key with index i in the rsaKeys vector.
	 */
	private Vector rsaChains = new Vector();

	/**
	 * List of DSA certificate chains. The element with index i in this vector
	 * corresponds to the key with index i in the dsaKeys vector.
	 */
	private Vector dsaChains = new Vector();

	/**
	 * List of EC certificate chains. The element with index i in this vector
	 * corresponds to the key with index i in the ecKeys vector.
	 */
	private Vector ecChains = new Vector();

	/**
	 * List of hybrid (RSA-signed EC) certificate chains. The element with index
	 * i in this vector corresponds to the key with index i in the hybridKeys
	 * vector.
	 */
	private Vector hybridChains = new Vector();

	/**
	 * RSA private keys, one for each entry of the rsaChains Vector.
	 */
	private Vector rsaKeys = new Vector();

	/**
	 * DSA private keys, one for each entry of the dsaChains Vector.
	 */
	private Vector dsaKeys = new Vector();

	/**
	 * EC private keys, one for each entry of the ecChains Vector.
	 */
	private Vector ecKeys = new Vector();

	/**
	 * Hybrid private keys, one for each entry of the hybridChains Vector.
	 */
	private Vector hybridKeys = new Vector();

	/**
	 * The stored RSA key pair with a modulus of at most 512 bits.
	 */
	private KeyPair shortKeyPair;

	/**
	 * The stored RSA key pair with a modulus of 513 to 1024 bits.
	 */
	private KeyPair longKeyPair;

	/**
	 * This guards creation of the static built-in root certificates, which are shared by all
	 * instances.
	 */
	private static Boolean lock = new Boolean(true);

	/**
	 * The built in EC root CA certificate.
	 */
	private static X509CertImpl ecRootCertificate = null;

	/**
	 * The built in RSA root CA certificate.
	 */
	private static X509CertImpl rsaRootCertificate = null;

	/**
	 * Check if a KeyPair is valid
	 * 
	 * @param publicKey
	 *            The public key to cross check with.
	 * @param privateKey
	 *            The private key to cross check with.
	 */
	public final boolean checkKeyPair(PublicKey publicKey, PrivateKey privateKey) throws KeyManagementException {
		byte[] testData = "Hello, Sample Java Toolkit developed by EXAMPLE".getBytes();
		// These bytes seed the generator. The EC branch also hashes them into its message, so its
		// signed data changes from call to call.
		byte[] seed = new StringBuffer("CT").append(System.currentTimeMillis()).toString().getBytes();
		SecureRandom sRandom = new SecureRandom(seed);

		try {
			String publicKeyAlg = publicKey.getAlgorithm();
			String privateKeyAlg = privateKey.getAlgorithm();
			// The public key name is matched by substring, and the private key name must match as
			// each branch requires. A mismatch returns false rather than throwing.
			if (publicKeyAlg.indexOf("RSA") >= 0) {
				if (!privateKeyAlg.equalsIgnoreCase("RSA")) {
					return false;
				}
				// If either RSA transformation is missing, the function reports false instead of
				// throwing.
				try {
					Cipher.getInstance("RSA/ECB/PKCS1Padding");
					Cipher.getInstance("RSA/ECB/NoPadding");
				} catch (NoSuchAlgorithmException e) {
					return false;
				}
				// NoPadding is used so that padBlock's own type 1 header is the only padding
				// applied. unpadBlock below removes it again.
				Cipher c1 = Cipher.getInstance("RSA/ECB/NoPadding");

				// This is the modulus length in whole bytes. For example, 1024 bits gives
				// (1024+7)/8 = 128, and 1023 bits also gives 128.
				int size = (((RSAPrivateKey) privateKey).getModulus().bitLength() + 7) / 8;
				byte[] in = padBlock(size, testData);
				// mode 1: encrypt with the private key
				c1.init(1, privateKey, sRandom);
				byte[] enc = c1.update(in, 0, in.length);

				Cipher c2 = Cipher.getInstance("RSA/ECB/NoPadding");
				// mode 2: decrypt with the public key
				c2.init(2, publicKey, sRandom);
				byte[] dec = c2.update(enc, 0, enc.length);
				dec = unpadBlock(dec);

				// The lengths are compared first, so an empty or short unpadded result fails here
				// before the byte loop runs.
				if (testData.length != dec.length) {
					return false;
				}
				for (int i = 0; i < testData.length; i++) {
					if (testData[i] != dec[i]) {
						return false;
					}
				}
			} else if (publicKeyAlg.indexOf("DSA") >= 0) {
				if (privateKeyAlg.indexOf("DSA") < 0) {
					return false;
				}

				// The signing test is meaningful only if both keys share the same g, p and q.
				BigInteger g_public = ((DSAPublicKey) publicKey).getParams().getG();
				BigInteger p_public = ((DSAPublicKey) publicKey).getParams().getP();
				BigInteger q_public = ((DSAPublicKey) publicKey).getParams().getQ();
				BigInteger g_private = ((DSAPrivateKey) privateKey).getParams().getG();
				BigInteger p_private = ((DSAPrivateKey) privateKey).getParams().getP();
				BigInteger q_private = ((DSAPrivateKey) privateKey).getParams().getQ();

				if (!g_public.equals(g_private))
					return false;

				if (!p_public.equals(p_private))
					return false;

				if (!q_public.equals(q_private))
					return false;

				if (!CipherSuiteRegistry.isSupportedAlgorithm("SHA1withDSA")) {
					return false;
				}

				MessageDigest dig = MessageDigest.getInstance("SHA");
				dig.update(testData);

				byte[] sigBlock = dig.digest();
				// RawDSA is given the SHA digest computed above, not the test message itself.
				Signature signature = Signature.getInstance("RawDSA");
				signature.initSign(privateKey, TLSConfiguration.getRandom());
				signature.update(sigBlock);

				byte[] signed = signature.sign();

				signature = Signature.getInstance("RawDSA");
				signature.initVerify(publicKey);
				signature.update(sigBlock);

				// And verify
				if (!signature.verify(signed)) {
					return false;
				}
			} else if (publicKeyAlg.indexOf("EC") >= 0) {
				if (!privateKeyAlg.startsWith("EC")) {
					return false;
				}

				if (!CipherSuiteRegistry.isSupportedAlgorithm("ECDSA")) {
					return false;
				}

				MessageDigest dig = MessageDigest.getInstance("SHA");
				dig.update(seed);
				dig.update(testData);
				byte[] sigBlock = dig.digest();
				Signature signature = Signature.getInstance("ECDSA");
				signature.initSign(privateKey, TLSConfiguration.getRandom());
				signature.update(sigBlock);

				byte[] signed = signature.sign();

				signature = Signature.getInstance("ECDSA");
				signature.initVerify(publicKey);
				signature.update(sigBlock);

				// And verify
				if (!signature.verify(signed)) {
					System.out.println("could not verify!");
					return false;
				}
			} else {
				// This exception is caught by the handler below and replaced, so every exceptional
				// outcome reaches the caller as message 3.
				throw new KeyManagementException(Resources.getMessage("153"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new KeyManagementException(Resources.getMessage("3"));
		}

		return true;
	}

	/**
	 * Add a certificate chain and its private key.
	 * 
	 * @param entry
	 *            The certificate chain.
	 * @param key
	 *            The private key of the chain's first certificate.
	 */
	public void addKeyEntry(X509Certificate[] entry, PrivateKey key) {
		// Routing is by the leaf's public key algorithm. An EC key under an RSA signature goes to
		// the hybrid lists. Any other algorithm is dropped without error, and an empty chain
		// throws.
		String algName = entry[0].getPublicKey().getAlgorithm();

		if (algName.indexOf("EC") >= 0) {
			String sigAlg = entry[0].getSigAlgName();
			if (sigAlg.equals("SHA1withRSA") || sigAlg.equals("MD5withRSA") || sigAlg.equals("MD2withRSA")) {
				hybridChains.addElement(entry);
				hybridKeys.addElement(key);
			} else {
				ecChains.addElement(entry);
				ecKeys.addElement(key);
			}
		} else if (algName.equals("RSA")) {
			rsaChains.addElement(entry);
			rsaKeys.addElement(key);
		} else if (algName.equals("DSA")) {
			dsaChains.addElement(entry);
			dsaKeys.addElement(key);
		}
	}

	/**
	 * Add a certificate chain and its encoded private key. If the key cannot
	 * be decoded the chain is added with a null key.
	 * 
	 * @param chain
	 *            The certificate chain.
	 * @param data
	 *            The encoded private key.
	 */
	public void addEncodedKeyEntry(X509Certificate[] chain, byte[] data) {
		PrivateKey key = null;
		String algName = chain[0].getPublicKey().getAlgorithm();

		try {
			// A key that cannot be decoded is swallowed, and the chain is stored with a null key,
			// which getPrivateKey then returns.
			key = KeyFactory.getInstance(algName).generatePrivate(data, null);
		} catch (Exception e) {
		}

		addKeyEntry(chain, key);
	}

	/**
	 * Pads a key block.
	 * 
	 * @param length
	 *            total key block length in bytes
	 * @param data
	 *            byte array containing unpadded message block to be inserted
	 */
	public byte[] padBlock(int length, byte[] data) {
		byte[] err = new byte[0];
		// At least 4 bytes of overhead are needed: 00 01, at least one FF, and 00. Input that does
		// not fit yields an empty array.
		if (data.length >= length - 3) {
			return err;
		}

		byte[] ret = new byte[length];
		int idx = 0;
		ret[idx++] = 0x00;
		ret[idx++] = 0x01;
		// This writes length - data.length - 3 FF bytes. For example, 47 bytes of data in a
		// 128-byte block gives 00 01, 78 × FF, 00, then the data.
		while (idx < length - data.length - 1) {
			ret[idx++] = (byte) 0xFF;
		}
		ret[idx++] = 0x00;
		System.arraycopy(data, 0, ret, idx, data.length);

		return ret;
	}

	/**
	 * Store a RSA private/public keypair.
	 * 
	 * @param keys
	 *            the RSA keypair
	 * @exception InvalidKeyException
	 *                Thrown if the modulus is longer than 1024 bits.
	 */
	public void storeKeyPair(KeyPair keys) throws NoSuchAlgorithmException, InvalidKeyException {

		// An RSA public key is required. Above 1024 bits is rejected, exactly 512 bits goes to the
		// short slot, and 513 to 1024 bits to the long slot. A new pair replaces the one already
		// in its slot.
		if (((RSAPublicKey) keys.getPublic()).getModulus().bitLength() > 1024) {
			String e = Resources.getMessage("83");
			throw new InvalidKeyException(e);
		}

		if (((RSAPublicKey) keys.getPublic()).getModulus().bitLength() > 512) {
			this.longKeyPair = keys;
		} else {
			this.shortKeyPair = keys;
		}
	}

	/**
	 * Add an X.509 Certificate to the trusted certificates.
	 * 
	 * @param certificate
	 *            The certificate.
	 * @exception CertificateException
	 *                Thrown if the certificate has no public key.
	 */
	public void addCertificate(X509Certificate certificate) throws CertificateException {
		if (certificate.getPublicKey() == null) {
			throw new CertificateException();
		}
		// Duplicates are not checked, so the same certificate can appear more than once.
		certificates.addElement(certificate);
	}

	/**
	 * Extend <CODE>certs</CODE> by one element.
	 * 
	 * @param certs
	 *            Original certificate.
	 * @param cert
	 *            The certificate to be appended onto <CODE>certs</CODE>.
	 * @return An extended certificate chain.
	 */
	private X509Certificate[] appendCertificate(X509Certificate[] certs, X509Certificate cert) {
		X509Certificate[] ret = new X509Certificate[certs.length + 1];
		for (int i = 0; i < certs.length; i++) {
			ret[i] = certs[i];
		}
		ret[certs.length] = cert;
		return ret;
	}

	/**
	 * Attempts to resolve and replace invalid intermediate and root certs found
	 * within the chain <CODE>certs</CODE>, appending actual root (trusted
	 * certs) so that the chain is complete.
	 * 
	 * @param certs
	 *            Remote system cert chain.
	 * @return Remote cert chain with trusted certs appended.
	 */
	private X509Certificate[] buildChain(X509Certificate[] certs) {
		// This rewrites expired entries of the caller's array in place before anything is
		// appended. The appended certificates go into new arrays.
		X509Certificate[] ret = replaceExpiredCertificates(certs);
		Principal issuer, subject;

		subject = ret[ret.length - 1].getSubjectDN();
		issuer = ret[ret.length - 1].getIssuerDN();
		// This appends the first valid trusted certificate whose subject is the current issuer,
		// and stops at a self-issued certificate or when no such certificate exists.
		while (!subject.equals(issuer)) {
			X509Certificate[] possibleCerts = findCertificatesBySubject(issuer);

			/* Build what we can and give it up... */
			if (possibleCerts == null) {
				break;
			}
			ret = appendCertificate(ret, possibleCerts[0]);

			subject = ret[ret.length - 1].getSubjectDN();
			issuer = ret[ret.length - 1].getIssuerDN();
		}

		// A self-issued end is kept if the store holds that exact certificate. Otherwise it is
		// replaced by the first currently valid trusted certificate with the same subject, so a
		// peer-sent root is swapped for the stored one.
		if (subject.equals(issuer)) {
			X509Certificate[] possibleCerts = findCertificatesBySubject(issuer);

			if (possibleCerts != null) {
				for (int i = 0; i < possibleCerts.length; i++) {
					// Entries past the last match are null; see findCertificatesBySubject.
					if (possibleCerts[i] == null) {
						break;
					}

					if (possibleCerts[i].equals(ret[ret.length - 1])) {
						return ret;
					}
				}

				if ((possibleCerts[0] != null) && !possibleCerts[0].equals(ret[ret.length - 1])
						&& issuer.equals(possibleCerts[0].getSubjectDN())) {
					ret[ret.length - 1] = possibleCerts[0];
				}
			}
		}

		return ret;
	}

	/**
	 * Removes the built in root certificates from the trusted certificates.
	 */
	public void removeBuiltInCertificates() {
		if (ecRootCertificate != null) {
			removeCertificate(ecRootCertificate);
		}
		if (rsaRootCertificate != null) {
			removeCertificate(rsaRootCertificate);
		}
	}

	/**
	 * Find all valid certificates with a given subject Distinguished Name.
	 * There are some circumstances in which more than one valid certificate may
	 * exist in a given certificate store for a single Distinguished Name. For
	 * example, when a certificate is renewed the subject DN of that certificate
	 * may not change.
	 * <p>
	 * If no valid certificates are found corresponding to <code>
	 * subject</code> then <code>null</code> is returned.
	 * 
	 * @param subject
	 *            The Distinguished Name of the subject of the certificates that
	 *            are to be found.
	 * @see #getCertificates
	 */
	private X509Certificate[] findCertificatesBySubject(Principal subject) {
		// The array is sized to the whole store. Matches are packed at the front and the rest stay
		// null, so callers must stop at the first null. Certificates that are expired or not yet
		// valid at the current time are left out. Null is returned instead of an empty array when
		// nothing matches.
		X509Certificate[] ret = new X509Certificate[certificates.size()];
		int numMatches = 0;
		Enumeration e = certificates.elements();
		while (e.hasMoreElements()) {
			X509Certificate c = (X509Certificate) e.nextElement();
			if (subject.equals(c.getSubjectDN())) {
				try {
					c.checkValidity();
					ret[numMatches++] = c;
				} catch (CertificateExpiredException ignored) {
				} catch (CertificateNotYetValidException ignored) {
				}
			}
		}
		if (numMatches != 0) {
			return (ret);
		} else {
			return (null);
		}
	}

	/**
	 * Generate an RSA KeyPair with public exponent 65537 using the
	 * SecureRandom specified
	 * 
	 * @param keysize
	 *            the modulus length in bits
	 * @param random
	 *            the source of randomness
	 */
	public KeyPair generateKeyPair(int keysize, SecureRandom random) throws NoSuchAlgorithmException {
		// 0x010001 is 65537, the public exponent.
		KeyGenParameterSpec spec = new KeyGenParameterSpec(keysize, ((int) 0x010001));

		KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
		keyGen.initialize(spec, random);
		return (keyGen.generateKeyPair());
	}

	/**
	 * Get the nth certificate chain of a key type.
	 * 
	 * @param keyType
	 *            The key type of the chain to return: RSA, DSA, EC (or ECDSA)
	 *            or HYBRID.
	 * @param index
	 *            The index of the chain to return.
	 * @return the chain, or null if there is none
	 */
	public X509Certificate[] getChain(String keyType, int index) {
		// ECDSA is mapped to EC first because the DSA test below matches any name containing DSA.
		if (keyType.equals("ECDSA"))
			keyType = "EC";

		try {
			if (keyType.equals("EC")) {
				return (X509Certificate[]) ecChains.elementAt(index);
			} else if (keyType.equals("RSA")) {
				return (X509Certificate[]) rsaChains.elementAt(index);
			} else if (keyType.indexOf("DSA") >= 0) {
				return (X509Certificate[]) dsaChains.elementAt(index);
			} else if (keyType.equals("HYBRID")) {
				return (X509Certificate[]) hybridChains.elementAt(index);
			}
		} catch (ArrayIndexOutOfBoundsException ignored) {
		}
		return (null);
	}

	/**
	 * Obtain the private key corresponding to a given keystore entry.
	 * 
	 * @param key
	 *            the first certificate of the chain that the private key is
	 *            associated with
	 */
	public PrivateKey getPrivateKey(X509Certificate key) {
		// The search order is RSA, DSA, EC, hybrid, and the first chain whose leaf equals the
		// argument wins.
		for (int i = 0; i < rsaChains.size(); i++) {
			if (((X509Certificate[]) rsaChains.elementAt(i))[0].equals(key)) {
				return (PrivateKey) rsaKeys.elementAt(i);
			}
		}
		for (int i = 0; i < dsaChains.size(); i++) {
			if (((X509Certificate[]) dsaChains.elementAt(i))[0].equals(key)) {
				return (PrivateKey) dsaKeys.elementAt(i);
			}
		}
		for (int i = 0; i < ecChains.size(); i++) {
			if (((X509Certificate[]) ecChains.elementAt(i))[0].equals(key)) {
				return (PrivateKey) ecKeys.elementAt(i);
			}
		}
		for (int i = 0; i < hybridChains.size(); i++) {
			if (((X509Certificate[]) hybridChains.elementAt(i))[0].equals(key)) {
				return (PrivateKey) hybridKeys.elementAt(i);
			}
		}

		return (null);
	}

	/**
	 * returns the RSA private/public key pair currently stored.
	 */
	public KeyPair getKeyPair(int size) {
		KeyPair ret = null;
		// These are the same boundaries as storeKeyPair. The result is null if no pair was stored
		// for that slot.
		if (size > 1024) {
			throw new IllegalArgumentException(Resources.getMessage("43"));
		}
		if (size > 512) {
			ret = this.longKeyPair;
		} else {
			ret = this.shortKeyPair;
		}
		return ret;
	}

	/**
	 * Return an array containing all certificates in the certificate store.
	 * 
	 * @return an X509Certificate Array containing all certificates in the
	 *         certificate store.
	 */
	public X509Certificate[] getCertificates() {
		// The array is new, but the certificate objects are shared with the store.
		X509Certificate[] ret = new X509Certificate[certificates.size()];
		certificates.copyInto(ret);
		return (ret);
	}

	/**
	 * Add the built in certificates to the keystore.
	 * 
	 */
	public void loadBuiltInRoots() {
		try {
			// The roots are parsed once per class and are then added to this instance's store on
			// every call. Repeated calls add repeat entries.
			if (ecRootCertificate == null) {
				synchronized (lock) {
					byte[] encoded = new byte[] {
					// Certificate SEQUENCE
					(byte) 0x30, (byte) 0x81, (byte) 0xf5,
					// tbsCertificate SEQUENCE
					(byte) 0x30, (byte) 0x81, (byte) 0xb2,
					// version [0] EXPLICIT
					(byte) 0xa0, (byte) 0x03, (byte) 0x02, (byte) 0x01, (byte) 0x02,
					// serial number INTEGER
					(byte) 0x02, (byte) 0x01, (byte) 0x01,
					// AlgorithmIdentifier
					(byte) 0x30, (byte) 0x0b, (byte) 0x06, (byte) 0x07, (byte) 0x2a, (byte) 0x86, (byte) 0x48, (byte) 0xce, (byte) 0x3d, (byte) 0x04, (byte) 0x01, (byte) 0x05,
					(byte) 0x00,
					// issuer RDNSequence
					(byte) 0x30, (byte) 0x15, (byte) 0x31, (byte) 0x13, (byte) 0x30, (byte) 0x11, (byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x04, (byte) 0x03, (byte) 0x13,
					(byte) 0x0a, (byte) 0x43, (byte) 0x65, (byte) 0x72, (byte) 0x74, (byte) 0x69, (byte) 0x63, (byte) 0x6f, (byte) 0x6d, (byte) 0x20, (byte) 0x41,
					// Validity
					(byte) 0x30, (byte) 0x1e,
					// GMT 000922040000Z
					(byte) 0x17, (byte) 0x0d, (byte) 0x30, (byte) 0x30, (byte) 0x30, (byte) 0x39, (byte) 0x32, (byte) 0x32, (byte) 0x30, (byte) 0x34, (byte) 0x30, (byte) 0x30,
					(byte) 0x30, (byte) 0x30, (byte) 0x5a,
					// GMT 200922040000Z
					(byte) 0x17, (byte) 0x0d, (byte) 0x32, (byte) 0x30, (byte) 0x30, (byte) 0x39, (byte) 0x32, (byte) 0x32, (byte) 0x30, (byte) 0x34, (byte) 0x30, (byte) 0x30,
					(byte) 0x30, (byte) 0x30, (byte) 0x5a,
					// subject RDNSequence
					(byte) 0x30, (byte) 0x15, (byte) 0x31, (byte) 0x13, (byte) 0x30, (byte) 0x11, (byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x04, (byte) 0x03, (byte) 0x13,
					(byte) 0x0a, (byte) 0x43, (byte) 0x65, (byte) 0x72, (byte) 0x74, (byte) 0x69, (byte) 0x63, (byte) 0x6f, (byte) 0x6d, (byte) 0x20, (byte) 0x41,
					// SubjectPublicKeyInfo
					(byte) 0x30, (byte) 0x2b, (byte) 0x30, (byte) 0x10, (byte) 0x06, (byte) 0x07, (byte) 0x2a, (byte) 0x86, (byte) 0x48, (byte) 0xce, (byte) 0x3d, (byte) 0x02,
					(byte) 0x01, (byte) 0x06, (byte) 0x05, (byte) 0x2b, (byte) 0x81, (byte) 0x04, (byte) 0x00, (byte) 0x01, (byte) 0x03, (byte) 0x17, (byte) 0x00,
					// Public Key
					(byte) 0x02, (byte) 0x02, (byte) 0xca, (byte) 0xd8, (byte) 0x39, (byte) 0x75, (byte) 0xae, (byte) 0xfb, (byte) 0x90, (byte) 0x40, (byte) 0x2e, (byte) 0xdb,
					(byte) 0xcd, (byte) 0x23, (byte) 0x9c, (byte) 0x91, (byte) 0x83, (byte) 0x18, (byte) 0x7b, (byte) 0x8c, (byte) 0xb0, (byte) 0x75,
					// Extensions
					(byte) 0xa3, (byte) 0x20, (byte) 0x30, (byte) 0x1e, (byte) 0x30, (byte) 0x0b, (byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x1d, (byte) 0x0f, (byte) 0x04,
					(byte) 0x04, (byte) 0x03, (byte) 0x02, (byte) 0x01, (byte) 0x06, (byte) 0x30, (byte) 0x0f, (byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x1d, (byte) 0x13,
					(byte) 0x01, (byte) 0x01, (byte) 0xff, (byte) 0x04, (byte) 0x05, (byte) 0x30, (byte) 0x03, (byte) 0x01, (byte) 0x01, (byte) 0xff,
					// signature AlgorithmIdentifier
					(byte) 0x30, (byte) 0x0b, (byte) 0x06, (byte) 0x07, (byte) 0x2a, (byte) 0x86, (byte) 0x48, (byte) 0xce, (byte) 0x3d, (byte) 0x04, (byte) 0x01, (byte) 0x05,
					(byte) 0x00,
					// BIT STRING (0 bits Padding)
					(byte) 0x03, (byte) 0x31, (byte) 0x00,
					// Signature
					(byte) 0x30, (byte) 0x2e, (byte) 0x02, (byte) 0x15, (byte) 0x01, (byte) 0xba, (byte) 0xd4, (byte) 0x84, (byte) 0x19, (byte) 0x3d, (byte) 0xc1, (byte) 0xc4,
					(byte) 0x9c, (byte) 0x73, (byte) 0x81, (byte) 0x60, (byte) 0x09, (byte) 0x1d, (byte) 0xb4, (byte) 0xf2, (byte) 0xe1, (byte) 0x9c, (byte) 0x37, (byte) 0x7d,
					(byte) 0x0b, (byte) 0x02, (byte) 0x15, (byte) 0x01, (byte) 0xf9, (byte) 0xfc, (byte) 0xb6, (byte) 0x31, (byte) 0x12, (byte) 0x14, (byte) 0xa7, (byte) 0x6d,
					(byte) 0x7f, (byte) 0x5d, (byte) 0x4b, (byte) 0x28, (byte) 0xd1, (byte) 0x63, (byte) 0x46, (byte) 0x95, (byte) 0x9f, (byte) 0x48, (byte) 0x37, (byte) 0x09, };
					ecRootCertificate = new X509CertImpl(encoded);
				}
			}
			if (rsaRootCertificate == null) {
				synchronized (lock) {
					byte[] encoded = new byte[] {
					// Certificate and tbsCertificate SEQUENCE
					(byte) 0x30, (byte) 0x82, (byte) 0x01, (byte) 0xbe, (byte) 0x30, (byte) 0x82, (byte) 0x01, (byte) 0x27,
					// version and serial number
					(byte) 0xa0, (byte) 0x03, (byte) 0x02, (byte) 0x01, (byte) 0x02, (byte) 0x02, (byte) 0x01, (byte) 0x01,
					// AlgorithmIdentifier
					(byte) 0x30, (byte) 0x0d, (byte) 0x06, (byte) 0x09, (byte) 0x2a, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xf7, (byte) 0x0d, (byte) 0x01, (byte) 0x01,
					(byte) 0x05, (byte) 0x05, (byte) 0x00,
					// issuer RDNSequence
					(byte) 0x30, (byte) 0x15, (byte) 0x31, (byte) 0x13, (byte) 0x30, (byte) 0x11, (byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x04, (byte) 0x03, (byte) 0x13,
					(byte) 0x0a, (byte) 0x43, (byte) 0x65, (byte) 0x72, (byte) 0x74, (byte) 0x69, (byte) 0x63, (byte) 0x6f, (byte) 0x6d, (byte) 0x20, (byte) 0x42,
					// Validity
					(byte) 0x30, (byte) 0x1e, (byte) 0x17, (byte) 0x0d, (byte) 0x30, (byte) 0x30, (byte) 0x30, (byte) 0x39, (byte) 0x32, (byte) 0x32, (byte) 0x30, (byte) 0x34,
					(byte) 0x30, (byte) 0x30, (byte) 0x30, (byte) 0x30, (byte) 0x5a, (byte) 0x17, (byte) 0x0d, (byte) 0x32, (byte) 0x30, (byte) 0x30, (byte) 0x39, (byte) 0x32,
					(byte) 0x32, (byte) 0x30, (byte) 0x34, (byte) 0x30, (byte) 0x30, (byte) 0x30, (byte) 0x30, (byte) 0x5a,
					// subject RDNSequence
					(byte) 0x30, (byte) 0x15, (byte) 0x31, (byte) 0x13, (byte) 0x30, (byte) 0x11, (byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x04, (byte) 0x03, (byte) 0x13,
					(byte) 0x0a, (byte) 0x43, (byte) 0x65, (byte) 0x72, (byte) 0x74, (byte) 0x69, (byte) 0x63, (byte) 0x6f, (byte) 0x6d, (byte) 0x20, (byte) 0x42,
					// SubjectPublicKeyInfo
					(byte) 0x30, (byte) 0x81, (byte) 0x9d, (byte) 0x30, (byte) 0x0d, (byte) 0x06, (byte) 0x09, (byte) 0x2a, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xf7,
					(byte) 0x0d, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x05, (byte) 0x00, (byte) 0x03, (byte) 0x81, (byte) 0x8b, (byte) 0x00, (byte) 0x30, (byte) 0x81,
					(byte) 0x87, (byte) 0x02, (byte) 0x81, (byte) 0x81, (byte) 0x00,
					// modulus (1024 bits)
					(byte) 0xa3, (byte) 0x10, (byte) 0xc8, (byte) 0x15, (byte) 0xf0, (byte) 0x4b, (byte) 0xb9, (byte) 0x71, (byte) 0x70, (byte) 0x54, (byte) 0x57, (byte) 0x11, (byte) 0xb0, (byte) 0xeb, (byte) 0xd8, (byte) 0x6c,
					(byte) 0xaa, (byte) 0x48, (byte) 0x61, (byte) 0xcc, (byte) 0xc0, (byte) 0x5d, (byte) 0x06, (byte) 0x1d, (byte) 0x7b, (byte) 0x0c, (byte) 0x79, (byte) 0x5e, (byte) 0x8e, (byte) 0x26, (byte) 0x84, (byte) 0x8d,
					(byte) 0x64, (byte) 0xb5, (byte) 0xd9, (byte) 0xf7, (byte) 0x88, (byte) 0xae, (byte) 0x52, (byte) 0x9b, (byte) 0x85, (byte) 0xa2, (byte) 0x15, (byte) 0xac, (byte) 0x79, (byte) 0xa0, (byte) 0x7d, (byte) 0xe4,
					(byte) 0xb9, (byte) 0x32, (byte) 0x15, (byte) 0xdb, (byte) 0x89, (byte) 0x9e, (byte) 0xa9, (byte) 0x6e, (byte) 0x40, (byte) 0x2b, (byte) 0x0d, (byte) 0xc5, (byte) 0x4a, (byte) 0xbf, (byte) 0x01, (byte) 0x4d,
					(byte) 0x69, (byte) 0x55, (byte) 0xaf, (byte) 0x73, (byte) 0x91, (byte) 0xe9, (byte) 0xd2, (byte) 0xea, (byte) 0xd8, (byte) 0x77, (byte) 0x4d, (byte) 0x7b, (byte) 0xc1, (byte) 0xa0, (byte) 0xd3, (byte) 0xc8,
					(byte) 0x89, (byte) 0xf2, (byte) 0xff, (byte) 0x79, (byte) 0x93, (byte) 0x76, (byte) 0xf7, (byte) 0x16, (byte) 0x2b, (byte) 0x6b, (byte) 0x76, (byte) 0x98, (byte) 0xa0, (byte) 0xf0, (byte) 0xb9, (byte) 0x2b,
					(byte) 0x30, (byte) 0x8f, (byte) 0x46, (byte) 0x18, (byte) 0xf3, (byte) 0x50, (byte) 0xee, (byte) 0x06, (byte) 0x78, (byte) 0x5b, (byte) 0x6f, (byte) 0x73, (byte) 0x76, (byte) 0xdd, (byte) 0xf1, (byte) 0x5d,
					(byte) 0x34, (byte) 0xe6, (byte) 0x66, (byte) 0x2d, (byte) 0x60, (byte) 0x93, (byte) 0x67, (byte) 0xef, (byte) 0xe1, (byte) 0x42, (byte) 0xaf, (byte) 0x5f, (byte) 0x92, (byte) 0xd8, (byte) 0x6d, (byte) 0x0f,
					// public exponent
					(byte) 0x02, (byte) 0x01, (byte) 0x03,
					// Extensions
					(byte) 0xa3, (byte) 0x20, (byte) 0x30, (byte) 0x1e, (byte) 0x30, (byte) 0x0b, (byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x1d, (byte) 0x0f, (byte) 0x04,
					(byte) 0x04, (byte) 0x03, (byte) 0x02, (byte) 0x01, (byte) 0x06, (byte) 0x30, (byte) 0x0f, (byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x1d, (byte) 0x13,
					(byte) 0x01, (byte) 0x01, (byte) 0xff, (byte) 0x04, (byte) 0x05, (byte) 0x30, (byte) 0x03, (byte) 0x01, (byte) 0x01, (byte) 0xff,
					// signature AlgorithmIdentifier
					(byte) 0x30, (byte) 0x0d, (byte) 0x06, (byte) 0x09, (byte) 0x2a, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xf7, (byte) 0x0d, (byte) 0x01, (byte) 0x01,
					(byte) 0x05, (byte) 0x05, (byte) 0x00,
					// Signature BIT STRING
					(byte) 0x03, (byte) 0x81, (byte) 0x81, (byte) 0x00,
					(byte) 0x54, (byte) 0xd3, (byte) 0x10, (byte) 0x13, (byte) 0xfc, (byte) 0x90, (byte) 0xa4, (byte) 0x46, (byte) 0x75, (byte) 0x84, (byte) 0x48, (byte) 0x59, (byte) 0x4f, (byte) 0x5d, (byte) 0xc8, (byte) 0x6a,
					(byte) 0xd7, (byte) 0xc2, (byte) 0x24, (byte) 0x24, (byte) 0x34, (byte) 0x92, (byte) 0x87, (byte) 0xe6, (byte) 0x93, (byte) 0x0a, (byte) 0xb7, (byte) 0x3c, (byte) 0xb8, (byte) 0xea, (byte) 0x98, (byte) 0xcb,
					(byte) 0x2e, (byte) 0x83, (byte) 0x25, (byte) 0x0f, (byte) 0x4c, (byte) 0x72, (byte) 0xa5, (byte) 0x08, (byte) 0x87, (byte) 0xa1, (byte) 0x3a, (byte) 0x14, (byte) 0xe4, (byte) 0x16, (byte) 0x14, (byte) 0x23,
					(byte) 0x30, (byte) 0xef, (byte) 0xa8, (byte) 0xe9, (byte) 0xee, (byte) 0x49, (byte) 0xa9, (byte) 0x3b, (byte) 0xca, (byte) 0xcb, (byte) 0xd6, (byte) 0x32, (byte) 0x04, (byte) 0xcc, (byte) 0x6a, (byte) 0xb6,
					(byte) 0xac, (byte) 0x71, (byte) 0x8f, (byte) 0x7e, (byte) 0x66, (byte) 0xed, (byte) 0xfb, (byte) 0x37, (byte) 0x38, (byte) 0x23, (byte) 0x17, (byte) 0xe2, (byte) 0x4b, (byte) 0x3d, (byte) 0x50, (byte) 0xfd,
					(byte) 0x46, (byte) 0x3d, (byte) 0xd6, (byte) 0xfe, (byte) 0xc4, (byte) 0x36, (byte) 0x59, (byte) 0x0e, (byte) 0x53, (byte) 0x4f, (byte) 0xde, (byte) 0x69, (byte) 0xbc, (byte) 0x20, (byte) 0x8f, (byte) 0xf0,
					(byte) 0x4b, (byte) 0x5e, (byte) 0xd4, (byte) 0x95, (byte) 0x65, (byte) 0xce, (byte) 0x90, (byte) 0x7d, (byte) 0x58, (byte) 0x96, (byte) 0xd0, (byte) 0x58, (byte) 0x82, (byte) 0x1d, (byte) 0xe0, (byte) 0x8e,
					(byte) 0xec, (byte) 0xcb, (byte) 0xda, (byte) 0x9c, (byte) 0xda, (byte) 0x4c, (byte) 0x63, (byte) 0xf8, (byte) 0xab, (byte) 0x11, (byte) 0x33, (byte) 0xf7, (byte) 0xe8, (byte) 0x8a, (byte) 0xeb, (byte) 0x5f, };
					rsaRootCertificate = new X509CertImpl(encoded);
				}
			}
		} catch (CertificateParsingException e) {
		}

		try {
			addCertificate(ecRootCertificate);
			addCertificate(rsaRootCertificate);
		} catch (CertificateException ignored) {
		}
	}

	/**
	 * Check a certificate chain to ensure it is valid
	 * 
	 * @param chain
	 *            the remote certificate chain
	 * @param cipherType
	 *            the cipher type; fail if unusable with remote private key
	 * @param protocolVersion
	 *            protocol version of the session used
	 * @param savedCallbackData
	 *            data passed to the trust manager instead of the stored
	 *            callback data, if not null
	 */
	public boolean verifyChain(X509Certificate[] chain, String cipherType, CipherSuite protocolVersion, Object savedCallbackData) {
		// This passes asClient = true, which selects the TLS1 digitalSignature rule for the leaf
		// in checkChain.
		return (checkChain(true, chain, cipherType, protocolVersion, savedCallbackData));
	}

	/**
	 * Check a peer certificate chain to ensure it is valid
	 * 
	 * @param chain
	 *            the remote certificate chain
	 * @param cipherType
	 *            the cipher type; fail if unusable with remote private key
	 * @param protocolVersion
	 *            protocol version of the session used
	 * @param savedCallbackData
	 *            data passed to the trust manager instead of the stored
	 *            callback data, if not null
	 */
	public boolean verifyPeerChain(X509Certificate[] chain, String cipherType, CipherSuite protocolVersion, Object savedCallbackData) {
		// This passes asClient = false, which selects the per-key-exchange key usage rules for the
		// leaf.
		return (checkChain(false, chain, cipherType, protocolVersion, savedCallbackData));
	}

	/**
	 * Does the certificate store contain a certificate?
	 * 
	 * @param certificate
	 *            the certificate in question
	 * @return <code>true</code> if <code>certificate</code> is found which
	 *         equals the input certificate; <code>false</code> otherwise.
	 */
	public boolean containsCertificate(X509Certificate certificate) {
		return (this.certificates.contains(certificate));
	}

	/**
	 * Add a key and certificate from a PEM encoded file to the key manager
	 * 
	 * @param is
	 *            a PEM encoded InputStream that contains the certificate and
	 *            private keys to be placed in the certificate chain.
	 */
	public final void loadKeyEntry(InputStream is, char[] password) throws KeyManagementException {
		Vector readVector = com.zalmerix.security.cert.internal.x509.PemReader.parsePemEntries(is, password);
		// All entries but the last must be certificates, leaf first, and the last must be the
		// private key. Fewer than one entry throws when the array is created.
		X509Certificate[] chain = new X509Certificate[readVector.size() - 1];
		for (int i = 0; i < chain.length; i++) {
			chain[i] = (X509Certificate) readVector.elementAt(i);
		}
		PublicKey pubKey = ((X509CertImpl) readVector.elementAt(0)).getPublicKey();
		PrivateKey privKey = (PrivateKey) readVector.lastElement();
		// The key is stored only if it matches the leaf's public key.
		if (checkKeyPair(pubKey, privKey)) {
			addKeyEntry(chain, privKey);
		} else {
			throw new KeyManagementException(Resources.getMessage("3"));
		}
	}

	/**
	 * Add certificates from a PEM encoded file.
	 * 
	 * @param is
	 *            a PEM encoded InputStream that contains the certificates to
	 *            be trusted.
	 */
	public final void loadCertificates(InputStream is) throws KeyManagementException {
		X509Certificate[] chain = com.zalmerix.security.cert.internal.x509.PemReader.readCertificates(is);
		for (int i = 0; i < chain.length; i++) {
			try {
				// Certificates without a public key are skipped without error.
				addCertificate(chain[i]);
			} catch (CertificateException e) {
			}
		}
	}

	/**
	 * Deletes the certificate chain starting with <code>cert</code> and its
	 * private key.
	 */
	public void removeChain(X509Certificate cert) {
		// Only the first matching chain is removed, searching RSA, DSA, EC, then hybrid. The key
		// at the same index goes with it.
		for (int i = 0; i < rsaChains.size(); i++) {
			if (((X509Certificate[]) rsaChains.elementAt(i))[0].equals(cert)) {
				rsaChains.removeElementAt(i);
				rsaKeys.removeElementAt(i);
				return;
			}
		}
		for (int i = 0; i < dsaChains.size(); i++) {
			if (((X509Certificate[]) dsaChains.elementAt(i))[0].equals(cert)) {
				dsaChains.removeElementAt(i);
				dsaKeys.removeElementAt(i);
				return;
			}
		}
		for (int i = 0; i < ecChains.size(); i++) {
			if (((X509Certificate[]) ecChains.elementAt(i))[0].equals(cert)) {
				ecChains.removeElementAt(i);
				ecKeys.removeElementAt(i);
				return;
			}
		}
		for (int i = 0; i < hybridChains.size(); i++) {
			if (((X509Certificate[]) hybridChains.elementAt(i))[0].equals(cert)) {
				hybridChains.removeElementAt(i);
				hybridKeys.removeElementAt(i);
				return;
			}
		}
	}

	/**
	 * Unpads a PKCS#1 block of type 1 or 2.
	 * 
	 * @param data
	 *            the padded block
	 * @return the unpadded data, or an empty array if the block is malformed
	 */
	public byte[] unpadBlock(byte[] data) {
		byte[] err = new byte[0];
		if (data.length < 4) {
			return err;
		}

		if (data[0] != 0x00) {
			return err;
		}
		int off1 = 0;
		// Only block types 1 and 2 are accepted. The pad bytes are not checked; the data starts
		// after the first zero found from index 2 on.
		switch (data[1]) {
		case 1:
		case 2:
			off1 = 2;
			while (off1 < data.length && data[off1] != 0x00)
				off1++;
			if (off1 == data.length)
				return err;
			break;
		default:
			return err;
		}
		// The ++ skips the zero separator. For example, 00 01 FF FF 00 41 42 gives off1 = 5 and a
		// 2-byte result, 41 42. A separator in the last byte gives an empty array, the same as the
		// error value.
		byte[] ret = new byte[data.length - (++off1)];
		System.arraycopy(data, off1, ret, 0, ret.length);
		return ret;
	}

	/**
	 * Removes a certificate from the trusted certificates.
	 * 
	 * @param certificate
	 *            the certificate in question
	 */
	public void removeCertificate(X509Certificate certificate) {
		certificates.removeElement(certificate);
	}

	/**
	 * Attempt to discover alternative certs that are valid.
	 * 
	 * @param chain
	 *            Certificate array to be checked and/or modified to eliminate
	 *            any expired certificates.
	 * @return A chain with expired certificates replaced where possible.
	 */
	private X509Certificate[] replaceExpiredCertificates(X509Certificate[] chain) {
		boolean expired;

		// This starts at 1, so the leaf is never replaced, only the certificates above it. The
		// caller's array is modified and returned.
		for (int i = 1; i < chain.length; i++) {
			expired = false;
			try {
				chain[i].checkValidity();
			} catch (CertificateExpiredException e) {
				expired = true;
			} catch (CertificateNotYetValidException e) {
				expired = true;
			}
			if (expired) {
				chain[i] = findReplacementCertificate(chain[i]);
			}
		}
		return chain;
	}

	/**
	 * Find another valid certificate with the same subject name as cert.
	 * 
	 * @param cert
	 *            Invalid CA cert.
	 * @return The first valid trusted certificate with the same subject if
	 *         one can be found, otherwise <code>cert</code> itself.
	 */
	private X509Certificate findReplacementCertificate(X509Certificate cert) {
		X509Certificate validCert = null;
		X509Certificate[] possibleCerts = new X509Certificate[certificates.size()];

		// The first valid trusted certificate with that subject is used; otherwise the expired
		// certificate is kept.
		possibleCerts = findCertificatesBySubject(cert.getSubjectDN());
		if (possibleCerts != null)
			validCert = possibleCerts[0];
		else
			validCert = cert;

		return validCert;
	}

	/**
	 * Sets the Trust Manager to be used by the certificate store. The trust
	 * manager implements the verification policy of the certificate
	 * signatures, chain, and identity.
	 * <p>
	 * By default a <code>CertificateCallbackTrustManager</code> implementation
	 * is installed.
	 * 
	 * @param tm
	 *            the trust manager
	 * @see com.zalmerix.net.ssl.wrapper.CertificateCallbackTrustManager#certificateCallback
	 */
	public void setTrustManager(TrustManager tm) {
		trustManager = tm;
	}

	/**
	 * Sets the user data that is to be passed to the Trust Managers's
	 * certificateCallback method.
	 * 
	 * @param data
	 *            the user data
	 */
	public void setCallbackData(Object data) {
		callbackData = data;
	}

	/**
	 * Check if a certificate chain is valid based on key usage and
	 * extension/identity checks.
	 * <p>
	 * The Trust Manager may be customized by the application to implement
	 * different verification policies.
	 * 
	 * @param asClient
	 *            selects which key usage rules apply to the leaf certificate
	 * @param chain
	 *            remote certificate chain
	 * @param cipherSuite
	 *            the cipher (private key) algorithm to compare to certificate
	 * @param protocolVersion
	 *            protocol version of the session used
	 * @param data
	 *            optional user data passed to the trust manager
	 * @return true if and only if the certificate chain is valid and may be
	 *         used.
	 */
	private boolean checkChain(boolean asClient, X509Certificate[] chain, String cipherSuite, CipherSuite protocolVersion, Object data) {
		X509Certificate cc;
		/*
		 * Failure flags passed to the trust manager: 1 issuer mismatch inside
		 * the chain, 2 validity dates, 4 unknown root, 8 signature check,
		 * 0x10 no certificate of the chain is trusted yet.
		 */
		int failureMode = 16;
		Principal p1, p2;

		/* Complete the chain with trusted certificates where possible. */
		if ((chain != null) && (chain.length != 0)) {
			chain = buildChain(chain);
		}

		// A null chain reaches the trust manager with flags 0x14 (0x10 | 4). An empty chain skips
		// the loop and is reported with 0x10 alone.
		if (chain == null) {
			return (trustManager.certificateCallback(chain, failureMode | 4, data != null ? data : callbackData));
		}

		for (int i = 0; i < chain.length; i++) {
			cc = chain[i];

			/* Check if the certificate is actually trusted. */
			if (((failureMode & 0x10) != 0) && containsCertificate(cc)) {
				// Once any certificate of the completed chain is in the trusted store, 0x10 is
				// cleared (0x10 & 0xef = 0). From that point on, the signature check below is
				// skipped for this and every later certificate.
				failureMode &= 0xef;
			}

			p1 = cc.getIssuerDN();
			// The last certificate is compared with itself, so flag 4 marks a chain that does not
			// end in a self-issued certificate.
			if ((i + 1) != chain.length) {
				p2 = chain[i + 1].getSubjectDN();
			} else {
				p2 = cc.getSubjectDN();
			}

			if (p2.equals(p1) == false) {
				if ((i + 1) == chain.length) {
					failureMode |= 4;
				} else {
					failureMode |= 1;
				}
			}

			// Signatures are checked only up to the first trusted certificate and only until the
			// first failure. The last certificate is never verified because it has no issuer in
			// the chain.
			if (((failureMode & 0x10) != 0) && ((failureMode & 8) == 0) && ((i + 1) != chain.length)) {
				try {
					cc.verify(chain[i + 1].getPublicKey());
				} catch (Exception e) {
					failureMode |= 8;
				}
			}

			/* Check validity dates. */
			if ((failureMode & 2) == 0) {
				try {
					cc.checkValidity();
				} catch (Exception e) {
					failureMode |= 2;
				}
			}

			/* check critical basicConstraints and key usage extensions */
			{
				boolean gotBasicConstraints = false;

				// Only critical extensions are examined here. Any critical extension other than
				// basicConstraints or keyUsage rejects the chain outright, without calling the
				// trust manager.
				Set critical = cc.getCriticalExtensionOIDs();
				if (critical != null) {
					Iterator oids = critical.iterator();
					while (oids.hasNext()) {
						String oid = oids.next().toString();
						/* basicConstraints */
						if (oid.equals("2.5.29.19")) {
							gotBasicConstraints = true;
							/* Checks basicConstraints. */
							int pathLen = cc.getBasicConstraints();
							// The cert at index i sits above i-1 intermediates, so it passes while
							// pathLen >= i-1. For example, pathLen 0 passes at i = 1 but is
							// rejected at i = 2. A pathLen of -1 (not a CA) passes only at i = 0.
							if (pathLen < (i - 1)) {
								/* haven't got enough room... */
								return false;
							}
						}
						/* keyUsage */
						else if (oid.equals("2.5.29.15")) {
							// The indices follow X509Certificate.getKeyUsage: 0 is
							// digitalSignature, 2 is keyEncipherment, 4 is keyAgreement and 5 is
							// keyCertSign.
							boolean[] keyUsages = cc.getKeyUsage();

							/* skip if not defined */
							if (keyUsages == null) {
								continue;
							}

							/*
							 * check cipher algorithm usages that apply to leaf
							 * certs
							 */
							if (i == 0) {
								try {
									// An unknown suite name throws NoSuchAlgorithmException, which
									// is caught below and rejects the chain.
									int cipherNum = com.zalmerix.tls.keys.CipherSuiteRegistry.findByName(cipherSuite).getKeyExchangeType();
									if (asClient) {
										if (protocolVersion.equals(CipherSuites.TLS1_VERSION)) {
											if (!(keyUsages[0]) && (cipherNum != 5) && (cipherNum != 12)) {
												return (false);
											}
										}
									} else {
										if ((keyUsages[4] == false) && (cipherNum == 5)) {
											return (false);
										}

										if ((keyUsages[4] == false) && (cipherNum == 12)) {
											return (false);
										}

										if ((keyUsages[2] == false) && (cipherNum == 6)) {
											return (false);
										}

										if (cipherNum == 7) {
											// Key exchange type 7 requires an RSA leaf key. A
											// 512-bit modulus needs keyEncipherment and a 513-bit
											// one needs digitalSignature.
											int keySize = ((RSAPublicKey) cc.getPublicKey()).getModulus().bitLength();
											if ((keySize <= 512) && (keyUsages[2] == false)) {
												return (false);
											} else if ((keySize > 512) && (keyUsages[0] == false)) {
												return (false);
											}

										}

										else if (cipherNum == 8) {
											// This uses the same split as type 7, but at 1024
											// bits. A 1024-bit modulus needs keyEncipherment and a
											// 1025-bit one needs digitalSignature.
											int keySize = ((RSAPublicKey) cc.getPublicKey()).getModulus().bitLength();
											if ((keySize <= 1024) && (keyUsages[2] == false)) {
												return (false);
											} else if ((keySize > 1024) && (keyUsages[0] == false)) {
												return (false);
											}
										}

										else if ((keyUsages[0] == false) && ((cipherNum == 2) || (cipherNum == 3) || (cipherNum == 4))) {
											return (false);
										}

									}
								} catch (NoSuchAlgorithmException nsae) {
									return (false);
								}
							} else { /* CA certificate */
								// A CA certificate whose keyUsage is critical must allow
								// keyCertSign.
								if (keyUsages[5] == false) {
									return (false);
								}
							}
						} else { /* unknown critical extensions */
							return (false);
						}
					}
				}

				/* an issuer with a non-critical basicConstraints must still be a CA */
				if ((gotBasicConstraints == false) && (cc.getExtensionValue("2.5.29.19") != null) && (cc.getBasicConstraints() < (i - 1))) {
					return (false);
				}

				/* check for broken certs that don't have basicConstraints */
				if (TLSConfiguration.isX509BasicConstraintBug() == false) {
					if (i > 0) { /* CA certs */
						if (cc.getVersion() == 2) {
							if (gotBasicConstraints == false) {
								if (protocolVersion.equals(CipherSuites.TLS1_VERSION)) {
									return (false);
								}
							}
						}
					}
				}
			}

		}

		// Only the flag-based failures reach the trust manager, which makes the final decision.
		// Non-null per-call data takes precedence over the stored callback data.
		return (trustManager.certificateCallback(chain, failureMode, data != null ? data : callbackData));
	}

	/**
	 * Check a leaf certificate to ensure the key usage
	 * 
	 * @param isClient
	 *            is this client or server side?
	 * @param chain
	 *            the remote certificate chain
	 * @param protocolVersion
	 *            session protocol version
	 */
	public boolean checkLeafKeyUsage(boolean isClient, X509Certificate[] chain, CipherSuite protocolVersion) {
		int failureMode = 16;
		X509Certificate cc = chain[0];

		// Only a critical keyUsage is considered. Any other protocol version, or a missing or
		// non-critical keyUsage, returns true.
		Set critical = cc.getCriticalExtensionOIDs();
		if (critical != null) {
			Iterator oids = critical.iterator();
			while (oids.hasNext()) {
				String oid = oids.next().toString();
				/* keyUsage */
				if (oid.equals("2.5.29.15")) {
					boolean[] keyUsages = cc.getKeyUsage();

					/* skip if not defined */
					if (keyUsages == null) {
						// return true since we could not verify against null
						return true;
					}

					/*
					 * check cipher algorithm usages that apply to leaf certs
					 */

					if (protocolVersion.equals(CipherSuites.TLS1_VERSION)) {
						// Under TLS1_VERSION a client-side check needs keyAgreement and a
						// server-side check needs digitalSignature.
						if ((keyUsages[4] == false) && (isClient)) {
							return (false);
						} else if ((keyUsages[0] == false) && (isClient == false)) {
							return (false);
						}
					}
				}
			}
		}

		return (true);
	}

}
