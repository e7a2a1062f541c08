/*
 * Builds a sequence of relative distinguished names, either from a text name or from parallel key
 * and value arrays, and turns it back into comma-separated text. Text parsing walks one char array
 * with two one-element arrays: bounds is the cursor and top is the logical end. The string
 * constructor calls parseRdn for each component, parseRdn calls parseAttribute for each '+'-joined
 * pair, and that calls parseKey and then parseValue.
 */
package com.zalmerix.security.x509;

import com.zalmerix.locale.Resources;
import com.zalmerix.security.asn1.ASN1SequenceOf;

/**
 * Wrapper object for ASN1 type DistinguishedName.
 *
 *
 * @see ASN1SequenceOf
 */
public class DistinguishedName2 extends ASN1SequenceOf
{

    /**
     * Public constructor.
     */
    public DistinguishedName2() {
        super(new RelativeDistinguishedName());
    }

    /**
     * Public constructor.
     */
    public DistinguishedName2(String dn) {
        this();

        char[] dnc = dn.toCharArray();
        int[] bounds = new int[1];

        // first set bounds
        bounds[0] = 0;
        // top is held in an array so parseValue can pass back the shorter end it gets when it
        // removes escape backslashes in place.
        int[] top = new int[] { dnc.length };

        // try to read out next dn
        RelativeDistinguishedName d = null;
        while((d=parseRdn(dnc,bounds,top)) != null) {
            add(d);
            // Steps past the ',' or ';' that ended the RDN; the loop stops once parseRdn finds no
            // key, for example at the end of the input.
            bounds[0]++;
        }
    }

    /**
     * Constructor.
     */
    public DistinguishedName2(String[] keys, String[] values) {
        this();
        for(int i=0; i<values.length; i++) {
            // Entries with a null or empty value are skipped; keys is read at the same index, so
            // it must be at least as long as values.
            if ((values[i]!=null)&&(values[i].length()>0))
                add(new RelativeDistinguishedName(keys[i], values[i]));
        }
    }

    // parseattr reads out key=value (fills out index counter)
    private final static AttributeTypeAndValue parseAttribute(char[] dnc,
                                                              int[] bounds,
                                                              int[] top) {
        String key = parseKey(dnc, bounds, top);
        if (key==null) return null;
        // parseKey leaves the cursor on the '=' sign, so step past it.
        bounds[0]++;
        String val = parseValue(dnc, bounds, top);
        return new AttributeTypeAndValue(key,val);
    }

    // parseKey reads out the key between start index and "=" sign,
    // filling out index counter
    private final static String parseKey(char[] dnc,int[] bounds,int[] top) {
        int i = bounds[0];
        int max = top[0];
        while ((i<max)&&(Character.isWhitespace(dnc[i])))
            i++;
        if (i>=max) return null;
        int kstart = i;
        while((i<max)&&(dnc[i]!= '=')&&
              (dnc[i]!=';')&&(dnc[i]!=',')&&
              (dnc[i]!='+'))
            i++;
        // The key must end at '='; reaching a separator or the end first throws.
        if ((i>=max)||(dnc[i]!='=')) {
            throw new IllegalArgumentException(Resources.getMessage("231"));
        }
        bounds[0] = i;
        // Trims whitespace before the '=', so " CN = Bob" yields the key "CN".
        i--;
        while((i>kstart)&&(Character.isWhitespace(dnc[i])))
            i--;
        return new String(dnc, kstart, (i-kstart)+1);
    }

    // parses out the RDN pair(s) - (filling out index counter)
    private final static RelativeDistinguishedName parseRdn(char[] dnc,
                                                            int[] bounds,
                                                            int[] top)
    {
        RelativeDistinguishedName r = new RelativeDistinguishedName();
        AttributeTypeAndValue a;
        while ((a=parseAttribute(dnc,bounds,top))!=null) {
            r.addIfSameTag(a);
            // A '+' adds another pair to the same RDN; any other character ends it.
            if ((bounds[0]<top[0])&&(dnc[bounds[0]]=='+'))
                bounds[0]++;
            else break;
        }
        // An RDN with no pairs returns null, which ends the constructor's loop.
        if (r.getElementCount()>0)
            return r;
        return null;
    }

    // parseValue looks for quoted values like "val", otherwise
    // reads out till "," or ";" or "+" all the way handling "\" as escape char.
    // (filling out index counter)
    private final static String parseValue(char[] dnc, int[] bounds, int[] top) {
        int i = bounds[0];
        int max= top[0];
        while ((i<max)&&(Character.isWhitespace(dnc[i])))
            i++;
        if (i>=max) {
            bounds[0] = i;
            return null;
        }
        boolean quote = ((dnc[i]=='"')?true:false);
        int nstart;
        int nend;
        //handle case of quoted value
        if (quote) {
            i++;
            nstart = i;
            while ((i<max)&&(dnc[i]!='"')) {
                // Shifting the rest left drops the backslash, and the following i++ steps over the
                // escaped character, so "a\"b" yields a"b instead of closing at the inner quote.
                if (dnc[i]=='\\') {
                    max--;
                    System.arraycopy(dnc, i+1, dnc, i, max-i);
                }
                i++;
            }
            if (i>=max) {
                throw new IllegalArgumentException(Resources.getMessage("232"));
            }
            nend = i;
            i++;
            while((i<max)&&(Character.isWhitespace(dnc[i])))
                i++;
        } else {
            //handle case of unquoted value
            nstart = i;
            int initSt = -1;
            while ((i<max)&&(dnc[i]!=',')&&
                   (dnc[i]!=';')&&(dnc[i]!='+')) {
                if (dnc[i]=='\\') {
                    max--;
                    System.arraycopy(dnc, i+1, dnc, i, max-i);
                    // An escaped space sets initSt so the trailing trim stops before it; "x\ "
                    // keeps "x ".
                    if (dnc[i]==' ') initSt = i;
                }
                i++;
            }
            nend = i-1;
            while((nend>initSt)&&(Character.isWhitespace(dnc[nend])))
                nend--;
            nend++;
        }
        bounds[0] = i;
        // Hands the shortened end back, since escapes have moved later characters left.
        top[0] = max;
        // An empty value returns null, so its attribute is built with a null value.
        if (nend<=nstart) return null;
        return new String(dnc, nstart, (nend-nstart));
    }

    /**
     * toString method creates a name "id1, id2".
     */
    public String toString() {
        int tot = size();
        StringBuffer ret = new StringBuffer(20*tot);
        for (int i=0; i<tot; i++)
            ret.append(get(i).toString()).append(", ");
        // Drops the final ", "; an empty sequence gives "".
        if (ret.length()>0) ret.setLength(ret.length()-2);
        return ret.toString();
    }

    /**
     * toStringWithCapacity method creates a name "id1, id2".
     */
    public String toStringWithCapacity(int capacity) {
        StringBuffer ret = new StringBuffer(capacity + size()*20);
        for (int i=0; i<size(); i++)
            ret.append(get(i).toString()).append(", ");
        if (ret.length()>0) ret.setLength(ret.length()-2);
        return ret.toString();
    }
}
