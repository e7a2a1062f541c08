package com.zalmerix.tls.record;

/**
 * TLS protocol record message type.
 * The RecordMessage provides access to a single message payload but 
 * not the cipher suite used to protect it should it be transferred.
 *
 * The following message types are supported: unlabeled sslv2 records,
 * change cipher spec, alert, handshake and application data.
 */
public interface RecordMessage {

    /** 
     * Indicates the length of this record message's payload. 
     */	
    public int getLength();

    /** 
     * Indicates the type contained in this type of record.
     * 0x00 for ssl2 records, 0x14 for ChangeCipherSpec, 0x15 for Alert,
     * 0x16 for Handshake and 0x17 for Application data.
     */
    public int getContentType(); 

    /**
     * The payload included with this message. For ChangeCipherSpec, a 0x01 byte.
     */
    public byte[] getPayload();

    // constants
    public final static int SSL2_RECORD           = 0;   // dummy value to represent ssl2 record
    /**
     * These values are written as the first header byte and compared with the first byte read.
     * They must stay below 0x80, the SSL2 header bit.
     */
    public final static int CHANGE_CIPHER_SPEC     = 20;
    public final static int ALERT                  = 21;
    public final static int HANDSHAKE              = 22;
    public final static int APPLICATION_DATA       = 23;

}
