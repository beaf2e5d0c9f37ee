/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: the connection
 * that Connector.open("sms://...") returns on a phone with messaging, with only the members the
 * game calls. The emulator has no "sms" protocol, so Connector.open fails there.
 */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException, InterruptedIOException;
}
