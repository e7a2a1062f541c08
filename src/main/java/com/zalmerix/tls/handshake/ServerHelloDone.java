/*
 * A handshake message with an empty body; encodeBody reserves only the four-byte header that
 * getPayload fills in.
 */
package com.zalmerix.tls.handshake;

final class ServerHelloDone extends HandshakeMessage {

    int getType() {

        return HandshakeConstants.SERVER_HELLO_DONE;

    } // HandshakeMessage.getType


    void encodeBody() {
        initWithHeader4(0);
    } // ServerHelloDone.encodeBody method

} // class ServerHelloDone
