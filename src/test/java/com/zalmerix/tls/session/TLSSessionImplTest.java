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
        assertSame(session, cache.get("peer"));
        assertTrue(session.isResumable());
        session.invalidate();
        assertFalse(session.isResumable());
    }
}
