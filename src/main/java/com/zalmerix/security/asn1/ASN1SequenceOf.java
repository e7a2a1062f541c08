/*
 * Abstract SEQUENCE OF whose members share the tag of a template object. Elements are added after
 * a tag check and read or removed by index. On decoding, one new instance of the template's class
 * is created and decoded per member until the visitor reports its end.
 */
package com.zalmerix.security.asn1;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.util.Vector;

/* ASN1SequenceOf - Abstract DER Structure for SEQUENCE OF */

public abstract class ASN1SequenceOf extends ASN1Sequence {

  ASN1Type template;
  Vector elements;

  public ASN1SequenceOf(
    ASN1Type template)
  {
    super();
    this.template = template;
    elements = new Vector();
  }

  public boolean add(
    ASN1Type element)
  {
    // Only the tags are compared, so an element of another class with the same tag is accepted; a
    // mismatch returns false and leaves the list unchanged.
    if (element.getTag() == template.getTag()) {
      elements.addElement(element);
      return true;
    } else {
      return false;
    }
  }

  protected void readContent(
    Visitor visitor)
    throws CertificateParsingException
  {
    elements = new Vector();
    try {
      while (!visitor.isAtEnd()) {
        // The template's class needs an accessible no-argument constructor; if instantiation
        // fails, the error is rethrown as CertificateParsingException.
        ASN1Type next = (ASN1Type)template.getClass().newInstance();
        next.decode(visitor);
        elements.addElement(next);
      }
    } catch (InstantiationException ie) {
      throw new CertificateParsingException(ie.getMessage());
    } catch (IllegalAccessException iae) {
      throw new CertificateParsingException(iae.getMessage());
    }
  }

  protected void writeContent(
    ASN1Visitor visitor)
    throws CertificateEncodingException
  {
    for (int i = 0; i < elements.size(); i++) {
      ((ASN1Type)elements.elementAt(i)).encode(visitor);
    }
  }

  public ASN1Type get(
    int index)
  {
    if ((index >= 0) && (index < elements.size())) {
      return (ASN1Type)elements.elementAt(index);
    } else {
      return null;
    }
  }

  public boolean remove(
    int index)
  {
    if ((index >= 0) && (index < elements.size())) {
      elements.removeElementAt(index);
      return true;
    } else {
      return false;
    }
  }

  public int size() {
    return elements.size();
  }
}
