/*
 * Holds a certificate time as one of two alternatives, UTCTime or GeneralizedTime. readContent
 * creates whichever alternative matches the next tag. writeContent, getTime and getNaturalTag each
 * check utcTime first and then generalizedTime.
 */
package com.zalmerix.security.x509;

import com.zalmerix.locale.Resources;
import com.zalmerix.security.asn1.ASN1Constructed;
import com.zalmerix.security.asn1.ASN1Visitor;
import com.zalmerix.security.asn1.Asn1Tags;
import com.zalmerix.security.asn1.Asn1GeneralizedTime;
import com.zalmerix.security.asn1.Asn1UtcTime;
import com.zalmerix.security.asn1.Visitor;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.util.Calendar;

public class Time extends ASN1Constructed {

    /**
     * Both fields stay null until decoded. readContent never clears the other field, so if a
     * reused instance ends up with both set, utcTime wins in every accessor.
     */
    private Asn1UtcTime utcTime = null;

    private Asn1GeneralizedTime generalizedTime = null;

    protected void readContent(Visitor input) throws CertificateParsingException {
        // The alternative is picked from peekTag(): 23 selects UTCTime, 24 selects
        // GeneralizedTime, and any other value throws.
        if (input.peekTag() == Asn1Tags.UTC_TIME_TAG) {
            this.utcTime = new Asn1UtcTime();
            this.utcTime.decode(input);
        } else if (input.peekTag() == Asn1Tags.GENERALIZED_TIME_TAG) {
            this.generalizedTime = new Asn1GeneralizedTime();
            this.generalizedTime.decode(input);
        } else {
            throw new CertificateParsingException(Resources.getMessage("234"));
        }
    }

    protected void writeContent(ASN1Visitor output) throws CertificateEncodingException {
        if (this.utcTime != null) {
            this.utcTime.encode(output);
        } else if (this.generalizedTime != null) {
            this.generalizedTime.encode(output);
        } else {
            // With neither alternative decoded, encoding fails instead of writing an empty
            // element.
            throw new CertificateEncodingException(Resources.getMessage("235"));
        }
    }

    /**
     * Returns null if nothing has been decoded.
     */
    public Calendar getTime() {
        if (this.utcTime != null) {
            return this.utcTime.getCalendar();
        }
        if (this.generalizedTime != null) {
            return this.generalizedTime.getCalendar();
        }
        return null;
    }

    public byte getNaturalTag() {
        if (this.utcTime != null) {
            return this.utcTime.getTag();
        }
        if (this.generalizedTime != null) {
            return this.generalizedTime.getTag();
        }
        // Returns 0 when no alternative has been decoded.
        return 0;
    }
}
