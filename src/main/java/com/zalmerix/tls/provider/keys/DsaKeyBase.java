package com.zalmerix.tls.provider.keys;

import com.zalmerix.security.keys.DsaParameters;

import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;

/**
 * The part the DSA public and private keys share: their parameters p, q and g.
 */
public abstract class DsaKeyBase implements DSAKey {

    /** The key's DSA parameters */
    protected DsaParameters params;

    public DSAParams getParams() {
        return params;
    }
}
