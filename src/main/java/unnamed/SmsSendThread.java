package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSendThread extends Thread
{
	private final SmsSender owner;
	private final String address;

	SmsSendThread(SmsSender owner, String address)
	{
		this.owner = owner;
		this.address = address;
	}

	public final void run()
	{
		try
		{
			MessageConnection c = (MessageConnection) Connector.open(address);
			TextMessage m = (TextMessage) c.newMessage("text");
			m.setPayloadText(owner.getPrefixedAppId());
			c.send(m);
			// Set before sending is cleared, so send() reads the final outcome.
			owner.sent = true;
		}
		catch (Exception e)
		{
			owner.sent = false;
		}

		// Runs on success and failure alike; without it, SmsSender.send() would spin forever.
		this.owner.sending = false;
	}
}
