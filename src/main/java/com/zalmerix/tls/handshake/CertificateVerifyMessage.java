/*
 * Builds the CertificateVerify body by signing the running handshake hashes. The key is the
 * private key that the handshake callback returns for the first local certificate. The certificate
 * key's algorithm name picks the path: ECDSA over the SHA digest, RSA over padded MD5 and SHA
 * digests, or raw DSA over the SHA digest. For version 3.1 the session's current digests are used;
 * for 3.0 finished-style hashes are computed from cloned hash states. The stream constructor only
 * keeps the received bytes for getData.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.tls.keys.CipherKeyGen;
import com.zalmerix.tls.provider.Cipher;
import com.zalmerix.tls.provider.Signature;
import com.zalmerix.tls.record.RecordCodec;
import com.zalmerix.tls.session.CipherSuite;
import com.zalmerix.tls.session.TLSConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;

final class CertificateVerifyMessage extends HandshakeMessage implements CipherKeyGen
{
	private HandshakeHandler session;
	private ByteArrayInputStream data;

	CertificateVerifyMessage(HandshakeHandler session)
	{
		this.session = session;
	}

	CertificateVerifyMessage(ByteArrayInputStream data) throws IOException
	{
		this.data = data;
	}

	int getType()
	{
		return HandshakeConstants.CERTIFICATE_VERIFY;
	}

	ByteArrayInputStream getData()
	{
		return data;
	}

	void encodeBody()
	{
		// The local chain must be non-empty, because chain[0]'s key decides both the algorithm and
		// the private key.
		X509Certificate[] chain = session.getLocalCertificates();
		String algo = chain[0].getPublicKey().getAlgorithm();
		PrivateKey key = session.getHandshakeCallback().getPrivateKey(chain[0]);
		CipherSuite version = session.getNegotiatedVersion();

		// indexOf matches any name containing "EC", and it is tested before the exact RSA and DSA
		// names.
		if ((algo.indexOf("EC")) >= 0)
		{
			try
			{
				Signature signature = Signature.getInstance("ECDSA");
				signature.initSign(key, TLSConfiguration.getRandom());
				if(version.getMajor() == 3 && version.getMinor() == 1)
				{
					signature.update(session.getShaDigest());
				}
				else if(version.getMajor() == 3 && version.getMinor() == 0)
				{
					signature.update(session.getShaDigest());
				}
					ByteArrayOutputStream sig = new ByteArrayOutputStream();
					// The signature gets a 16-bit length prefix, and the prefixed size is what
					// initWithHeader4 receives.
					RecordCodec.writeVector16(signature.sign(), sig);

					byte[] sigBytes = sig.toByteArray();
					initWithHeader4(sigBytes.length);
					body.write(sigBytes);
			}
			catch (NoSuchAlgorithmException e) {}
			catch (InvalidKeyException e) {}
			catch (SignatureException e) {}
			catch (IOException e) {}
		}
		else if (algo.equals("RSA"))
		{
			try
			{
				byte[] md5Dig = null;
				byte[] shaDig = null;
				if(version.getMajor() == 3 && version.getMinor() == 1)
				{
					md5Dig = session.getMd5Digest();
					shaDig = session.getShaDigest();
				}
				else if(version.getMajor() == 3 && version.getMinor() == 0)
				{
					// SSL 3.0 hashes are computed from clones of the running MD5 and SHA states
					// rather than from the states themselves.
					md5Dig = session.computeFinishedMd5(session.cloneMd5Hash());
					shaDig = session.computeFinishedSha(session.cloneShaHash());
				}

				byte[] signature = encryptRsa(key, md5Dig, shaDig);
				ByteArrayOutputStream sig = new ByteArrayOutputStream();
				RecordCodec.writeVector16(signature, sig);

				byte[] sigBytes = sig.toByteArray();
				initWithHeader4(sigBytes.length);
				body.write(sigBytes);
			}
			catch (NoSuchAlgorithmException e) {}
			catch (CloneNotSupportedException e) {}
			catch (InvalidKeyException e) {}
			catch (IOException e) {}
		}
		else if (algo.equals("DSA"))
		{
			try
			{
				byte[] shaDig = null;

				if(version.getMajor() == 3 && version.getMinor() == 1)
				{
					shaDig = session.getShaDigest();
				}
				else if(version.getMajor() == 3 && version.getMinor() == 0)
				{
					shaDig = session.computeFinishedSha(session.cloneShaHash());
				}

				Signature signature = Signature.getInstance("RawDSA");
				signature.initSign(key, TLSConfiguration.getRandom());
				signature.update(shaDig);

				ByteArrayOutputStream sig = new ByteArrayOutputStream();
				RecordCodec.writeVector16(signature.sign(), sig);

				byte[] sigBytes = sig.toByteArray();
				initWithHeader4(sigBytes.length);
				body.write(sigBytes);
			}
			catch (NoSuchAlgorithmException e) {}
			catch (InvalidKeyException e) {}
			catch (CloneNotSupportedException e) {}
			catch (SignatureException e) {}
			catch (IOException e) {}
		}

	}

	/**
	 * Joins the MD5 digest and then the SHA digest (for example 16 + 20 = 36 bytes). It pads them
	 * to the modulus byte length with padPkcs1Type1 and applies the private key with raw RSA.
	 */
	private byte[] encryptRsa(PrivateKey key, byte[] md5Dig, byte[] shaDig) throws NoSuchAlgorithmException, InvalidKeyException
	{
		byte[] dig = new byte[md5Dig.length + shaDig.length];
		System.arraycopy(md5Dig, 0, dig, 0, md5Dig.length);
		System.arraycopy(shaDig, 0, dig, md5Dig.length, shaDig.length);

		RSAPrivateKey k = (RSAPrivateKey) key;

		// Rounds the modulus bit length up to whole bytes: a 2047-bit modulus gives (2047 + 7) / 8
		// = 256.
		int rsaKeyLength = (k.getModulus().bitLength() + 7) / 8;

		byte[] encodedMsg = session.padPkcs1Type1(rsaKeyLength, dig);

		// NoPadding is used because encodedMsg is already padded to the full key length.
		Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key, TLSConfiguration.getRandom());
		return cipher.update(encodedMsg, 0, encodedMsg.length);
	}

}
