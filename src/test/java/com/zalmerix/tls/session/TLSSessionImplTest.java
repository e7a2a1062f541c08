/*
 * Checks that a saved session is stored in its cache under the peer name and stays resumable until
 * invalidated, and that named values replace, list and remove as expected.
 */
package com.zalmerix.tls.session;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TLSSessionImplTest {

    @Test
    void savedSessionIsResumableByPeerUntilInvalidated() {
        SessionCache cache = new SessionCache();
        TLSSessionImpl session = new TLSSessionImpl("peer", cache, new SessionId());
        assertNotNull(session.getLastConnectionCreationTime());
        session.saveSession(true);
        // assertSame checks that the cache returns the very instance that was saved, not a copy.
        assertSame(session, cache.get("peer"));
        assertTrue(session.isResumable());
        session.invalidate();
        assertFalse(session.isResumable());
    }

    @Test
    void puttingANameAgainReplacesItsValue() {
        TLSSessionImpl session = new TLSSessionImpl("peer", new SessionCache(), new SessionId());
        session.putValue("user", "old");
        session.putValue("user", "new");
        assertEquals("new", session.getValue("user"));
        // Putting the name twice still lists it only once.
        assertArrayEquals(new String[] {"user"}, session.getValueNames());
        assertEquals("new", session.removeValue("user"));
        assertNull(session.getValue("user"));
    }
}
