package com.zalmerix.security.cert.internal.x509;

import com.zalmerix.security.x509.DistinguishedName;

import java.security.Principal;
import java.security.cert.CertificateParsingException;

public final
class
CertPrincipal
implements Principal
{
  private DistinguishedName name;

  public
  CertPrincipal(DistinguishedName name)
  {
    this.name = name;
  }

  /**
   * A name that fails to decode leaves this principal with a null name rather than throwing, so
   * getEncoded, getName and toString then return null.
   */
  public
  CertPrincipal(byte[] encodedName)
  {
    this.name = new DistinguishedName();
    try
    {
      this.name.decode(encodedName);
    }
    catch (CertificateParsingException ex)
    {
      this.name = null;
    }
  }


  /**
   * Two principals are equal when neither has a name, or when their
   * string forms are equal.
   *
   * @param other the <code>Object</code> to be compared for equality.
   * @return <code>true</code> if the specified <code>Object</code> is equal to this
   *         principal; <code>false</code> otherwise.
   */
  public boolean
  equals(Object other)
  {
    if (!(other instanceof CertPrincipal))
      return false;

    // Two nameless principals are equal; a nameless one never equals a named one.
    if (name == null)
      return ((CertPrincipal)other).name == null;

    else
      return toString().equals(other.toString());
  }

  public byte[]
  getEncoded()
  {
    if (name == null)
      return null;

    else
      return name.encode();
  }

  public String
  getName()
  {
    return toString();
  }

  /**
   * Return a hash code for this principal.
   * <p/>
   * The hash code is that of the string form, or 0 when there is no name.
   *
   * @return a hash code for this principal.
   */
  public int
  hashCode()
  {
    String canonicalName = toString();
    // Keeps hashCode consistent with equals for nameless principals, which all hash to 0.
    if (canonicalName == null)
      return 0;

    else
      return canonicalName.hashCode();
  }

  public String
  toString()
  {
    if (name == null)
      return null;

    else
      return name.toString();
  }

}
