/*
 * Shared integer codes for the handshake: TLS and SSL 3 handshake message types, SSLv2 message
 * types, and key type identifiers. HandshakeState implements the interface, so states can use
 * these names unqualified.
 */
package com.zalmerix.tls.handshake;

public interface HandshakeConstants
{

	final static int HELLO_REQUEST = 0;
	final static int CLIENT_HELLO = 1;
	final static int SERVER_HELLO = 2;
	final static int CERTIFICATE = 11;
	final static int SERVER_KEY_EXCHANGE = 12;
	final static int CERTIFICATE_REQUEST = 13;
	final static int SERVER_HELLO_DONE = 14;
	final static int CERTIFICATE_VERIFY = 15;
	final static int CLIENT_KEY_EXCHANGE = 16;
	final static int FINISHED = 20;

	/**
	 * SSLv2 numbering overlaps the TLS codes (2 is also SERVER_HELLO), so a code is only
	 * meaningful together with the protocol version.
	 */
	final static int SSL_MT_CLIENT_MASTER_KEY = 2;
	final static int SSL_MT_CLIENT_FINISHED = 3;
	final static int SSL_MT_SERVER_HELLO = 4;
	final static int SSL_MT_SERVER_FINISHED = 6;

	final static int KEY_NONE = 0;
	final static int KEY_RSA = 1;
	final static int KEY_DSA = 2;
	final static int KEY_DH = 3;
	final static int KEY_ECDH = 4;
	final static int KEY_ECDSA = 5;
	final static int KEY_FORTEZZA = 6;
	final static int KEY_KEA = 7;
	final static int KEY_ANON = 8;

}
