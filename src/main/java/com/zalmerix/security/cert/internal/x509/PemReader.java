/*
 * Parses PEM text into certificates and an optional private key. readBlocks turns the stream into
 * a Vector of alternating label strings and decoded bytes, and both public methods walk that
 * Vector in steps of two. readCertificates keeps only certificate blocks. parsePemEntries also
 * hands the single key block to toPrivateKey, which decrypts an encrypted PKCS#8 key first and
 * then parses it by label. Parse and I/O errors reach callers as KeyManagementException with the
 * original exception as cause.
 */
package com.zalmerix.security.cert.internal.x509;

import com.zalmerix.security.asn1.ASN1OctetString;
import com.zalmerix.security.asn1.ASN1Sequence;
import com.zalmerix.security.asn1.ASN1Visitor;
import com.zalmerix.security.asn1.Visitor;
import com.zalmerix.security.d.privatekey.PrivateKeyInfo;
import com.zalmerix.security.keyinfo.KeyInfo;
import com.zalmerix.security.pbe.PbeEncryptedKey;
import com.zalmerix.security.pbe.PbeParameters;
import com.zalmerix.security.x509.AlgorithmIdentifier;
import com.zalmerix.tls.provider.KeyFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Vector;

/**
 * Reads PEM files: certificates, and the private key that goes with them.
 */
public final
class
PemReader
{
  /**
   * Only static methods; no instances are made.
   */
  private
  PemReader()
  {
  }

  /**
   * Every certificate of the stream, in file order; other blocks are skipped.
   */
  public static X509Certificate[]
  readCertificates(InputStream is)
    throws KeyManagementException
  {
    Vector certs = new Vector();
    try
    {
      Vector blocks = readBlocks(is);
      // The step of two skips from one label to the next, reading the block's bytes at i + 1.
      for (int i = 0; i < blocks.size(); i += 2)
        if (isCertificate((String)blocks.elementAt(i)))
          certs.addElement(new X509CertImpl((byte[])blocks.elementAt(i + 1)));
    }
    catch (IOException | CertificateParsingException ex)
    {
      throw new KeyManagementException(ex.getMessage(), ex);
    }
    // A stream with no certificate blocks yields an empty array rather than an exception.
    X509Certificate[] chain = new X509Certificate[certs.size()];
    certs.copyInto(chain);
    return chain;
  }

  /**
   * The certificates in file order followed by the one private key, which is last whatever its
   * place in the file. The password opens an encrypted PKCS#8 key.
   */
  public static Vector
  parsePemEntries(InputStream is, char[] password)
    throws KeyManagementException
  {
    Vector entries = new Vector();
    PrivateKey key = null;
    try
    {
      Vector blocks = readBlocks(is);
      for (int i = 0; i < blocks.size(); i += 2)
      {
        String label = (String)blocks.elementAt(i);
        byte[] der = (byte[])blocks.elementAt(i + 1);
        if (isCertificate(label))
          entries.addElement(new X509CertImpl(der));
        else if (label.endsWith("PRIVATE KEY"))
        {
          // A second key block of any kind is rejected, so the key put at the end is unambiguous.
          if (key != null)
            throw new KeyManagementException("more than one private key");
          key = toPrivateKey(label, der, password);
        }
      }
    }
    catch (KeyManagementException ex)
    {
      // Rethrown as is, so the messages made here are not rewrapped by the general catch below.
      throw ex;
    }
    catch (Exception ex)
    {
      // malformed blocks, undecodable keys and wrong passwords all end here
      throw new KeyManagementException(ex.toString(), ex);
    }
    // Both a key and at least one certificate are required. The key is appended last so callers
    // find it at size() - 1; a file ordered key, A, B gives [A, B, key].
    if (key == null || entries.isEmpty())
      throw new KeyManagementException("no private key or no certificate");
    entries.addElement(key);
    return entries;
  }

  private static PrivateKey
  toPrivateKey(String label, byte[] der, char[] password)
    throws Exception
  {
    // Decodes EncryptedPrivateKeyInfo and decrypts it with the password and the PBE parameters of
    // its algorithm. It then relabels the result so the plain PKCS#8 branch below parses it.
    if (label.equals("ENCRYPTED PRIVATE KEY"))
    {
      EncryptedKeyInfo info = new EncryptedKeyInfo();
      info.decode(der);
      der = new PbeEncryptedKey(info.algorithm.getAlgorithmName(), info.data.getEncoded(),
                                new String(password),
                                (PbeParameters)info.algorithm.getParameters()).getPlainData();
      label = "PRIVATE KEY";
    }

    PrivateKey key = null;
    if (label.equals("PRIVATE KEY"))
    {
      PrivateKeyInfo info = new PrivateKeyInfo();
      info.decode(der);
      key = info.toPrivateKey();
    }
    else if (label.equals("RSA PRIVATE KEY"))
      key = KeyFactory.getInstance("RSA").generatePrivate(der, KeyFactory.RSA_PKCS1);
    else if (label.equals("DSA PRIVATE KEY"))
      key = KeyFactory.getInstance("DSA").generatePrivate(der, KeyFactory.DSA_OPENSSL_ASN1);
    else if (label.equals("EC PRIVATE KEY"))
    {
      // the EC factory unwraps SEC1 only inside PKCS#8, so the scalar is taken out here
      KeyInfo info = new KeyInfo();
      // The SEC1 structure is decoded here and only its key data is handed on, with the raw EC
      // format.
      info.decode(der);
      key = KeyFactory.getInstance("EC").generatePrivate(info.getKeyData(), KeyFactory.ECC_RAW);
    }
    // A label that ends in PRIVATE KEY but matches none of the branches fails with that label as
    // the message.
    if (key == null)
      throw new KeyManagementException(label);
    return key;
  }

  static boolean
  isCertificate(String label)
  {
    // Both label spellings are accepted for certificates.
    return label.equals("CERTIFICATE") || label.equals("X509 CERTIFICATE");
  }

  /**
   * Reads the PEM blocks of a stream: each block gives its label, then its decoded bytes.
   * Text outside the blocks is ignored.
   */
  static Vector
  readBlocks(InputStream is)
    throws IOException
  {
    Vector blocks = new Vector();
    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "US-ASCII"));
    String label = null;
    StringBuffer body = null;
    for (String line = reader.readLine(); line != null; line = reader.readLine())
    {
      // Trimming lets indented lines and trailing blanks still match the markers.
      line = line.trim();
      // A BEGIN line counts only outside a block; inside one it is appended to the body like other
      // text.
      if (label == null && line.startsWith("-----BEGIN ") && line.endsWith("-----"))
      {
        // 11 is the length of "-----BEGIN " and 5 of "-----", so "-----BEGIN CERTIFICATE-----"
        // gives "CERTIFICATE".
        label = line.substring(11, line.length() - 5);
        body = new StringBuffer();
      }
      else if (label != null && line.equals("-----END " + label + "-----"))
      {
        blocks.addElement(label);
        try
        {
          // The body lines were joined without line ends; the MIME decoder also skips characters
          // outside the base64 alphabet.
          blocks.addElement(Base64.getMimeDecoder().decode(body.toString()));
        }
        catch (IllegalArgumentException ex)
        {
          // Invalid base64 becomes an IOException carrying the block label.
          throw new IOException(label, ex);
        }
        label = null;
      }
      else if (label != null)
        body.append(line);
    }
    // A block still open at the end of the stream is an error, not a silently dropped block.
    if (label != null)
      throw new IOException(label);
    return blocks;
  }

  /**
   * PKCS#8 EncryptedPrivateKeyInfo: the encryption algorithm and the encrypted key.
   */
  private static final class EncryptedKeyInfo
  extends ASN1Sequence
  {
    /**
     * Fields appear in DER order, and readContent and writeContent must handle algorithm before
     * data to match it.
     */
    AlgorithmIdentifier algorithm = new AlgorithmIdentifier();

    ASN1OctetString data = new ASN1OctetString();

    protected void
    readContent(Visitor in)
      throws CertificateParsingException
    {
      algorithm.decode(in);
      data.decode(in);
    }

    protected void
    writeContent(ASN1Visitor out)
      throws CertificateEncodingException
    {
      algorithm.encode(out);
      data.encode(out);
    }
  }
}
