/*
 * Drives the server side of the handshake, taking a client hello in SSL v2 or a later format
 * through version negotiation, then session resumption or a fresh session, cipher suite selection
 * and the messages that follow. All shared state lives in the HandshakeHandler context, including
 * the randoms, negotiated version, session, cipher suite and output. Each path ends by installing
 * the next handler there. For the later formats the order is ServerHello, then certificate and
 * key-exchange messages chosen by the suite's numeric key exchange type, an optional
 * CertificateRequest, and ServerHelloDone. Resumption paths skip the full exchange and go straight
 * to the finishing steps.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.security.cert.internal.x509.CertPrincipal;
import com.zalmerix.tls.alert.Alert;
import com.zalmerix.tls.session.CipherSuite;
import com.zalmerix.tls.session.CipherSuites;
import com.zalmerix.tls.session.CertificateChainStore;
import com.zalmerix.tls.session.TLSConfiguration;
import com.zalmerix.tls.session.TLSSessionImpl;
import com.zalmerix.tls.session.SessionId;
import com.zalmerix.tls.record.RecordCodec;
import com.zalmerix.tls.keys.SessionParams;
import com.zalmerix.tls.keys.CipherKeyGen;
import com.zalmerix.tls.keys.CipherSuiteRegistry;
import com.zalmerix.tls.provider.Cipher;
import com.zalmerix.tls.provider.KeyPairGenerator;
import com.zalmerix.tls.provider.MessageDigest;
import com.zalmerix.tls.provider.Signature;
import com.zalmerix.tls.provider.spec.DHParameterSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Vector;

final
class ServerHandshake extends HandshakeState
    implements CipherKeyGen
{
    /**
     * Create an object for the TLS handshake protocol.
     * @param context the handler object
     */
    ServerHandshake(HandshakeHandler context)
    {
	super(context);
    }
    
    /**
     * Determine which version to support for this client. 
     * If the client is older, we respect the older protocol.
     * If it is newer, we use our version.
     */
    private CipherSuite negotiateVersion(ClientHello ch)
	throws IOException
    {
	CipherSuite ourPreferredVersion = context.getProtocolVersion();
	CipherSuite clientVersion = ch.getProtocolVersion();

	// The client's offered version is recorded as the session version before any decision, even
	// when the method then alerts.
	context.setSessionVersion(clientVersion);

	// Cases are tried in order; a TLS1 client is accepted if we prefer TLS1 or a strict SSL3 or
	// SSL2, so a TLS1 client against a strict SSL3 preference returns TLS1.
	if (clientVersion.equals(CipherSuites.TLS1_VERSION) &&
	    (ourPreferredVersion.equals(CipherSuites.TLS1_VERSION) ||
	     (ourPreferredVersion.equals(CipherSuites.SSL3_VERSION) &&
	      ourPreferredVersion.getStrictVersion()) ||
	     (ourPreferredVersion.equals(CipherSuites.SSL2_VERSION) &&
	      ourPreferredVersion.getStrictVersion()))) {
	    return clientVersion;
	} else if (clientVersion.equals(CipherSuites.SSL3_VERSION) &&
		   (ourPreferredVersion.equals(CipherSuites.SSL3_VERSION) ||
		    (ourPreferredVersion.equals(CipherSuites.SSL2_VERSION) &&
		     ourPreferredVersion.getStrictVersion()) || 
		    (ourPreferredVersion.equals(CipherSuites.TLS1_VERSION) &&
		     ourPreferredVersion.getAllowsFallback()))) {
	    return clientVersion;
	} else if (clientVersion.equals(CipherSuites.SSL3_VERSION) &&
		   clientVersion.getStrictVersion() &&
		   ourPreferredVersion.equals(CipherSuites.TLS1_VERSION)) {
	    // Reached only when the SSL3 client is strict and we prefer TLS1 without fallback, since
	    // the branch above took the fallback case, so our TLS1 is the answer.
	    return ourPreferredVersion;
	} else if (clientVersion.equals(CipherSuites.SSL2_VERSION) &&
		   (ourPreferredVersion.equals(CipherSuites.SSL2_VERSION) ||
		    ourPreferredVersion.getAllowsFallback())) {
	    return clientVersion;
	} else {
	    // Any other pairing sends a fatal protocol-version alert and returns null rather than
	    // throwing.
	    context.alertWith(Alert.LEVEL_FATAL, Alert.PROTOCOL_VERSION);
	    return null;
	}
    }

    /**
     * Sends the certificate chain unless the type is 1 or 9, then a ServerKeyExchange holding a
     * fresh Diffie-Hellman public key and a signature over client random, server random and that
     * key. Types 10 and 11 sign with computeSignature, other certificate-bearing types with DSA,
     * and types 1 and 9 carry an empty signature.
     */
    private void sendServerKeyExchange(int keyExchangeType)
	throws IOException, NoSuchAlgorithmException, InvalidKeyException,
	       SignatureException
    {
        PrivateKey ourCertPrivateKey = null;
        CertificateChainStore store = context.getHandshakeCallback();        
	// Types 10 and 11 take the RSA chain and all other certificate-bearing types the SHA1withDSA
	// chain; the first certificate's private key is kept for signing below.
	if (keyExchangeType != 1 && 
	    keyExchangeType != 9) {
	    X509Certificate oneCertificate[];
	    if (keyExchangeType != 10 &&
		keyExchangeType != 11) {
		oneCertificate = 
		    store.getChain("SHA1withDSA", 0);
	    } else {
		oneCertificate = 
		    store.getChain("RSA", 0);
	    }
	    ourCertPrivateKey = store.getPrivateKey(oneCertificate[0]);
	    CertificateMessage cm = new CertificateMessage(oneCertificate);	
	    context.sendMessage(cm);
	}
	
        DHParameterSpec dhParams = null;
	// Types 3, 9 and 11 build the parameter spec with 512; every other type uses the default spec.
	if (keyExchangeType != 3 &&
	    keyExchangeType != 9 &&
	    keyExchangeType != 11)
	    {
	    dhParams = new DHParameterSpec();
	} else { 
	    //FIXME: 512 should be named param 
 	    dhParams = new DHParameterSpec(512);
	}
	KeyPairGenerator kpg = 
	    KeyPairGenerator.getInstance("DiffieHellman");
	kpg.initialize(dhParams, TLSConfiguration.getRandom());

	KeyPair dhKeyPair = kpg.generateKeyPair();
	PrivateKey dhPrivateKey = dhKeyPair.getPrivate();
	PublicKey dhPublicKey = dhKeyPair.getPublic();
	byte dhPublicKeyBytes[] = dhPublicKey.getEncoded();

	byte finalSignature[] = new byte[0];
	if (keyExchangeType == 10 ||
	    keyExchangeType == 11) {
	    byte rsaSig[] = computeSignature(ourCertPrivateKey,
					     context.getClientRandom(),
					     context.getServerRandom(),
					     dhPublicKeyBytes);

	    // The signature is wrapped behind a 16-bit length prefix before it goes into the message.
	    ByteArrayOutputStream localBaos = new ByteArrayOutputStream();
	    RecordCodec.writeVector16(rsaSig ,localBaos);
	    finalSignature = localBaos.toByteArray();
	} else if (keyExchangeType != 1 &&
		   keyExchangeType != 9) {
	    Signature sig = Signature.getInstance("DSA");
	    sig.initSign(ourCertPrivateKey, TLSConfiguration.getRandom());
	    sig.update(context.getClientRandom());
	    sig.update(context.getServerRandom());
	    sig.update(dhPublicKeyBytes);
	    byte dsaSig[] = sig.sign();

	    ByteArrayOutputStream localBaos = new ByteArrayOutputStream();
	    RecordCodec.writeVector16(dsaSig ,localBaos);
	    finalSignature = localBaos.toByteArray();
	}

	ServerKeyExchangeMessage skemsg = 
	    new ServerKeyExchangeMessage(dhPublicKeyBytes, finalSignature);

	context.sendMessage(skemsg);
	// The next handler receives the DH private key, not the certificate key.
	context.setHandler(new ServerKeyExchangeHandler(context, dhPrivateKey));
    }

    /**
     * Sends the HYBRID chain and hands its first certificate's private key to the next handler; no
     * key exchange message follows.
     */
    private void sendHybridCertificate() 
	throws IOException 
    {
        X509Certificate oneCertificate[] = null;
        CertificateChainStore store = context.getHandshakeCallback();
        oneCertificate = store.getChain("HYBRID", 0);

        PrivateKey ourCertPrivateKey = store.getPrivateKey(oneCertificate[0]);
	CertificateMessage cm = new CertificateMessage(oneCertificate);	
	context.sendMessage(cm);

	context.setHandler(new ServerKeyExchangeHandler(context, ourCertPrivateKey));
    }

    /**
     * Same flow as the hybrid path, but with the ECDSA chain.
     */
    private void sendEcdsaCertificate() 
	throws IOException 
    {
        X509Certificate oneCertificate[] = null;
        CertificateChainStore store = context.getHandshakeCallback();
        oneCertificate = store.getChain("ECDSA", 0);

        PrivateKey ourCertPrivateKey = store.getPrivateKey(oneCertificate[0]);
	CertificateMessage cm = new CertificateMessage(oneCertificate);	
	context.sendMessage(cm);

	context.setHandler(new ServerKeyExchangeHandler(context, ourCertPrivateKey));
    }

    /**
     * Sends the RSA chain; for types 7 and 8 it may add a signed temporary RSA key, whose private
     * half then replaces the certificate key given to the next handler.
     */
    private void sendRsaCertificate(int keyExchangeType)
	throws IOException, NoSuchAlgorithmException, InvalidKeyException,
	       SignatureException
    {
        X509Certificate oneCertificate[] = null;
        CertificateChainStore store = context.getHandshakeCallback();
        oneCertificate = store.getChain("RSA", 0);

        PrivateKey ourCertPrivateKey = store.getPrivateKey(oneCertificate[0]);
	CertificateMessage cm = new CertificateMessage(oneCertificate);	
	context.sendMessage(cm);

	if (keyExchangeType == 7 ||
	    keyExchangeType == 8) {
	    RSAPublicKey pubRsaKey = (RSAPublicKey) oneCertificate[0].getPublicKey();
	    KeyPair kp = null;
	    BigInteger modulus = pubRsaKey.getModulus();
	    int modulusBits = modulus.bitLength();
	    
	    // A temporary key is requested only when the certificate modulus is too large for the
	    // type: over 1024 bits for 8, over 512 for 7. For example, a 2048-bit certificate under
	    // type 8 asks the store for a 1024-bit pair, while a 1024-bit one under type 8 keeps the
	    // certificate key.
	    if (modulusBits > 1024 && 
		keyExchangeType == 8) {
		kp = store.getKeyPair(1024);
	    } else if (modulusBits > 512 && 
		keyExchangeType == 7) {
		kp = store.getKeyPair(512);
	    }
	    
	    // If the store returns null, no key exchange message is sent and the certificate key is
	    // kept.
	    if (kp != null) {
		// generate RSA key exchange
		PrivateKey tempPrivKey = ourCertPrivateKey;
		ourCertPrivateKey = kp.getPrivate();
		PublicKey pk = kp.getPublic();
		
		ByteArrayOutputStream localBaos = new ByteArrayOutputStream();
		RSAPublicKey rsapk = (RSAPublicKey)pk;
		// Modulus then public exponent, each as unsigned bytes behind a 16-bit length, form the
		// block that is signed and sent.
		RecordCodec.writeVector16(RecordCodec.toUnsignedBytes(rsapk.getModulus()), localBaos);
		RecordCodec.writeVector16(RecordCodec.toUnsignedBytes(rsapk.getPublicExponent()), localBaos);
		
		byte[] finalTempKey = localBaos.toByteArray();
		byte[] rsaSig = computeSignature(tempPrivKey,
					 context.getClientRandom(),
					 context.getServerRandom(),
					 finalTempKey);
		
		ByteArrayOutputStream locBas = new ByteArrayOutputStream();
		RecordCodec.writeVector16(rsaSig, locBas);
		byte[] finalSig = locBas.toByteArray();
		
		ServerRsaKeyExchangeMessage slemsg = new ServerRsaKeyExchangeMessage(finalTempKey, finalSig);
		context.sendMessage(slemsg);
	    }
	}
	
	// now issue the state machine command
	context.setHandler(new ServerKeyExchangeHandler(context, ourCertPrivateKey));
    }

    void handleMessage(HandshakeMessage msg)
	throws IOException, NoSuchAlgorithmException, InvalidKeyException,
	       SignatureException
    {
	switch (msg.getType()) {
        // A hello request is ignored on the server.
        case HandshakeConstants.HELLO_REQUEST:
	    break;
	case HandshakeConstants.CLIENT_HELLO:
	    if (context.isDebugFlagSet()) 
		System.out.println("CLIENT_HELLO \nEnd.\n");
	    
	    ClientHello ch = null;
	    // A hello in SSL v2 format goes to the v2 path if either it or the version already
	    // negotiated is SSL2; otherwise it is converted to a ClientHello and handled like the
	    // later formats.
	    if (msg instanceof ClientHelloMessage) // got ourself an SSL v2 CLIENT_HELLO
	      {    
		  if (((ClientHelloMessage)msg).getProtocolVersion().equals(CipherSuites.SSL2_VERSION) ||
		      context.getNegotiatedVersion().equals(CipherSuites.SSL2_VERSION)) {
		      handleSslv2Hello(msg);
		      return;
		  } else {
		      ch = ((ClientHelloMessage)msg).toClientHello();
		  }
	      }
	    else
	      ch = (ClientHello) msg;

	    byte[] clientRand = ch.getRandom().getBytes();
	    // A new ClientRandom serves as the server random. Both randoms are stored before
	    // resumption is tried, which reuses serverRandObj in its ServerHello.
	    ClientRandom serverRandObj = new ClientRandom();
	    byte[] serverRand = serverRandObj.getBytes();
	      
	    context.setClientRandom(clientRand);
	    context.setServerRandom(serverRand);
	    
	    // setNegotiatedVersion must happen before any ServerHello, because sendServerHello reads
	    // the negotiated version from the context.
	    CipherSuite clientSuite = negotiateVersion(ch);
	    clientSuite.resetWireVersion();
	    context.setNegotiatedVersion(clientSuite);
	      
	    // If we returned with false, it's because we could not 
	    // resume the old session and should proceed regularly.
	    if (tryResumeSession(ch, clientSuite, serverRandObj))
		return;
	      
	    TLSSessionImpl oldSession = context.getSession();
	    
	    // The new session gets the current session's peer id, the session cache and a random id,
	    // and its id bytes are then copied from the current session.
	    TLSSessionImpl session = 
		new TLSSessionImpl(oldSession.getPeerID(), 
				 context.getSessionCache(),
				 new SessionId(TLSConfiguration.getRandom()));
	    
	    // Throws NoSuchAlgorithmException when no suite is shared, before any ServerHello is sent.
	    SessionParams suite = selectCipherSuite(ch.getCipherSuites());
	    session.setSessionIdBytes(oldSession.getSessionIdBytes());
	    sendServerHello(session, suite, serverRandObj);
	    
	    int kex = suite.getKeyExchangeType();
	    // Suite and session enter the context after ServerHello is sent and before the key
	    // exchange helpers run.
	    context.setCipherSuite(suite);
	    context.setSession(session);
	    
	    // These seven types send a ServerKeyExchange, types 6 to 8 take the RSA certificate path,
	    // and types 5 and 12 send only a chain. Any other code sends neither a certificate nor a
	    // key exchange.
	    if (kex == 2 || 
		kex == 3 ||
		kex == 10 ||
		kex == 11 || 
		kex == 4 ||
		kex == 1 ||
		kex == 9) {
	      sendServerKeyExchange(kex);
	    } else if (kex == 7 ||
		       kex == 8) {
		sendRsaCertificate(kex);
	    } else if (kex == 6) {
		sendRsaCertificate(kex);
	    } else if (kex == 5) {
		sendEcdsaCertificate();
	    } else if (kex == 12) {
		sendHybridCertificate();
	    }
	      
	    if (context.needsClientAuth())
	      {
		// No certificate request is sent for types 1 and 9, even when client authentication is
		// required.
		if (kex != 1 && 
		    kex != 9)
		  {
		    int iCertificateTypeCount = 0;
		    // Five slots match the five conditional appends below, so the counter cannot pass the
		    // array. With RSA_SIGNATURE and ECDSA supported, DSA not, and type 5, the result is 1,
		    // 6, 7, 5.
		    byte[] bCertificateTypes = new byte[5];
		    if (CipherSuiteRegistry.isSupportedAlgorithm("RSA_SIGNATURE"))
		      bCertificateTypes[iCertificateTypeCount++] = 
			1;
		    if (CipherSuiteRegistry.isSupportedAlgorithm("SHA1withDSA"))
		      bCertificateTypes[iCertificateTypeCount++] = 
			2;
		    if (CipherSuiteRegistry.isSupportedAlgorithm
			("RSA_SIGNATURE") &&
			(kex == 12 || 
			 kex == 5)) {
			bCertificateTypes[iCertificateTypeCount++] =
			    6;
		    }
		    if (CipherSuiteRegistry.isSupportedAlgorithm("ECDSA") &&
			(kex == 5 || 
			 kex == 12)) {
			bCertificateTypes[iCertificateTypeCount++] =
			    7;
		    }

		    if (CipherSuiteRegistry.isSupportedAlgorithm("ECDSA"))
			bCertificateTypes[iCertificateTypeCount++] = 
			    5;

		    byte[] bDesiredCertificateTypes = 
			new byte[iCertificateTypeCount];
		    System.arraycopy(bCertificateTypes, 0, 
				     bDesiredCertificateTypes, 0, 
				     iCertificateTypeCount);
		    
		    X509Certificate[] localTrustedCertificates = 
			context.getHandshakeCallback().getCertificates();
		    
		    Vector vCertificateAuthorities = new Vector();
		    for (int i=0; i< localTrustedCertificates.length; i++)
		      {
			vCertificateAuthorities.addElement(localTrustedCertificates[i].getSubjectDN());
		      }
		    
		    // copyInto requires each subject DN object to be a CertPrincipal, or it throws
		    // ArrayStoreException.
		    CertPrincipal[] pkpcCertificateAuthorities = 
		      new CertPrincipal[vCertificateAuthorities.size()];
		    vCertificateAuthorities.copyInto(pkpcCertificateAuthorities);
		    
		    CertificateRequestMessage cmClientReply = 
		      new CertificateRequestMessage(pkpcCertificateAuthorities, bDesiredCertificateTypes);
		    
		    if (context.isDebugFlagSet()) {
			System.out.print("Type: CERTIFICATE_REQUEST ");
		    }
		    context.sendMessage(cmClientReply);
		  }
	      }
	    // ServerHelloDone ends every full-handshake path here, and the flush then sends the queued
	    // messages.
	    context.sendMessage(new ServerHelloDone());
	    context.flushOutput();
	    break;
	default:
	    // Any other message type draws a fatal unexpected-message alert.
	    context.alertWith(Alert.LEVEL_FATAL, Alert.UNEXPECTED_MESSAGE);
	}	
    }
    
    /**
     * Stores the client challenge and a 16-byte server challenge in the random slots, settles the
     * version, and tries resumption. Otherwise it creates a session and sends a v2 server hello
     * offering the filtered RSA suites, leaving the RSA private key with the next handler.
     */
    void handleSslv2Hello(HandshakeMessage msg)
	throws IOException, NoSuchAlgorithmException, InvalidKeyException,
	       SignatureException
    {
	ClientHelloMessage ch = (ClientHelloMessage) msg;

	byte[] clientChal = ch.getChallenge();
	byte[] serverChal = (new ClientRandom(16)).toBytes();
	context.setBlockSize(clientChal.length);
	// SSL v2 has no nonces, so the challenges are stored in the random slots
	context.setClientRandom(clientChal);
	context.setServerRandom(serverChal);
	
	// pick the suite to negotiate from the server's preferred and the client's suite
	CipherSuite ourSuite = context.getProtocolVersion();
	CipherSuite theirSuite = ch.getProtocolVersion();
	
	// && binds tighter than ||, so our SSL2 preference wins when the client is SSL2 or allows
	// fallback; failing that, an SSL2 client is accepted if we allow fallback.
	if (ourSuite.equals(CipherSuites.SSL2_VERSION) && 
	    theirSuite.equals(CipherSuites.SSL2_VERSION) ||
	    ourSuite.equals(CipherSuites.SSL2_VERSION) &&
	    theirSuite.getAllowsFallback())
	    {
		ourSuite.resetWireVersion();
		context.setNegotiatedVersion(ourSuite);
	    } else if (theirSuite.equals(CipherSuites.SSL2_VERSION) &&
		       ourSuite.getAllowsFallback()) {
		theirSuite.resetWireVersion();
		context.setNegotiatedVersion(theirSuite);
	    } else {
		// On failure a fatal alert is attempted and the method carries on.
		context.maybeSendAlert(Alert.LEVEL_FATAL, 1);
	    }
	
	// Resumption is checked against the client's version, not the one chosen above.
	if (tryResumeSslv2(ch, theirSuite, serverChal)) return;
	TLSSessionImpl oldSession = context.getSession();
	
	TLSSessionImpl session = 
	    new TLSSessionImpl(oldSession.getPeerID(),
			     context.getSessionCache(),
			     new SessionId(TLSConfiguration.getRandom()));
	
	session.setSessionIdBytes(oldSession.getSessionIdBytes());
	
	context.setSession(session);
	
	// get our certificate chain and private key -- these always come out
	// in RSA for SSL v2
	CertificateChainStore store = context.getHandshakeCallback();
	X509Certificate[] ourCerts = 
	  store.getChain("RSA", 0);
	PrivateKey ourPrivateKey = 
	  store.getPrivateKey(ourCerts[0]);

	SessionParams[] suitesToNegotiate = filterCipherSuites(ch.getCipherSuites());

	// A null list, from no RSA chain or no shared valid suite, sends an IntValueMessage of 1,
	// flushes and alerts instead of a hello. Otherwise the hello carries session-id-hit 0 and our
	// first RSA certificate.
	if (suitesToNegotiate != null)
	  sendSslv2ServerHello(suitesToNegotiate, serverChal, 0, ourCerts[0]);
	else
	  {
	    IntValueMessage ivm = new IntValueMessage(1);
	    context.sendMessage(ivm);
	    context.flushOutput();
	    context.maybeSendAlert(Alert.LEVEL_FATAL, 1);
	    return;
	  }

	context.setHandler(new ClientKeyExchangeHandler(context, ourPrivateKey));
    }

    private static final String SHA_STRING = "SHA";
    private static final String MD5_STRING = "MD5";
    /**
     * Digests client random, server random and the encoded parameters, in that order, with the
     * named algorithm.
     */
    static byte[] computeHash(String mdString, byte[] clientRandom, byte[] serverRandom, byte[] encoded)
	throws NoSuchAlgorithmException
    {
	MessageDigest md = MessageDigest.getInstance(mdString);
	md.update(clientRandom);
	md.update(serverRandom);
	md.update(encoded);
	return md.digest();
    }
    
    /**
     * Intersects the server's offered suites with the client's in server order, keeping only those
     * that CipherSuiteCodes.isValidSuite reports as 1. Returns null when no RSA chain exists or
     * nothing matches; a suite the client lists twice is added twice.
     */
    private SessionParams[] filterCipherSuites(SessionParams[] arrayOfClientSuites)
    {
	SessionParams[] suite = context.getOfferedCipherSuites();

	int ciphersFound = 0;
	Vector v = new Vector(arrayOfClientSuites.length);
	X509Certificate[] oneCertificate = context.getHandshakeCallback().getChain("RSA", 0);
	if (oneCertificate == null) return null;
	// once we know we have an RSA certificate to work with, we can negotiate RSA algs

	for (int i = 0; i < suite.length; i++) {
	    for (int j = 0; j < arrayOfClientSuites.length; j++) {
		if (suite[i].equals(arrayOfClientSuites[j]) &&
		    CipherSuiteCodes.isValidSuite(arrayOfClientSuites[j].getId()) == 1) {
		    v.addElement(suite[i]);
		    ciphersFound++;
		}
	    }
	}

	if (ciphersFound != 0) {
	    SessionParams[] arrayOfSuite = new SessionParams[ciphersFound];
	    v.copyInto(arrayOfSuite);
	    return arrayOfSuite;
	} else {
	    return null;
	}

    }

    /**
     * Returns the first server-offered suite that the client also lists and for which the store
     * has a chain named after the suite's key exchange, or whose key exchange is Anonymous. Server
     * order decides, so server [A, B] and client [B, A] yields A.
     */
    private SessionParams selectCipherSuite(SessionParams[] arrayOfClientSuites)
      throws NoSuchAlgorithmException
    {
        SessionParams[] suite = context.getOfferedCipherSuites();
	CertificateChainStore cs = context.getHandshakeCallback();

        for (int i = 0; i < suite.length; i++)
	  {
	    if (cs.getChain(suite[i].getKeyExchange(), 0) != null ||
		suite[i].getKeyExchange().equals("Anonymous"))
	      {
		for (int j = 0; j < arrayOfClientSuites.length; j++)
		  {
		    if (suite[i].equals(arrayOfClientSuites[j]))
		      {
			return suite[i];
		      }
		  }
	      }
	  }
	throw new NoSuchAlgorithmException();
    }
    
    /** 
     * @return whether old session was resumed; if false, not.
     */
    private boolean tryResumeSession(ClientHello ch, CipherSuite suite,
				     ClientRandom randObj)
	throws IOException
    {
	// The client's session id is looked up in the cache; a miss means a full handshake.
	SessionId sessionId = ch.getSessionId();
	TLSSessionImpl oldSession = 
	    (TLSSessionImpl) context.getSessionCache().get(sessionId);
	if (oldSession != null) {
	    SessionParams suiteInfo = oldSession.getCipher();
	    SessionParams[] suites = context.getOfferedCipherSuites();

	    // Resumption needs the cached suite to still be offered and the cached protocol version to
	    // equal the newly negotiated one.
	    boolean canUse = false;
	    for (int i = 0 ; i < suites.length ; ++i)
	      {
		if (suites[i].equals(suiteInfo))
		  canUse = true;
	      }

	    boolean newToUs = true;
	    if (oldSession.getProtocolVersion().equals(suite))
		newToUs = false;

	    if (!canUse || newToUs) return false;
	    
	    // Suite and master secret are set before initCipherKeys, and the keys are initialised
	    // before ChangeCipherSpec and Finished are sent.
	    context.setSession(oldSession);
	    context.setCipherSuite(suiteInfo);
	    
	    context.setMasterSecret(oldSession.getSessionIdBytes());
	    context.initCipherKeys();
	    sendServerHello(oldSession, suiteInfo, randObj);
	    context.sendChangeCipherSpec();
	    context.sendMessage(new FinishedMessage(context.computeVerifyData(false)));
	    context.flushOutput();
	    // The next handler is a FinishedHandler, and returning true tells handleMessage to stop.
	    context.setHandler(new FinishedHandler(context));
	    return true;
	}
	return false;
    }
    
    /** 
     * @return whether old session was resumed; if false, not.
     */
    private boolean tryResumeSslv2(ClientHelloMessage clientHello,
				   CipherSuite suite,
				   byte[] serverChal)
	throws IOException
    {
	// The v2 session id bytes are wrapped in a SessionId for the cache lookup.
	SessionId sessionID = new SessionId(clientHello.getSessionId());
	TLSSessionImpl oldSession = 
	    (TLSSessionImpl) context.getSessionCache().get(sessionID);
	if (oldSession != null) {
	    SessionParams suiteInfo = oldSession.getCipher();
	    SessionParams[] suites = context.getOfferedCipherSuites();

	    boolean canUse = false;
	    for (int i = 0 ; i < suites.length ; ++i)
	      {
		    if (suites[i].equals(suiteInfo))
			canUse = true;
	      }

	    boolean newToUs = true;
	    // Only cached SSL2 sessions can resume here, and only if the client's version is SSL2 or
	    // allows fallback.
	    if (oldSession.getProtocolVersion().equals(CipherSuites.SSL2_VERSION) && 
		(suite.equals(CipherSuites.SSL2_VERSION) ||
		 suite.getAllowsFallback()))
		newToUs = false;

	    if (!canUse || newToUs) return false;
	    
	    // The v2 hello carries session-id-hit 1 with no suite list or certificate, and it is sent
	    // before the cached session is installed.
	    sendSslv2ServerHello(null, serverChal, 1, null);

	    context.setSession(oldSession);
	    context.setCipherSuite(suiteInfo);
	    
	    context.setMasterSecret(oldSession.getSessionIdBytes());
	    context.initCipherKeys();
	    // The next handler gets no private key on this path.
	    context.setHandler(new ClientKeyExchangeHandler(context));
	    return true;
	}
	return false;	
    }

    private void sendServerHello(TLSSessionImpl session, SessionParams suite,
				 ClientRandom randObj)
	throws IOException
    {
	// Reads the context's negotiated version, so that must already be set.
	HelloMessage sm = 
	    new HelloMessage(session.getSessionId(), 
			    suite.getId(),
			    randObj,
			    context.getNegotiatedVersion());	
	if (context.isDebugFlagSet()) System.out.print("Type: SERVER_HELLO ");
	
	context.sendMessage(sm);
    }

    private void sendSslv2ServerHello(SessionParams[] ciphersToNegotiate,
				      byte[] serverChal, int sessionIDHit,
				      X509Certificate ourCert)
	throws IOException
    {
	ServerHelloV2Message sm = 
	  new ServerHelloV2Message(serverChal, sessionIDHit, ciphersToNegotiate, ourCert);		
	if (context.isDebugFlagSet()) System.out.print("Type: SSL2 SERVER_HELLO ");
      
	context.sendMessage(sm);
	// The v2 hello is flushed at once rather than queued.
	context.flushOutput();
    }


    private byte[] computeSignature(PrivateKey rsaPrivKey, 
				    byte[] clientRandom, byte[] serverRandom, 
				    byte[] encoded)
	throws NoSuchAlgorithmException, InvalidKeyException
    {
	// MD5 then SHA digests of the same input are joined, 16 plus 20 bytes, then PKCS#1 type 1
	// padded to the modulus length and raw-RSA processed with the private key. For example, a
	// 1024-bit modulus gives (1024 + 7) / 8 = 128 bytes; the key must be an RSAPrivateKey or the
	// cast fails.
	byte[] md5Hash = computeHash(MD5_STRING, clientRandom, serverRandom, encoded);
	byte[] shaHash = computeHash(SHA_STRING, clientRandom, serverRandom, encoded);
	
	byte[] rsaHashBlock = new byte[md5Hash.length + shaHash.length];
	System.arraycopy(md5Hash, 0, rsaHashBlock, 0, md5Hash.length); 
	System.arraycopy(shaHash, 0, rsaHashBlock, md5Hash.length, shaHash.length);
	
	RSAPrivateKey myPrivRSA = (RSAPrivateKey) rsaPrivKey;
	int rsaKeyLen = (myPrivRSA.getModulus().bitLength() + 7) / 8;
	byte[] tempRsaPad = context.padPkcs1Type1(rsaKeyLen, rsaHashBlock);
	
	Cipher tempSig = 
	    Cipher.getInstance("RSA/ECB/NoPadding");
	
	tempSig.init(Cipher.ENCRYPT_MODE, rsaPrivKey, TLSConfiguration.getRandom());
	return tempSig.update(tempRsaPad, 0, tempRsaPad.length);
    }
}
