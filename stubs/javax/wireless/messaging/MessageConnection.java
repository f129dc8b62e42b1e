/*
 * Stand-in for the WMA (JSR 120) API, which no registry serves here: only what the game calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/** The connection that Connector.open returns for an sms:// address. */
public interface MessageConnection extends Connection
{
	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
