/*
 * Carries the RSA-encrypted premaster secret of a client key exchange. Under TLS 1.0 the
 * ciphertext is framed by a 16-bit length; for other versions it is the raw bytes filling the rest
 * of the message. Parsing and encoding both branch on the stored version.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.tls.record.RecordCodec;
import com.zalmerix.tls.session.CipherSuite;
import com.zalmerix.tls.session.CipherSuites;

import java.io.IOException;
import java.io.InputStream;

final class EncryptedPreMasterMessage extends HandshakeMessage
{

  private byte[] encryptedPreMaster;
  private CipherSuite version;

  /**
   * Constructor to parse a encrypted pre-master.
   */
  EncryptedPreMasterMessage(InputStream inp, CipherSuite version) throws IOException
  {
    this.version = version;
    if (version.equals(CipherSuites.TLS1_VERSION)) {
      encryptedPreMaster = RecordCodec.readVector16(inp);
    } else {
      // available() takes every remaining byte, so the stream must hold exactly this message body.
      encryptedPreMaster = new byte[inp.available()];
      RecordCodec.readFully(encryptedPreMaster, inp);
    }

  }

  /**
   * Constructor to create a Message with encrypted PreMaster.
   */
  EncryptedPreMasterMessage(byte[] encPreMaster, CipherSuite version)
  {
    this.encryptedPreMaster = encPreMaster;
    this.version = version;
  }

  byte[] getEncryptedPreMaster()
  {
    return encryptedPreMaster;
  }

  int getType()
  {
    return HandshakeConstants.CLIENT_KEY_EXCHANGE;
  }

  void encodeBody()
  {
    initWithHeader4(48);
    try {
      if (version.equals(CipherSuites.TLS1_VERSION)) {
        RecordCodec.writeVector16(encryptedPreMaster, body);
      } else {
        body.write(encryptedPreMaster);
      }
    } catch (IOException ioe) {
    }
  }

}
