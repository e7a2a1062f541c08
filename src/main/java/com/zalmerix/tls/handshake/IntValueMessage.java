/*
 * Holds a single unsigned 16-bit value that follows one type byte. Because getContentType returns
 * 0, getPayload in HandshakeMessage writes type 0 into the header byte and adds no 24-bit length.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.tls.record.RecordCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;

final class IntValueMessage extends HandshakeMessage {

    private int value;
    /**
     * Defaults to 2, and only the two-argument constructor changes it; for type 7, parse uses that
     * constructor with version 1 and value 2.
     */
    private int version = 2;

    IntValueMessage(int value) {
        this.value = value;
    }

    IntValueMessage(int version, int value) {
        this.version = version;
        this.value = value;
    }

    
    IntValueMessage(ByteArrayInputStream bais) throws IOException {
        value = RecordCodec.readUint16(bais);
    }


    int getValue() {
        return value;
    }

    
    int getType() {
        return 0;
    }
    
    public int getContentType() {
        return 0;
    }


    int getVersion3() {
        return version;
    }
    

    /**
     * Reserves the one header byte that getPayload overwrites, then appends value as a 16-bit
     * field.
     */
    void encodeBody() {
        initWithHeader1(2);
        try {
            RecordCodec.writeUint16(value, body);
        } catch (IOException e) {

        }
    }

} // class IntValueMessage
