/*
 * Drives one side of an SSL/TLS handshake for a TlsConnection. Incoming handshake bytes are
 * buffered and parsed into messages, then added to running MD5 and SHA transcript digests and
 * passed to the current HandshakeState; the states replace one another through setHandler as the
 * exchange moves on. The state objects read and write the shared negotiation data held here, such
 * as randoms, premaster and master secrets, the chosen suite, versions and flags, and they call
 * back into this class to send messages, derive keys and raise alerts. Key material is built in a
 * fixed order: randoms and premaster secret, then computeMasterSecret, then initCipherKeys, and
 * only then the change-cipher-spec methods that install the new cipher states on the record layer.
 * Each message passing through sendMessage or processMessage, except a hello request, updates both
 * digests, and the Finished check works on clones so the running digests stay open.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.locale.Resources;
import com.zalmerix.net.ssl.SSLException;
import com.zalmerix.net.ssl.SSLProtocolException;
import com.zalmerix.tls.TLSSessionDB;
import com.zalmerix.tls.keys.CipherKeyGen;
import com.zalmerix.tls.keys.CipherSuiteConstants;
import com.zalmerix.tls.keys.CipherSuiteRegistry;
import com.zalmerix.tls.keys.SessionParams;
import com.zalmerix.tls.keys.TlsKeyBlock;
import com.zalmerix.tls.provider.Labels;
import com.zalmerix.tls.provider.MessageDigest;
import com.zalmerix.tls.record.ChangeCipherSpec;
import com.zalmerix.tls.record.CipherState;
import com.zalmerix.tls.record.RecordOutputStream;
import com.zalmerix.tls.alert.Alert;
import com.zalmerix.tls.session.CertificateChainStore;
import com.zalmerix.tls.session.CipherSuite;
import com.zalmerix.tls.session.CipherSuites;
import com.zalmerix.tls.session.ConnectionEvent;
import com.zalmerix.tls.session.SessionId;
import com.zalmerix.tls.session.TLSConfiguration;
import com.zalmerix.tls.session.TLSSessionImpl;
import com.zalmerix.tls.session.TlsConnection;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Vector;

public final class HandshakeHandler implements CipherSuites, Labels, CipherKeyGen {

    /**
     * Indexes into flags: when FLAG_INITIAL is set, startHandshake redoes the client hello as a
     * retry, and once FLAG_RETRY is set, getOfferedCipherSuites stops limiting the offer to
     * exportable suites.
     */
    public static final int FLAG_INITIAL = 0;
    public static final int FLAG_RETRY = 1;
    /**
     * Holds two entries indexed by FLAG_INITIAL and FLAG_RETRY; getFlags hands out this same
     * array, so state objects can change flags in place, while setFlags swaps the whole array.
     */
    private boolean[] flags;
    private boolean sessionReused = false;
    private boolean finished = false;
    private Principal[] peerPrincipals;
    private X509Certificate[] localCertificates;
    /**
     * The current handshake state, which receives each parsed message; initHandshake,
     * startHandshake and setHandler replace it, and those methods test its class to decide which
     * transitions are allowed.
     */
    private HandshakeState handshakeHandler = null;
    /**
     * Bytes left over from a parse attempt that failed with IOException; processInput puts them in
     * front of the next chunk. Starts empty.
     */
    private MarkableInputStream pendingInput =
            new MarkableInputStream(new byte[0]);
    private byte[] serverRandom = null;
    private byte[] clientRandom = null;
    private byte[] preMasterSecret = null;
    private byte[] masterSecret = null;
    /** The "chosen" cipher suite information. */
    private SessionParams cipherSuite =
            CipherSuiteConstants.NULL_WITH_NULL_NULL;
    /**
     * The hello-format version, copied from the connection at construction and checked for the
     * v2-hello wire format; the negotiated version is kept separately on the connection and read
     * through getNegotiatedVersion.
     */
    private CipherSuite protocolVersion;
    private byte[] requestedCertificateTypes;
    private TlsConnection connection;
    private MessageDigest md5Hash;
    private MessageDigest shaHash;
    private CertificateChainStore handshakeCallback;
    private TlsKeyBlock keys;
    private boolean debugFlag = false;
    private boolean handshakeRollBackBug = false;
    private CipherSuite sessionVersion;
    /**
     * Block size passed to the key block for SSL2; 16 by default, and startHandshake sets 16 again
     * for a v2-compatible hello.
     */
    private int blockSize = 16;
    /**
     * Type of the last message passed to sendMessage; it stays 0 until one is sent, and messages
     * written straight to the record output are not recorded.
     */
    private int lastMessageType = 0;

    /**
     * Both flags start false, and protocolVersion copies the connection's version at this moment,
     * so later version changes on the connection show up here only through setProtocolVersion.
     */
    public HandshakeHandler(TlsConnection connection,
            CertificateChainStore handshakeCallback) {
        flags = new boolean[2];
        flags[FLAG_RETRY] = false;
        flags[FLAG_INITIAL] = false;
        this.connection = connection;
        this.handshakeCallback = handshakeCallback;
        protocolVersion = connection.getVersion();
    }

    /**
     * Builds a block-type-1 block 0x00 0x01 0xFF.. 0x00 data of exactly blockSize bytes; for
     * blockSize 16 and 5 data bytes the loop fills offsets 2 to 9 with 0xFF, puts the 0x00 at 10
     * and copies the data into 11 to 15.
     */
    public byte[] padPkcs1Type1(int blockSize, byte[] data) {
        byte[] empty = new byte[0];
        // The three fixed bytes plus at least one padding byte must fit, so data of blockSize-3
        // bytes or more yields an empty array instead of an exception; callers must check for
        // length 0.
        if (data.length >= blockSize - 3) {
            return empty;
        }
        byte[] padded = new byte[blockSize];
        int offset = 0;
        padded[offset++] = (byte) 0;
        padded[offset++] = (byte) 1;
        while (offset < blockSize - data.length - 1) {
            padded[offset++] = (byte) 0xff;
        }
        padded[offset++] = (byte) 0;
        System.arraycopy(data, 0, padded, offset, data.length);
        return padded;
    }

    /**
     * Same layout as padPkcs1Type1, but marked as block type 2 and filled with random padding
     * bytes.
     */
    public byte[] padPkcs1Type2(int blockSize, byte[] data) {
        byte[] empty = new byte[0];
        if (data.length >= blockSize - 3) {
            return empty;
        }
        byte[] padded = new byte[blockSize];
        int offset = 0;
        padded[offset++] = (byte) 0;
        padded[offset++] = (byte) 2;
        while (offset < blockSize - data.length - 1) {
            // nextInt(255) gives 0 to 254, so adding 1 keeps each padding byte in 1 to 255; a zero
            // here would be taken for the separator by removePkcs1Padding.
            padded[offset++] = (byte) (TLSConfiguration.getRandom().nextInt(255) + 1);
        }
        padded[offset++] = (byte) 0;
        System.arraycopy(data, 0, padded, offset, data.length);
        return padded;
    }

    /**
     * Switches the outgoing side to the negotiated keys, so keys must already have been built by
     * initCipherKeys.
     */
    public void sendChangeCipherSpec() throws java.io.IOException {
        RecordOutputStream out = connection.getRecordOutput();
        // The ChangeCipherSpec record is written before the new cipher state is installed, so it
        // goes out under the old state and only the records after it use the new keys.
        out.writeMessage(new ChangeCipherSpec());
        try {
            out.setCipherState(
                    new CipherState(keys.createWriteCipher(),
                    keys.createWriteMac()));
        } catch (java.security.NoSuchAlgorithmException e) {
            // If a cipher or MAC cannot be created, the output state stays unchanged and a fatal
            // alert is sent instead.
            sendAlert(new Alert(Alert.LEVEL_FATAL,
                    Alert.HANDSHAKE_FAILURE));
        }
    }

    /**
     * Marks the connection's handshake as done and saves the session with this side's role. It
     * then starts fresh transcript digests, so a later handshake does not hash on top of this
     * one's messages.
     */
    void finishHandshake() {
        connection.setHandshakeComplete(true);
        getSession().saveSession(isClient());
        resetHashes();
    }

    void sendHandshakeFailure() throws IOException {
        sendAlert(new Alert(Alert.LEVEL_FATAL,
                Alert.HANDSHAKE_FAILURE));
    }

    void alertWith(int level, int description) throws IOException {
        sendAlert(new Alert(level, description));
    }

    void sendAlert(Alert alert) throws IOException {
        connection.sendAlert(alert);
    }

    /**
     * Unlike sendAlert, this wraps a fatal alert built from the code in a ConnectionEvent and
     * passes it to connection.throwAlert; the event's fatal flag is true on every call, since the
     * level is always LEVEL_FATAL.
     */
    public void sendAlertByCode(int reasonCode) throws IOException {
        Alert alert = new Alert(Alert.LEVEL_FATAL, reasonCode);
        ConnectionEvent cee = new ConnectionEvent(connection,
                (alert.getLevel() == Alert.LEVEL_FATAL), alert.getDescription());

        connection.throwAlert(cee);
    }

    /**
     * Aborts the connection and then always throws SSLProtocolException, so it never returns
     * normally; handleAlert depends on that to end processing.
     */
    public void failProtocol(String msg) throws IOException {
        connection.abort();
        throw new SSLProtocolException(msg);
    }

    void flushOutput() throws java.io.IOException {
        connection.getRecordOutput().flush();
    }

    /**
     * Needs preMasterSecret, clientRandom and serverRandom to be set first. TLS 1.0 and SSL3
     * expand them into a 48-byte master secret, while SSL2 uses the premaster secret as it is.
     */
    void computeMasterSecret() throws java.io.IOException {
        try {
            if (getNegotiatedVersion().equals(CipherSuites.TLS1_VERSION)) {
                masterSecret = TlsKeyBlock.tlsPrfConcat(preMasterSecret, MASTER_SECRET_LABEL,
                        clientRandom, serverRandom, 48);
            } else if (getNegotiatedVersion().equals(CipherSuites.SSL3_VERSION)) {
                masterSecret = TlsKeyBlock.ssl3Prf(preMasterSecret,
                        clientRandom, serverRandom, 48);
            } else if (getNegotiatedVersion().equals(CipherSuites.SSL2_VERSION)) {
                masterSecret = preMasterSecret;
            } else {
                // Any other negotiated version is turned into NoSuchAlgorithmException so it takes
                // the same fatal-alert path as a missing algorithm, and masterSecret is left
                // unchanged.
                throw new java.security.NoSuchAlgorithmException();
            }
        } catch (java.security.NoSuchAlgorithmException ex) {
            sendAlert(new Alert(Alert.LEVEL_FATAL, Alert.HANDSHAKE_FAILURE));
        }
    }

    /**
     * Must follow computeMasterSecret, because the key block is derived from masterSecret and both
     * randoms; once the block is built, the session records the suite and the version.
     */
    void initCipherKeys() throws java.io.IOException {
        try {
            if (getNegotiatedVersion().equals(CipherSuites.SSL2_VERSION)) {
                keys = new TlsKeyBlock(cipherSuite, masterSecret,
                        clientRandom, serverRandom,
                        getNegotiatedVersion(), getBlockSize(), isClient());
                // SSL2 installs the read and write cipher states right away, while the other
                // versions wait for sendChangeCipherSpec and receiveChangeCipherSpec.
                initCipherStates();
            } else {
                keys = new TlsKeyBlock(cipherSuite, masterSecret,
                        clientRandom, serverRandom,
                        getNegotiatedVersion(), isClient());
            }
            TLSSessionImpl session = getSession();
            session.setCipher(cipherSuite);
            session.setProtocolVersion(getNegotiatedVersion());
            // The master secret itself is what goes in as the session id bytes here.
            session.setSessionIdBytes(masterSecret);
        } catch (java.security.NoSuchAlgorithmException ex) {
            sendAlert(new Alert(Alert.LEVEL_FATAL, Alert.HANDSHAKE_FAILURE));
        }
    }

    CertificateChainStore getHandshakeCallback() {
        return handshakeCallback;
    }

    public int getBlockSize() {
        return blockSize;
    }

    X509Certificate[] getLocalCertificates() {
        return localCertificates;
    }

    Principal[] getPeerPrincipals() {
        return peerPrincipals;
    }

    byte[] getRequestedCertificateTypes() {
        return requestedCertificateTypes;
    }

    public byte[] getClientRandom() {
        return clientRandom;
    }

    TlsConnection getConnection() {
        return connection;
    }

    public boolean isSessionReused() {
        return sessionReused;
    }

    /**
     * Normally returns a copy of the connection's whole suite list. On a client's first attempt to
     * a server-gated-crypto peer, only exportable suites are offered, in list order: for example
     * [A exportable, B not, C exportable] gives [A, C].
     */
    SessionParams[] getOfferedCipherSuites() {
        final Vector suites = connection.getCipherSuiteList();
        int numSuites = suites.size();
        SessionParams[] offeredSuites;
        boolean[] checkSuites = new boolean[numSuites];
        int validSuites = 0;
        // startHandshake sets FLAG_RETRY on the retry, which turns this filter off.
        boolean useExportOnly = isClient() && !flags[FLAG_RETRY] &&
                connection.isServerGatedCrypto();
        if (useExportOnly) {
            for (int i = 0; i < numSuites; i++) {
                SessionParams suite = (SessionParams) suites.elementAt(i);
                if (suite.isExportable()) {
                    validSuites++;
                    checkSuites[i] = true;
                } else {
                    checkSuites[i] = false;
                }
            }
            offeredSuites = new SessionParams[validSuites];
        } else {
            offeredSuites = new SessionParams[numSuites];
            suites.copyInto(offeredSuites);
            return offeredSuites;
        }
        // The second pass copies the marked suites in order, so count ends equal to validSuites.
        int count = 0;
        for (int i = 0; i < numSuites; i++) {
            if (checkSuites[i]) {
                offeredSuites[count] = (SessionParams) suites.elementAt(i);
                count++;
            }
        }
        return offeredSuites;
    }

    public boolean isHandshakeRollBackBug() {
        return handshakeRollBackBug;
    }

    CipherSuite getProtocolVersion() {
        return protocolVersion;
    }

    public int getLastMessageType() {
        return lastMessageType;
    }

    /**
     * Returns a snapshot of the running MD5 transcript; ServerKeyExchangeHandler uses it to keep
     * the hash state at the key exchange.
     */
    MessageDigest cloneMd5Hash()
            throws CloneNotSupportedException {
        return (MessageDigest) md5Hash.clone();
    }

    /**
     * Finishes a clone, so the running transcript hash can still take data; returns null only if
     * cloning fails.
     */
    byte[] getMd5Digest() {
        try {
            return ((MessageDigest) md5Hash.clone()).digest();
        } catch (CloneNotSupportedException ex) {
            // do nothing;
        }
        return null;
    }

    public byte[] getMasterSecret() {
        return masterSecret;
    }

    boolean needsClientAuth() {
        return connection.getNeedClientAuth();
    }

    CipherSuite getSessionVersion() {
        return sessionVersion;
    }

    SessionParams getCipherSuite() {
        return cipherSuite;
    }

    TLSSessionImpl getSession() {
        return connection.getSessionImpl();
    }

    SessionId getSessionId() {
        return getSession().getSessionId();
    }

    CipherSuite getNegotiatedVersion() {
        return connection.getVersion();
    }

    public boolean isFinished() {
        return finished;
    }

    boolean[] getFlags() {
        return flags;
    }

    /**
     * Works like getMd5Digest, but on the SHA transcript.
     */
    byte[] getShaDigest() {
        try {
            return ((MessageDigest) shaHash.clone()).digest();
        } catch (CloneNotSupportedException ex) {
            // do nothing;
        }
        return null;
    }

    MessageDigest cloneShaHash()
            throws CloneNotSupportedException {
        return (MessageDigest) shaHash.clone();
    }

    public TlsKeyBlock getKeys() {
        return keys;
    }

    public byte[] getServerRandom() {
        return serverRandom;
    }

    TLSSessionDB getSessionCache() {
        return connection.getSessionDB();
    }

    /**
     * SSL3-style nested hash: MD5(master, MD5_PAD2, inner), where inner is the given digest
     * finished after adding master and MD5_PAD1. The passed digest is consumed by digest(), so
     * pass a clone if the original must keep running.
     */
    byte[] computeFinishedMd5(MessageDigest digest) throws NoSuchAlgorithmException {
        digest.update(masterSecret);
        digest.update(MD5_PAD1);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(masterSecret);
        md5.update(MD5_PAD2);
        md5.update(digest.digest());
        return md5.digest();
    }

    /**
     * Same construction as computeFinishedMd5, using SHA and the SHA pads.
     */
    byte[] computeFinishedSha(MessageDigest digest)
            throws java.security.NoSuchAlgorithmException {
        digest.update(masterSecret);
        digest.update(SHA_PAD1);
        MessageDigest sha = MessageDigest.getInstance("SHA");
        sha.update(masterSecret);
        sha.update(SHA_PAD2);
        sha.update(digest.digest());
        return sha.digest();
    }

    /**
     * Computes Finished verify data for the client's side when clientFinished is true, and for the
     * server's side otherwise; for an unsupported version or a failed clone it sends a fatal alert
     * and returns null.
     */
    byte[] computeVerifyData(boolean clientFinished) throws IOException {
        MessageDigest md5;
        MessageDigest sha;
        byte[] output = null;
        try {
            // The clones leave md5Hash and shaHash open, so later messages, including the Finished
            // message itself, can still be added to the transcript.
            md5 = (MessageDigest) md5Hash.clone();
            sha = (MessageDigest) shaHash.clone();
            if (getNegotiatedVersion().equals(CipherSuites.TLS1_VERSION)) {
                byte[] base;
                if (clientFinished) {
                    base = CLIENT_FINISHED_LABEL;
                } else {
                    base = SERVER_FINISHED_LABEL;
                }
                // TLS 1.0 runs the PRF over the label and the MD5 and SHA transcript digests and
                // keeps 12 bytes.
                output = TlsKeyBlock.tlsPrfConcat(masterSecret, base,
                        md5.digest(), sha.digest(), 12);
            } else if (getNegotiatedVersion().equals(CipherSuites.SSL3_VERSION)) {
                byte[] base;
                if (clientFinished) {
                    base = SSL3_CLIENT_SENDER;
                } else {
                    base = SSL3_SERVER_SENDER;
                }
                // SSL3 hashes the sender constant and the master secret onto each transcript
                // clone, wraps each result with its pads, and returns the MD5 result followed by
                // the SHA result.
                md5.update(base);
                md5.update(masterSecret);
                md5.update(MD5_PAD1);
                MessageDigest newMd5 = MessageDigest.getInstance("MD5");
                newMd5.update(masterSecret);
                newMd5.update(MD5_PAD2);
                newMd5.update(md5.digest());
                byte[] c = newMd5.digest();
                sha.update(base);
                sha.update(masterSecret);
                sha.update(SHA_PAD1);
                MessageDigest newSha = MessageDigest.getInstance("SHA");
                newSha.update(masterSecret);
                newSha.update(SHA_PAD2);
                newSha.update(sha.digest());
                byte[] d = newSha.digest();
                output = new byte[c.length + d.length];
                System.arraycopy(c, 0, output, 0, c.length);
                System.arraycopy(d, 0, output, c.length, d.length);
            } else {
                throw new java.security.NoSuchAlgorithmException();
            }
        } catch (java.security.NoSuchAlgorithmException ex) {
            sendAlert(new Alert(Alert.LEVEL_FATAL, Alert.HANDSHAKE_FAILURE));
        } catch (CloneNotSupportedException ex) {
            sendAlert(new Alert(Alert.LEVEL_FATAL, Alert.HANDSHAKE_FAILURE));
        }
        return output;
    }

    /**
     * Installs a new read cipher state, built from the key block, on the record input; keys must
     * already exist.
     */
    public void receiveChangeCipherSpec() throws IOException {
        try {
            com.zalmerix.tls.record.CipherState cipherState =
                    new com.zalmerix.tls.record.CipherState(keys.createReadCipher(),
                    keys.createReadMac());
            connection.getRecordInput().setCipherState(cipherState);
        } catch (NoSuchAlgorithmException e) {
            sendAlert(new Alert(Alert.LEVEL_FATAL,
                    Alert.HANDSHAKE_FAILURE));
        }
    }

    private void processMessage(HandshakeMessage hs) throws IOException {
        // Finished message
        if (hs.getType() == HandshakeConstants.FINISHED) {
            // The Finished check runs before updateHashes, because the expected verify data covers
            // the transcript up to, but not including, this Finished message.
            FinishedMessage finishedHash = (FinishedMessage) hs;
            verifyFinished(finishedHash.getVerifyData());
        }
        // Each incoming message, including an IntValueMessage, is hashed before dispatch, so state
        // handlers that clone the digests see it included.
        updateHashes(hs);
        // An IntValueMessage goes to handleAlert, which always throws, instead of to the state
        // handler.
        if (hs instanceof IntValueMessage) {
            handleAlert((IntValueMessage) hs);
        } else {
            try {
                handshakeHandler.handleMessage(hs);
            } catch (SSLException sse) {
                throw sse;
            } catch (Exception e) {
                sendHandshakeFailure();
            }
        }
    }

    /**
     * Accepts a chunk of handshake bytes. If parsing the first 6 bytes of a message throws
     * IOException, they are kept in pendingInput, and the next call's 4 bytes are appended before
     * parsing starts again.
     */
    public void processInput(byte[] data, int length, CipherSuite sslVersion)
            throws IOException {
        MarkableInputStream input = new MarkableInputStream(data, 0, length);
        // The leftover bytes go first and the new chunk after them, in one fresh stream;
        // pendingInput is emptied so those bytes are not used twice.
        if (pendingInput.available() > 0) {
            int l2 = pendingInput.available();
            int l1 = input.available();
            byte[] mangled = new byte[l2 + l1];
            pendingInput.read(mangled, 0, l2);
            input.read(mangled, l2, l1);
            input = new MarkableInputStream(mangled);
            pendingInput = new MarkableInputStream(new byte[0]);
        }
        while (input.available() > 0) {
            HandshakeMessage hms;
            // Marks the start of each message so a failed parse can go back to it.
            input.markPosition();
            try {
                hms = HandshakeMessage.parse(input, cipherSuite, sslVersion);
            } catch (IOException e) {
                // The stream, reset to the marked start, becomes pendingInput and waits for more
                // data; messages already parsed in this call have been processed.
                input.reset();
                pendingInput = input;
                return;
            } catch (IllegalArgumentException iae) {
                // Malformed content is fatal: a handshake-failure alert is sent and all buffered
                // bytes are dropped.
                sendAlert(new Alert(Alert.LEVEL_FATAL,
                        Alert.HANDSHAKE_FAILURE));
                pendingInput = new MarkableInputStream(new byte[0]);
                return;
            }
            processMessage(hms);
        }
    }

    /**
     * Only a fatal severity has any effect: the connection is aborted and the code is raised
     * through sendAlertByCode. Any other severity is ignored.
     */
    void maybeSendAlert(int severity, int description) throws IOException {
        if (severity == Alert.LEVEL_FATAL) {
            connection.abort();
            sendAlertByCode(description);
        }
    }

    /**
     * Each known value picks its own localized text and any other value a generic one; every path
     * ends in failProtocol, which aborts the connection and throws.
     */
    public void handleAlert(IntValueMessage alert)
            throws IOException {
        String explanation = "";
        switch (alert.getValue()) {
            case 1:
                explanation =
                        Resources.getMessage("245");
                break;
            case 2:
                explanation =
                        Resources.getMessage("73");
                break;
            case 4:
                explanation =
                        Resources.getMessage("3");
                break;
            case 6:
                explanation =
                        Resources.getMessage("135");
                break;
            default:
                explanation = Resources.getMessage("137");
        }
        failProtocol(explanation);
    }

    /**
     * Parses one complete message against the connection's suite list, unlike processInput, which
     * works on a byte stream with the current suite.
     */
    public void receiveMessage(byte[] data) throws IOException {
        HandshakeMessage message;
        try {
            message = HandshakeMessage.parse(data, connection.getCipherSuiteList());
            // On a client, an IntValueMessage with value 2 is sent straight back and flushed, and
            // it is neither verified nor handed to the state handler.
            boolean toClient = message instanceof IntValueMessage && ((IntValueMessage) message).getValue() == 2 && isClient();
            if (toClient) {
                sendMessage(message);
                flushOutput();
                return;
            }
        } catch (IllegalArgumentException e) {
            // Unparseable data aborts the connection and raises a fatal protocol-version alert
            // through maybeSendAlert.
            maybeSendAlert(Alert.LEVEL_FATAL, Alert.PROTOCOL_VERSION);
            return;
        }
        processMessage(message);
    }

    boolean isClient() {
        return connection.isClient();
    }

    /**
     * Different lengths give false without reading, and equal lengths of 0 give true. Both ranges
     * must lie inside their arrays, or an ArrayIndexOutOfBoundsException follows.
     */
    public boolean rangesEqual(byte[] a1, int start1, int length1,
            byte[] a2, int start2, int length2) {
        if (length1 != length2) {
            return false;
        }
        for (int i = 0; i < length1; i++) {
            if (a1[start1 + i] != a2[start2 + i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Undoes padPkcs1Type1 or padPkcs1Type2: for [0, 2, 7, 9, 0, 0xAA, 0xBB] the first zero after
     * index 1 is at 4, so [0xAA, 0xBB] is returned.
     */
    public byte[] removePkcs1Padding(byte[] data) {
        byte[] empty = new byte[0];
        int separator = -1;
        // Data that does not start like a padded block is returned unchanged rather than rejected:
        // shorter than 4 bytes, first byte not 0, or a block type other than 1 or 2.
        if (data.length < 4
                || data[0] != 0) {
            return data;
        }
        switch (data[1]) {
            case 1:
            case 2:
                break;
            default:
                return data;
        }
        int i = 2;
        // Skips padding up to the first zero separator; padding built by padPkcs1Type1 or
        // padPkcs1Type2 never contains a zero.
        while (i < data.length && data[i] != 0) {
            i++;
        }
        // No separator gives an empty array; a separator in the last byte also gives an empty
        // array, through a zero-length copy.
        if (i == data.length) {
            return empty;
        }
        separator = i + 1;
        byte[] result = new byte[data.length - separator];
        System.arraycopy(data, separator, result, 0, result.length);
        return result;
    }

    void resetHashes() {
        // new digests: the clones a handshake takes stay bound to the old ones
        try {
            md5Hash = MessageDigest.getInstance("MD5");
            shaHash = MessageDigest.getInstance("SHA");
        } catch (NoSuchAlgorithmException ex) {
            // do nothing;
        }
    }

    /**
     * Picks the first state for this side: a client may start fresh or after a server state, and a
     * server may start fresh or after a HelloRequestState. Any other existing state throws
     * IllegalArgumentException before the digests are touched.
     */
    public void initHandshake() {
        if (isClient() && ((handshakeHandler == null) ||
                (handshakeHandler instanceof ServerHandshake))) {
            handshakeHandler = new HelloRequestState(this);
        } else if (!isClient() && ((handshakeHandler == null) ||
                (handshakeHandler instanceof HelloRequestState))) {
            handshakeHandler = new ServerHandshake(this);
        } else {
            throw new java.lang.IllegalArgumentException(
                    Resources.getMessage("12"));
        }
        // Fresh digests begin this handshake's transcript; if an algorithm is missing, the old
        // digests stay in place, or null on a first call.
        try {
            md5Hash = MessageDigest.getInstance("MD5");
            shaHash = MessageDigest.getInstance("SHA");
        } catch (NoSuchAlgorithmException ex) {
            // do nothing;
        }
    }

    public boolean isDebugFlagSet() {
        return debugFlag;
    }

    void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    void setLocalCertificates(X509Certificate[] localCertificates) {
        this.localCertificates = localCertificates;
    }

    void setPeerPrincipals(Principal[] peerPrincipals) {
        this.peerPrincipals = peerPrincipals;
    }

    void setRequestedCertificateTypes(byte[] types) {
        requestedCertificateTypes = types;
    }

    void setClientRandom(byte[] random) {
        clientRandom = random;
    }

    public void setDebugFlag() {
        debugFlag = true;
    }

    void setSessionReused(boolean value) {
        sessionReused = value;
    }

    public void setHandshakeRollBackBug(boolean value) {
        handshakeRollBackBug = value;
    }

    void setProtocolVersion(CipherSuite wireVersion) {
        protocolVersion = wireVersion;
    }

    void setMasterSecret(byte[] masterSecret) {
        this.masterSecret = masterSecret;
    }

    void setSessionVersion(CipherSuite sessionVersion) {
        this.sessionVersion = sessionVersion;
    }

    void setCipherSuite(SessionParams suite) {
        cipherSuite = suite;
    }

    void setSession(TLSSessionImpl session) {
        connection.setSession(session);
    }

    void setSessionId(SessionId sessionId) {
        getSession().setSessionId(sessionId);
    }

    void setPreMasterSecret(byte[] preMasterSecret) {
        this.preMasterSecret = preMasterSecret;
    }

    void setNegotiatedVersion(CipherSuite protocolVersion) {
        connection.setVersion(protocolVersion);
    }

    void setFinished(boolean value) {
        finished = value;
    }

    void setFlags(boolean[] flags) {
        this.flags = flags;
    }

    /**
     * Unlike the change-cipher-spec methods, this changes the existing CipherState objects of the
     * record input and output in place; initCipherKeys calls it for SSL2.
     */
    public void initCipherStates() throws IOException {
        try {
            CipherState cipherState = connection.getRecordInput().getCipherState();
            cipherState.setCipher(keys.createReadCipher());
            cipherState.setMac(keys.createReadMac());
            cipherState = connection.getRecordOutput().getCipherState();
            cipherState.setCipher(keys.createWriteCipher());
            cipherState.setMac(keys.createWriteMac());
        } catch (java.security.NoSuchAlgorithmException ex) {
            maybeSendAlert(Alert.LEVEL_FATAL,
                    Alert.HANDSHAKE_FAILURE);
        }
    }

    void setServerRandom(byte[] sRandom) {
        serverRandom = sRandom;
    }

    void setHandler(HandshakeState handler) {
        handshakeHandler = handler;
    }

    /**
     * Sends this side's opening message and then leaves a new state to wait for the reply. A
     * client sends a ClientHello in either the v2-compatible or the normal form; a server sends a
     * HelloRequest only when it is not just starting or still in an unfinished ServerHandshake.
     */
    public void startHandshake() throws IOException {
        // A client may start only after initHandshake has set HelloRequestState; otherwise
        // IllegalStateException is thrown.
        if (isClient() && !(handshakeHandler instanceof HelloRequestState)) {
            throw new java.lang.IllegalStateException();
        } else if (isClient()) {
            // The next state is set before anything is sent, so ServerHelloHandler handles the
            // server's reply.
            handshakeHandler = new ServerHelloHandler(this);
            SessionParams[] suitesToSend = getOfferedCipherSuites();
            SessionParams cache = null;
            TLSSessionImpl keyParams = getSession();
            // A non-empty session id is offered again only if its suite can be found and is still
            // in the connection's suite list.
            if (!keyParams.getSessionId().isEmpty()) {
                try {
                    cache = CipherSuiteRegistry.findByName(keyParams.getCipherSuite());
                    if (!connection.getCipherSuiteList().contains(cache)) {
                        // Sends a suite missing from the list into the catch below, where the
                        // cached entry is removed and a new session with a new SessionId replaces
                        // it.
                        throw new NoSuchAlgorithmException();
                    }
                    // With the v2 hello format, the cached session's version becomes both the
                    // hello version and the connection version.
                    if (protocolVersion.isV2HelloWire()) {
                        CipherSuite version = keyParams.getProtocolVersion();
                        setProtocolVersion(version);
                        connection.setVersion(version);
                    }
                    protocolVersion.resetWireVersion();
                } catch (NoSuchAlgorithmException ex) {
                    getSessionCache().remove(keyParams.getPeerID());
                    setSession(new TLSSessionImpl(keyParams.getPeerID(),
                            getSessionCache(),
                            new SessionId()));
                }
            }
            if (protocolVersion.isV2HelloWire()) {
                if (getNegotiatedVersion().equals(CipherSuites.SSL2_VERSION)) {
                    boolean foundValidSSL2Version = false;
                    int i = 0;
                    while (i < suitesToSend.length) {
                        // For SSL2, at least one offered suite must get result 1 from
                        // isValidSuite. Otherwise IntValueMessage(1) is sent, the connection is
                        // aborted with a fatal code, and no hello goes out.
                        if (CipherSuiteCodes.isValidSuite(suitesToSend[i].getId()) == 1) {
                            foundValidSSL2Version = true;
                            break;
                        }
                        i++;
                    }
                    if (!foundValidSSL2Version) {
                        sendMessage(new IntValueMessage(1));
                        flushOutput();
                        maybeSendAlert(Alert.LEVEL_FATAL, 1);
                        return;
                    }
                }
                // SSLv2-compatible client hello
                ClientHelloMessage chm =
                        new ClientHelloMessage(getSessionId(),
                        suitesToSend, protocolVersion, new ClientRandom(16).toBytes());
                // clientRandom is read back from the converted hello, so computeMasterSecret later
                // uses the same random that went into the message.
                clientRandom = chm.toClientHello().getRandom().getBytes();
                setBlockSize(16);
                sendMessage(chm);
                flushOutput();
            } else {
                // outgoing client hello message
                SessionId keyMaterial = getSessionId();
                if (flags[FLAG_INITIAL]) {
                    flags[FLAG_INITIAL] = false;
                    // retry once with the full suite list and a new session id
                    flags[FLAG_RETRY] = true;
                    // FLAG_RETRY is already true here, so getOfferedCipherSuites returns the full
                    // list instead of the export-only one.
                    suitesToSend = getOfferedCipherSuites();
                    keyMaterial = new SessionId();
                }
                ClientHello hello =
                        new ClientHello(keyMaterial, suitesToSend,
                        protocolVersion, new ClientRandom());
                // Recorded before sending, because computeMasterSecret and the key block need it.
                clientRandom = hello.getRandom().getBytes();
                sendMessage(hello);
                flushOutput();
            }
        } else {
            // a server at rest after a handshake waits for a ClientHello too; it is asked for one
            if (handshakeHandler == null || (handshakeHandler instanceof ServerHandshake
                    && !connection.isHandshakeComplete())) {
            } else {
                // The HelloRequest goes straight to the record output, bypassing sendMessage, so
                // it is neither hashed nor stored as lastMessageType.
                connection.getRecordOutput().
                        writeMessage(new HelloRequest());
                flushOutput();
            }
            // A server always ends up in a new ServerHandshake, whether or not a HelloRequest was
            // sent.
            handshakeHandler = new ServerHandshake(this);
        }
    }

    /**
     * Both digests get the message payload; hello requests are kept out of the transcript.
     */
    void updateHashes(HandshakeMessage hs) {
        byte[] data = hs.getPayload();
        if (hs.getType() != HandshakeConstants.HELLO_REQUEST) {
            md5Hash.update(data);
            shaHash.update(data);
        }
    }

    /**
     * The received Finished comes from the peer, so the expected data is computed for the other
     * side: a client checks the server's value, and a server checks the client's.
     */
    private void verifyFinished(byte[] finishedVerifyData)
            throws IOException {
        boolean ok = MessageDigest.isEqual(finishedVerifyData, computeVerifyData(!isClient()));
        if (!ok) {
            sendAlert(new Alert(Alert.LEVEL_FATAL, 51));
        }
    }

    /**
     * Hashes before writing, so the transcript follows the send order, then records the type for
     * getLastMessageType.
     */
    void sendMessage(HandshakeMessage hs) throws IOException {
        updateHashes(hs);
        connection.getRecordOutput().writeMessage(hs);
        lastMessageType = hs.getType();
    }
}
