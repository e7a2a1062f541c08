package com.zalmerix.net.ssl;

/**
 * This event is delivered to an SSLSessionBindingListener when the
 * listener is bound to or unbound from an SSLSession.
 *
 */
public class SSLSessionBindingEvent extends java.util.EventObject {

    private String name;

    /**
     * Constructor for a binding event.
     * @param session the session to or from which the object is bound
     * @param name the name under which the object is bound
     */
    public SSLSessionBindingEvent (SSLSession session, String name) {
        // The session becomes the event source, so getSource returns it. EventObject rejects a
        // null source.
        super(session);
        this.name = name;
    }

    /**
     * Returns the name under which the object is bound or unbound.
     * @return String
     */
    public String getName () {
        return name;
    }
}
