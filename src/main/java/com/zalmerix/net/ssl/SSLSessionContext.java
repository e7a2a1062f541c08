package com.zalmerix.net.ssl;

import java.util.Enumeration;

/**
 * SSLSessionContext represents a set of SSLSession objects.
 *
 * @see SSLSession
 */
public interface SSLSessionContext {
    
    /**
     * Return an Enumeration of the session identities associated with this context.
     * @return Enumeration
     */
    Enumeration getIds();
    
    /**
     * Return the SSLSession bound to the specified session id.
     * @param sessionId the session identifier
     */
    SSLSession getSession (byte[] sessionId);

}
