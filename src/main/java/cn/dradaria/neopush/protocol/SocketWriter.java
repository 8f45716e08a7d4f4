/*
 * Serialises and writes outgoing commands on the thread of the given Looper. send() queues a
 * PushCommand as a Message whose what is the command type; handleMessage() encodes it into
 * outBuffer through the command itself and writes that buffer to the plain channel or the
 * SslHandler. Failures are answered to replyHandler as a FrameHeader with a numeric code, and
 * quit() stops the looper.
 */
package cn.dradaria.neopush.protocol;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.dradaria.neopush.commons.PushLog;
import cn.dradaria.neopush.protocol.codec.PushCommand;
import cn.dradaria.neopush.protocol.message.FrameHeader;
import cn.dradaria.neopush.protocol.handshake.SslHandler;

import java.io.IOException;
import java.net.SocketException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.SocketChannel;

public class SocketWriter extends Handler {

	private static final String className = SocketWriter.class.getName();
	private final SocketChannel channel;
	private final ConnectionConfig config;
	/**
	 * One buffer is reused for every command; all writes happen on the looper thread, one message
	 * at a time.
	 */
	private final GrowableByteBuffer outBuffer;
	private final Handler replyHandler;
	private final Looper looper;
	private SslHandler sslChannel;

	public SocketWriter(Looper looper, Handler replyHandler,
			SocketChannel channel, ConnectionConfig config) {
		super(looper);
		this.looper = looper;
		this.replyHandler = replyHandler;
		this.channel = channel;
		this.config = config;
		this.outBuffer = new GrowableByteBuffer(config.getBufferSize(), config.getBufferSize());
	}
	
	public SocketWriter(Looper looper, Handler replyHandler,
			SocketChannel channel,SslHandler ssl, ConnectionConfig config) {
		super(looper);
		this.looper = looper;
		this.replyHandler = replyHandler;
		this.channel = channel;
		this.config = config;
		this.outBuffer = new GrowableByteBuffer(config.getBufferSize(), config.getBufferSize());
		sslChannel = ssl;
	}

	public void send(PushCommand command) {
		Message msg = obtainMessage();
		msg.obj = command;
		msg.what = command.getHeader().getType();
		// removeMessages(1) removes only messages still waiting in the queue, so at most one
		// type-1 command is pending and the newest replaces older ones; one already being handled
		// is not affected.
		if(msg.what == 1){
			// drop pending messages of type 1 that are still queued
			removeMessages(1);
		}
		sendMessage(msg);
	}

	private void reply(Object msg) {
		Message replyMessage = replyHandler.obtainMessage();
		replyMessage.obj = msg;
		replyHandler.sendMessage(replyMessage);
	}

	private void encodeMessage(PushCommand command) throws IOException, NeoPushException {

		// A command whose declared length exceeds the configured buffer size is rejected before
		// encoding; the exception reaches the catch blocks in handleMessage(), which reply with
		// FrameHeader(5).
		if (command.getHeader().getLength() > config.getBufferSize()) {
			throw new NeoPushException("message exceeds limit");
		}
		command.execute(outBuffer);
	}

	@Override
	public void handleMessage(Message msg) {
		PushLog.debugTag("pushio", "NeoPushSocketWriter handleMessage " + msg.what);
		try 
		{
			encodeMessage((PushCommand) msg.obj);
			
			// A channel write may send fewer bytes than remain, so writing repeats until outBuffer
			// reports nothing left.
			while (outBuffer.remaining() > 0) {
				int len = outBuffer.getBuffer().remaining();
				StringBuilder sbr = new StringBuilder();
				for (int i = 0; i < len; i++) {
					sbr.append(outBuffer.getBuffer().get(i)).append(" ");
				}
				PushLog.errorTag("pushio", "write buffer " + sbr);

				if(sslChannel!=null) {
					int write=sslChannel.write(outBuffer.getBuffer());
					PushLog.infoTag("pushdebug", "socket send return code="+write);
					
				}else {
					int write=channel.write(outBuffer.getBuffer());
					PushLog.infoTag("pushdebug", "not ssl socket send return code="+write);
				}
			}
		} 
		catch (SocketException e) {
			reply(new FrameHeader(3));
			PushLog.debugTag(className, "NeoPushSocketWriter " + e.toString());
		}
		catch (AsynchronousCloseException e)
		{
			PushLog.debugTag(className, "NeoPushSocketWriter " + e.toString());	
		}
		catch (IllegalStateException e)
		{
     	  	reply(new FrameHeader(5));
     	  	PushLog.debugTag(className, "NeoPushSocketWriter " + e.toString());
	    }
		catch (Exception e)
		{
			reply(new FrameHeader(5));
			PushLog.debugTag(className, "NeoPushSocketWriter " + e.toString());
		}
		catch (AssertionError e){
			reply(new FrameHeader(5));
      		PushLog.debugTag(className, "NeoPushSocketWriter " + e.toString());
    }
	}

	/**
	 * Stopping the looper ends handleMessage() calls on it; messages still queued are not
	 * processed.
	 */
	public void quit() {
		if (looper != null)
		{
			looper.quit();
		}
	}
}
