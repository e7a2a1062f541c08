/*
 * Parses and encodes a Diffie-Hellman ServerKeyExchange: prime, generator and public value, each a
 * 16-bit-length vector, optionally followed by a signature. After decoding the three values it
 * rewinds and copies their raw wire bytes into signedParams, so a signature can be checked over
 * exactly what was received. It also builds a DHPublicKey and DHParameterSpec from them. The
 * byte-array constructor only stores ready-made parts, so the DH getters return null for such an
 * instance.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.tls.provider.spec.DHParameterSpec;
import com.zalmerix.tls.provider.keys.DHPublicKey;
import com.zalmerix.tls.record.RecordCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;

final class ServerKeyExchangeMessage extends HandshakeMessage
{

	private DHPublicKey publicKey;
	private DHParameterSpec parameters;
	private BigInteger prime;
	private BigInteger generator;
	private BigInteger publicValue;
	private byte[] signedParams;
	private byte[] signature;

	/**
	 * Contructor to exchange server key.
	 */
	ServerKeyExchangeMessage(ByteArrayInputStream inp) throws IOException
	{
		//Parse off the p field
		byte[] tmp = RecordCodec.readVector16(inp);
		prime = new BigInteger(1, tmp);

		//Parse off the g field
		byte[] tmp1 = RecordCodec.readVector16(inp);
		generator = new BigInteger(1, tmp1);

		//Parse off the dH_Ys field
		byte[] tmp2 = RecordCodec.readVector16(inp);
		publicValue = new BigInteger(1, tmp2);

		// reset returns to the mark, which is the buffer start unless mark was called, so the
		// stream must begin at p or be marked there.
		inp.reset();
		// Each vector adds 2 length bytes, hence + 6: a 128-byte p, 1-byte g and 128-byte Ys give
		// 263 bytes.
		signedParams = new byte[tmp.length + tmp1.length + tmp2.length + 6];
		RecordCodec.readFully(signedParams, inp);

		// With no bytes left after the parameters, signature stays null.
		if (inp.available() > 0)
		{
			signature = RecordCodec.readVector16(inp);
		}

		publicKey = new DHPublicKey(publicValue, prime, generator);
		parameters = new DHParameterSpec(prime, generator);
	}

	/**
	 * Contructor to create message.
	 */
	ServerKeyExchangeMessage(byte[] signedParams, byte[] signature)
	{
		this.signedParams = signedParams;
		this.signature = signature;
	}

	byte[] getSignedParams()
	{
		return signedParams;
	}

	DHParameterSpec getParameters()
	{
		return parameters;
	}

	DHPublicKey getPublicKey()
	{
		return publicKey;
	}

	BigInteger getGenerator()
	{
		return generator;
	}

	int getType()
	{
		return HandshakeConstants.SERVER_KEY_EXCHANGE;
	}

	BigInteger getPrime()
	{
		return prime;
	}

	byte[] getSignature()
	{
		return signature;
	}

	BigInteger getPublicValue()
	{
		return publicValue;
	}

	void encodeBody()
	{
		try
		{
			// Both arrays are written as stored; no length prefix is added here.
			initWithHeader4(signedParams.length + signature.length);
			body.write(signedParams);
			body.write(signature);
		}
		catch (IOException ioe) {}
	}

}
