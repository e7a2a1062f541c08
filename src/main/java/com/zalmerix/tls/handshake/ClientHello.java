/*
 * Models the handshake message a client sends to open negotiation, either built from its parts or
 * parsed from a stream. Parsing reads the version, random, session id, cipher suite list and
 * compression bytes in wire order. encodeBody writes the same fields back in that order and ends
 * with a single null compression method.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.tls.session.CipherSuite;
import com.zalmerix.tls.session.CipherSuites;
import com.zalmerix.tls.session.SessionId;
import com.zalmerix.tls.record.RecordCodec;
import com.zalmerix.tls.keys.CipherSuiteRegistry;
import com.zalmerix.tls.keys.SessionParams;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

/**
 * Sent by the client in order to begin negotiation of a
 * TLS session.
 */
final class ClientHello extends HandshakeMessage
{
  private SessionId sessionId;
  private SessionParams[] cipherSuites;
  private ClientRandom random;
  private CipherSuite version;

  ClientHello(SessionId sessionId, SessionParams[] cipherSuites, 
	      CipherSuite version, ClientRandom random)
  {
    this.sessionId = sessionId;
     this.cipherSuites = cipherSuites;
    this.version = version;
    this.random = random;
  }

  ClientHello(InputStream in, CipherSuite suiteSet)
    throws IOException, IllegalArgumentException
  {
    this.version = new CipherSuite(in, suiteSet);
    this.random = new ClientRandom(in);
    this.sessionId = new SessionId(in);
    
    // The length prefix counts bytes and each suite takes two, so a prefix of 6 yields 3 suites.
    int suiteCount = RecordCodec.readUint16(in) / 2;

    Vector v = new Vector(suiteCount);
    for (int i = 0; i < suiteCount; i++) {
	// gracefully negotiate down to supported algs!
	try {
	    // Suites the registry cannot map raise NoSuchAlgorithmException and are dropped, so the
	    // stored array may be shorter than suiteCount, or even empty.
	    v.addElement(CipherSuiteRegistry.readCipherSuite(in, CipherSuites.SSL3_VERSION));
	} catch (NoSuchAlgorithmException e) {
	    // CipherSuiteRegistry.readCipherSuite issues NoSuchAlgorithmException -- just toss it
	}
    }

    cipherSuites = new SessionParams[v.size()];
    v.copyInto(cipherSuites);

    // Two bytes after the suite list are consumed and not stored, which leaves the stream
    // positioned past them.
    in.read();
    in.read();
    // compression methods ignored
  }

  SessionParams[] getCipherSuites() {
    return cipherSuites;
  }
  
  int getType() {
    return HandshakeConstants.CLIENT_HELLO;
  }

  CipherSuite getProtocolVersion() {
    return version;
  }

  ClientRandom getRandom() {
    return random;
  }

  SessionId getSessionId() {
    return sessionId;
  }
 
  /** Includes single compression suite: "null". */
  void encodeBody() {
    initWithHeader4(128);
    try {
      body.write(version.toWireBytes());
      body.write(random.toBytes());
      body.write(sessionId.toBytes());
      body.write(RecordCodec.encodeUint16(2 * cipherSuites.length));
      for (int i = 0; i < cipherSuites.length; i++) {
	// Each suite id is written as two bytes, the bits above the low eight first, which matches the
	// two-byte entries counted when parsing.
	int newCode = cipherSuites[i].getId();
        body.write(newCode >> 8);
	body.write(newCode);
      }
      // compression methods length: 1, method 0 (null)
      body.write(1);
      body.write(0);
    }
    catch (IOException e) {
      // ignored
    }
  }
}
