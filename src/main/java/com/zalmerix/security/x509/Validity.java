package com.zalmerix.security.x509;

import com.zalmerix.security.asn1.ASN1Sequence;
import com.zalmerix.security.asn1.ASN1Visitor;
import com.zalmerix.security.asn1.Visitor;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.util.Calendar;

/**
 * A set of times of when the certificate starts and ends.
 */
public class Validity extends ASN1Sequence
{
        /**
         * Both times start as new Time objects that decode fills. The getters give meaningful
         * dates only after a decode.
         */
        private Time notBefore = new Time();
        private Time notAfter = new Time();

        /**
         * notBefore comes before notAfter in the encoding, and both readContent and writeContent
         * must keep that order.
         */
        protected void readContent(Visitor d) throws CertificateParsingException
        {
                // set notBefore
                notBefore.decode(d);
                // set notAfter
                notAfter.decode(d);
        }

        protected void writeContent(ASN1Visitor e) throws CertificateEncodingException
        {
                // write notBefore
                notBefore.encode(e);
                // write notAfter
                notAfter.encode(e);
        }

        /**
     * This method returns the date after which the certificate
         * is no longer valid.
     *
     * @return The not after time.
     */
        public Calendar getNotAfter()
        {
                return notAfter.getTime();
        }

        /**
     * This method returns the date before which the certificate
         * is not yet valid.
     *
     * @return The not before time.
     */
        public Calendar getNotBefore()
        {
                return notBefore.getTime();
        }
}
