/*
 * Sends one SMS text message on a background thread. The constructor only stores the number and
 * text, and `start` launches the send. `run` opens a write-only connection, sends, logs any
 * failure, closes the connection, and clears `worker` so that `start` can send again.
 */
package ralvaria;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * SMS sending class.
 */
public final class SmsSender implements Runnable
{

	private Thread worker = null;
	private String number;
	private String message;


	public SmsSender(String number, String message)
	{
		this.number = number;
		this.message = message;
	}


	protected final void start()
	{
		// While a send is running `worker` is non-null, so a second call starts no thread.
		if (this.worker == null)
		{
			this.worker = new Thread(this);
			this.worker.start();
		}
	}


	public final void run()
	{
        MessageConnection smsconn = null;
        try
        {
	        smsconn = (MessageConnection)Connector.open("sms://" + number, Connector.WRITE);
	        TextMessage txtmessage = (TextMessage)smsconn.newMessage(MessageConnection.TEXT_MESSAGE);
	        txtmessage.setPayloadText(message);
	        smsconn.send(txtmessage);
        }
        catch (Exception e)
	    {
        	// Failures are only logged under SendSMS and the caller is not told.
        	Settings.logError(e.toString(), "SendSMS");
	    }
        finally
        {
        	if (smsconn != null)
        	{
        		try
        		{
        			smsconn.close();
        		}
        		catch (Exception e)
        		{
        			Settings.logError(e.toString(), "SendSMS");
        		}
        	}
        }
        // Cleared after the connection is closed, so a later `start` call sends the message again.
        this.worker = null;
    }


}
