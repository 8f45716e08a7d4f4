package com.welvilio.tcp;

import com.welvilio.hpack.HpackDecoder;
import com.welvilio.http.HttpParser;
import com.welvilio.http.HttpRequest;
import com.welvilio.http.HttpResponse;
import com.welvilio.http.HttpTokens;
import com.welvilio.http2.Http2Frame;
import com.welvilio.http2.Http2Parser;
import com.welvilio.network.NetSession;
import com.welvilio.network.NetState;
import com.welvilio.record.NetRecord;
import com.welvilio.util.ByteArrayBuffer;
import com.welvilio.util.ByteUtils;
import com.welvilio.websocket.WebSocketFrame;
import com.welvilio.websocket.WebSocketRecord;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One TCP connection as the agent's socket hook hands it on: its addresses and times, then the
 * bytes the app sent and received, in order. The bytes are parsed as HTTP/1.x (a request line
 * first) or HTTP/2 (the client preface first) into requests and responses, and after a WebSocket
 * upgrade into its frames; they wait in two queues until the network collector pairs and reports
 * them. Other protocols are not parsed: the session is ignored. Times are microseconds, those of the records from the session's start.
 */
public final class TcpSession extends NetSession {

	/** The client connection preface of HTTP/2 (RFC 7540 §3.5). */
	private static final byte[] HTTP2_PREFACE = "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes();

	private final int socketId;
	private final int localIp;
	private final int localPort;
	private final int targetIp;
	private final int targetPort;
	private final long startTimeUs;
	private long endTimeUs;
	private int connectTimeUs;
	private String host;
	private String domain;
	private NetState netState;
	private boolean background;

	private volatile boolean connected;
	private volatile boolean closed;
	private volatile boolean reported;
	private volatile boolean responseReported;
	private int errorCode;
	private int subErrorCode;

	private boolean http;
	private boolean http2;
	private boolean webSocket;
	private boolean ignored;

	private final Queue<NetRecord> requests = new ConcurrentLinkedQueue<>();
	private final Queue<NetRecord> responses = new ConcurrentLinkedQueue<>();
	private volatile HttpParser pendingRequest;
	private volatile NetRecord lastResponse;

	// Per direction (0 sent, 1 received): bytes of an HTTP/2 or WebSocket frame not yet whole, the
	// time its first bytes came; HTTP/2's header decoder and the stream 0 frames' receiver.
	private final ByteArrayBuffer[] frameBytes = {new ByteArrayBuffer(), new ByteArrayBuffer()};
	private final long[] frameStart = new long[2];
	private final HpackDecoder[] decoders = {new HpackDecoder(), new HpackDecoder()};
	private final Http2Parser[] connectionParsers = new Http2Parser[2];
	private final Map<Integer, Http2Parser> requestStreams = new HashMap<>();
	private final Map<Integer, Http2Parser> responseStreams = new HashMap<>();
	private boolean prefaceRead;

	public TcpSession(int socketId, int localIp, int localPort, int targetIp, int targetPort,
			long startTimeUs)
	{
		super(2);
		this.socketId = socketId;
		this.localIp = localIp;
		this.localPort = localPort;
		this.targetIp = targetIp;
		this.targetPort = targetPort;
		this.startTimeUs = startTimeUs;
		this.endTimeUs = startTimeUs;
	}

	/** The connect call returned at timeUs: with errorCode 0 the connection is open, else it failed and is closed. */
	public void onConnect(long timeUs, int errorCode, int subErrorCode)
	{
		connected = true;
		connectTimeUs = (int)(timeUs - startTimeUs);
		if(errorCode > 0)
			onClose(timeUs, errorCode, subErrorCode);
	}

	/** Bytes the app wrote to the connection at timeUs. */
	public synchronized void onSend(byte[] data, long timeUs)
	{
		onData(0, data, timeUs);
	}

	/** Bytes the app read from the connection at timeUs. */
	public synchronized void onReceive(byte[] data, long timeUs)
	{
		onData(1, data, timeUs);
	}

	/**
	 * The connection closed at timeUs, with an error or 0. HTTP/2 requests still without a
	 * response join the queue.
	 */
	public synchronized void onClose(long timeUs, int errorCode, int subErrorCode)
	{
		this.errorCode = errorCode;
		this.subErrorCode = subErrorCode;
		endTimeUs = Math.max(endTimeUs, timeUs);
		for(Http2Parser request : requestStreams.values())
			requests.add(request);
		requestStreams.clear();
		closed = true;
	}

	private void onData(int direction, byte[] data, long timeUs)
	{
		if(data == null || data.length == 0 || closed)
			return;
		endTimeUs = Math.max(endTimeUs, timeUs);
		long time = timeUs - startTimeUs;
		if(!http && !http2 && !ignored)
		{
			if(direction == 0 && startsWith(data, HTTP2_PREFACE))
				http2 = true;
			else if(direction == 0 && isRequestLine(data))
				http = true;
			else
				ignored = true;
		}
		if(http2)
			readFrames(direction, data, time);
		else if(webSocket)
			readWebSocketFrames(direction, data, time);
		else if(http)
			readHttp(direction, data, time);
	}

	private static boolean isRequestLine(byte[] data)
	{
		for(String method : HttpTokens.METHODS)
		{
			if(startsWith(data, (method + ' ').getBytes()))
				return true;
		}
		return false;
	}

	private static boolean startsWith(byte[] data, byte[] prefix)
	{
		return data.length >= prefix.length
				&& Arrays.equals(Arrays.copyOf(data, prefix.length), prefix);
	}

	/** Hands the bytes to the message they continue, and what is left to the next message. */
	private void readHttp(int direction, byte[] data, long time)
	{
		while(data.length > 0)
		{
			HttpParser parser = direction == 0 ? pendingRequest : (HttpParser) lastResponse;
			if(parser == null)
			{
				if(direction == 0)
					parser = pendingRequest = new HttpRequest(this, time, time, localPort, targetPort, targetIp);
				else
				{
					parser = new HttpResponse(this, time, time, localPort, targetPort, targetIp);
					lastResponse = parser;
					responseReported = false;
				}
				parser.setNetState(netState);
			}
			int used = parser.parse(data);
			parser.addDataSize(used);
			parser.updateEndTime(time);
			if(parser.isEndOfStream())
			{
				if(direction == 0)
				{
					pendingRequest = null;
					requests.add(parser);
				} else
				{
					lastResponse = null;
					responses.add(parser);
					if(parser.getStatusCode() == 101 && parser.getHeaders().toLowerCase().contains("websocket"))
						webSocket = true;
				}
			}
			if(used <= 0)
				break;
			data = Arrays.copyOfRange(data, used, data.length);
			if(webSocket)
			{
				readWebSocketFrames(direction, data, time);
				break;
			}
		}
	}

	/** Cuts whole frames from the bytes (the client's preface first) and hands each to its stream. */
	private void readFrames(int direction, byte[] data, long time)
	{
		ByteArrayBuffer pending = frameBytes[direction];
		if(pending.length() == 0)
			frameStart[direction] = time;
		pending.append(data, data.length);
		if(direction == 0 && !prefaceRead)
		{
			if(pending.length() < HTTP2_PREFACE.length)
				return;
			pending.remove(HTTP2_PREFACE.length);
			prefaceRead = true;
		}
		while(pending.length() >= Http2Frame.HEAD_LENGTH)
		{
			int frameLength = Http2Frame.HEAD_LENGTH + Http2Frame.payloadLength(pending.copyRange(0, 3), 0);
			if(pending.length() < frameLength)
				break;
			onFrame(direction, new Http2Frame(pending.copyRange(0, frameLength), 0, frameStart[direction], time), frameLength, time);
			pending.remove(frameLength);
			frameStart[direction] = time;
		}
	}

	private void onFrame(int direction, Http2Frame frame, int frameLength, long time)
	{
		int streamId = frame.getStreamId();
		if(streamId == 0)
		{
			if(connectionParsers[direction] == null)
				connectionParsers[direction] = new Http2Parser(direction == 0, decoders[direction], time, time, socketId, 0);
			connectionParsers[direction].onFrame(frame);
			return;
		}
		Map<Integer, Http2Parser> streams = direction == 0 ? requestStreams : responseStreams;
		Http2Parser parser = streams.get(streamId);
		if(parser == null)
		{
			parser = new Http2Parser(direction == 0, decoders[direction], time, time, socketId, streamId);
			parser.setNetState(netState);
			streams.put(streamId, parser);
			if(direction == 1)
			{
				lastResponse = parser;
				responseReported = false;
			}
		}
		parser.addDataSize(frameLength);
		parser.onFrame(frame);
		// A stream is reported once its response has ended (or was reset), request and response
		// together, so that the queues stay in step however the streams interleave.
		if(direction == 1 && parser.isEndOfStream())
		{
			responseStreams.remove(streamId);
			Http2Parser request = requestStreams.remove(streamId);
			if(request != null)
			{
				requests.add(request);
				responses.add(parser);
			}
			if(lastResponse == parser)
				lastResponse = null;
		}
	}

	/**
	 * After the upgrade, cuts whole WebSocket frames (RFC 6455 §5.2) from the bytes: each is a record,
	 * those sent with the requests, those received with the responses; a close frame's status is its
	 * close code.
	 */
	private void readWebSocketFrames(int direction, byte[] data, long time)
	{
		ByteArrayBuffer pending = frameBytes[direction];
		if(pending.length() == 0)
			frameStart[direction] = time;
		pending.append(data, data.length);
		while(pending.length() >= 2)
		{
			byte[] head = pending.copyRange(0, Math.min(pending.length(), 14));
			long length = head[1] & 0x7f;
			int headLength = length == 126 ? 4 : length == 127 ? 10 : 2;
			int maskLength = (head[1] & 0x80) != 0 ? 4 : 0;
			if(head.length < headLength + maskLength)
				break;
			if(length >= 126)
			{
				length = 0;
				for(int i = 2; i < headLength; i++)
					length = (length << 8) | (head[i] & 0xff);
			}
			int frameLength = (int)(headLength + maskLength + length);
			if(pending.length() < frameLength)
				break;
			int opcode = head[0] & 0x0f;
			int statusCode = 0;
			if(opcode == 8 && length >= 2)
			{
				byte[] code = pending.copyRange(headLength + maskLength, headLength + maskLength + 2);
				for(int i = 0; i < 2 && maskLength > 0; i++)
					code[i] ^= head[headLength + i];
				statusCode = ByteUtils.toShort(code);
			}
			(direction == 0 ? requests : responses).add(new WebSocketRecord(new WebSocketFrame(opcode),
					statusCode, frameStart[direction], time, frameLength, netState));
			pending.remove(frameLength);
			frameStart[direction] = time;
		}
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	/** The host name that was looked up for this connection, if the hook knows it. */
	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public void setNetState(NetState netState)
	{
		this.netState = netState;
	}

	public void setBackground(boolean background)
	{
		this.background = background;
	}

	public Queue<NetRecord> getRequests()
	{
		return requests;
	}

	public Queue<NetRecord> getResponses()
	{
		return responses;
	}

	/** A request whose bytes are not all sent yet. */
	public NetRecord getPendingRequest()
	{
		return pendingRequest;
	}

	/** A response that is still coming, until it is reported on its own. */
	public NetRecord getLastResponse()
	{
		return responseReported ? null : lastResponse;
	}

	public void setResponseReported(boolean responseReported)
	{
		this.responseReported = responseReported;
	}

	public void setReported(boolean reported)
	{
		this.reported = reported;
	}

	/** Closed and reported: nothing is left to report. */
	public boolean isFinished()
	{
		return closed && reported;
	}

	/** The connect call has returned, whether it connected or not. */
	public boolean isConnected()
	{
		return connected;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public boolean isHttp2()
	{
		return http2;
	}

	public boolean isWebSocket()
	{
		return webSocket;
	}

	/** The bytes are of no protocol that the agent reads. */
	public boolean isIgnored()
	{
		return ignored;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public int getSubErrorCode()
	{
		return subErrorCode;
	}

	public int getSocketId()
	{
		return socketId;
	}

	public int getLocalIp()
	{
		return localIp;
	}

	public int getLocalPort()
	{
		return localPort;
	}

	public int getTargetIp()
	{
		return targetIp;
	}

	public int getTargetPort()
	{
		return targetPort;
	}

	public long getStartTimeUs()
	{
		return startTimeUs;
	}

	public long getEndTimeUs()
	{
		return endTimeUs;
	}

	public int getConnectTimeUs()
	{
		return connectTimeUs;
	}

	/** The socket hook reports no TLS handshake time. */
	public int getSslTimeUs()
	{
		return 0;
	}

	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}

	public NetState getNetState()
	{
		return netState;
	}

	public boolean isBackground()
	{
		return background;
	}
}
