package com.zalmerix.tls.session;

import com.zalmerix.tls.TLSSession;
import com.zalmerix.tls.TLSSessionDB;
import com.zalmerix.tls.keys.SessionParams;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

/**
 * Implements the storage of state and context within the session. The
 * underlying implementation uses a Vector for the attributes, that is
 * why the names and values are segregated with different index.
 */
public final class TLSSessionImpl implements TLSSession {


   /**
    * This is the SessionId object that uniquely identifies this session
    * from all the other sessions.
    */
   private SessionId sessionId= new SessionId();

   /**
    * This is the name of the session or the peername.
    */
   private Serializable peerId;

   /**
    * Holds a reference to the object in which this object will
    * save itself.
    */
   private TLSSessionDB sessionDatabase ;

   /**
    * The peer certificate chain.
    */
   private X509Certificate[] peerCertificates=null;

   /**
    * A Date object that represents the time the session was
    * created.
    */
   private Date creationTime= new Date();

   /**
    * Holds the last date that the session was used.
    */
   private Date lastConnectionCreationTime= creationTime;


   /**
    * Arrays that holds the name and objects associated with this session.
    */
   private Vector valueNames= new Vector();
   /**
    * Parallel to valueNames: the value at index i belongs to the name at index i. Every add or
    * remove must touch both vectors at the same index, or names and values go out of step.
    */
   private Vector values= new Vector();


   /**
    * A specifier as to whether the session should be cached.
    */
   private boolean cacheable= true;

   /**
    * A specifier as to whether the session is valid or not.
    */
   private boolean sessionValid= true;


   /**
    * Holds the raw session id bytes.
    */
   private byte[] sessionIdBytes;


   /**
    * Holds the CipherSuite
    */
   private SessionParams cipherSuite;

   /**
    * Holds the version
    */
   private CipherSuite protocolVersion;

   /**
    * Constructor. The constructor must be passed all of the objects the
    * will be needed to implement this set of methods.
    * @param peerId the name of the peer.
    * @param table the session database used as the cache store.
    * @param sessionId A SessionId instance that is used to identify this session
    * from all the others in the cache.
    */
   public TLSSessionImpl(Serializable peerId, TLSSessionDB table, SessionId sessionId)
   {
       // The SessionId built by the field initializer is replaced by the one passed here. If null
       // is passed, getID throws NullPointerException.
       this.peerId = peerId;
       this.sessionDatabase= table;
       this.sessionId = sessionId;
   }

   /**
    * Returns true if these sessions can be cached.
    * @return true if the session can be cached, false if not.
    */
   public boolean isCacheable()
   {
       return cacheable;
   }

   /**
    * Returns the CipherSuite used in this session.
    * @return an CipherSuite instance
    */
   public SessionParams getCipher()
   {
       return cipherSuite;
   }

   /**
    * Returns the string name of the CipherSuite.
    * @return a String, the name
    */
   public String getCipherSuite()
   {
       // setCipher must be called first. Until then cipherSuite is null and this call throws
       // NullPointerException.
       return cipherSuite.getName();
   }

   /**
    * Returns the creation time of the session.
    * @return the time the session was created.
    */
   public Date getCreationTime()
   {
       return creationTime;
   }

   /**
    * Returns the unique identifier by which this session is known in the
    * context.
    * @return the bytes of the unique identifier of the session
    */
   public byte[] getID()
   {
       return sessionId.getData();
   }

   /**
    * Returns the creation date of the last connection of this session.
    * @return the time the last connection was created.
    */
   public Date getLastConnectionCreationTime()
   {
       return this.lastConnectionCreationTime;
   }

   /**
    * Returns the session id bytes used in this session.
    * @return a byte array
    */
   public byte[] getSessionIdBytes()
   {
       return sessionIdBytes;
   }

   /**
    * Returns a java.security.cert certificate chain used
    * to verify the other side of the session.
    * @return an array of java.security.cert.Certificates
    */
   public Certificate[] getPeerCertificates()
   {
       // The stored array is returned as it is, so changes made by the caller also change the
       // chain held by the session.
       return peerCertificates;
   }

   /**
    * Returns the name of the peer.
    * @return the name of the peer.
    */
   public Serializable getPeerID()
   {
       return peerId;
   }

   /**
    * Returns the protocol being used for the encryption.
    * @return the protocol in use on this server.
    */
   public String getProtocol()
   {
       // setProtocolVersion must be called first. Until then protocolVersion is null and this call
       // throws NullPointerException.
       return protocolVersion.toString();
   }

   /**
    * Returns the protocol being used for the encryption.
    * @return the protocol in use on this server.
    */
   public CipherSuite getProtocolVersion()
   {
       return protocolVersion;
   }

   /**
    * Returns the underlying database object used to cache the
    * sessions.
    * @return the session database used as the cache.
    */
   public TLSSessionDB getSessionDatabase()
   {
       return sessionDatabase;
   }

   /**
    * Returns the SessionId of this session.
    * @return An SessionId used to uniquely identify this session
    *         amongst all others.
    */
   public SessionId getSessionId()
   {
       return sessionId;
   }

   /**
    * This method is used in interfacing with the application program like
    * Servlets. It is used to attach application data to the session.
    * @return Object found opr null if not found.
    * @param name A String name of the object to be searched for.
    */
   public Object getValue(String name)
   {
     // Each name is held once; putValue replaces the value of a name already present.
     int index = valueNames.indexOf(name);
     if(index!=-1)
        return values.elementAt(index);
     return null;
   }

   /**
    * Returns an array of names of the objects attached to this session.
    * @return String[] the names of the values.
    */
   public String[] getValueNames()
   {
       // The names are copied into a new array, so changes to the result leave the session alone.
       String[] retVal= new String[valueNames.size()];
       valueNames.copyInto(retVal);
       return retVal;
   }

   /**
    * Called when the session should be invalidated, eg canceled.
    */
   public void invalidate()
   {
       // saveSession stores the session under the peer id on the client side and under the session
       // id otherwise. Both keys are removed so the entry goes whichever side saved it.
       sessionDatabase.remove(peerId);
       sessionDatabase.remove(sessionId);
   }


   /**
    * Returns true or false as whether the session can be resumed
    * or not.
    */
   public boolean isResumable()
   {
       // True when either key maps to any entry in the database, even if that entry is not this
       // object.
       if(sessionDatabase.get(peerId)==null)
           if(sessionDatabase.get(this.sessionId)==null)
             return false;
       return true;
   }

   /**
    * Saves this session in the session database, keyed by the peer id
    * on the client side and by the session id otherwise.
    */
   public void saveSession(boolean clientSide)
   {
       // A session that is not cacheable is never stored. Calling setCacheable(false) after a save
       // leaves the earlier entry in place.
       if(!cacheable)
           return;
       lastConnectionCreationTime= new Date();
       if(clientSide)
           sessionDatabase.put(this.peerId, this);
       else
           sessionDatabase.put(this.sessionId, this);
   }

   /**
    * Attaches a name-object pair. Can be used to attach objects in the
    * context.
    * @param name a String value which will be used to retrieve the obj.
    */
   public void putValue(String name, Object obj)
   {
        // A name already present gets the new value at its index; a new name is appended to both
        // vectors, so the indices stay aligned.
        int index = valueNames.indexOf(name);
        if(index!=-1)
            values.setElementAt(obj, index);
        else
        {
            valueNames.addElement(name);
            values.addElement(obj);
        }
   }

   /**
    * Removes the attribute name and value stored under the specified
    * name, and returns the removed object.
    * @return Object removed object associated with name, or null
    */
   public Object removeValue(String name)
   {
    int index = valueNames.indexOf(name);
    Object obj = index!=-1 ? values.elementAt(index) : null;
     if(index!=-1)
     {
        // The same index is removed from both vectors, which keeps names and values aligned.
        valueNames.removeElementAt(index);
        values.removeElementAt(index);
     }
     return obj;
   }

   /**
    * If the cache flag is set to false, then the session will
    * not be cached.
    * @param flag a boolean value, true by default
    */
   public void setCacheable(boolean flag)
   {
       this.cacheable= flag;
   }

   /**
    * Sets the CipherSuite used in this session.
    * @param cipher the cipher suite
    */
   public void setCipher(SessionParams cipher)
   {
       cipherSuite= cipher;
   }

   /**
    * Sets the session id bytes.
    * @param decodedSessionId the byte array to set
    */
   public void setSessionIdBytes(byte[] decodedSessionId)
   {
       // The array reference is stored, not a copy.
       sessionIdBytes= decodedSessionId;
   }

   /**
    * Sets a chain of java.security.cert.X509Certificates
    */
   public void setPeerCertificates(X509Certificate[] peerCertificates)
   {
       this.peerCertificates = peerCertificates;
   }

   /**
    * Sets the protocol version
    */
   public void setProtocolVersion(CipherSuite protocolVersion)
   {
       this.protocolVersion = protocolVersion;
   }

    public void setSessionId(SessionId sessionId)
    {
        // A session already saved under its old id stays under that key. invalidate then removes
        // only the new id.
        this.sessionId = sessionId;
    }

}
