package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * The tests' own "sms:" connection, which MicroEmulator's Connector finds by the scheme's name:
 * it records each message sent, {number, text}, or refuses the address while refuse is set.
 */
public class Connection implements MessageConnection, ConnectionImplementation {
    /**
     * Static, so tests can read it after the connection is closed; nothing here empties it.
     */
    public static final Vector<String[]> sent = new Vector<>();
    public static boolean refuse;
    private String number;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        if (refuse) {
            throw new ConnectionNotFoundException(name);
        }
        // A fresh instance for each open keeps each one's number apart.
        Connection c = new Connection();
        c.number = name.substring("sms://".length());
        return c;
    }

    public Message newMessage(String type) {
        // Gives a Text whatever the type asked for.
        return new Text();
    }

    public void send(Message message) {
        // Only a Text from newMessage works; any other message throws ClassCastException.
        sent.add(new String[]{number, ((Text) message).text});
    }

    public void close() {
    }

    static class Text implements TextMessage {
        String text;

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
