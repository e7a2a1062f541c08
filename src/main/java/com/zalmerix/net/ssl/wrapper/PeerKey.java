package com.zalmerix.net.ssl.wrapper;

import com.zalmerix.tls.provider.MessageDigest;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;

/**
 * Implements a peer id key which can be used as a key for the session
 * database.
 */
public final class PeerKey implements Serializable
{
    /** Name of the peer. */
    private String peerName;  

    /**
     * Constructor.
     */
 	public PeerKey(String peerName)
    {
        // Two keys are equal exactly when their names are equal, so one address and port maps to
        // one cached session.
        this.peerName = peerName;
    }
	
    /**
     * Returns true if the objects have the same name.
     * @param o the object to compare.
     * @return true if the objects have the same name; false otherwise.
     */
    public boolean equals(Object o)
    {
        if (o instanceof PeerKey)
        {
            PeerKey other = (PeerKey)o;
            
            return (peerName.equals(other.getPeerName()));
        }
        return false;
    }
    
    /**
     * Returns the name of the peer.
     * @return the peer name.
     */        
    public String getPeerName()
    {
        return peerName;
    }
  
	/**
	 * Gets the hash code for this object.
	 * @return the int that represents the hash code for this object.
	 */
	public int hashCode()
    {
    	//default to MD5
        MessageDigest md5 = null;
        
        try
        {
        	// The digest only determines the hash value and is not used for any security purpose.
        	md5 = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {}
        
		//update hash from digest        
        md5.update(peerName.getBytes());
                
        // The name's bytes use the platform default charset.
        byte[] buf = md5.digest();
        
        //get hash code from first four bytes
        return (buf[0] << 3) | 
        	(buf[1] << 2) | 
        	(buf[2] << 1) | 
        	buf[3];
    }
    
    /**
     * Converts this object to a string.
     * @return a string representation of this object.
     */
    public String toString()
    {
        return peerName;
    }
}
