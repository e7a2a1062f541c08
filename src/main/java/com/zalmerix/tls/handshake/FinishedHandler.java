package com.zalmerix.tls.handshake;

import com.zalmerix.tls.alert.Alert;

import java.io.IOException;

/**
 * State that waits for the peer's Finish message. In response to it, the
 * handshake is marked as complete, and the state changes to the
 * post-handshake handler.
 *
 */
public final class FinishedHandler extends HandshakeState
{

    FinishedHandler(HandshakeHandler ctx)
    {
        super(ctx);
    }

    /**
     * Handle the next handshake message
     * @param message_ The HandshakeMessage to handle
     * @exception java.io.IOException An IOException occurred.
     */
    void handleMessage(HandshakeMessage message_) throws IOException
    {
        // Only FINISHED ends the handshake. It is marked finished before the post-handshake
        // handler replaces this state.
        switch ( message_.getType() )
        {
            case HandshakeConstants.FINISHED:
                if(context.isDebugFlagSet())
                    System.out.println("FINISHED "+'\n'+"End.");

                //Finish Handshake
                context.finishHandshake();
                context.setHandler(new ServerHandshake(context));

            break;

            default:
                //Unexpected Message, respond with a fatal alert
                Alert alert = new Alert(Alert.LEVEL_FATAL, Alert.UNEXPECTED_MESSAGE);
                // On any other message a fatal alert is sent and this state stays in place.
                context.sendAlert(alert);
        }
    }

}
