package com.zalmerix.net.ssl;

/**
 * This interface is implemented by objects which want to know when they
 * are being bound to or unbound from an SSLSession.
 *
 * @see SSLSession#putValue
 * @see SSLSession#removeValue
 */
public interface SSLSessionBindingListener extends java.util.EventListener {

    /**
     * Invoked when the object is bound to a session.
     * @param event the binding event
     */
    void valueBound (SSLSessionBindingEvent event);

    /**
     * Invoked when the object is unbound from a session.
     * @param event the binding event
     */
    void valueUnbound (SSLSessionBindingEvent event);
}
