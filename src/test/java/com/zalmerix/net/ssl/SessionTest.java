/*
 * Checks TLS session handling: a second connection from the same client context reusing the first
 * session, invalidate stopping that, binding listeners on session values, the server's session
 * context and an application-supplied SessionDB. Each connection goes through connect, which
 * completes one echo exchange so the handshake is done before the session is read. Resumption is
 * judged by session IDs: equal IDs on two connections mean the second handshake took up the first
 * session. MapSessionDB is the store the last test plugs into the client context.
 */
package com.zalmerix.net.ssl;

import org.junit.jupiter.api.Test;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SessionTest
{
    /** Makes one connection, exchanges a line and returns the client's session. */
    private static SSLSession connect(Loopback loop, SSLContext client) throws Exception
    {
        // The session is read after the echo, and the socket is closed by try-with-resources
        // before the caller gets it; the tests go on using that session's ID, values and context
        // after the close.
        try (SSLSocket s = loop.connect(client)) {
            assertEquals("echo x", Loopback.echo(s, "x"));
            return s.getSession();
        }
    }

    @Test
    void secondConnectionResumes() throws Exception
    {
        // One client context serves both connections; its cached session is what the second
        // handshake can offer.
        SSLContext client = Loopback.clientContext();
        try (Loopback loop = new Loopback(Loopback.serverContext())) {
            byte[] first = connect(loop, client).getId();
            // The ID must not be empty, since two empty IDs would also compare equal below.
            assertTrue(first.length > 0);
            assertArrayEquals(first, connect(loop, client).getId());
        }
    }

    @Test
    void invalidateStopsResumption() throws Exception
    {
        SSLContext client = Loopback.clientContext();
        try (Loopback loop = new Loopback(Loopback.serverContext())) {
            SSLSession first = connect(loop, client);
            // After invalidate the same client context must not offer this session again, so the
            // next handshake gets a new ID.
            first.invalidate();
            assertFalse(Arrays.equals(first.getId(), connect(loop, client).getId()));
        }
    }

    @Test
    void valuesNotifyBindingListeners() throws Exception
    {
        List<String> events = new ArrayList<>();
        SSLSessionBindingListener value = new SSLSessionBindingListener() {
            public void valueBound(SSLSessionBindingEvent e) { events.add("bound " + e.getName()); }
            public void valueUnbound(SSLSessionBindingEvent e) { events.add("unbound " + e.getName()); }
        };
        try (Loopback loop = new Loopback(Loopback.serverContext())) {
            SSLSession session = connect(loop, Loopback.clientContext());
            // putValue must call valueBound and removeValue must call valueUnbound, each with the
            // name "k", giving exactly the two events checked below in that order.
            session.putValue("k", value);
            assertSame(value, session.getValue("k"));
            assertArrayEquals(new String[] {"k"}, session.getValueNames());
            session.removeValue("k");
            assertNull(session.getValue("k"));
            assertEquals(Arrays.asList("bound k", "unbound k"), events);
        }
    }

    @Test
    void sessionContextListsTheServerSession() throws Exception
    {
        try (Loopback loop = new Loopback(Loopback.serverContext())) {
            byte[] id = connect(loop, Loopback.clientContext()).getId();
            // The server's session context is reached through the server-side session the Loopback
            // recorded; after one connection it must hold one ID, equal to the client's.
            SSLSessionContext context = loop.sessions.get(0).getSessionContext();
            List<byte[]> ids = Collections.list(context.getIds());
            assertEquals(1, ids.size());
            assertArrayEquals(id, (byte[]) ids.get(0));
            assertArrayEquals(id, context.getSession(id).getId());
            // An ID the context does not hold gives null rather than an exception.
            assertNull(context.getSession(new byte[] {1, 2, 3}));
        }
    }

    @Test
    void applicationSessionDbIsUsed() throws Exception
    {
        MapSessionDB db = new MapSessionDB();
        SSLContext client = Loopback.clientContext();
        // The DB is set before any connection, so the first session is stored in it and must be
        // found there for the second connection to resume.
        client.setSessionDB(db);
        try (Loopback loop = new Loopback(Loopback.serverContext())) {
            byte[] first = connect(loop, client).getId();
            assertFalse(db.isEmpty());
            assertArrayEquals(first, connect(loop, client).getId());
        }
    }

    /** The application's own session store. */
    static final class MapSessionDB implements SessionDB
    {
        /**
         * One synchronized map holds both kinds of key: peer IDs as given and session IDs turned
         * into text by key.
         */
        private final Map<Object, SSLSession> map = Collections.synchronizedMap(new HashMap<>());

        /**
         * Arrays compare by identity, so an ID becomes its Arrays.toString text; for example {1,
         * 2} gives "[1, 2]", and two arrays with the same bytes then find the same entry.
         */
        private static Object key(byte[] id) { return Arrays.toString(id); }
        public void clear() { map.clear(); }
        public SSLSession get(Serializable peerID) { return map.get(peerID); }
        public SSLSession get(byte[] sessionID) { return map.get(key(sessionID)); }
        public SSLSession getByPeerID(Serializable peerID) { return map.get(peerID); }
        /**
         * The keys are copied into a new list, so the enumeration walks a snapshot and not the
         * map's live key set.
         */
        public Enumeration getKeys() { return Collections.enumeration(new ArrayList<>(map.keySet())); }
        /**
         * The values are copied as well, for the same reason as in getKeys.
         */
        public Enumeration getSessions() { return Collections.enumeration(new ArrayList<>(map.values())); }
        public boolean isEmpty() { return map.isEmpty(); }
        public SSLSession put(Serializable peerID, SSLSession sess) { return map.put(peerID, sess); }
        public SSLSession put(byte[] sessionID, SSLSession sess) { return map.put(key(sessionID), sess); }
        public SSLSession remove(Serializable peerID) { return map.remove(peerID); }
        public SSLSession remove(byte[] sessionID) { return map.remove(key(sessionID)); }
    }
}
