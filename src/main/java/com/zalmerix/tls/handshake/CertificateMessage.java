/*
 * Parses and encodes the handshake Certificate message. Its body is a 24-bit-length list of
 * 24-bit-length DER certificates. The stream constructor decodes each entry into an X509CertImpl,
 * and encodeBody writes a held chain back in the same shape.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.security.cert.internal.x509.X509CertImpl;
import com.zalmerix.tls.record.RecordCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

final class CertificateMessage extends HandshakeMessage
{

  private X509Certificate[] certificateChain;

  CertificateMessage(InputStream inp) throws IOException
  {
    Vector vec = new Vector();
    byte[] kbyte;
    int listLen = RecordCodec.readUint24(inp);
    int lenRead = 0;
    // Each entry costs 3 length bytes plus its body, so two certificates of 500 and 700 bytes make
    // listLen 1206.
    while (lenRead < listLen) {
      kbyte = RecordCodec.readVector24(inp);
      lenRead += 3 + kbyte.length;
      try {
        vec.addElement(new X509CertImpl(kbyte));
      } catch (CertificateException e) {
        // Certificate parse errors surface as an IOException that carries only the message text.
        throw new IOException(e.getMessage());
      }
    }
    certificateChain = new X509Certificate[vec.size()];
    vec.copyInto(certificateChain);
  }

  CertificateMessage(X509Certificate[] certificateChain)
  {
    this.certificateChain = certificateChain;
  }

  public X509Certificate[] getCertificateChain()
  {
    return certificateChain;
  }

  int getType() {
    return HandshakeConstants.CERTIFICATE;
  }

  void encodeBody() {
    // A null chain encodes as an empty list: three zero bytes form a zero 24-bit length.
    if ( certificateChain == null ) {
      initWithHeader4(3);
      body.write(0);
      body.write(0);
      body.write(0);
      return;
    }
	  
    // m is only an estimate of 1024 bytes per certificate, used for the header and the buffer
    // size.
    int m = certificateChain.length * 1024;
    initWithHeader4(m);
    try {
      ByteArrayOutputStream certs = new ByteArrayOutputStream(m);
      for (int ii = 0; ii < certificateChain.length; ii++) {
        RecordCodec.writeVector24(certificateChain[ii].getEncoded(), certs);
      }
      // MUST write the contents
      RecordCodec.writeVector24(certs.toByteArray(), body);
    } catch (IOException ioe) {
      // ignore
    } catch (CertificateException e) {
    }
  }

}
