package com.zalmerix.tls.handshake;

/**
 * HelloRequest message: sent by the server, outside the handshake hashes,
 * to ask the client to start a new handshake.
 */
final class HelloRequest extends HandshakeMessage {

    int getType() {

        return HandshakeConstants.HELLO_REQUEST;

    } // HandshakeMessage.getType


    void encodeBody() {
        // A HelloRequest has an empty body, so only the header is written.
        initWithHeader4(0);
    } // HelloRequest.encodeBody method

} // class HelloRequest
