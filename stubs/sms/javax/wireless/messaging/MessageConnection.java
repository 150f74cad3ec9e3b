/*
 * Stand-in for the JSR 120 (Wireless Messaging API) interface of the same name, which no registry
 * serves: only what the game calls. The phone supplies the real API; MicroEmulator has none, so
 * Connector refuses "sms://" addresses there.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Lacks JSR 120's receive, setMessageListener, numberOfSegments and BINARY_MESSAGE.
 */
public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
