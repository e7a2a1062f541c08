/*
 * Handles the peer's Finished after this side has sent its own. Under SSL 2.0 it instead checks
 * that message type 5 echoes the tail of the client random, then moves to ServerChangeCipherState.
 * Otherwise a Finished installs HelloRequestState. If the initial flag is set and the retry flag
 * is clear, it resets hashes, adopts the negotiated version and restarts the handshake; otherwise
 * it finishes the handshake.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.alert.Alert;
import com.zalmerix.tls.session.CipherSuites;

import java.io.IOException;

final class FinishedState extends HandshakeState
{

  public FinishedState(HandshakeHandler context)
  {
    super(context);
  }

  void handleMessage(HandshakeMessage msg) throws IOException
  {
    if (context.getNegotiatedVersion().equals(CipherSuites.SSL2_VERSION)) {
      verifyFinished(msg);
      return;
    }

    switch (msg.getType()) {
      case HandshakeConstants.FINISHED:
        if (context.isDebugFlagSet()) {
          System.out.println("FINISHED " + '\n' + "End.");
        }

        context.setHandler(new HelloRequestState(context));

        if (context.getFlags()[HandshakeHandler.FLAG_INITIAL] && !context.getFlags()[HandshakeHandler.FLAG_RETRY]) {
          context.resetHashes();
          context.setProtocolVersion(context.getNegotiatedVersion());
          context.startHandshake();
          break;
        }

        context.finishHandshake();
        break;
      default:
        context.alertWith(Alert.LEVEL_FATAL, Alert.UNEXPECTED_MESSAGE);
        break;
    }
  }

  void verifyFinished(HandshakeMessage msg) throws IOException {
    switch (msg.getType()) {
      case 5:
        DataMessage fin = (DataMessage) msg;
        
        // The peer must echo the tail of the client random
        int len = context.getBlockSize();
        byte[] finished = new byte[len];
        byte[] clientFin = fin.getData();
        byte[] nonce = context.getClientRandom();
        // Copies the last len bytes: a 32-byte random with len 8 copies bytes 24 to 31.
        System.arraycopy(nonce, nonce.length - len, finished, 0, len);

        // A length mismatch fails at once, so the loop never indexes past clientFin.
        boolean equal = clientFin.length == len;
        for (int i = 0; equal && i < len; i++) {
          equal = clientFin[i] == finished[i];
        }
        if (!equal) {
          context.failProtocol(Resources.getMessage("251"));
          return;
        }

        context.setHandler(new ServerChangeCipherState(context));
        break;
      default:
        context.failProtocol(Resources.getMessage("137"));
        break;
    }
  }

}
