/*
 * Idle state after a finished handshake that answers only a HelloRequest. It sends a new client
 * hello and moves to ServerHelloHandler. The hello uses the SSLv2-compatible form when the
 * negotiated version calls for it, and the standard form otherwise. Either way its random is
 * stored as the client random, which FinishedState later checks under SSL 2.0. Any other message
 * draws a fatal unexpected_message alert.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.tls.keys.SessionParams;
import com.zalmerix.tls.alert.Alert;
import com.zalmerix.tls.session.CipherSuite;
import com.zalmerix.tls.session.SessionId;

import java.io.IOException;

final class HelloRequestState extends HandshakeState
{

  HelloRequestState(HandshakeHandler context)
  {
    super(context);
  }

  void handleMessage(HandshakeMessage msg) throws IOException
  {
    SessionId sessionId = context.getSessionId();
    switch (msg.getType()) {

      case HandshakeConstants.HELLO_REQUEST:
        CipherSuite version = context.getNegotiatedVersion();
        ClientRandom random = null;
        SessionParams[] offeredCipherSuites = context.getOfferedCipherSuites();

        if (version.isV2HelloWire()) {
          ClientHelloMessage ch = new ClientHelloMessage(sessionId, offeredCipherSuites, version,
            new ClientRandom(16).toBytes());
          // The v2 message is built from ClientRandom(16) bytes, and its random is read back
          // through the converted ClientHello so both paths store the same type.
          random = ch.toClientHello().getRandom();
          context.sendMessage(ch);
          context.flushOutput();
        } else {
          ClientHello ch = new ClientHello(sessionId, offeredCipherSuites, version, new ClientRandom());
          random = ch.getRandom();
          context.sendMessage(ch);
          context.flushOutput();
        }

        context.setClientRandom(random.getBytes());
        context.setHandler(new ServerHelloHandler(context));

        break;
      default:
        Alert alert = new Alert(Alert.LEVEL_FATAL, Alert.UNEXPECTED_MESSAGE);
        context.sendAlert(alert);
        break;
    }
  }

}
