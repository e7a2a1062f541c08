/*
 * Describes one event on a TLSConnection as an EventObject whose source is the connection. It
 * carries an integer event code, whether the local side is the client, and whether the direction
 * is known. The codes are plain distinct values matched by equality, not bit flags. The object is
 * mutable only through setDirectionKnown. toString builds a localized text from three parts
 * fetched through Resources: the side, a direction marker, then the text for the event code.
 */
package com.zalmerix.tls.session;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.TLSConnection;

import java.util.EventObject;

/**
 * Used to describe the events that occurred while using the TLSConnection.
 * The following events are possible:
 * <ul>
 *  <li>SESSION_OPENED</li>
 *  <li>SESSION_CLOSED</li>
 *  <li>HANDSHAKE_STARTED</li>
 *  <li>HANDSHAKE_COMPLETED</li>
 *  <li>NONE</li>
 *  <li>DATA_RECEIVED</li>
 *  <li>ALERT_RECEIVED</li>
 *  <li>ALERT_SENT</li>
 *  <li>WARNING_RECEIVED</li>
 *  <li>ERROR</li>
 *  <li>CERTIFICATE_EVENT</li>
 *  <li>CERTIFICATE_REQUEST</li>
 *  <li>CERTIFICATE_VERIFY</li>
 *  <li>CERTIFICATE_STATUS</li>
 *  <li>KEY_EXCHANGE</li>
 *  <li>CHANGE_CIPHER_SPEC</li>
 *  <li>FINISHED</li>
 *  <li>CLIENT_HELLO</li>
 *  <li>SERVER_HELLO</li>
 *  <li>HELLO_REQUEST</li>
 *  <li>SERVER_KEY_EXCHANGE</li>
 *  <li>CLIENT_KEY_EXCHANGE</li>
 *  <li>RENEGOTIATION</li>
 *  <li>TIMEOUT</li>
 *  <li>SHUTDOWN</li>
 *  <li>NULL_CIPHER</li>
 *  <li>RESUMED</li>
 *  <li>UNKNOWN</li>
 * </ul>
 */
public final class ConnectionEvent extends EventObject
{

    /**
     * Each code must keep a value unused by the others, because a switch cannot hold two cases
     * with the same value. A new code also needs its own case in toString, or it falls to the
     * default text.
     */
    public final static int SESSION_OPENED= 0x01;
    public final static int SESSION_CLOSED= 0x02;

    public final static int HANDSHAKE_STARTED= 0x04;
    public final static int HANDSHAKE_COMPLETED= 0x06;

    public final static int NONE= 0x00;

    public final static int DATA_RECEIVED= 0x0A;

    public final static int ALERT_RECEIVED= 0x14;
    public final static int ALERT_SENT = 0x15;
    public final static int WARNING_RECEIVED = 0x16;
    public final static int ERROR= 0x1E;

    public final static int CERTIFICATE_EVENT= 0x28;
    public final static int CERTIFICATE_REQUEST= 0x29;
    public final static int CERTIFICATE_VERIFY= 0x2A;

    public final static int KEY_EXCHANGE= 0x2B;
    public final static int CHANGE_CIPHER_SPEC= 0x2C;
    public final static int FINISHED= 0x2D;
    public final static int CLIENT_HELLO= 0x2E;
    public final static int SERVER_HELLO= 0x2F;
    public final static int HELLO_REQUEST= 0x30;
    public final static int SERVER_KEY_EXCHANGE= 0x31;
    public final static int CLIENT_KEY_EXCHANGE= 0x32;
    public final static int CERTIFICATE_STATUS= 0x33;

    public final static int RENEGOTIATION= 0x3C;
    public final static int TIMEOUT= 0x46;
    public final static int SHUTDOWN= 0x47;

    public final static int NULL_CIPHER= 0x50;

    public final static int RESUMED= 0x5A;
    public final static int UNKNOWN= 0x64;

    /**
     * Stored as given. The constructor does not check it against the constants, so any int is
     * accepted, and getEventType returns it unchanged.
     */
    private int eventType;
    private boolean client;
    private boolean directionKnown = false;

    public ConnectionEvent(TLSConnection connection, boolean client, int eventType)
    {
        // EventObject rejects a null connection with an IllegalArgumentException, so every event
        // has a source.
        super(connection);
        this.client = client;
        this.eventType = eventType;
        // A server-side event starts with its direction known. A client-side event starts unknown
        // until setDirectionKnown(true) is called. For example, client=true gives false here, and
        // client=false gives true.
        directionKnown = !client;
    }

    
    public TLSConnection getConnection()
    {
        // The source field of EventObject is transient, so on a deserialized event this returns
        // null.
        return (TLSConnection)source;
    }
    
    public int getEventType()
    {
        return eventType;
    }

    public boolean isClient()
    {
        return client;
    }


    public boolean isDirectionKnown()
    {
        return directionKnown;
    }

    /**
     * Changes only the marker that toString places after the side text. It may be called at any
     * time after construction and can also turn the flag off for a server event.
     */
    public void setDirectionKnown(boolean directionKnown)
    {
        this.directionKnown = directionKnown;
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        // First part: the side. client picks the text under key 48; otherwise the text under key
        // 144 is used.
        if(client)
           buffer.append(Resources.getMessage("48"));
        else
           buffer.append(Resources.getMessage("144"));

        // Second part: the text under key 50 when the direction is known, otherwise a bare colon.
        if(directionKnown)
          buffer.append(Resources.getMessage("50"));
        else
          buffer.append(":");

        // Third part: the text for the event code. The four session and handshake codes add the
        // text under key 244 before their own. For example, SESSION_OPENED on a server event gives
        // the key-144 text, the key-50 text, then the texts under keys 244 and 245.
        switch(eventType)
        {
            case SESSION_OPENED :
                buffer.append(Resources.getMessage("244"));
                buffer.append(Resources.getMessage("245"));
            break;
            case SESSION_CLOSED :
                buffer.append(Resources.getMessage("244"));
                buffer.append(Resources.getMessage("73"));
            break;
            case HANDSHAKE_STARTED :
                buffer.append(Resources.getMessage("244"));
                buffer.append(Resources.getMessage("3"));
            break;
            case HANDSHAKE_COMPLETED :
                buffer.append(Resources.getMessage("244"));
                buffer.append(Resources.getMessage("135"));
            break;
            case NONE :
                buffer.append(Resources.getMessage("25"));
            break;
            case DATA_RECEIVED :
                buffer.append(Resources.getMessage("137"));
            break;
            case ALERT_RECEIVED :
                buffer.append(Resources.getMessage("9"));
            break;
            case ALERT_SENT :
                buffer.append(Resources.getMessage("36"));
            break;
            case WARNING_RECEIVED :
                buffer.append(Resources.getMessage("106"));
            break;
            case ERROR :
                buffer.append(Resources.getMessage("35"));
            break;
            case CERTIFICATE_EVENT :
                buffer.append(Resources.getMessage("49"));
            break;
            case CERTIFICATE_REQUEST:
                buffer.append(Resources.getMessage("73"));
            break;
            case CERTIFICATE_VERIFY :
                buffer.append(Resources.getMessage("3"));
            break;
            case CERTIFICATE_STATUS:
                buffer.append(Resources.getMessage("37"));
            break;
            case KEY_EXCHANGE :
                buffer.append(Resources.getMessage("135"));
            break;
            case CHANGE_CIPHER_SPEC :
                buffer.append(Resources.getMessage("31"));
            break;
            case FINISHED:
                buffer.append(Resources.getMessage("28"));
            break;
            case SERVER_HELLO:
                buffer.append(Resources.getMessage("52"));
            break;
            case HELLO_REQUEST:
                buffer.append(Resources.getMessage("127"));
            break;
            case SERVER_KEY_EXCHANGE:
                buffer.append(Resources.getMessage("0"));
            break;
            case CLIENT_KEY_EXCHANGE:
                buffer.append(Resources.getMessage("34"));
            break;
            case TIMEOUT :
                buffer.append(Resources.getMessage("102"));
            break;
            case SHUTDOWN :
                buffer.append(Resources.getMessage("57"));
            break;
            case NULL_CIPHER :
                buffer.append(Resources.getMessage("59"));
            break;
            case RENEGOTIATION :
                buffer.append(Resources.getMessage("46"));
            break;
            case RESUMED :
                buffer.append(Resources.getMessage("138"));
            break;
            case UNKNOWN :
                buffer.append(Resources.getMessage("77"));
            break;
            default :
                // Reached by any code without a case of its own, including CLIENT_HELLO and any
                // int outside the constants. The constructor accepts these, so this branch keeps
                // toString from failing on them.
                buffer.append(Resources.getMessage("128"));
        }
        return buffer.toString();
    }

}
