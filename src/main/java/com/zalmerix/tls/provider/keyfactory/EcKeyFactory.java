/*
 * Builds elliptic-curve key objects from encoded bytes. It peels off any ASN.1 wrappers and hands
 * the remaining key bytes to a CryptoTransform, always passing the sect163k1 curve. The
 * constructor sets point compression on the system config and obtains the transform. Each generate
 * call then re-initialises that same transform for private or public output, so all calls on one
 * instance share its state.
 */
package com.zalmerix.tls.provider.keyfactory;

import com.zalmerix.ecc.interfaces.ECKey;
import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.interfaces.ECPrivateKey;
import com.zalmerix.ecc.interfaces.ECPublicKey;
import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.scheme.CurveList;
import com.zalmerix.ecc.spec.ECPrivateKeySpec;
import com.zalmerix.ecc.spec.ECPublicKeySpec;
import com.zalmerix.ecc.system.CryptoManager;
import com.zalmerix.ecc.system.SystemConfig;
import com.zalmerix.security.d.privatekey.PrivateKeyInfo;
import com.zalmerix.security.keyinfo.KeyInfo;
import com.zalmerix.security.x509.SubjectPublicKeyInfo;
import com.zalmerix.tls.provider.KeyFactory;
import com.zalmerix.tls.provider.keys.ECPrivateKeyImpl;
import com.zalmerix.tls.provider.keys.ECPublicKeyImpl;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateParsingException;

public final class EcKeyFactory
extends KeyFactory {

   /**
    * Passed with every transform init, so all decoding in this class is tied to this one named
    * curve.
    */
   private static final ECParams curve = CurveList.byName("sect163k1");
   private CryptoTransform transform;

   public EcKeyFactory() {
       SystemConfig sc = SystemConfig.getConfig();
       // Point compression is set on the config from SystemConfig.getConfig() before the transform
       // is fetched. The value 2 is passed as is.
       sc.setPtCompression(2);
       transform = (CryptoTransform)
           CryptoManager.getInstance(CryptoTransform.TYPE, "KEYFAC");
   }

   public PrivateKey generatePrivate(byte[] data, String format) {

     // Guesses at a DER SEQUENCE wrapper: a 0x30 tag, then an INTEGER tag 0x02 at offset 2
     // (short-form length) or offset 3 (one-byte long form, e.g. 30 81 xx 02). data needs at least
     // three bytes, or four when data[2] isn't 0x02, or the indexing throws.
     if ((data[0] == 0x30) && ((data[2] == 0x02) || (data[3] == 0x02))) {
       // data already had pkcs8 encoding
       // strip off data
       try {
         // If decoding fails, the exception is swallowed. The bytes then reach the transform
         // unchanged, or only half unwrapped if the SEC1 step is the one that failed.
         PrivateKeyInfo info = new PrivateKeyInfo();
         info.decode(data);
         // information is all stored in the private key data
         data = info.getPrivateKeyData();
         // SEC1 keys carry one more layer of ASN.1 encoding
         if ("ecc_sec1".equals(format)) {
           KeyInfo ki = new KeyInfo();
           ki.decode(data);
           data = ki.getKeyData();
         }
       }
       catch (CertificateParsingException cpe) {}
     }

     // Re-initialised on each call with the wanted key interface and the fixed curve. The mode
     // value 5 is the same one the public path uses.
     transform.init(5,
                    new Object[] { ECPrivateKey.class, curve },
                    null);
     // Decodes the whole remaining array. The result is cast to ECPrivateKeySpec, so any other
     // type from the transform raises ClassCastException.
     ECKey keyData = (ECKey)
         transform.transformToObject(data, 0, data.length, true);
     return new ECPrivateKeyImpl((ECPrivateKeySpec) keyData);
   }

   public PublicKey generatePublic(BigInteger modulus, BigInteger exponent) {
     // Always null; EC public keys here come only from encoded bytes.
     return null;
   }

   public PublicKey generatePublic(byte[] data, String format) {
     // Unwrapping is tried when format is null or "X509", or when the bytes start with 0x30. So a
     // leading SEQUENCE tag overrides any other format name.
     if ((format == null) ||
         format.equals("X509") ||
         (data[0] == 0x30)) {
       // strip off the X.509 public key wrapper
       try {
         // A failed decode is ignored, and the original bytes go to the transform as raw key
         // bytes.
         SubjectPublicKeyInfo x509Key = new SubjectPublicKeyInfo();
         x509Key.decode(data);
         data = x509Key.getKeyBytes();
       }
       catch (CertificateParsingException cpe) {}
     }

     transform.init(5,
                    new Object[] { ECPublicKey.class, curve },
                    null);
     // Like the private path, the transform must return an ECPublicKeySpec or the cast fails.
     ECKey keyData = (ECKey)
         transform.transformToObject(data, 0, data.length, true);
     return new ECPublicKeyImpl((ECPublicKeySpec) keyData);
   }

}
