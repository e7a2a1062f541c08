package com.zalmerix.security.asn1;

import com.zalmerix.locale.Resources;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * This class handles time values.  It serves as the superclass of
 * GeneralizedTime and UTCTime objects; it is not the ASN.1 ENUMERATED type.
 */
public abstract class ASN1Enumerated extends ASN1Primitive
{
    /**
     * The calendar for this time.
     */
    protected Calendar calendar;

    /**
     * Construct an uninitialized time.
     */
    public ASN1Enumerated()
    {
        // All times are kept in GMT, so the parsed fields are taken as UTC values.
        calendar = Calendar.getInstance (TimeZone.getTimeZone ("GMT"));
    }

    /**
     * Parse this time.  If the content is not a valid time the calendar
     * becomes <code>null</code>.
     */
    protected void parseTime (byte[] content, boolean isUtc)
    {
        try
        {
            // A UTC time has at least 11 characters (YYMMDDHHMMZ), a
            // generalized time at least 13 (YYYYMMDDHHMMZ).
            if ((isUtc && content.length < 11) ||
                (!isUtc && content.length < 13))
            {
                throw new CertificateParsingException(
                    Resources.getMessage("10"));
            }

            int[] fields = new int[6];

            int pos = 0;
            int contentEnd = pos + content.length;

            boolean badFormat = false;

            if (!isUtc)
            {
                fields[0] = parseDigit (content[pos++]) * 1000;
                fields[0] += parseDigit (content[pos++]) * 100;
            }

            fields[0] += parseDigit (content[pos++]) * 10;
            fields[0] += parseDigit (content[pos++]);

            if (isUtc)
            {
                // Years 50 to 99 become 1950 to 1999, and 00 to 49 become 2000 to 2049. Because of
                // the range check below, 50 to 69 end up rejected.
                fields[0] += (fields[0] >= 50 ? 1900 : 2000);
            }

            fields[1] = parseDigit (content[pos++]) * 10;
            fields[1] += parseDigit (content[pos++]);

            fields[2] = parseDigit (content[pos++]) * 10;
            fields[2] += parseDigit (content[pos++]);

            fields[3] = parseDigit (content[pos++]) * 10;
            fields[3] += parseDigit (content[pos++]);

            fields[4] = parseDigit (content[pos++]) * 10;
            fields[4] += parseDigit (content[pos++]);

            // The length checks above guarantee this index exists: it is 10 for UTC time and 12
            // for generalized time.
            if (content[pos] == 'Z')
            {
                // Zulu time
                pos++;
                if (pos != contentEnd)
                {
                    badFormat = true;
                }
            }
            else
            {
                // Seconds are optional; when 'Z' follows the minutes they stay 0.
                fields[5] = parseDigit (content[pos++]) * 10;
                fields[5] += parseDigit (content[pos++]);
            }

            if (fields[0] < 1970 || fields[0] > 2105)
            {
                // Only years from 1970 to 2105 are accepted.
                badFormat = true;
            }

            // Whatever follows the seconds is checked one marker at a time, and the loop's pos++
            // also steps past the marker itself.
            for (; !badFormat && pos < contentEnd; pos++)
            {
                switch (content[pos])
                {
                // The offset digits are neither checked nor applied to the stored time. An offset
                // that runs past the end leaves pos beyond contentEnd and fails below.
                case '+':
                case '-':
                    // four-digit offset from UTC, skipped
                    pos += 4;
                    break;

                case '.':
                    // three digits after the decimal point; they are checked
                    // but not stored, milliseconds are set to 0
                    int decimalEnd = pos + 3;
                    // Reading past the end throws ArrayIndexOutOfBoundsException, which the catch
                    // below turns into a null calendar.
                    while (pos < decimalEnd)
                    {
                        parseDigit (content[++pos]);
                    }
                    break;

                case 'Z':
                    // Zulu time - which is GMT
                    break;

                default:
                    badFormat = true;
                    break;
                }
            }

            // This also rejects trailing bytes and an offset or fraction that overran the content.
            if (badFormat || pos != contentEnd)
            {
                throw new CertificateParsingException(
                    Resources.getMessage("10"));
            }

            calendar.set (Calendar.YEAR, fields[0]);
            // Calendar months count from zero, so month 01 becomes 0.
            calendar.set (Calendar.MONTH, fields[1] - 1);
            calendar.set (Calendar.DAY_OF_MONTH, fields[2]);
            calendar.set (Calendar.HOUR_OF_DAY, fields[3]);
            calendar.set (Calendar.MINUTE, fields[4]);
            calendar.set (Calendar.SECOND, fields[5]);
            calendar.set (Calendar.MILLISECOND, 0);
        }
        catch (Exception e)
        {
            // A failed parse leaves the calendar null. A later parse on the same object fails on
            // that null and keeps it null.
            calendar = null;
        }
    }

    /**
     * Decode this time value from the decoder.
     * @param input the decoder.
     * @throws CertificateParsingException if this time value cannot be
     * decoded.
     *
     */
    public void decode (Visitor input) throws CertificateParsingException
    {
        input.visit (this);
    }

    /**
     * Encode this time value into the encoder.
     * @param output the encoder.
     * @throws CertificateEncodingException if this time value cannot be
     * encoded.
     */
    public void encode (ASN1Visitor output) 
        throws CertificateEncodingException
    {
        output.visit (this);
    }

    /**
     * Get this time as a calendar.
     * @return the calendar.
     */
    public Calendar getCalendar ()
    {
        return calendar;
    }

    /**
     * Compares this time value to another.
     * @param other the time to compare this to.
     */
    public boolean sameTimeAs (ASN1Enumerated other)
    {
        // Two unparsed times compare equal; an unparsed and a parsed time never do.
        if (calendar == null)
        {
            if (other.calendar == null)
            {
                return true;
            }
            return false;
        }
        else if (other.calendar == null)
        {
            return false;
        }
        return calendar.getTime ().equals (other.calendar.getTime ());
    }

    /**
     * Compares this time to another object.
     * @param o the object to compare this to.
     */
    public boolean equals (Object o)
    {
        // Any two time subclasses compare by instant, so a UTC time can equal a generalized time.
        if (o instanceof ASN1Enumerated)
        {
            return sameTimeAs ((ASN1Enumerated) o);
        }
        return false;
    }

    /**
     * Equal times give equal hash codes.
     */
    public int hashCode ()
    {
        return (calendar == null) ? 0 : calendar.getTime ().hashCode ();
    }

    private static int parseDigit (byte digit)
        throws CertificateParsingException
    {
        // A non-digit throws here, and parseTime's catch then makes the calendar null.
        if (!Character.isDigit ((char)digit))
        {
            throw new CertificateParsingException (
                Resources.getMessage ("10"));
        }
        // For example, '7' gives 7.
        return digit - '0';
    }
}
