/*
 * Carries a Diffie-Hellman public value as a client key exchange, read from and written to an
 * unsigned big-endian vector with a 16-bit length.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.tls.record.RecordCodec;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

final class DhPublicValueMessage extends HandshakeMessage
{

	BigInteger publicValue;

	DhPublicValueMessage(InputStream inp) throws IOException
	{
		byte[] value = RecordCodec.readVector16(inp);
		// Signum 1 stops a leading high bit from making the value negative.
		publicValue = new BigInteger(1, value);
	}

	DhPublicValueMessage(BigInteger publicValue)
	{
		this.publicValue = publicValue;
	}

	int getType()
	{
		return HandshakeConstants.CLIENT_KEY_EXCHANGE;
	}

	BigInteger getPublicValue()
	{
		return publicValue;
	}

	void encodeBody()
	{
		// A fixed 1024 is passed here rather than the value's encoded length.
		initWithHeader4(1024);
		try
		{
			RecordCodec.writeVector16(RecordCodec.toUnsignedBytes(publicValue), body);
		}
		catch (IOException ioe) {}
	}

}
