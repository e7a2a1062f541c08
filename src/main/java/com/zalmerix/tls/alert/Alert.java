/*
 * Holds one alert as a level and description pair and turns it into the two-byte record payload,
 * level first, which is why getLength is a fixed 2.
 */
package com.zalmerix.tls.alert;

import com.zalmerix.tls.record.RecordMessage;

public final class Alert implements RecordMessage
{

	private int level;
	private int description;

	/**
	 * These levels and the descriptions below are TLS alert wire codes: warning 1, fatal 2,
	 * unexpected_message 10, handshake_failure 40, protocol_version 70.
	 */
	public final static int LEVEL_WARNING = 1;
	public final static int LEVEL_FATAL = 2;

	public final static int UNEXPECTED_MESSAGE = 10;
	public final static int HANDSHAKE_FAILURE = 40;
	public final static int PROTOCOL_VERSION = 70;

	public Alert(int level, int description)
	{
		this.level = level;
		this.description = description;
	}

	public int getDescription()
	{
		return description;
	}

	public int getLength()
	{
		return 2;
	}

	public int getContentType()
	{
		return RecordMessage.ALERT;
	}

	public int getLevel()
	{
		return level;
	}

	public byte[] getPayload()
	{
		// Each cast keeps only the low byte, and every constant here fits in one byte unchanged.
		return new byte[] {
			(byte)level,
			(byte)description
		};
	}

}
