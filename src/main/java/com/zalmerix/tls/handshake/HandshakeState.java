/*
 * Base of the handshake state machine. Each state keeps the shared HandshakeHandler and handles
 * one incoming message at a time, typically replying and installing the next state with
 * setHandler.
 */
package com.zalmerix.tls.handshake;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

abstract class HandshakeState implements HandshakeConstants
{

  protected HandshakeHandler context;

  HandshakeState(HandshakeHandler context)
  {
    this.context = context;
  }

  abstract void handleMessage(HandshakeMessage msg) throws IOException, NoSuchAlgorithmException, InvalidKeyException, SignatureException;

}
