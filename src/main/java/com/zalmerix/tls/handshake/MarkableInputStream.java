/*
 * A ByteArrayInputStream whose markPosition marks the current read position, so a later reset
 * rewinds to it.
 */
package com.zalmerix.tls.handshake;

import java.io.ByteArrayInputStream;

class MarkableInputStream extends ByteArrayInputStream
{

	MarkableInputStream(byte[] buf)
	{
		super(buf);
	}

	MarkableInputStream(byte[] buf, int offset, int length)
	{
		super(buf, offset, length);
	}

	void markPosition()
	{
		mark(pos);
	}

}
