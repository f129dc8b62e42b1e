/*
 * Stand-in for the operator's SMS billing service, which is not rebuilt here. MicroEmulator opens
 * an sms:// address by loading this class. Every send is refused as unpaid, unless a test's own
 * call has set {@link #paid}; nothing in the game, its settings or its start sets it.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection
{
	/** Set by tests only: true lets the billing service accept the messages. */
	public static boolean paid = false;

	private String address;

	/** MicroEmulator makes a new instance for every Connector.open, so it is the connection. */
	public javax.microedition.io.Connection open(String name) throws IOException
	{
		this.address = name;
		return this;
	}

	public Message newMessage(String type)
	{
		// Any type gives a text message that drops its payload, unlike WMA.
		return new TextMessage()
		{
			public void setPayloadText(String data)
			{
			}
		};
	}

	public void send(Message msg) throws IOException
	{
		if (!paid)
			throw new IOException("unpaid: " + address);
	}

	public void close()
	{
	}
}
