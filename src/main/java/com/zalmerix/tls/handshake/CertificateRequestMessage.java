/*
 * Carries a TLS CertificateRequest handshake message: a list of certificate type codes with a
 * one-byte length, and a block of distinguished names with a two-byte length, each name itself
 * prefixed by a two-byte length. One constructor parses these from a stream, the other takes them
 * for sending, and encodeBody writes them back in the same layout. The static prepare step maps
 * the handler's requested type codes to key type names and asks the handshake callback for the
 * first chain that matches.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.security.cert.internal.x509.CertPrincipal;
import com.zalmerix.tls.record.RecordCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * CertificateRequest message: the certificate types and the names of the
 * certificate authorities the server accepts for client authentication.
 */
final class CertificateRequestMessage extends HandshakeMessage
{

  private byte[] certificateTypes;
  private Principal[] authorities;

  CertificateRequestMessage(InputStream in) throws IOException
  {
    certificateTypes = RecordCodec.readVector8(in);
    ByteArrayInputStream names = new ByteArrayInputStream(RecordCodec.readVector16(in));
    Vector v = new Vector();
    // Names are read until the inner block is used up, so an empty block yields zero authorities.
    while (names.available() > 0) {
      v.addElement(new CertPrincipal(RecordCodec.readVector16(names)));
    }
    authorities = new Principal[v.size()];
    v.copyInto(authorities);
  }

  CertificateRequestMessage(CertPrincipal[] authorities, byte[] certificateTypes)
  {
    this.authorities = authorities;
    this.certificateTypes = certificateTypes;
  }

  byte[] getCertificateTypes()
  {
    return certificateTypes;
  }

  Principal[] getPrincipals()
  {
    return authorities;
  }

  /**
   * Choose the client's certificate chain for the requested certificate
   * types (kept by the handler) and store it as the
   * handler's local certificates, or null if there is none.
   */
  static void prepare(HandshakeHandler ctx)
  {
    byte[] types = ctx.getRequestedCertificateTypes();
    X509Certificate[] chain = null;
    // Codes are tried in the order given, skipping unknown ones, and the loop stops at the first
    // non-null chain. For types {6, 1}, HYBRID is asked first, and RSA is asked only if that
    // returns null.
    for (int i = 0; chain == null && i < types.length; i++) {
      String keyType;
      switch (types[i]) {
        case 1:
          keyType = "RSA";
          break;
        case 2:
          keyType = "DSA";
          break;
        // Codes 5 and 7 both ask for the same EC chain.
        case 5:
        case 7:
          keyType = "EC";
          break;
        case 6:
          keyType = "HYBRID";
          break;
        default:
          continue;
      }
      chain = ctx.getHandshakeCallback().getChain(keyType, 0);
    }
    // Stores null when no code produced a chain, which includes an empty type list.
    ctx.setLocalCertificates(chain);
  }

  int getType()
  {
    return HandshakeConstants.CERTIFICATE_REQUEST;
  }

  void encodeBody()
  {
    initWithHeader4(256);
    try {
      RecordCodec.writeVector8(certificateTypes, body);
      // The names go into their own buffer first because the outer two-byte length must be known
      // before the block is written.
      ByteArrayOutputStream names = new ByteArrayOutputStream();
      for (int i = 0; i < authorities.length; i++) {
        // The cast holds for both constructors, since parsed names are built as CertPrincipal and
        // the other constructor takes a CertPrincipal array.
        RecordCodec.writeVector16(((CertPrincipal) authorities[i]).getEncoded(), names);
      }
      RecordCodec.writeVector16(names.toByteArray(), body);
    } catch (IOException ioe) {
      // ignore
    }
  }

}
