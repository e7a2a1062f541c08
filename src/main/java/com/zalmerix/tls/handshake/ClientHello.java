package com.zalmerix.tls.handshake;

import com.zalmerix.tls.core.CipherSuite;
import com.zalmerix.tls.core.CipherSuites;
import com.zalmerix.tls.core.SessionId;
import com.zalmerix.tls.record.RecordCodec;
import com.zalmerix.tls.keys.CipherRegistry;
import com.zalmerix.tls.keys.CipherInfo;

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
  private CipherInfo[] cipherSuites;
  private HandshakeRandom random;
  private CipherSuite version;

  ClientHello(SessionId sessionId, CipherInfo[] cipherSuites, 
	      CipherSuite version, HandshakeRandom random)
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
    this.random = new HandshakeRandom(in);
    this.sessionId = new SessionId(in);
    
    int suiteCount = RecordCodec.readUint16(in) / 2;

    Vector v = new Vector(suiteCount);
    for (int i = 0; i < suiteCount; i++) {
	// gracefully negotiate down to supported algs!
	try {
	    v.addElement(CipherRegistry.read(in, CipherSuites.DSA_SUITE));
	} catch (NoSuchAlgorithmException e) {
	    // CipherRegistry.read issues NoSuchAlgorithmException -- just toss it
	}
    }

    cipherSuites = new CipherInfo[v.size()];
    v.copyInto(cipherSuites);

    in.read();
    in.read();
    // compression methods ignored
  }

  CipherInfo[] getCipherSuites() {
    return cipherSuites;
  }
  
  int getType() {
    return 1;
  }

  CipherSuite getVersion2() {
    return version;
  }

  HandshakeRandom getRandom() {
    return random;
  }

  SessionId getSessionId() {
    return sessionId;
  }
 
  /** Includes single compression suite: "null". */
  void encodeBody() {
    initWithHeader4(128);
    try {
      body.write(version.encode());
      body.write(random.toBytes());
      body.write(sessionId.encode());
      body.write(RecordCodec.encodeUint16(2 * cipherSuites.length));
      for (int i = 0; i < cipherSuites.length; i++) {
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
