/*
 * Parses and encodes an RSA ServerKeyExchange: modulus and exponent as 16-bit-length vectors, then
 * a 16-bit-length signature. Like the DH variant, it rewinds to copy the raw modulus and exponent
 * bytes, length fields included, into rsaParams for signature checking. It builds the RSAPublicKey
 * through the RSA KeyFactory.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.tls.provider.KeyFactory;
import com.zalmerix.tls.record.RecordCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;

final class ServerRsaKeyExchangeMessage extends HandshakeMessage
{

	private RSAPublicKey rsaPublicKey;
	private byte[] rsaParams;
	private byte[] signature;

	/**
	 * Constructor to exchange server key with RSA key exchange.
	 */
	ServerRsaKeyExchangeMessage(ByteArrayInputStream inp) throws IOException
	{
		//Parse off the modulus field
		byte[] tmp = RecordCodec.readVector16(inp);
		//Parse off the exponent field
		byte[] tmp1 = RecordCodec.readVector16(inp);
		// reset needs the mark at the modulus field; rereading both vectors leaves the stream
		// right before the signature.
		inp.reset();
		// + 4 covers the two 2-byte lengths, so a 256-byte modulus and 3-byte exponent give 263
		// bytes.
		rsaParams = new byte[tmp.length + tmp1.length + 4];
		RecordCodec.readFully(rsaParams, inp);
		signature = RecordCodec.readVector16(inp);

		BigInteger modulus = new BigInteger(1, tmp);
		BigInteger exp = new BigInteger(1, tmp1);

		try
		{
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			rsaPublicKey = (RSAPublicKey)keyFactory.generatePublic(modulus, exp);
		}
		catch (NoSuchAlgorithmException e)
		{
			// A missing RSA KeyFactory surfaces as an IOException.
			throw new IOException(e.toString());
		}
	}

	/**
	 * Constructor to create message.
	 */
	ServerRsaKeyExchangeMessage(byte[] rsaParams, byte[] signature)
	{
		this.rsaParams = rsaParams;
		this.signature = signature;
	}

	int getType()
	{
		return HandshakeConstants.SERVER_KEY_EXCHANGE;
	}

	RSAPublicKey getRsaPublicKey()
	{
		return rsaPublicKey;
	}

	byte[] getRsaParams()
	{
		return rsaParams;
	}

	byte[] getSignature()
	{
		return signature;
	}

	void encodeBody()
	{
		try
		{
			// Written as stored: parsed rsaParams already hold their length fields, while the
			// parsed signature had its prefix stripped.
			initWithHeader4(rsaParams.length + signature.length);
			body.write(rsaParams);
			body.write(signature);
		}
		catch (IOException ioe) {}
	}

}
