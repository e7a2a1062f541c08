package com.zalmerix.tls.session;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.TLSConnection;
import com.zalmerix.tls.TLSSessionDB;
import com.zalmerix.tls.keys.CipherSuiteRegistry;
import com.zalmerix.tls.keys.SessionParams;
import com.zalmerix.security.cert.internal.x509.ExtKeyUsageChecker;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds the configuration shared by the client and server connections:
 * the preferred and enabled cipher suites, the local credentials, the
 * protocol version and the session database. New connections are
 * created from this configuration.
 */
public final class TLSConfiguration implements Serializable, Cloneable
{

    /**
     * Holds the session database: the SessionCache by default.
     */
    private TLSSessionDB sessionDatabase= new SessionCache();


    /**
     * Holds the vector of preferred SessioParams.
     */
    private Vector cipherSuites = new Vector();

    /**
     * Holds the vector of enabled SessioParams.
     */
    private Vector enabledCipherSuites = new Vector();

    /**
     * Holds the local certificate chains.
     */
    private CertificateChainStore credentials;

    /**
     * Holds the selected protocol
     */
    private CipherSuite protocolVersion;

    /**
     * Holds the export restricted value.
     */
    private boolean exportRestricted = false;

    /**
     * Set when only strong cipher suites are used: no anonymous and no NULL suites.
     */
    private boolean anonymousAllowed = true;

    /**
     * The debug flag: connections created while it is set print their records and handshake messages.
     */
    private boolean resetRequested = false;

    /**
     * Set when server gated cryptography is enabled.
     */
    private boolean nullCiphersAllowed = false;

    
    /**
     * The buffer size
     */
    private int bufferSize = 16384;

    /**
     * Global X509 BasicConstraints bug flag.
     */
    private static boolean x509BasicConstraintBug = false;

    /**
     * Global handshake roll-back bug flag, passed on to new connections.
     */
    private static boolean handshakeRollBackBug= false;

    /**
     * A SecureRandom, used for the key generation and such.
     */
    private static SecureRandom random;


    /**
     * Constructor. Uses an empty credential store.
     */
    public TLSConfiguration()
    {
        // Field initializers run before this, so the cipher vectors already exist when
        // setCredentials rebuilds them. Like the other constructor, this throws
        // IllegalStateException if no suite passes the filters.
        this(new CertificateChainStore());
    }

    /**
     * Constructor. The default options are set here.
     */
    public TLSConfiguration(CertificateChainStore credentials)
    {
        // setCredentials runs resetCipherSuites, so the preference list starts as every registered
        // suite that passes the current flags.
        setCredentials(credentials);
        this.sessionDatabase = new SessionCache();
        this.protocolVersion = CipherSuites.TLS1_OR_SSL2_HELLO;
    }
    
    /**
     * Creates a client side connection over the given streams.
     */
    public TLSConnection createClientConnection(InputStream in, OutputStream out, Serializable peerName)
    {        
        // The lists are cloned so later changes to this configuration do not reach connections
        // already created. The clone is shallow, so the SessionParams objects are shared.
        Vector vCiphers = (Vector)cipherSuites.clone();
        Vector vEnabled = (Vector)enabledCipherSuites.clone();
        CipherSuite proto = new CipherSuite(getProtocolVersionName());

        TlsConnection cn = new TlsConnection(in, out, peerName, sessionDatabase, proto, vCiphers, vEnabled, 
                                             credentials, true, exportRestricted, nullCiphersAllowed);
        // Nothing here ever clears resetRequested, so after setDebugFlag every connection
        // created later prints its records and handshake messages.
        if(resetRequested)
          cn.setDebugFlag();
          
        cn.setMaxFragmentLength(bufferSize);
        if(handshakeRollBackBug)
          cn.setHandshakeRollBackBug(handshakeRollBackBug);          
        return cn;  
    }
    
    
    /**
     * Creates a server side connection over the given streams.
     */
    public TLSConnection createServerConnection(InputStream in, OutputStream out, Serializable peerName)
    {        
        Vector vCiphers = (Vector)cipherSuites.clone();
        Vector vEnabled = (Vector)enabledCipherSuites.clone();
        CipherSuite proto = new CipherSuite(getProtocolVersionName());

        TlsConnection cn = new TlsConnection(in, out, peerName, sessionDatabase, proto, vCiphers, vEnabled, 
                                             credentials, false, exportRestricted, nullCiphersAllowed);
        if(resetRequested)
          cn.setDebugFlag();
          
        cn.setMaxFragmentLength(bufferSize);
        if(handshakeRollBackBug)
          cn.setHandshakeRollBackBug(handshakeRollBackBug);          
        return cn;  
    }
    
    
    
    /**
     * The method disables the CipherSuite specified by name and returns
     * a copy of the new cipher suites list. If it cannot be found, or it
     * is the only one left, no change is made.
     * @param s the ciphersuite name to disable
     * @return an array of the ciphersuite names that were left enabled.
     * @see #resetCipherSuites
     */
    public String[] disableCipherSuite(String s)
    {
        // A name the registry does not know, or a list with only one entry, leaves the preference
        // list unchanged. The enabled list is rebuilt either way.
        boolean reload= false;
        SessionParams cs = null;
        try {
            CipherSuiteRegistry.findByName(s);
            reload= true;
        }
        catch (NoSuchAlgorithmException e)   {   /* ignore */
            reload= false;
        }
        if (cipherSuites.size() == 1)
            reload= false;
        if (reload) {
            SessionParams[] ciphers = new SessionParams[cipherSuites.size()];
            // The loop reads a snapshot array, so removing elements from cipherSuites does not
            // shift the entries still to be read.
            cipherSuites.copyInto(ciphers);
            for (int i = 0; i < cipherSuites.size(); i++) {
                cs= ciphers[i];
                if (cs.equals(s))
                    cipherSuites.removeElement(cs);
            }
        }
        updateEnabledCipherSuites();
        return getCipherSuites();
    }

    /**
     * Moves or inserts the CipherSuite specified with the name string
     * provided to the top of the list, using the {@link #disableCipherSuite} method.
     * If it cannot be found, no change is made.
     * @param s the ciphersuite name to insert
     * @return and array of the ciphersuite names that are currently enabled.
     * @see #resetCipherSuites
     */
    public String[] enableCipherSuite(String s)
    {
        SessionParams cs= null;
        try {
            // The suite is disabled first so it is not listed twice, then inserted at the front.
            // If the name is unknown, nothing is inserted.
            this.disableCipherSuite(s);
            cs= CipherSuiteRegistry.findByName(s);
            cipherSuites.insertElementAt(cs, 0);
        } catch (NoSuchAlgorithmException e)  { /* ignore */ }
        updateEnabledCipherSuites();
        return getCipherSuites();
    }

    /**
     * Returns the names of the cipher suites that are enabled for the
     * current credentials, in the order of preference.
     * @return an array of string names
     */
    public String[]  getEnabledCipherSuites()
    {
        Enumeration e= this.enabledCipherSuites.elements();
        String[] s= new String[this.enabledCipherSuites.size()];
        SessionParams ss= null;
        int i= 0;
        while (e.hasMoreElements())   {
            ss= (SessionParams)e.nextElement();
            s[i++]= ss.getName();
        }
        return s;
    }


    /**
     * The store itself is returned. Changes made to it do not update the enabled list until
     * something calls updateEnabledCipherSuites.
     */
    public CertificateChainStore getCredentials()
    {
        return credentials;
    }

    /**
     * Returns the names of all preferred cipher suites in the order
     * of preference.
     * @return an array of string names for all preferences
     */
    public String[] getCipherSuites()
    {
        Enumeration e= this.cipherSuites.elements();
        String[] s= new String[this.cipherSuites.size()];
        SessionParams ss= null;
        int i= 0;
        while (e.hasMoreElements())   {
            ss= (SessionParams)e.nextElement();
            s[i++]= ss.getName();
        }
        return s;
    }

    /**
     * Returns the handshake roll-back bug flag. By default this is set to false
     * @return true if set
     *
     */
    public static synchronized boolean isHandshakeRollBackBug()
    {
        return handshakeRollBackBug;
    }

    /**
     * Returns the protocol being used for the encryption.
     * @return the protocol in use on this server.
     */
    public String getProtocolVersionName()
    {
        return protocolVersion.toString();
    }

   /**
     * Tells if only export ciphers may be used.
     * @return export compatible
     * @see #setExportRestricted
     */
    public boolean isExportRestricted()
    {
        return exportRestricted;
    }

    /**
     * Returns the strong-cipher-suite-limited flag.
     * @return the flag
     * @see #setStrongCipherSuiteLimited(boolean)
     */
    public boolean isStrongCipherSuiteLimited()
    {
        return anonymousAllowed;
    }

    /**
     * Returns the Random{@link java.security.SecureRandom} object.
     * A new instance of the SecureRandom is created if not instance
     * is found.
     * @return the SecureRandom
     *
     */
    public static synchronized SecureRandom getRandom()
    {
       // Created on first use. The lock makes concurrent first callers share one instance.
       if (random == null)
          random = new SecureRandom();
       return random;
    }


    /**
     * Tells if server gated cryptography is enabled.
     * @return if server gated cryptography is enabled
     * @see #setServerGatedCryptoEnabled(boolean)
     */
    public boolean isServerGatedCryptoEnabled()
    {
        return nullCiphersAllowed;
    }

    /**
     * Returns the SessionCache object used for
     * saving the state of the session.
     * @return the database in use by the system
     */
    public synchronized TLSSessionDB getSessionDatabase()
    {
        return sessionDatabase;
    }

    /**
     * Returns a list of all the supported ciphers.
     * @return array of acceptable cipher suites names
     */
    public static String[] getSupportedCipherSuiteNames()
    {
        return CipherSuiteRegistry.getSupportedNames();
    }

    /**
     * Method used to test if the X509 BasicConstraints bug flag is set.
     * @return if the X509 BasicConstraints bug flag is set
     */
    public static synchronized boolean isX509BasicConstraintBug()
    {
        return x509BasicConstraintBug;
    }


    private void updateEnabledCipherSuites()
    {

        // The enabled list is rebuilt from cipherSuites in order, so it is always a subset of the
        // preference list in the same preference order.
        enabledCipherSuites.removeAllElements();
        
        boolean hasRSA = false;
        boolean hasDSA = false;
        boolean hasECDSA = false;
        boolean hasServerGatedCrypto = false;
        boolean hasHybrid = false;
        X509Certificate[] chain ;
        // The RSA chain is kept in chain for the extended key usage check below. Each lookup takes
        // the first chain (index 0) of its kind.
        if((chain = this.credentials.getChain("RSA",0))!=null)
            hasRSA = true;
        if(credentials.getChain("SHA1withDSA",0)!=null)
            hasDSA = true;
        if(credentials.getChain("ECDSA",0)!=null)
            hasECDSA = true;
        if(credentials.getChain("HYBRID",0)!=null)
            hasHybrid = true;
       
        if(hasRSA)
        {
          // The server gated crypto check runs only when there is an RSA chain and server gated
          // crypto is enabled. Otherwise hasServerGatedCrypto stays false.
          if(nullCiphersAllowed)
          {
            // inspect the extended key usage of the RSA chain
            ExtKeyUsageChecker eChecker =
            new ExtKeyUsageChecker(chain);

            hasServerGatedCrypto = eChecker.checkServerGatedCrypto() != 0;
          }
        }
        SessionParams params;
        // A suite is enabled only when the store holds the credential its type needs. A
        // non-exportable suite also needs exportRestricted to be false, except for types 6 to 8
        // with server gated crypto.
        for (int i= 0; i < cipherSuites.size(); i++)
        {
            params= (SessionParams)cipherSuites.elementAt(i);
            int cipherType= params.getKeyExchangeType();
            if((cipherType==2
            ||cipherType==4
            ||cipherType==3)
            &&hasDSA)
            {
                
                if(params.isExportable())
                    this.enabledCipherSuites.addElement(params);
                else if(!exportRestricted)
                    this.enabledCipherSuites.addElement(params);
            }
            else if((cipherType==10
                ||cipherType==11)
                &&hasRSA)
            {
                if(params.isExportable())
                {
                    this.enabledCipherSuites.addElement(params);
                }
                else if(!exportRestricted)
                {
                    this.enabledCipherSuites.addElement(params);
                }
            }
            else if(cipherType==5&&hasECDSA)
            {
                if(params.isExportable())
                {
                    this.enabledCipherSuites.addElement(params);
                }
                else if(!exportRestricted)
                {
                    this.enabledCipherSuites.addElement(params);
                }
            }
            else if(cipherType==12&&hasHybrid)
            {
                if(params.isExportable())
                {
                    this.enabledCipherSuites.addElement(params);
                }
                else if(!exportRestricted)
                {
                    this.enabledCipherSuites.addElement(params);
                }
            }
            else if(cipherType==1||cipherType==9)
            {
                // these types need no local certificate
                if(params.isExportable())
                {
                    this.enabledCipherSuites.addElement(params);
                }
                else if(!exportRestricted)
                {
                    this.enabledCipherSuites.addElement(params);
                }
            }
            else if(cipherType==6&&hasRSA)
            {
                // With server gated crypto present, a non-exportable suite is enabled even when
                // exportRestricted is set.
                if(params.isExportable()||!exportRestricted||hasServerGatedCrypto)
                {
                    this.enabledCipherSuites.addElement(params);
                }
            }
            else if(cipherType==7&&hasRSA)
            {
                // Types 7 and 8 also need either a key pair of 512 or 1024 bits in the store, or
                // an RSA modulus no longer than that size. For example, a 2048-bit certificate
                // with no 512-bit pair excludes type 7, while a 1024-bit certificate passes type 8
                // without a separate pair.
                RSAPublicKey pubKey = (RSAPublicKey)credentials.getChain("RSA",0)[0].getPublicKey();
                int keysize = pubKey.getModulus().bitLength();
                if((credentials.getKeyPair(512)!=null||keysize<=512)&&(params.isExportable()||
                   !exportRestricted||hasServerGatedCrypto))
                {
                    this.enabledCipherSuites.addElement(params);
                }
            }
            else if(cipherType==8&&hasRSA)
            {
                RSAPublicKey pubKey = (RSAPublicKey)credentials.getChain("RSA",0)[0].getPublicKey();
                int keysize = pubKey.getModulus().bitLength();
                if((credentials.getKeyPair(1024)!=null||keysize<=1024)&&(params.isExportable()||
                   !exportRestricted||hasServerGatedCrypto))
                {
                    this.enabledCipherSuites.addElement(params);
                }
            }
        }
    }

    /**
     * Restores the CipherSuites from the registry, filtered by the
     * current flags.
     */
    public void resetCipherSuites()
    {
        // The registry is reset before reading, so every suite it offers is reconsidered. Any
        // custom order or removals made earlier are lost.
        CipherSuiteRegistry.reset();
        SessionParams[] paramVector = CipherSuiteRegistry.getAll();
        cipherSuites.removeAllElements();
        for(int i=0;i<paramVector.length;i++)
        {
            // While anonymousAllowed is true, suites with anonymous key exchange or with "NULL" in
            // the name are skipped. While it is false they are kept.
            if(anonymousAllowed && ((paramVector[i].getKeyExchange()).equalsIgnoreCase("Anonymous")||
            paramVector[i].getName().indexOf("NULL")!=-1))
                continue;
           if(this.exportRestricted&&(!paramVector[i].isExportable()))
                continue;
            cipherSuites.addElement(paramVector[i]);
        }
        // If this throws, cipherSuites is already empty and the enabled list keeps its previous
        // contents.
        if (cipherSuites.size() == 0)
            throw new IllegalStateException(Resources.getMessage("82"));
            
        updateEnabledCipherSuites();
    }
    
    /**
     * Replacing the credentials also resets the preference list, which drops any order set by
     * setCipherSuites or enableCipherSuite. Passing null throws NullPointerException when the
     * enabled list is rebuilt.
     */
    public void setCredentials(CertificateChainStore credentials)
    {
        this.credentials = credentials;
        resetCipherSuites();
    }
    
    /**
     * Sets the debug flag, which makes connections created afterwards
     * print their records and handshake messages.
     */
    public synchronized void setDebugFlag()
    {
        resetRequested= true;
    }
    
    /**
     * The method sets the list of CipherSuites available to the protocol.
     * The first CipherSuite in the array assumes the top priority.
     *
     * @param in String[] a list of the names of the CipherSuites to use.
     * @throws IllegalArgumentException If some of the names passed in
     * the array could not be found or are not allowed.
     * @see #getSupportedCipherSuiteNames
     */
    public String[] setCipherSuites(String[] in) throws IllegalArgumentException
    {
        // Every name is checked into a new vector first, so one unknown or non-exportable name
        // throws before the current list is touched. Duplicate names are kept.
        Vector newCipherSuites = new Vector();

        for (int i= 0; i < in.length; i++) {
            SessionParams params= null;
            try {
                params= CipherSuiteRegistry.findByName(in[i]);
                //Check to see that there is no nonExportCiphers
                if (exportRestricted&&!params.isExportable())
                    throw new IllegalArgumentException(
                        Resources.getMessage("45") + in[i]);
                newCipherSuites.addElement(params);

            } catch (NoSuchAlgorithmException ex) { //Not found
                    throw new IllegalArgumentException(in[i] + " "
                          + Resources.getMessage("134"));
            }
        }
        
        cipherSuites.removeAllElements();
        for(int i=0;i<newCipherSuites.size();i++)
        {
           cipherSuites.addElement(newCipherSuites.elementAt(i));
        }
        updateEnabledCipherSuites();
        return getCipherSuites();
    }

    /**
     * Sets the global handshake roll-back bug flag.
     * @param flag the new value
     */
    public static synchronized void setHandshakeRollBackBug(boolean flag)
    {
        TLSConfiguration.handshakeRollBackBug = flag;
    }

    /**
     * Sets the protocol versions.
     * @param version a string representing the protocol version
     */
    public void setProtocolVersion(String version) throws IllegalArgumentException
    {
        // Only connections created afterwards are affected, because each connection builds its own
        // CipherSuite from this name.
        this.protocolVersion = new CipherSuite(version);
    }

    /**
     * Sets the restriction that only the export ciphers may be used.
     * By default this mode is set to false( 0 ).
     * @param restricted set to <tt>true</tt> to restrict the TlSSessionParams to use only export ones
     */
    public void setExportRestricted(boolean restricted)
    {
        // This resets the preference list, dropping any custom order.
        this.exportRestricted = restricted;
        resetCipherSuites();
    }

    /**
     * Sets the strong-cipher-suite-limited flag and resets the cipher suites.
     * By default this mode is set to true( 1 ).
     * @param flag the new value
     */
    public void setStrongCipherSuiteLimited(boolean flag)
    {
        this.anonymousAllowed = flag;
        resetCipherSuites();
    }

    
    /**
     * Installs a certain SecureRandom.
     *
     * @param random the SecureRandom to use
     * @see #getRandom()
     */
    public static synchronized void setRandom(SecureRandom random)
    {
        TLSConfiguration.random= random;
    }

    /**
     * Sets the server-gated-crypto flag.
     * By default this mode is set to false( 0 ).
     * @param flag the new value
     * @see #setStrongCipherSuiteLimited
     */
    public void setServerGatedCryptoEnabled(boolean flag)
    {
        // The enabled list is not rebuilt here. The change to the server gated crypto check takes effect
        // at the next rebuild.
        this.nullCiphersAllowed = flag;
    }

    
    /**
     * Sets the underlying cache mechanism used by this configuration.
     * @param sessionDatabase the session database to be used as a cache.
     */
    public synchronized void setSessionDatabase(TLSSessionDB sessionDatabase)
    {
        // Connections created earlier keep the database they were given.
        this.sessionDatabase= sessionDatabase;
    }

    /**
     * Sets the maximum record size. By default 16384 is used.
     * @param bufferSize the max size to use must be greater than zero and less than 16385
     */
    public void setBufferSize(int bufferSize)
    {
        // Only sizes from 1 to 16384 are accepted. Any other value keeps the previous size and
        // prints a message instead of throwing.
        if (bufferSize > 0 && bufferSize < 16385)
           this.bufferSize = bufferSize;
        else System.out.println(Resources.getMessage("253")); 
    }    

    /**
     * Sets the global X509 BasicConstraints bug flag. By default, this is set to false.
     * @param bug the flag's state
     */
    public static synchronized void setX509BasicConstraintBug(boolean bug)
    {
        // These flags are static, so setting them changes every configuration in the JVM.
        TLSConfiguration.x509BasicConstraintBug= bug;
    }

}
