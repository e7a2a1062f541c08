package com.zalmerix.security.asn1;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.util.Vector;

/**
 * A constructed element holding a list of elements of one type.
 * Partially concrete class.
 * New elements are created from a prototype and must carry the
 * prototype's tag.
 */
public abstract class ASN1Tagged
    extends ASN1Constructed
{
    /**
     * The prototype of the elements in this element's content; decoded
     * elements are new instances of its class.
     */
    ASN1Type elementPrototype = null;

    /**
     * Holds the elements of this object.
     */
    Vector _elements = null;

    /**
     * Creates a new tagged element with the specified element type.
     * @param elementType the type of the elements in this element's
     * content.
     */
    public ASN1Tagged (ASN1Type elementType)
    {
        elementPrototype = elementType;
        // A new element starts with no elements.
        _elements = new Vector ();
    }

    /**
     * Add an element if it has the same tag as the elementPrototype.
     * @return true if the element was added, false otherwise.
     */
    public boolean addIfSameTag (ASN1Type element)
    {
        // getTag includes any override on either side, so the match follows the tags actually
        // written.
        if (element.getTag () == elementPrototype.getTag ())
        {
            _elements.addElement (element);
            return true;
        }
        return false;
    }


    public void decode (Visitor input) throws CertificateParsingException
    {
        input.visit (this);
    }

    /**
     * Read elements as long as the next tag matches the prototype's tag.
     */
    protected void readContent (Visitor input)
        throws CertificateParsingException
    {
        // Decoding replaces any elements added before.
        _elements = new Vector ();
        if (input.isAtEnd ())
        {
            // nothing to read
            return;
        }
        try
        {
            while (input.peekTag() == elementPrototype.getTag ())
            {
                // The prototype's class needs a no-argument constructor the reflective call can
                // reach. Reflection failures become parsing exceptions with the same message.
                ASN1Type e =
                    (ASN1Type) elementPrototype.getClass ().newInstance ();
                e.decode (input);
                _elements.addElement (e);
            }
        }
        catch (InstantiationException e)
        {
            throw new CertificateParsingException (
                e.getMessage ());
        }
        catch (IllegalAccessException e)
        {
            throw new CertificateParsingException (
                e.getMessage ());
        }
    }

    public void encode (ASN1Visitor output)
        throws CertificateEncodingException
    {
        output.visit (this);
    }

    protected void writeContent (ASN1Visitor output)
        throws CertificateEncodingException
    {
        // Elements are handed over in list order; the DER encoder reorders them before writing.
        for (int i = 0; i < _elements.size (); i++)
        {
            ASN1Type t = (ASN1Type) _elements.elementAt (i);
            t.encode (output);
        }
    }

    /**
     * Get an element from the set or sequence.
     */
    public ASN1Type getElement (int index)
    {
        // A negative index is not caught here, so Vector throws ArrayIndexOutOfBoundsException.
        if (index < _elements.size ())
        {
            return (ASN1Type) _elements.elementAt (index);
        }
        return null;
    }

    /**
     * Remove an element from this value.
     */
    public boolean removeElement (int index)
    {
        if (index < _elements.size ())
        {
            _elements.removeElementAt (index);
            return true;
        }
        return false;
    }

    /**
     * Get the number of elements in the content.
     */
    public int getElementCount ()
    {
        return _elements.size ();
    }

    /**
     * Returns 0x11: the SET OF tag value
     */
    public byte getNaturalTag ()
    {
        // The DER encoder sets the constructed flag, so this tag is written as 0x31.
        return Asn1Tags.SET_OF_TAG;
    }

}
