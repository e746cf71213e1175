package com.teltavel.sdk.comm;

import java.nio.channels.SocketChannel;
import java.util.TimerTask;

/**
 * Timer task that closes a channel whose blocking connect, read or write took too long. Closing
 * the channel aborts the blocked operation; the caller then finds that cancel() returns false and
 * reports the timeout.
 */
public class SocketTimeout extends TimerTask {

	private SocketChannel channel;

	public SocketTimeout(SocketChannel channel) {
		this.channel = channel;
	}

	/**
	 * Closes the channel.
	 */
	public void run() {
		try {
			channel.close();
		} catch (Exception ex) {
		}
	}
}
