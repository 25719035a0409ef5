package com.misarel.fsm.server.nwa_mgr;

import etms.nwa.EtmsNwa;
import etms.nwa.events.Message;

import java.util.TimerTask;

//A TimerTask extension that needs to hold information about what message we
//want to (re)transmit and how many times we're going to reattempt the transmission
public final class RetryTask extends TimerTask
{

	final String taskKey; // identifier of the task this retry belongs to
	private Message message; // what we're transmitting/retransmitting
	int attempts; // how many times have we tried it?
    private int maxAttempts; // how many times should we try?
    private NWAConnector connector;

	// The constructor may need all of that related information as a result.  
	public RetryTask(NWAConnector nwaConnector, Message msg, int retries, final String id)
	{
		super();
		connector = nwaConnector;
		message = msg;
		maxAttempts = retries;
		taskKey = id;
		attempts = 1;
	}

	@Override
	public final void run()
	{
		// The constructor sets attempts to 1 for the initial send, so with retries of 3 the timer
		// resends twice and cancels itself on its third run.
		if (attempts++ < maxAttempts) {
			try {
				connector.nwa.send(message);
			} 
			catch (EtmsNwa.EtmsNwaStateException e) {
				connector.log(128, "Error re-sending message\n" + e);
			}
		}
		else {
            //signal do not use this task in the message queue.
            attempts = -1;

			// we've used up all our attempts; cancel this RetryTask
			this.cancel();
		}
	}
}
