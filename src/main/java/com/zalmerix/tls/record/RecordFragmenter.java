package com.zalmerix.tls.record;

import java.io.IOException;

/**
 * The RecordFragmenter class is used as a utility in the
 * RecordOutputStream to ensure that the requested data is placed
 * in one or more records no longer than the stream's maximum
 * fragment length.
 */
final class RecordFragmenter {
	
	private RecordOutputStream stream;
	
	RecordFragmenter(RecordOutputStream stream) {
		this.stream = stream;
	}

    /**
     * Structured write to stream.
     *
     * The value returned by RecordMessage.getContentType() determines the record layer protocol
     * (change cipher spec, alert, handshake or application data).
     */
     void writeMessage(RecordMessage msg) throws IOException {
        // The whole payload goes out as one record, without splitting at the maximum fragment
        // length.
        stream.writeRecord(msg.getContentType(), msg.getPayload());
     }
	/**
	 * Writes the data contained in <code>buf</code> to the
	 * target <code>RecordOutputStream</code> as a series of application data
	 * records, each at most the stream's maximum fragment length.
	 */
	void writeFragments(byte[] buf, int offset, int length) throws IOException {

        // For example, 40000 bytes with maxlen 16384 become records of 16384, 16384 and 7232
        // bytes.
        int counter = 0;
        int maxlen = stream.getMaxFragmentLength();
        if(length > maxlen) {
            int remainder = length;
            while(remainder > 0) {
                if(remainder > maxlen) {
                    stream.writeRecordFragment(RecordMessage.APPLICATION_DATA, buf, offset + counter, maxlen);
                    remainder -= maxlen;
                    counter += maxlen;
                } else {
                    stream.writeRecordFragment(RecordMessage.APPLICATION_DATA, buf, offset + counter, remainder);
                    remainder = 0;
                }
            }
            return;
        }

        // Any length up to maxlen, zero included, produces exactly one record.
        stream.writeRecordFragment(RecordMessage.APPLICATION_DATA, buf, offset, length);

    }

}
