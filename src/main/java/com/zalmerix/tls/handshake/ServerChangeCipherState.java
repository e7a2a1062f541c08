/*
 * SSL 2.0 state after the client random check. Message type 7 sends IntValueMessage(1, 2). A
 * server finished message supplies a session id, which is stored when it is 16 bytes, and then the
 * handshake finishes and HelloRequestState takes over. Anything else fails the protocol.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.locale.Resources;

import java.io.IOException;

final class ServerChangeCipherState extends HandshakeState
{

	public ServerChangeCipherState(HandshakeHandler context)
	{
		super(context);
	}

	void handleMessage(HandshakeMessage msg) throws IOException
	{
		switch (msg.getType())
		{
			case 7:
        IntValueMessage changeCipher = new IntValueMessage(1, 2);
        context.sendMessage(changeCipher);
        context.flushOutput();
        
        break;
			case HandshakeConstants.SSL_MT_SERVER_FINISHED:
        byte[] sessionId = ((FinishedMessage2) msg).getVerifyData();

				// Only empty or 16-byte ids are accepted; an empty id keeps the current session
				// id.
				if (sessionId.length != 0 && sessionId.length != 16)
				{
          context.failProtocol(Resources.getMessage("34"));
          return;
				}
				
        if (sessionId.length == 16) {
					context.getSessionId().setData(sessionId);
				}

				context.finishHandshake();
        context.setHandler(new HelloRequestState(context));

				break;
			default:
        context.failProtocol(Resources.getMessage("137"));
				break;
		}
	}

}
