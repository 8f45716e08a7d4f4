/*
 * Reads bytes from a socket channel, or through an SslHandler when one is given, on its own
 * thread, and splits them into frames that are turned into packets and posted to a Handler. Each
 * frame starts with a 4-byte header whose bytes 1..3 give the payload length. Bytes that arrive
 * without a whole frame are kept in pendingBuffer and joined to the next read, so frameBuffer and
 * pendingBuffer are shared between run() and dispatchFrames(). A read error, end of stream or an
 * oversized joined buffer ends the loop with a FrameHeader posted, unless close() was called
 * first.
 */
package cn.dradaria.neopush.protocol;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.dradaria.neopush.commons.PushLog;
import cn.dradaria.neopush.protocol.codec.BasePacket;
import cn.dradaria.neopush.protocol.codec.PacketFactory;
import cn.dradaria.neopush.protocol.message.FrameHeader;
import cn.dradaria.neopush.protocol.handshake.SslHandler;

import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.SocketChannel;

public class SocketReader extends Thread {
	private static final String className = SocketReader.class.getName();
	private Handler handler;
	private SocketChannel channel;
	private ConnectionConfig config;
	/**
	 * Set by close(), by end of stream and in the finally block; the read loop only continues
	 * while it is false and the channel is connected.
	 */
	private boolean stopped = false;

	private ByteBuffer frameBuffer;

	private ByteBuffer pendingBuffer;

	/**
	 * Set only by close(); it suppresses every error or connection-lost message, so a deliberate
	 * close posts nothing.
	 */
	private boolean cancelled = false;
	int errorCode = 0;
	private SslHandler sslChannel;

	public SocketReader(Handler handler, SocketChannel channel, SslHandler ssl, ConnectionConfig config, String threadName)
	{
		super(threadName);
		this.handler = handler;
		this.channel = channel;
		this.config = config;
		frameBuffer = ByteBuffer.allocate(config.getBufferSize());
		sslChannel = ssl;
	}
	
	public SocketReader(Handler handler, SocketChannel channel, ConnectionConfig config, String threadName)
	{
		super(threadName);
		this.handler = handler;
		this.channel = channel;
		this.config = config;
		frameBuffer = ByteBuffer.allocate(config.getBufferSize());
	}
	
	@Override
	public void run()
	{
		int errorType = 0;
		super.run();
		// The loop reads into frameBuffer from index 0; after each read, dispatchFrames() clears
		// it or moves leftovers to pendingBuffer, so each read starts at an empty buffer.
		frameBuffer.clear();

		try
		{
			do {
				// read data
				int len = 0;
				if(sslChannel!=null) {
					len = sslChannel.read(frameBuffer);
				}else {
					len = channel.read(frameBuffer);
				}
				
				// A read of 0 bytes does nothing and the loop reads again.
				if (len > 0) {
					StringBuilder sb=new StringBuilder();
					for(int i=0;i<len;i++) {
						sb.append(frameBuffer.get(i)).append(",");
					}
					PushLog.infoTag("pushdebug", "receive message data = "+sb);
					
					try{
						// Leftover bytes are placed first and the new bytes after them: with 3
						// leftover bytes and a 6-byte read, the joined buffer holds 9 bytes in
						// arrival order.
						if(pendingBuffer!=null&&pendingBuffer.position()>0) {
							int length=pendingBuffer.position();
							byte[] b=this.toByteArray(pendingBuffer);
							byte[] by=this.toByteArray(frameBuffer);
							pendingBuffer = ByteBuffer.allocate(length+frameBuffer.position());
							pendingBuffer.put(b,0,b.length);
							pendingBuffer.put(by,0,by.length);
							frameBuffer.clear();
							// If the joined data no longer fits, frameBuffer grows to the joined
							// size. Once that size reaches the configured maximum the loop ends
							// and an error is posted.
							if(frameBuffer.capacity()<pendingBuffer.position()) {
								if(pendingBuffer.capacity()>=config.getMaxBufferSize()) {
									PushLog.infoTag("pushdebug", "too large  buffer size");
									errorType = 5;
									// This break leaves the do-while loop, not just the try, so
									// the finally block posts FrameHeader(5).
									break;
								}
								frameBuffer=ByteBuffer.allocate(pendingBuffer.capacity());
								frameBuffer.clear();
								PushLog.infoTag("pushdebug", "expand buffer size");
							}
							frameBuffer.put(this.toByteArray(pendingBuffer));
							pendingBuffer.clear();
							pendingBuffer=null;
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
			
					//loop through all frames
					if (dispatchFrames()) {
						break;
				}
				}
				else if (len < 0) {
					PushLog.errorTag("pushdebug","run() : ConnectionLost");
					stopped = true;
					if (! cancelled) {
						postMessage(new FrameHeader(3));
					}
				}

			} while (! stopped && channel.isConnected());
		}
		catch (NeoPushException e)
		{
			errorType = 4;
			Log.e("PushService", "run() : NeoPushException " + e.toString());

		}
		catch (AsynchronousCloseException e)
		{
			errorType = 2;
			Log.e("PushService", "run() : IOException " + e.toString());

		}
		catch (SocketException e)
		{
			errorType = 3;
			Log.e("PushService", "run() : SocketException " + e.toString());

		}
		catch (IOException e)
		{
			errorType = 3;
			Log.e("PushService", "run() : IOException " + e.toString());

		}
		catch (IllegalStateException e)
		{
			errorType = 3;
			Log.e("PushService", "run() : IOException " + e.toString());

		}
		catch (Exception e)
		{
			errorType = 5;
			Log.e("PushService", "run() : Exception 1 " + e.toString());

		}
		catch (AssertionError e)
		{
			errorType = 5;
			Log.e("PushService", "run() : Exception 1 " + e.toString());

		}
		finally
		{
			// errorType stays 0 on a normal end, so only the caught failures and the
			// oversized-buffer case post a FrameHeader here.
			if (errorType != 0 && !cancelled)
			{
				PushLog.errorTag("pushdebug","notify have error");
				postMessage(new FrameHeader(errorType));
			}
			stopped = true;
		}

		PushLog.debugTag("pushdebug", "ended");

	}

	/**
	 * Dispatches every complete frame at the start of frameBuffer and moves any incomplete tail
	 * into pendingBuffer. With fewer than 4 bytes the header cannot be read, so the bytes stay in
	 * frameBuffer. The local flag is never set, so it returns false on every path.
	 */
	private boolean dispatchFrames() throws NeoPushException
	{
		if (frameBuffer.position() < 4) {
			return false;
		}
			boolean dispatched = false;
			int length = getFrameLength(toByteArray(frameBuffer), 0, true);
			// The common case: the buffer holds exactly one frame, so the whole buffer becomes one
			// packet.
			if(length==frameBuffer.position()) {
				// more than one msg should deal in another way 
				BasePacket frame = PacketFactory.create(frameBuffer);
				PushLog.infoTag("pushdebug", "receive message type = "+frame.getType());
				postMessage(frame);
				frameBuffer.clear();
			}else {
				PushLog.infoTag("pushdebug", "发生粘包");
				try {
					// one or more frame(s)
					while(frameBuffer.position()>=4
							&& getFrameLength(toByteArray(frameBuffer), 0, true) <= frameBuffer.position()) {
						int frameLength = getFrameLength(toByteArray(frameBuffer), 0, true);
						byte[] b=new byte[frameBuffer.position()];
						for (int i = 0; i < frameBuffer.position(); i++) {
							b[i]=frameBuffer.get(i);
						}
						ByteBuffer newBuffer=ByteBuffer.allocate(frameLength);
						newBuffer.put(b,0,frameLength);
						StringBuilder sbr=new StringBuilder();
						for (int i = 0; i < newBuffer.capacity(); i++) {
							sbr.append(newBuffer.get(i)+",");
						}
						PushLog.infoTag("pushdebug", "拆分后"+sbr.toString());
						BasePacket frame = PacketFactory.create(newBuffer);
						PushLog.infoTag("pushdebug", "receive message type = "+frame.getType());
						postMessage(frame);
						newBuffer.clear();
						frameBuffer.clear();
						PushLog.infoTag("pushdebug", "重新组装！"+frameLength+"     "+b.length);
						// frameBuffer was cleared above, so the bytes after the dispatched frame
						// are written back starting at index 0.
						frameBuffer.put(b, frameLength, b.length-frameLength);
					}
					PushLog.infoTag("pushdebug", "拆分后mFrameBuffer.position"+frameBuffer.position());
					if(frameBuffer.position()==0) {
						PushLog.infoTag("pushdebug", "清理mFrameBuffer");
						frameBuffer.clear();
					}else {
						// A tail shorter than its frame moves to pendingBuffer and frameBuffer is
						// emptied; run() joins it with the next read.
						pendingBuffer = ByteBuffer.allocate(frameBuffer.position());
						byte[] by=this.toByteArray(frameBuffer);
						pendingBuffer.put(by,0,by.length);
						frameBuffer.clear();
					}
				}
				catch(Exception e){
					e.printStackTrace();
					PushLog.infoTag("pushdebug", "发生异常");
					frameBuffer.clear();
					throw e;
				}catch(java.lang.AssertionError assertion){
					throw assertion;
				}
			}
		return dispatched;
	}

	/**
	 * A null handler drops the message silently.
	 */
	protected void postMessage(Object message)
	{
		if(handler!=null) {
			Message handlerMessage = handler.obtainMessage();
			handlerMessage.obj = message;
			handler.sendMessage(handlerMessage);
		}
	}

	/**
	 * Closing the channel from another thread makes a blocked read throw
	 * AsynchronousCloseException; since cancelled is already true, run() posts nothing.
	 */
	public void close()
	{
		stopped = true;
		cancelled = true;
		try
		{
			channel.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	// 24-bit big-endian payload length in bytes 1..3, plus the 4-byte header
	public static int getFrameLength(byte[] data, int offset, boolean ignoreLengthLimit)
	{
		int length = ((data[offset + 1] & 0xff) << 16) & 0xff0000;
		length = length | (((data[offset + 2] & 0xff) << 8) & 0xff00);
		length = length | (data[offset + 3] & 0xff);
		length = length + 4;
		PushLog.infoTag("pushdebug", "byte lengh"+length);
		return length;
	}
	/**
	 * Copies indices 0 to position-1 with absolute gets, so the buffer's position and limit are
	 * left unchanged.
	 */
	private byte[] toByteArray(ByteBuffer buffer) {
		byte[] b=new byte[buffer.position()];
		for (int i = 0; i < buffer.position(); i++) {
			b[i]=buffer.get(i);
		}
		return b;
	}
}
