package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public final class SmsSender
{
	private MIDlet midlet;
	private String channel;
	private String prefix;
	boolean sent = false;
	boolean sending = true;

	public SmsSender(MIDlet midlet)
	{
		this.midlet = midlet;
		InputStream i = null;
		DataInputStream d = null;

		try
		{
			// The resource holds two UTF strings, channel first and then prefix. On any failure
			// the stack trace is printed and any field not yet read stays null.
			i = ("").getClass().getResourceAsStream("/smscfg.bin");
			d = new DataInputStream(i);
			this.channel = d.readUTF();
			this.prefix = d.readUTF();
			System.out.println("channel is : " + this.channel);
			System.out.println("prefix is : " + this.prefix);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (i != null)
				try
				{
					i.close();
				}
				catch (IOException ioexception)
				{
				}
			if (d != null)
				try
				{
					d.close();
				}
				catch (IOException ioexception1)
				{
				}
		}
	}

	public final boolean send()
	{
		String address = "sms://" + this.channel;
		this.sent = false;
		this.sending = true;
		new SmsSendThread(this, address).start();

		// Polls every 500 ms until the thread clears sending. sent was reset before the thread
		// started, so a true left over from an earlier send is never returned.
		while (this.sending)
		{
			try
			{
				Thread.sleep(500L);
			}
			catch (InterruptedException e)
			{
			}
		}
		return this.sent;
	}

	public final String getPrefixedAppId()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(this.prefix);
		String APP_ID = "00000000000000000000";
		try
		{
			// getAppProperty returns null for an absent property, so trim throws and the fixed
			// default is kept.
			APP_ID = this.midlet.getAppProperty("ApplicationID").trim();
		}
		catch (Exception e)
		{
		}
		sb.append(APP_ID);
		return sb.toString().trim();
	}
}
