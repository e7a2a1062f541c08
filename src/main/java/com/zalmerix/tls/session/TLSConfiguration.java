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
     * Tells if anonymous ciphers are fine.
     */
    private boolean anonymousAllowed = true;

    /**
     * Set when new connections should request renegotiation.
     */
    private boolean resetRequested = false;

    /**
     * Tells if the null cipher is allowed.
     */
    private boolean nullCiphersAllowed = false;

    
    /**
     * The buffer size
     */
    private int bufferSize = 16384;

    /**
     * Global strict-mode flag.
     */
    private static boolean strictMode = false;

    /**
     * Global debug flag, passed on to new connections.
     */
    private static boolean debugEnabled= false;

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
        // Nothing here ever clears resetRequested, so after requestSessionReset every connection
        // created later requests renegotiation.
        if(resetRequested)
          cn.requestRenegotiation();
          
        cn.setRecordFlags(bufferSize);
        if(debugEnabled)
          cn.setHandshakeSessionCreation(debugEnabled);          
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
          cn.requestRenegotiation();
          
        cn.setRecordFlags(bufferSize);
        if(debugEnabled)
          cn.setHandshakeSessionCreation(debugEnabled);          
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
     * Returns the debug flag. By default this is set to false
     * @return true if set
     *
     */
    public static synchronized boolean isDebugEnabled()
    {
        return debugEnabled;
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
     * Returns the anonymous-allowed flag.
     * @return the flag
     * @see #setAnonymousAllowed(boolean)
     */
    public boolean isAnonymousAllowed()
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
     * Tells if null ciphers are acceptable
     * @return if null ciphers acceptable
     * @see #setNullCiphersAllowed(boolean)
     */
    public boolean isNullCiphersAllowed()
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
     * Method used to test if in strict mode.
     * @return if the system is running in strict mode
     */
    public static synchronized boolean isStrict()
    {
        return strictMode;
    }


    private void updateEnabledCipherSuites()
    {

        // The enabled list is rebuilt from cipherSuites in order, so it is always a subset of the
        // preference list in the same preference order.
        enabledCipherSuites.removeAllElements();
        
        boolean hasRSA = false;
        boolean hasDSA = false;
        boolean hasECDSA = false;
        boolean hasCodeSigning = false;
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
          // The code signing check runs only when there is an RSA chain and null ciphers are
          // allowed. Otherwise hasCodeSigning stays false.
          if(nullCiphersAllowed)
          {
            // inspect the extended key usage of the RSA chain
            ExtKeyUsageChecker eChecker =
            new ExtKeyUsageChecker(chain);

            hasCodeSigning = eChecker.checkServerGatedCrypto() != 0;
          }
        }
        SessionParams params;
        // A suite is enabled only when the store holds the credential its type needs. A
        // non-exportable suite also needs exportRestricted to be false, except for types 6 to 8
        // with code signing.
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
                // With code signing present, a non-exportable suite is enabled even when
                // exportRestricted is set.
                if(params.isExportable()||!exportRestricted||hasCodeSigning)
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
                   !exportRestricted||hasCodeSigning))
                {
                    this.enabledCipherSuites.addElement(params);
                }
            }
            else if(cipherType==8&&hasRSA)
            {
                RSAPublicKey pubKey = (RSAPublicKey)credentials.getChain("RSA",0)[0].getPublicKey();
                int keysize = pubKey.getModulus().bitLength();
                if((credentials.getKeyPair(1024)!=null||keysize<=1024)&&(params.isExportable()||
                   !exportRestricted||hasCodeSigning))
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
     * Sets the flag which makes connections created afterwards
     * request a new handshake.
     */
    public synchronized void requestSessionReset()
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
     * Sets the global debug flag.
     * @param flag the new value
     */
    public static synchronized void setDebugEnabled(boolean flag)
    {
        TLSConfiguration.debugEnabled = flag;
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
     * Sets the anonymous-allowed flag and resets the cipher suites.
     * By default this mode is set to true( 1 ).
     * @param flag the new value
     */
    public void setAnonymousAllowed(boolean flag)
    {
        this.anonymousAllowed = flag;
        resetCipherSuites();
    }

    
    /**
     * Installs a certain SecureRandom.
     *
     * @param random1 the SecureRandom to use
     * @see #getRandom()
     */
    public static synchronized void setRandom(SecureRandom random1)
    {
        TLSConfiguration.random= random1;
    }

    /**
     * Sets the null-ciphers-allowed flag.
     * By default this mode is set to false( 0 ).
     * @param flag the new value
     * @see #setAnonymousAllowed
     */
    public void setNullCiphersAllowed(boolean flag)
    {
        // The enabled list is not rebuilt here. The change to the code signing check takes effect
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
     * Sets the global state variable of strict mode. By default, this is set to false.
     * @param bool strict mode's state
     */
    public static synchronized void setStrict(boolean bool)
    {
        // These flags are static, so setting them changes every configuration in the JVM.
        TLSConfiguration.strictMode= bool;
    }

}
