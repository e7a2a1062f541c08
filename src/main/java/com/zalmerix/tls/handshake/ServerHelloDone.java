package com.zalmerix.tls.handshake;

final class ServerHelloDone extends HandshakeMessage {

    int getType() {

        return 14;

    } // HandshakeMessage.getType


    void encodeBody() {
        initWithHeader4(0);
    } // ServerHelloDone.encodeBody method

} // class ServerHelloDone
