package com.zalmerix.tls.handshake;

import com.zalmerix.security.cert.internal.x509.CertPrincipal;
import com.zalmerix.tls.core.CipherSuite;
import com.zalmerix.tls.core.CipherSuites;
import com.zalmerix.tls.core.CertificateStore;
import com.zalmerix.tls.core.RandomSource;
import com.zalmerix.tls.core.SessionEntry;
import com.zalmerix.tls.core.SessionId;
import com.zalmerix.tls.record.RecordCodec;
import com.zalmerix.tls.keys.CipherInfo;
import com.zalmerix.tls.keys.CipherKeyGen;
import com.zalmerix.tls.keys.CipherRegistry;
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
class ServerHandshake extends HandshakeBase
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
	CipherSuite ourPreferredVersion = context.getPreferredSuite();
	CipherSuite clientVersion = ch.getVersion2();

	context.checkSuite(clientVersion);

	if (clientVersion.equals(CipherSuites.RSA_SUITE) &&
	    (ourPreferredVersion.equals(CipherSuites.RSA_SUITE) ||
	     (ourPreferredVersion.equals(CipherSuites.DSA_SUITE) &&
	      ourPreferredVersion.isExportable()) ||
	     (ourPreferredVersion.equals(CipherSuites.DH_SUITE) &&
	      ourPreferredVersion.isExportGrade()))) {
	    return clientVersion;
	} else if (clientVersion.equals(CipherSuites.DSA_SUITE) &&
		   (ourPreferredVersion.equals(CipherSuites.DSA_SUITE) ||
		    (ourPreferredVersion.equals(CipherSuites.DH_SUITE) &&
		     ourPreferredVersion.isExportGrade()) || 
		    (ourPreferredVersion.equals(CipherSuites.RSA_SUITE) &&
		     ourPreferredVersion.isExportGrade()))) {
	    return clientVersion;
	} else if (clientVersion.equals(CipherSuites.DSA_SUITE) &&
		   clientVersion.isExportable() &&
		   ourPreferredVersion.equals(CipherSuites.RSA_SUITE)) {
	    return ourPreferredVersion;
	} else if (clientVersion.equals(CipherSuites.DH_SUITE) &&
		   (ourPreferredVersion.equals(CipherSuites.DH_SUITE) ||
		    ourPreferredVersion.isExportable())) {
	    return clientVersion;
	} else {
	    context.sendAlert(2, 70);
	    return null;
	}
    }

    private void sendServerKeyExchange(int keyExchangeType)
	throws IOException, NoSuchAlgorithmException, InvalidKeyException,
	       SignatureException
    {
        PrivateKey ourCertPrivateKey = null;
        CertificateStore store = context.getCertificateStore();        
	if (keyExchangeType != 1 && 
	    keyExchangeType != 9) {
	    X509Certificate oneCertificate[];
	    if (keyExchangeType != 10 &&
		keyExchangeType != 11) {
		oneCertificate = 
		    store.getCertificateChain("SHA1withDSA", 0);
	    } else {
		oneCertificate = 
		    store.getCertificateChain("RSA", 0);
	    }
	    ourCertPrivateKey = store.getPrivateKey(oneCertificate[0]);
	    CertificateMessage cm = new CertificateMessage(oneCertificate);	
	    context.sendMessage(cm);
	}
	
        DHParameterSpec dhParams = null;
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
	kpg.initialize(dhParams, RandomSource.getRandom());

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

	    ByteArrayOutputStream localBaos = new ByteArrayOutputStream();
	    RecordCodec.writeVector16(rsaSig ,localBaos);
	    finalSignature = localBaos.toByteArray();
	} else if (keyExchangeType != 1 &&
		   keyExchangeType != 9) {
	    Signature sig = Signature.getInstance("DSA");
	    sig.initSign(ourCertPrivateKey, RandomSource.getRandom());
	    sig.update(context.getClientRandom());
	    sig.update(context.getServerRandom());
	    sig.update(dhPublicKeyBytes);
	    byte dsaSig[] = sig.sign();

	    ByteArrayOutputStream localBaos = new ByteArrayOutputStream();
	    RecordCodec.writeVector16(dsaSig ,localBaos);
	    finalSignature = localBaos.toByteArray();
	}

	ServerKeyExchange skemsg = 
	    new ServerKeyExchange(dhPublicKeyBytes, finalSignature);

	context.sendMessage(skemsg);
	context.install(new ServerKeyState(context, dhPrivateKey));
    }

    private void sendHybridCertificate() 
	throws IOException 
    {
        X509Certificate oneCertificate[] = null;
        CertificateStore store = context.getCertificateStore();
        oneCertificate = store.getCertificateChain("HYBRID", 0);

        PrivateKey ourCertPrivateKey = store.getPrivateKey(oneCertificate[0]);
	CertificateMessage cm = new CertificateMessage(oneCertificate);	
	context.sendMessage(cm);

	context.install(new ServerKeyState(context, ourCertPrivateKey));
    }

    private void sendEcdsaCertificate() 
	throws IOException 
    {
        X509Certificate oneCertificate[] = null;
        CertificateStore store = context.getCertificateStore();
        oneCertificate = store.getCertificateChain("ECDSA", 0);

        PrivateKey ourCertPrivateKey = store.getPrivateKey(oneCertificate[0]);
	CertificateMessage cm = new CertificateMessage(oneCertificate);	
	context.sendMessage(cm);

	context.install(new ServerKeyState(context, ourCertPrivateKey));
    }

    private void sendRsaCertificate(int keyExchangeType)
	throws IOException, NoSuchAlgorithmException, InvalidKeyException,
	       SignatureException
    {
        X509Certificate oneCertificate[] = null;
        CertificateStore store = context.getCertificateStore();
        oneCertificate = store.getCertificateChain("RSA", 0);

        PrivateKey ourCertPrivateKey = store.getPrivateKey(oneCertificate[0]);
	CertificateMessage cm = new CertificateMessage(oneCertificate);	
	context.sendMessage(cm);

	if (keyExchangeType == 7 ||
	    keyExchangeType == 8) {
	    RSAPublicKey pubRsaKey = (RSAPublicKey) oneCertificate[0].getPublicKey();
	    KeyPair kp = null;
	    BigInteger kpModBigInt = pubRsaKey.getModulus();
	    int kpModBytes = kpModBigInt.bitLength();
	    
	    if (kpModBytes > 1024 && 
		keyExchangeType == 8) {
		kp = store.generateRsaKeyPair(1024);
	    } else if (kpModBytes > 512 && 
		keyExchangeType == 7) {
		kp = store.generateRsaKeyPair(512);
	    }
	    
	    if (kp != null) {
		// generate RSA key exchange
		PrivateKey tempPrivKey = ourCertPrivateKey;
		ourCertPrivateKey = kp.getPrivate();
		PublicKey pk = kp.getPublic();
		
		ByteArrayOutputStream localBaos = new ByteArrayOutputStream();
		RSAPublicKey rsapk = (RSAPublicKey)pk;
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
		
		ServerRsaKeyExchange slemsg = new ServerRsaKeyExchange(finalTempKey, finalSig);
		context.sendMessage(slemsg);
	    }
	}
	
	// now issue the state machine command
	context.install(new ServerKeyState(context, ourCertPrivateKey));
    }

    void handleMessage(HandshakeMessage msg)
	throws IOException, NoSuchAlgorithmException, InvalidKeyException,
	       SignatureException
    {
	switch (msg.getType()) {
        case 0:
	    break;
	case 1:
	    if (context.isDebug()) 
		System.out.println("CLIENT_HELLO \nEnd.\n");
	    
	    ClientHello ch = null;
	    if (msg instanceof Sslv2ClientHello) // got ourself an SSL v2 CLIENT_HELLO
	      {    
		  if (((Sslv2ClientHello)msg).getSuite().equals(CipherSuites.DH_SUITE) ||
		      context.getVersion().equals(CipherSuites.DH_SUITE)) {
		      handleSslv2Hello(msg);
		      return;
		  } else {
		      ch = ((Sslv2ClientHello)msg).getClientHello();
		  }
	      }
	    else
	      ch = (ClientHello) msg;

	    byte[] clientRand = ch.getRandom().generate();
	    HandshakeRandom serverRandObj = new HandshakeRandom();
	    byte[] serverRand = serverRandObj.generate();
	      
	    context.setClientRandom(clientRand);
	    context.setServerRandom(serverRand);
	    
	    CipherSuite clientSuite = negotiateVersion(ch);
	    clientSuite.markNegotiated();
	    context.setNegotiatedSuite(clientSuite);
	      
	    // If we returned with false, it's because we could not 
	    // resume the old session and should proceed regularly.
	    if (tryResumeSession(ch, clientSuite, serverRandObj))
		return;
	      
	    SessionEntry oldSession = context.getCurrentSession();
	    
	    SessionEntry session = 
		new SessionEntry(oldSession.getPeerID(), 
				 context.getSessionCache(),
				 new SessionId(RandomSource.getRandom()));
	    
	    CipherInfo suite = selectCipherSuite(ch.getCipherSuites());
	    session.setMasterSecret(oldSession.getMasterSecret());
	    sendServerHello(session, suite, serverRandObj);
	    
	    int kex = suite.getKeyExchangeType();
	    context.installCipher(suite);
	    context.installSession(session);
	    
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
	      
	    if (context.isClientAuthRequired())
	      {
		if (kex != 1 && 
		    kex != 9)
		  {
		    int iCertificateTypeCount = 0;
		    byte[] bCertificateTypes = new byte[5];
		    if (CipherRegistry.isSupported("RSA_SIGNATURE"))
		      bCertificateTypes[iCertificateTypeCount++] = 
			1;
		    if (CipherRegistry.isSupported("SHA1withDSA"))
		      bCertificateTypes[iCertificateTypeCount++] = 
			2;
		    if (CipherRegistry.isSupported
			("RSA_SIGNATURE") &&
			(kex == 12 || 
			 kex == 5)) {
			bCertificateTypes[iCertificateTypeCount++] =
			    6;
		    }
		    if (CipherRegistry.isSupported("ECDSA") &&
			(kex == 5 || 
			 kex == 12)) {
			bCertificateTypes[iCertificateTypeCount++] =
			    7;
		    }

		    if (CipherRegistry.isSupported("ECDSA"))
			bCertificateTypes[iCertificateTypeCount++] = 
			    5;

		    byte[] bDesiredCertificateTypes = 
			new byte[iCertificateTypeCount];
		    System.arraycopy(bCertificateTypes, 0, 
				     bDesiredCertificateTypes, 0, 
				     iCertificateTypeCount);
		    
		    X509Certificate[] localTrustedCertificates = 
			context.getCertificateStore().getTrustedCertificates();
		    
		    Vector vCertificateAuthorities = new Vector();
		    for (int i=0; i< localTrustedCertificates.length; i++)
		      {
			vCertificateAuthorities.addElement(localTrustedCertificates[i].getSubjectDN());
		      }
		    
		    CertPrincipal[] pkpcCertificateAuthorities = 
		      new CertPrincipal[vCertificateAuthorities.size()];
		    vCertificateAuthorities.copyInto(pkpcCertificateAuthorities);
		    
		    CertificateRequest cmClientReply = 
		      new CertificateRequest(pkpcCertificateAuthorities, bDesiredCertificateTypes);
		    
		    if (context.isDebug()) {
			System.out.print("Type: CERTIFICATE_REQUEST ");
		    }
		    context.sendMessage(cmClientReply);
		  }
	      }
	    context.sendMessage(new ServerHelloDone());
	    context.finishFlight();
	    break;
	default:
	    context.sendAlert(2, 10);
	}	
    }
    
    void handleSslv2Hello(HandshakeMessage msg)
	throws IOException, NoSuchAlgorithmException, InvalidKeyException,
	       SignatureException
    {
	Sslv2ClientHello ch = (Sslv2ClientHello) msg;

	byte[] clientChal = ch.getChallenge();
	byte[] serverChal = (new HandshakeRandom(16)).toBytes();
	context.setChallengeLength(clientChal.length);
	// SSL v2 has no nonces, so the challenges are stored in the random slots
	context.setClientRandom(clientChal);
	context.setServerRandom(serverChal);
	
	// pick the suite to negotiate from the server's preferred and the client's suite
	CipherSuite ourSuite = context.getPreferredSuite();
	CipherSuite theirSuite = ch.getSuite();
	
	if (ourSuite.equals(CipherSuites.DH_SUITE) && 
	    theirSuite.equals(CipherSuites.DH_SUITE) ||
	    ourSuite.equals(CipherSuites.DH_SUITE) &&
	    theirSuite.isExportable())
	    {
		ourSuite.markNegotiated();
		context.setNegotiatedSuite(ourSuite);
	    } else if (theirSuite.equals(CipherSuites.DH_SUITE) &&
		       ourSuite.allowsAnonymous()) {
		theirSuite.markNegotiated();
		context.setNegotiatedSuite(theirSuite);
	    } else {
		context.raiseAlert(2, 1);
	    }
	
	if (tryResumeSslv2(ch, theirSuite, serverChal)) return;
	SessionEntry oldSession = context.getCurrentSession();
	
	SessionEntry session = 
	    new SessionEntry(oldSession.getPeerID(),
			     context.getSessionCache(),
			     new SessionId(RandomSource.getRandom()));
	
	session.setMasterSecret(oldSession.getMasterSecret());
	
	context.installSession(session);
	
	// get our certificate chain and private key -- these always come out
	// in RSA for SSL v2
	CertificateStore store = context.getCertificateStore();
	X509Certificate[] ourCerts = 
	  store.getCertificateChain("RSA", 0);
	PrivateKey ourPrivateKey = 
	  store.getPrivateKey(ourCerts[0]);

	CipherInfo[] suitesToNegotiate = filterCipherSuites(ch.getCipherInfos());

	if (suitesToNegotiate != null)
	  sendSslv2ServerHello(suitesToNegotiate, serverChal, 0, ourCerts[0]);
	else
	  {
	    IntValueMessage ivm = new IntValueMessage(1);
	    context.sendMessage(ivm);
	    context.finishFlight();
	    context.raiseAlert(2, 1);
	    return;
	  }

	context.install(new WaitKeyExchange(context, ourPrivateKey));
    }

    private static final String SHA_STRING = "SHA";
    private static final String MD5_STRING = "MD5";
    private byte[] computeHash(String mdString, byte[] clientRandom, byte[] serverRandom, byte[] encoded)
	throws NoSuchAlgorithmException
    {
	MessageDigest md = MessageDigest.getInstance(mdString);
	md.update(clientRandom);
	md.update(serverRandom);
	md.update(encoded);
	return md.digest();
    }
    
    private CipherInfo[] filterCipherSuites(CipherInfo[] arrayOfClientSuites)
    {
	CipherInfo[] suite = context.getCipherInfos();

	int ciphersFound = 0;
	Vector v = new Vector(arrayOfClientSuites.length);
	X509Certificate[] oneCertificate = null;
	oneCertificate = context.getCertificateStore().getCertificateChain("RSA", 0);
	if (oneCertificate == null) return null;
	// once we know we have an RSA certificate to work with, we can negotiate RSA algs

	for (int i = 0; i < suite.length; i++) {
	    for (int j = 0; j < arrayOfClientSuites.length; j++) {
		if (suite[i].equals(arrayOfClientSuites[j]) &&
		    CipherSupport.isUsable(arrayOfClientSuites[j].getId()) == 1) {
		    v.addElement(suite[i]);
		    ciphersFound++;
		}
	    }
	}

	if (ciphersFound != 0) {
	    CipherInfo[] arrayOfSuite = new CipherInfo[ciphersFound];
	    v.copyInto(arrayOfSuite);
	    return arrayOfSuite;
	} else {
	    return null;
	}

    }

    private CipherInfo selectCipherSuite(CipherInfo[] arrayOfClientSuites)
      throws NoSuchAlgorithmException
    {
        CipherInfo[] suite = context.getCipherInfos();
	CertificateStore cs = context.getCertificateStore();

        for (int i = 0; i < suite.length; i++)
	  {
	    if (cs.getCertificateChain(suite[i].getName(), 0) != null ||
		suite[i].getName().equals("Anonymous"))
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
				     HandshakeRandom randObj)
	throws IOException
    {
	SessionId sessionId = ch.getSessionId();
	SessionEntry oldSession = 
	    (SessionEntry) context.getSessionCache().get(sessionId);
	if (oldSession != null) {
	    CipherInfo suiteInfo = oldSession.getCipherInfo();
	    CipherInfo[] suites = context.getCipherInfos();

	    boolean canUse = false;
	    for (int i = 0 ; i < suites.length ; ++i)
	      {
		if (suites[i].equals(suiteInfo))
		  canUse = true;
	      }

	    boolean newToUs = true;
	    if (oldSession.getSuite().equals(suite))
		newToUs = false;

	    if (!canUse || newToUs) return false;
	    
	    context.installSession(oldSession);
	    context.installCipher(suiteInfo);
	    context.setCompression(oldSession.getCompression());
	    
	    context.prepareKeys();
	    sendServerHello(oldSession, suiteInfo, randObj);
	    context.finishKeys();
	    ChangeCipherSpec serverChange = 
		new ChangeCipherSpec(context.createFinished(false));
	    context.sendMessage(serverChange);
	    context.finishFlight();
	    context.install(new Finished(context));
	    return true;
	}
	return false;
    }
    
    /** 
     * @return whether old session was resumed; if false, not.
     */
    private boolean tryResumeSslv2(Sslv2ClientHello clientHello,
				   CipherSuite suite,
				   byte[] serverChal)
	throws IOException
    {
	SessionId sessionID = new SessionId(clientHello.getSessionId());
	SessionEntry oldSession = 
	    (SessionEntry) context.getSessionCache().get(sessionID);
	if (oldSession != null) {
	    CipherInfo suiteInfo = oldSession.getCipherInfo();
	    CipherInfo[] suites = context.getCipherInfos();

	    boolean canUse = false;
	    for (int i = 0 ; i < suites.length ; ++i)
	      {
		    if (suites[i].equals(suiteInfo))
			canUse = true;
	      }

	    boolean newToUs = true;
	    if (oldSession.getSuite().equals(CipherSuites.DH_SUITE) && 
		(suite.equals(CipherSuites.DH_SUITE) ||
		 suite.isExportable()))
		newToUs = false;

	    if (!canUse || newToUs) return false;
	    
	    sendSslv2ServerHello(null, serverChal, 1, null);

	    context.installSession(oldSession);
	    context.installCipher(suiteInfo);
	    context.setCompression(oldSession.getCompression());
	    
	    context.prepareKeys();
	    context.install(new WaitKeyExchange(context));
	    return true;
	}
	return false;	
    }

    private void sendServerHello(SessionEntry session, CipherInfo suite,
				 HandshakeRandom randObj)
	throws IOException
    {
	ServerHello sm = 
	    new ServerHello(session.getSessionId(), 
			    suite.getId(),
			    randObj,
			    context.getVersion());	
	if (context.isDebug()) System.out.print("Type: SERVER_HELLO ");
	
	context.sendMessage(sm);
    }

    private void sendSslv2ServerHello(CipherInfo[] ciphersToNegotiate,
				      byte[] serverChal, int sessionIDHit,
				      X509Certificate ourCert)
	throws IOException
    {
	Sslv2ServerHello sm = 
	  new Sslv2ServerHello(serverChal, sessionIDHit, ciphersToNegotiate, ourCert);		
	if (context.isDebug()) System.out.print("Type: SSL2 SERVER_HELLO ");
      
	context.sendMessage(sm);
	context.finishFlight();
    }


    private byte[] computeSignature(PrivateKey rsaPrivKey, 
				    byte[] clientRandom, byte[] serverRandom, 
				    byte[] encoded)
	throws NoSuchAlgorithmException, InvalidKeyException
    {
	byte[] md5Hash = computeHash(MD5_STRING, clientRandom, serverRandom, encoded);
	byte[] shaHash = computeHash(SHA_STRING, clientRandom, serverRandom, encoded);
	
	byte[] rsaHashBlock = new byte[md5Hash.length + shaHash.length];
	System.arraycopy(md5Hash, 0, rsaHashBlock, 0, md5Hash.length); 
	System.arraycopy(shaHash, 0, rsaHashBlock, md5Hash.length, shaHash.length);
	
	RSAPrivateKey myPrivRSA = (RSAPrivateKey) rsaPrivKey;
	int rsaKeyLen = (myPrivRSA.getModulus().bitLength() + 7) / 8;
	byte[] tempRsaPad = context.pkcs1Pad(rsaKeyLen, rsaHashBlock);
	
	Cipher tempSig = 
	    Cipher.getInstance("RSA/ECB/NoPadding");
	
	tempSig.init(1, rsaPrivKey, RandomSource.getRandom());
	return tempSig.update(tempRsaPad, 0, tempRsaPad.length);
    }
}
