/*
 * Carries an elliptic-curve public key in a client key exchange. It decodes the key through the EC
 * KeyFactory and encodes it as a 16-bit-length vector. A null key is allowed: it can come from
 * parsing or the no-argument constructor, and it encodes with a zero length.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.tls.provider.KeyFactory;
import com.zalmerix.tls.provider.keys.ECPublicKeyImpl;
import com.zalmerix.tls.record.RecordCodec;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

final class EcPublicKeyMessage extends HandshakeMessage
{

  private ECPublicKeyImpl keyParams = null;

  EcPublicKeyMessage()
  {
    keyParams = null;
  }

  EcPublicKeyMessage(ECPublicKeyImpl keyParams)
  {
    this.keyParams = keyParams;
  }

  EcPublicKeyMessage(InputStream inp) throws IOException
  {
    try {
      KeyFactory keyFactory = KeyFactory.getInstance("EC");
      // A non-zero first byte is itself the point length. A zero byte means the real length
      // follows in the next byte, so 0x00 0x41 reads a 65-byte encoding.
      int compressionMethod = RecordCodec.readUint8(inp);
      if (compressionMethod == 0) {
        // a zero byte is followed by the actual length
        int encLength = RecordCodec.readUint8(inp);
        if (encLength > 0) {
          byte[] encoding = RecordCodec.readFully(inp, encLength);
          keyParams = (ECPublicKeyImpl) keyFactory.generatePublic(encoding, null);
        } else {
          // A zero length after the zero byte leaves no key, and getKey then returns null.
          keyParams = null;
        }
      } else if (compressionMethod > 0) {
        byte[] encoding = RecordCodec.readFully(inp, compressionMethod);
        keyParams = (ECPublicKeyImpl) keyFactory.generatePublic(encoding, null);
      } else {
        keyParams = null;
      }
    } catch (NoSuchAlgorithmException e) {
      // Missing EC support surfaces as an IOException that carries only the message text.
      throw new IOException(e.getMessage());
    }

  }

  int getType()
  {
    return HandshakeConstants.CLIENT_KEY_EXCHANGE;
  }

  public ECPublicKeyImpl getKey()
  {
    return keyParams;
  }

  void encodeBody()
  {
    if (keyParams != null) {
      byte[] encoding = keyParams.getEncoded();
      // The encoding's own length is passed here; writeVector16 then adds two length bytes in
      // front of it.
      initWithHeader4(encoding.length);

      try {
        RecordCodec.writeVector16(encoding, body);
      } catch (IOException ioe) {
        // ignore
      }
    } else {
      initWithHeader4(0);
    }
  }

}
