package com.zalmerix.net.ssl.wrapper;

import com.zalmerix.net.ssl.HandshakeCompletedEvent;
import com.zalmerix.net.ssl.HandshakeCompletedListener;
import com.zalmerix.net.ssl.SSLSocket;
import com.zalmerix.tls.event.TLSHandshakeCompletedEvent;
import com.zalmerix.tls.event.TLSHandshakeCompletedListener;
import com.zalmerix.tls.session.TLSSessionImpl;

/**
 * Implements the TLSHandshakeCompletedListener interface and wraps a
 * HandshakeCompletedListener.
 */
public final class HandshakeListenerAdapter implements TLSHandshakeCompletedListener
{
	/** HandshakeCompletedListener holds the listener to notify. */
	private HandshakeCompletedListener listener;
	
	/** Holds the associated socket. */
	private SSLSocket socket;
	
	/** 
	 * Creates a new HandshakeListenerAdapter that wraps the supplied 
	 * HandshakeCompletedListener 
	 */
	HandshakeListenerAdapter(HandshakeCompletedListener l, SSLSocket s)
	{
		listener = l;
		socket = s;		
	}

	/**
	 * Compares another object for equality.
	 * @param o the object to compare.
	 * @return true if the listeners are equal.
	 */
	public boolean equals(Object o)
	{
		// Equality compares the wrapped listeners, so a registered adapter
		// matches a removal adapter that wraps the same listener.
		return o instanceof HandshakeListenerAdapter && listener.equals(((HandshakeListenerAdapter)o).listener);
	}
	
	/**
	 * Notifies the handshake listener that the handshake is complete.
	 */
    public void handshakeCompleted(TLSHandshakeCompletedEvent tlsEvent)
    {
		//get TLS session
		TLSSessionImpl session = (TLSSessionImpl)tlsEvent.getConnection().getSession();
		
		//create event and notify listener
        HandshakeCompletedEvent event = new HandshakeCompletedEvent(socket, new SessionWrapper(session));
        // The listener receives a new SessionWrapper around the same session.
        listener.handshakeCompleted(event);
    }    
}
