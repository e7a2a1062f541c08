/*
 * Holds Finished verify data. Parsing reads 36 bytes under SSL 3.0 and 12 otherwise, and encoding
 * writes the bytes unchanged with their length passed to initWithHeader4.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.tls.session.CipherSuite;
import com.zalmerix.tls.session.CipherSuites;

import java.io.IOException;
import java.io.InputStream;

final class FinishedMessage extends HandshakeMessage
{

  private byte[] verifyData;

  FinishedMessage(InputStream inp, CipherSuite version)
  {
    try {
      if (version.equals(CipherSuites.SSL3_VERSION)) {
        // SSL 3.0 Finished joins a 16-byte MD5 and a 20-byte SHA-1 hash, while TLS verify data is
        // 12 bytes.
        verifyData = new byte[36];
      } else {
        verifyData = new byte[12];
      }
      inp.read(verifyData);
    } catch (IOException e) {
    }
  }

  FinishedMessage(byte[] verifyData)
  {
    this.verifyData = verifyData;
  }

  int getType()
  {
    return HandshakeConstants.FINISHED;
  }

  byte[] getVerifyData()
  {
    return verifyData;
  }

  void encodeBody()
  {
    initWithHeader4(verifyData.length);
    try {
      body.write(verifyData);
    } catch (IOException ioe) {
      // ignore
    }
  }

}
