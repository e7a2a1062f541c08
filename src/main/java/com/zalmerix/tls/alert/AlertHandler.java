/*
 * Turns incoming alert bytes into alerts and applies them to the shared connection. readAlerts
 * splits the stream into level and description pairs and carries a lone trailing level byte over
 * to the next call. handleAlert hands each alert to the connection, closes it on description 0 and
 * aborts it on a fatal level. On a server, description 41 sends a fatal handshake_failure when the
 * credentials reject an empty chain.
 */
package com.zalmerix.tls.alert;

import com.zalmerix.tls.session.TlsConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;

public final class AlertHandler
{

	private TlsConnection connection;
	private int pendingLevel;

	public AlertHandler(TlsConnection connection)
	{
		// -1 means no level byte is waiting from an earlier call.
		this.pendingLevel = -1;
		this.connection = connection;
	}

	public void handleAlert(Alert alert) throws IOException
	{
		connection.receiveAlert(alert);

		// close_notify
		if (alert.getDescription() == 0)
		{
			connection.closeInput();
			connection.close();
		}

		if (alert.getLevel() == Alert.LEVEL_FATAL)
		{
			connection.abort();
		}

		// no_certificate
		if (alert.getDescription() == 41)
		{
			if (!connection.isClient())
			{
				if (!connection.getCredentials().verifyChain(new X509Certificate[0],
					"", connection.getVersion(), connection.getCertificateCallbackRef()))
				{
					Alert failure = new Alert(Alert.LEVEL_FATAL, Alert.HANDSHAKE_FAILURE);
					connection.sendAlert(failure);
				}
			}
		}
	}

	public void readAlerts(ByteArrayInputStream inp) throws IOException
	{
		// handle pending level field
		if (pendingLevel != -1)
		{
			handleAlert(new Alert(pendingLevel, inp.read()));
		}

		// handle any complete alerts
		while (inp.available() >= 2)
		{
			handleAlert(new Alert(inp.read(), inp.read()));
		}

		// handle any remaining data
		pendingLevel = inp.read();
	}

}
