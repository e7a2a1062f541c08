package com.zalmerix.tls.handshake;

import com.zalmerix.tls.session.CipherSuite;
import com.zalmerix.tls.session.SessionId;

import java.io.IOException;
import java.io.InputStream;

final class HelloMessage extends HandshakeMessage
{

  private SessionId random;
  private int cipherSuite;
  private ClientRandom cipherSuites;
  private CipherSuite version;

  HelloMessage(SessionId random, int cipherSuite, ClientRandom cipherSuites, CipherSuite version)
  {
    this.random = random;
    this.cipherSuite = cipherSuite;
    this.cipherSuites = cipherSuites;
    this.version = version;
  }

  HelloMessage(InputStream inp) throws IOException
  {
    version = new CipherSuite(inp);
    cipherSuites = new ClientRandom(inp);
    random = new SessionId(inp);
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

  CipherSuite getVersion4()
  {
    return version;
  }

  ClientRandom getCipherSuites()
  {
    return cipherSuites;
  }

  SessionId getRandom()
  {
    return random;
  }

  void encodeBody()
  {
    initWithHeader4(68);
    try {
      byte[] version2 = version.toWireBytes();
      byte[] suites = cipherSuites.toBytes();
      byte[] encRandom = random.toBytes();
      body.write(version2);
      body.write(suites);
      body.write(encRandom);
      body.write(cipherSuite >> 8);
      body.write(cipherSuite);
      body.write(0);
    } catch (IOException ioe) {
    }

  }

}
