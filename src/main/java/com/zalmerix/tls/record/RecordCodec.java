package com.zalmerix.tls.record;

import com.zalmerix.tls.TLSUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * This class is used by the RecordInputStream and RecordOutputStream to marshall and
 * unmarshall primitive type data as defined by the TLS specification. There
 * is no state stored in the RecordCodec class.
 *
 */
public final class RecordCodec {

	/**
	 * Prints a label for the record type, then the hex text from TLSUtils.dumpHex in lines of 16
	 * bytes.
	 */
	public static void dumpRecord(byte[] msg, int version, int type, int length) {
		String s = TLSUtils.dumpHex(msg, version, length);
		// print the type
		if (type == RecordMessage.SSL2_RECORD) { System.out.println("SSL_20_RECORD"); }
		else if (type == RecordMessage.CHANGE_CIPHER_SPEC) { System.out.println("CHANGE CIPHER SPECIFICATION"); }
		else if (type == RecordMessage.APPLICATION_DATA) { System.out.println("APPLICATION_DATA"); }
		else if (type == RecordMessage.HANDSHAKE) { System.out.println("HANDSHAKE MESSAGE"); }
		else if (type == RecordMessage.ALERT) { System.out.println("ALERT"); }
		else { System.out.print("Unknown Message - will fire alert!"); }
		printHexDump(s, 16);
	}
	/**
	 * Prints the values of a hex dump string in the format below,
	 * breaking the line after every <code>bytesPerLine</code> bytes:
	 * 01ff 3af4 ..
	 *          .
	 *          .
	 */
	public static void printHexDump(String s, int bytesPerLine) {
		// Each non-space character starts a two-character byte. A space becomes a line break when
		// counter is a multiple of bytesPerLine, e.g. after the 16th and 32nd byte with 16.
		// bytesPerLine must be nonzero once a space is met.
		char[] outputBuffer = s.toCharArray();
		int counter = 0;
		int i = 0;
		System.out.println("-----------------------------------");
		while(i < outputBuffer.length) {
			if(outputBuffer[i] != ' ')
				{
				System.out.print(outputBuffer[i++]);
				System.out.print(outputBuffer[i++]);
	            counter++;   // bytes on the line
			} else {
				if(counter % bytesPerLine == 0) {
					i++;
					System.out.println();
				} else {
					System.out.print(outputBuffer[i++]);
				}
			}
	    }
	System.out.println("\n-----------------------------------");
	}
   /**
    * Fully reads and returns an array of bytes from
    * the stream specified by the length provided.
	* @param length length of byte array to read from stream
	* @param in inputstream to read bytes from
	* @throws IOException
	*/
	public static byte[] readFully(InputStream in, int length) throws IOException {
		// A negative length fails with NegativeArraySizeException before anything is read.
		byte[] b = new byte[length];
		readFully(b, in);
		return b;
	}

    /**
     * Returns a 2 byte vector on the inputstream provided,
     * reads length from vector and returns the vector value as
     * a byte array.
     * @throws IOException
     */
	public static byte[] readVector16(InputStream in) throws IOException {
		// The length is unsigned, 0 to 65535. A zero length returns an empty array without reading
		// further.
		int length = readUint16(in);
		byte[] vec = new byte[length];
		readFully(vec, in);
		return vec;
	}
    /**
     * Returns a 3 byte vector on the inputstream provided,
     * reads length from vector and returns the vector value as
     * a byte array.
     * @throws IOException
     */
	public final static byte[] readVector24(InputStream in) throws IOException {
		// Up to 16777215 bytes are allocated from the length alone, before any content has
		// arrived.
		int length = readUint24(in);
		byte[] vec = new byte[length];
		readFully(vec, in);
		return vec;
	}

    /**
     * Returns a 1 byte vector on the inputstream provided,
     * reads length from vector and returns the vector value as
     * a byte array.
     * @throws IOException
     */
	public static byte[] readVector8(InputStream in) throws IOException {
		// The length is unsigned, 0 to 255.
		int length = readUint8(in);
		byte[] vec = new byte[length];
		readFully(vec, in);
		return vec;
	}
    /**
     * Reads and loads the contents of the next
     * <code>length</code> bytes from the stream
     * provided into the array of bytes.
     * @param length the number of bytes to read
     * @param buf the buffer to load from the stream
     * @param in input stream to read from
     * @throws IOException
     */
	public static void readFully(byte[] buf, int length, InputStream in) throws IOException {
		int counter = 0;
        // InputStream.read may return fewer bytes than requested, so this loops until length bytes
        // arrive. An end of stream first throws EOFException and leaves buf partly filled.
        while(counter < length) {
            int n = in.read(buf, counter, length - counter);
            if(n == -1) { throw new EOFException(); }
            counter += n;
        }
	}

    /**
     * Reads and loads the contents of the next
     * <code>buf.length</code> bytes from the 
     * inputstream provided.
     * @param buf array to write to
     * @param in input stream to read from
     * @throws IOException
     */
	public static void readFully(byte[] buf, InputStream in) throws IOException {
		readFully(buf, buf.length, in);
	}

    /**
     * Returns a two byte unsigned short from the inputstream provided.
     * @param in inputstream to read from
     * @throws IOException
     */
	public static int readUint16(InputStream in) throws IOException {
		// Java evaluates left to right, so the high byte is read first, e.g. 01 02 gives 258.
		return (readUint8(in) << 8) + (readUint8(in) );
	}
    /**
     * Returns a three byte large integer from the inputstream provided.
     * @param in inputstream to read from
     * @throws IOException
     */
	public static int readUint24(InputStream in) throws IOException {
		// For example, 01 02 03 gives 0x010203, which is 66051.
		return (readUint16(in) << 8) + (readUint8(in) );
	}
	
    /**
     * Returns an four byte large integer from the inputstream provided.
     * @param in inputstream to read from
     * @return 4 byte large integer
     * @throws IOException
     */
	public static int readUint32(InputStream in) throws IOException {
		// The result is a Java int, so values from 0x80000000 up come back negative, e.g. FF FF FF
		// FF gives -1.
		return (readUint16(in) << 16) + (readUint16(in) );
	}
    /**
     * Returns an 8 byte large integer from the inputstream provided.
     * @param in inputstream to read from
     * @throws IOException
     */
	public static long readUint64(InputStream in) throws IOException {
		// The low half is masked so a negative int does not sign-extend over the high word. For
		// example, eight FF bytes give -1L.
		return ((long)readUint32(in) << 32) + (readUint32(in) & 0xFFFFFFFFL);
	}

    /**
     * Returns the next unsigned byte.
     * @param in inputstream to read from
     * @throws IOException EOFException at the end of the stream
     */
	public static int readUint8(InputStream in) throws IOException {
		// read returns 0 to 255, or -1 only at the end of the stream.
		int i = in.read();
		if(i == -1) { throw new EOFException(); }
		return i;
	}

    /**
     * Returns a 2 byte big endian encoding of the integer provided.
     * @param i integer to encode
     */
	public static byte[] encodeUint16(int i) {
		// Only the low 16 bits are kept, e.g. 258 gives 01 02 and 65536 gives 00 00.
		return new byte[] {(byte) (i >> 8),
							(byte) (i) };
	}

    /**
     * Returns a 3 byte big endian encoding of the integer provided.
     * @param i integer to encode
     */
	public static byte[] encodeUint24(int i) {
		// Only the low 24 bits are kept.
		return new byte[] {(byte) (i >> 16),
							(byte) (i >> 8),
							(byte) (i) };
	}

    /**
     * Returns a 4 byte big endian encoding of the integer provided.
     * @param i integer to encode
     */
	public static byte[] encodeUint32(int i) {
		return new byte[] {(byte) (i >> 24), 
							(byte) (i >> 16),
							(byte) (i >> 8),
							(byte) (i) };
	}

    /**
     * Decodes a 4-byte vector containing a big-endian
     * integer and returns an integer.
     */
	public static int decodeUint32(byte[] vec) {
		// vec must hold at least 4 bytes. Masking each byte stops sign extension, e.g. without it
		// a last byte of 0xFF would OR -1 into every bit.
		int i = 0x00;
		i |= ((vec[0] & 0xFF) << 24);
		i |= ((vec[1] & 0xFF) << 16);
		i |= ((vec[2] & 0xFF) << 8);	
		i |= ((vec[3] & 0xFF) << 0);
		return i;
	}


    /**
     * Returns an 8 byte big endian encoding of the long provided.
     * @param i long to encode
     */
	public static byte[] encodeUint64(long i) {
		// The most significant byte is written first.
		return new byte[] {(byte)(i >> 56),
							(byte)(i >> 48),
							(byte)(i >> 40),
							(byte)(i >> 32),
							(byte)(i >> 24),
							(byte)(i >> 16),
							(byte)(i >> 8 ),
							(byte)(i >> 0 ) };
	}

    /**
     * Returns a 1 byte encoding of the integer provided.
     * @param val integer to encode
     */
	public static byte[] encodeUint8(int val) {
		// Only the low 8 bits are kept, so 256 encodes as 00.
		return new byte[] { (byte)val };
	}


	/**
	 * BigInteger.toByteArray is two's complement and adds a leading 00 when the top bit of the
	 * magnitude is set. Dropping it gives the plain magnitude, e.g. 255 gives FF rather than 00
	 * FF. Zero gives an empty array, and negative values keep their two's complement form.
	 */
	public static byte[] toUnsignedBytes(BigInteger bigInt) {
		byte num[] = bigInt.toByteArray();
		if(num[0] == 0x00) {
			byte[] newnum = new byte[num.length - 1];
			System.arraycopy(num, 1, newnum, 0, newnum.length);
			num = newnum;
		}
		return num;
	}
	
    /**
     * Writes a 2 byte vector on the outputstream provided.
     * @param vec vector to be prefixed with a 2 byte length
     * @param out the outputstream to write to
     * @throws IOException
     */
	public static void writeVector16(byte[] vec, OutputStream out) throws IOException {
		// A null vector is written exactly like an empty one, so readVector16 returns an empty
		// array, not null.
		if (vec == null) {          // track null vectors
			writeUint16(0, out);
		} else {
			// vec.length must not exceed 65535, because encodeUint16 keeps only the low 16 bits of
			// the length while every byte is still written.
			writeUint16(vec.length, out);
			out.write(vec, 0, vec.length);
		}
	}
    /**
     * Writes a 3 byte vector on the outputstream provided.
     * @param vec vector to be prefixed with a 3 byte length
     * @param out the outputstream to write vec to
     * @throws IOException
     */
	public static void writeVector24(byte[] vec, OutputStream out) throws IOException {
		if (vec == null) {          // track null vectors
			writeUint24(0, out);
		} else {
			// vec.length must not exceed 16777215, the 3-byte length limit.
			writeUint24(vec.length, out);
			out.write(vec, 0, vec.length);
		}
	}
    /**
     * Writes a one byte vector on the outputstream provided.
     * @param vec vector to be prefixed with a 1 byte length
     * @param out the outputstream to write vec to
     * @throws IOException
     */
	public static void writeVector8(byte[] vec, OutputStream out) throws IOException {
		if (vec == null) {          // track null vectors
			writeUint8(0, out);
		} else {
			// vec.length must not exceed 255, the 1-byte length limit.
			writeUint8(vec.length, out);
			out.write(vec, 0, vec.length);
		}
	}
    /**
     * Writes a two byte unsigned integer on the provided OutputStream.
     * @param val unsigned integer value
     * @param out out put to write to
     * @throws IOException
     */
	public static void writeUint16(int val, OutputStream out) throws IOException {
		out.write(encodeUint16(val));
	}

    /**
     * Writes a three byte unsigned integer on the provided OutputStream.
     * @param val unsigned integer value
     * @param out out put to write to
     * @throws IOException
     */
	public static void writeUint24(int val, OutputStream out) throws IOException {
		out.write(encodeUint24(val));
	}

    /**
     * Writes a 4 byte unsigned integer on the provided OutputStream.
     * @param val unsigned integer value
     * @param out out put to write to
     * @throws IOException
     */
	public static void writeUint32(int val, OutputStream out) throws IOException {
		out.write(encodeUint32(val));
	}

    /**
     * Writes an 8 byte unsigned long on the provided OutputStream.
     * @param val unsigned long value
     * @param out out put to write to
     * @throws IOException
     */
	public static void writeUint64(long val, OutputStream out) throws IOException {
		out.write(encodeUint64(val));
	}

    /**
     * Writes a one byte unsigned integer on the provided OutputStream.
     * @param val unsigned integer value
     * @param out out put to write to
     * @throws IOException
     */
	public static void writeUint8(int val, OutputStream out) throws IOException {
		out.write(encodeUint8(val));
	}
}
