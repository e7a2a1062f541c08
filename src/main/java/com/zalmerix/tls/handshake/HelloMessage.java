/*
 * Represents a ServerHello: version, random, session id, a two-byte cipher suite code and a
 * compression byte. The stream constructor reads these in wire order and discards the compression
 * byte. encodeBody writes the same order with compression 0.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.tls.session.CipherSuite;
import com.zalmerix.tls.session.SessionId;

import java.io.IOException;
import java.io.InputStream;

final class HelloMessage extends HandshakeMessage
{

  private SessionId sessionId;
  private int cipherSuite;
  private ClientRandom random;
  private CipherSuite version;

  HelloMessage(SessionId sessionId, int cipherSuite, ClientRandom random, CipherSuite version)
  {
    this.sessionId = sessionId;
    this.cipherSuite = cipherSuite;
    this.random = random;
    this.version = version;
  }

  HelloMessage(InputStream inp) throws IOException
  {
    version = new CipherSuite(inp);
    random = new ClientRandom(inp);
    sessionId = new SessionId(inp);
    // Big-endian: the bytes 0x00 0x2F give 0x002F, which is 47.
    cipherSuite = inp.read() << 8;
    cipherSuite |= inp.read();

    inp.read();
  }

  int getCipherSuite()
  {
    return cipherSuite;
  }

  int getType()
  {
    return HandshakeConstants.SERVER_HELLO;
  }

  CipherSuite getProtocolVersion()
  {
    return version;
  }

  ClientRandom getRandom()
  {
    return random;
  }

  SessionId getSessionId()
  {
    return sessionId;
  }

  void encodeBody()
  {
    // 68 is a fixed figure, not computed from the field sizes.
    initWithHeader4(68);
    try {
      body.write(version.toWireBytes());
      body.write(random.toBytes());
      body.write(sessionId.toBytes());
      // write keeps only the low 8 bits, so these two calls emit the high byte and then the low
      // byte.
      body.write(cipherSuite >> 8);
      body.write(cipherSuite);
      body.write(0);
    } catch (IOException ioe) {
    }

  }

}
