/*
 * Parses one HTTP/1.x message in steps, across the byte buffers a TCP session delivers, and keeps
 * its progress in a byte state read and written through getState and setState. parse scans the
 * header byte by byte in states 0-4 until it ends. parseHeaders then takes Content-Length (or cl),
 * Transfer-Encoding, Trailer and Host from the header lines. parseBody counts body bytes, either
 * against contentLength or through the chunked states 7-14, until the state is -1. Header bytes
 * collect in headerBuffer across calls, and getHeaders reads them back later. Subclasses supply
 * onStatusLine, which gets the first header line at most once, before the body decision reads
 * statusCode.
 */
package com.welvilio.http;

import com.welvilio.log.LogFactory;
import com.welvilio.record.NetRecord;
import com.welvilio.tcp.TcpSession;
import com.welvilio.transfer.TransferData;
import com.welvilio.util.ByteArrayBuffer;

import java.util.Queue;

public abstract class HttpParser extends TransferData {

	/**
	 * Collects header bytes across parse calls; it is cleared when a response's first line is
	 * neither HTTP/1.1 nor HTTP/1.0.
	 */
	private ByteArrayBuffer headerBuffer;
	/**
	 * Declared body length, where 0 means none: setContentLength ignores a zero, and
	 * parseContentLength returns 0 for values it cannot parse.
	 */
	private int contentLength;
	/**
	 * Running count of body bytes toward contentLength; only the non-chunked path uses it.
	 */
	private int bodyReceived;
	private boolean chunked;
	/**
	 * Set by a non-empty Trailer header; after the zero-size chunk it sends the parser to state 11
	 * so that one trailer line is passed over.
	 */
	private boolean hasTrailer;
	/**
	 * Holds the hex digits of the current chunk-size line and is cleared after each chunk's
	 * closing line.
	 */
	private ByteArrayBuffer chunkBuffer;
	/**
	 * Makes sure the header block is split and read only once, even though parse can reach state 4
	 * again.
	 */
	private boolean headersParsed;
	private int statusCode;
	private TcpSession stream;
	/**
	 * Data bytes left in the current chunk; in state 9, CRLF bytes inside chunk data are counted
	 * down one at a time.
	 */
	private int chunkRemaining;

	public HttpParser(TcpSession stream, long requestTimestamp, long responseTimestamp,
                      int clientPort, int serverPort, int serverIp)
	{
		super(requestTimestamp, responseTimestamp, clientPort, serverPort, serverIp, (byte) 1);
		headerBuffer = new ByteArrayBuffer();
		this.contentLength = 0;
		this.bodyReceived = 0;
		this.chunked = false;
		this.hasTrailer = false;
		chunkBuffer = new ByteArrayBuffer();
		headersParsed = false;
		statusCode = 0;
		this.stream = stream;
		chunkRemaining = 0;
	}

	/**
	 * Looks at the last element of the session's request queue, in toArray order, and reports
	 * whether it is an HttpRequest whose method equals METHODS[2], ignoring case. A null or empty
	 * queue, an element that is not a request, or any exception while checking all give false.
	 */
	private boolean isHeadRequest()
	{
		boolean isHeadRequest = false;
		Queue<NetRecord> requestQueue = stream.getRequests();
		if (requestQueue !=null)
		{
			int tempSize = requestQueue.size();
			if (tempSize >0)
			{
				try
				{
					Object[] tempArraysObjects = requestQueue.toArray();
					TransferData packet = (TransferData) tempArraysObjects[tempSize - 1];
					if (packet instanceof HttpRequest)
					{
						HttpRequest request = (HttpRequest) packet;
						isHeadRequest = request.getMethod().equalsIgnoreCase(HttpTokens.METHODS[2]);
					} else
					{
						LogFactory.getLogger().warn("response HeadReq warning:" + packet);
					}
				} catch (Exception e)
				{
					LogFactory.getLogger().warn("response HeadReq error:" + e);
					e.printStackTrace();
				}
			}

		}

		return isHeadRequest;
	}

	/**
	 * Takes the text between the first and second colon of a line that starts with
	 * "Content-Length" or "cl:", so "Content-Length: 42" gives 42. A null line, any other prefix,
	 * or a value that Integer.parseInt rejects (which is logged) gives 0.
	 */
	private static int parseContentLength(String line)
	{
		if(line == null)
		{
			return 0;
		}
		int length = 0;
		String lengthStr = null;
		if(line.startsWith("Content-Length"))
		{
			String[] contentLengthData = line.split(":");
			if(contentLengthData.length >= 2)
			{
				lengthStr = contentLengthData[1].trim();
			}
		} else if(line.startsWith("cl:"))
		{
			String[] contentLengthData = line.split(":");
			if(contentLengthData.length >= 2)
			{
				lengthStr = contentLengthData[1].trim();
			}
		}
		if(lengthStr != null)
			try
			{
				length = Integer.parseInt(lengthStr);
			}
			catch(Exception e)
			{
				LogFactory.getLogger().warn(" parse ContentLength fail! " + line);
			}
		return length;
	}

	/**
	 * Returns the trimmed text between the first and second colon, so a value that itself holds a
	 * colon is cut off there; returns null when the line is null or has no colon.
	 */
	private static String getHeaderValue(String line)
	{
		String value = null;
		if(line != null)
		{
			String headerData[] = line.split(":");
			if(headerData.length >= 2)
			{
				value = headerData[1].trim();
			}
		}
		return value;
	}

	/**
	 * Consumes body bytes starting at index and returns the index of the first byte this message
	 * does not use. Without chunking it counts against contentLength: with contentLength 100, 40
	 * bytes received and 30 left in the buffer, all 30 are taken and the state becomes 6. A next
	 * buffer of 80 bytes then gives 30 more, sets state -1 and returns 30, so the other 50 bytes
	 * stay with the caller.
	 */
	private int parseBody(byte buf[], int index)
	{
		boolean hasIndex;
		// Traced on "5 CRLF hello CRLF 0 CRLF CRLF" from state 5: '5' moves to 7, the pair moves
		// to 8 and then 9, where chunkRemaining becomes 5, and the five data bytes are skipped in
		// one step. The closing pair goes to 10 and back to 7 with chunkBuffer cleared. '0' gives
		// size 0 and state 13 (11 with a trailer), and the last pair goes to 14 and then -1.
		if(chunked)
		{
			for(int length = buf.length; index < length && !isEndOfStream();)
			{
				hasIndex = true;
				byte oneByte = buf[index];
				if(oneByte == HttpTokens.CRLF[0])
				{
					if(getState() == 7)
					{
						setState((byte) 8);
					} else
					if(getState() == 9)
					{
						// In state 9 a CRLF[0] byte ends the chunk data only once chunkRemaining
						// is 0; before that it counts as a data byte.
						if(chunkRemaining <= 0)
							setState((byte) 10);
						else
							chunkRemaining--;
					} else
					if(getState() == 11)
					{
						setState((byte) 12);
					} else
					if(getState() == 13)
						setState((byte) 14);
				} else
				if(oneByte == HttpTokens.CRLF[1])
				{
					if(getState() == 8)
					{
						setState((byte) 9);
						// Parses the collected digits as hex; text that Integer.parseInt rejects
						// gives 0, which is handled here as the last chunk.
						chunkRemaining = parseChunkSize(chunkBuffer.getBytes());
						if(chunkRemaining == 0)
						{
							// With a trailer, states 11 and 12 pass over one trailer line, whose
							// other bytes only advance index, before the final empty line runs
							// through 13 and 14.
							if(hasTrailer)
								setState((byte) 11);
							else
								setState((byte) 13);
						} else
						{
							LogFactory.getLogger().debug("chunked size: " + chunkRemaining);
						}
					} else
					if(getState() == 10)
					{
						setState((byte) 7);
						chunkBuffer.clear();
					} else
					if(getState() == 12)
						setState((byte) 13);
					else
					if(getState() == 9 && chunkRemaining > 0)
						chunkRemaining--;
					else
					if(getState() == 14)
						setState((byte) -1);
				} else
				if(getState() == 7 || getState() == 5)
				{
					chunkBuffer.appendByte(oneByte);
					setState((byte) 7);
				} else
				if(chunkRemaining > 0)
				{
					int surplusLength = length - index;
					if(chunkRemaining >= surplusLength)
					{
						chunkRemaining -= surplusLength;
						hasIndex = false;
						index = length;
					} else
					{
						index += chunkRemaining;
						chunkRemaining = 0;
						hasIndex = false;
					}
				}
				if(hasIndex)
					index++;
			}

		} else
		if(contentLength > 0)
		{
			int maxLength = buf.length;
			int surplusLength = maxLength - index;
			// When needReceiveLength is 0 or less, index is returned unchanged.
			int needReceiveLength = contentLength - bodyReceived;
			if(needReceiveLength > 0)
				if(surplusLength < needReceiveLength)
				{
					addBodyBytes(surplusLength);
					setState((byte) 6);
					index = maxLength;
				} else
				{
					addBodyBytes(needReceiveLength);
					index += needReceiveLength;
					setState((byte) -1);
				}
		}
		return index;
	}

	/**
	 * Turns the bytes into text with the platform default charset and parses them as base 16, so
	 * "1a" gives 26; null or unparseable input is logged and gives 0.
	 */
	private static int parseChunkSize(byte lengthBytes[])
	{
		int length = 0;
		if(lengthBytes == null)
		{
			LogFactory.getLogger().warn("chunkedLengthBytes is null!!");
		} else
		{
			try
			{
				String lengthStr = new String(lengthBytes);
				length = Integer.parseInt(lengthStr, 16);
			}
			catch(Exception e)
			{
				LogFactory.getLogger().warn("convert chunked size error" + e);
				e.printStackTrace();
			}
		}
		return length;
	}

	/**
	 * Runs one buffer through the state machine and returns how many bytes it used, or 0 for null.
	 * The loop stops at the end of the buffer or once isEndOfStream reports the message done, so
	 * bytes past the returned index belong to whatever follows.
	 */
	@Override
	public final int parse(byte[] buf)
	{
		int length;
		if(buf == null)
			return 0;
		length = buf.length;
		int index = 0;
		// States 0-4 scan the header up to the blank line, states 5-14 belong to the body
		while(index < length && !isEndOfStream())
			switch(getState())
			{
			default:
				break;

			case 0: // '\0'
			case 1: // '\001'
			case 2: // '\002'
			case 3: // '\003'
			case 4: // '\004'
			{
				int length1 = buf.length;
				// Header scan: any byte other than the two CRLF bytes sets state 1. CRLF[0] moves
				// 1 to 2 and 3 to 4; CRLF[1] moves 2 to 3, moves 1 to 4, and ends the header in
				// state 4. So "A" followed by two CRLF[1] bytes also ends after the second byte.
				do
				{
					if(index >= length1)
					{
						// The header goes on in the next buffer: keep what this one held of it.
						headerBuffer.append(buf, index);
						// This break only leaves the do loop; the switch break below then ends
						// parse, because index equals length.
						break;
					}
					int value = buf[index];
					index++;
					if((byte)value == HttpTokens.CRLF[0])
					{
						if(getState() == 1)
						{
							setState((byte) 2);
						} else
						if(getState() == 3)
						{
							setState((byte) 4);
						}
					} else
					if((byte)value == HttpTokens.CRLF[1])
					{
						if(getState() == 2)
						{
							setState((byte) 3);
						} else
						if(getState() == 4)
						{
							parseHeader:
							if(!headersParsed)
							{
								// headersParsed and state 5 are set before the split, so the
								// labelled breaks taken on malformed text still reach the body
								// decision below.
								headersParsed = true;
								setState((byte) 5);
								// Adds this buffer's header bytes, up to and including the byte
								// that ended the header, before the text is split.
								headerBuffer.append(buf, index);
								String headers = headerBuffer.asString();
								String lines[] = null;

								// Splitting on CRLF comes first; splitting on a bare line feed
								// happens only when no CRLF appears anywhere.
								if(headers.contains("\r\n"))
								{
									lines = headers.split("\r\n");
								}
								else
								{
									if(headers.contains("\n"))
									{
										lines = headers.split("\n");
									} else
									{
										LogFactory.getLogger().warn((new StringBuilder()).append("parse Header error!").append("Http header not contains  '").append('\\').append("r").append('\\').append("n' or '").append('\\').append("n'.").append("Current Header is ").append(headers).toString());
										break parseHeader;
									}
								}

								if(lines == null || lines.length == 0)
								{
									LogFactory.getLogger().warn((new StringBuilder()).append("parse Header unkown exception! ").append("Current header is ").append(headers).toString());
									break parseHeader;
								}

								if(this instanceof HttpResponse && lines[0] != null)
								{
									lines[0] = lines[0].trim();
									// Only HTTP/1.1 and HTTP/1.0 status lines are parsed, otherwise the buffered header is dropped
									if(lines[0].startsWith("HTTP/1.1")
											|| lines[0].startsWith("HTTP/1.0"))
									{
										onStatusLine(lines[0]);
										parseHeaders(lines);
									}else
									{
										headersParsed = true;
										// No header lines are read here, so contentLength stays 0
										// and chunked stays false, and the message ends with no
										// body.
										headerBuffer.clear();
									}
								} else
								{
									onStatusLine(lines[0]);
									parseHeaders(lines);
								}
							}
							// A HEAD response never has a body even if it sends Content-Length or
							// chunked.
							// A 204 or 304 response never has a body either.
							boolean hasBody = (chunked || contentLength > 0)
									&& statusCode != 204 && statusCode != 304;
							// isHeadRequest is consulted only when a body would otherwise be
							// expected.
							if(hasBody && !isHeadRequest())
							{
								index = parseBody(buf, index);
							} else
							{
								// With no body, any remaining response bytes are discarded rather
								// than returned to the caller, except after a 101, where they are
								// the new protocol's.
								if(length1 > index && this instanceof HttpResponse && statusCode != 101) {
									// For example, a 304 response whose header ends at index 200
									// of a 500-byte buffer drops the last 300 bytes and returns
									// 500.
									int ywReceiveBodyLength = length1 - index;
									index = buf.length;
									LogFactory.getLogger().warn("HttpTransferData--------------响应数据中有脏数据,丢弃该buffer中剩余的字节大小:" + ywReceiveBodyLength);
								}
								setState((byte) -1);
							}
							break;
						} else
						if(getState() == 1)
						{
							setState((byte) 4);
						}
					} else
					{
						setState((byte) 1);
					}
				} while(true);
				break;
			}

			case 5: // '\005'
			case 6: // '\006'
			case 7: // '\007'
			case 8: // '\b'
			case 9: // '\t'
			case 10: // '\n'
			case 11: // '\013'
			case 12: // '\f'
			case 13: // '\r'
			case 14: // '\016'
				index = parseBody(buf, index);
				break;
			}

		return index;
	}

	/**
	 * Skips the first line, which went to onStatusLine, and matches each trimmed line by a
	 * case-sensitive prefix. A later non-zero Content-Length replaces an earlier one. With fewer
	 * than two lines it only logs a warning.
	 */
	private void parseHeaders(String headerLines[])
	{
		if(headerLines == null || headerLines.length <= 1)
		{
			LogFactory.getLogger().warn(" 请求头异常! " + headerLines);
		} else
		{
			for(int i = 1; i < headerLines.length; i++)
			{
				String line = headerLines[i];
				line = line.trim();
				if(line.startsWith("Host"))
				{
					String value = null;
					if(line != null)
					{
						String headerData[] = line.split(":");
						if(headerData.length == 2)
						{
							value = headerData[1].trim();
						}else if (headerData.length >= 3)
						{
							// "Host: h:8080" splits into three parts, which are joined back into
							// "h:8080"; anything after a second colon in the value is dropped.
							value = headerData[1].trim() + ":" + headerData[2].trim();
						}
					}
					setHost(value);
				} else
				if(line.startsWith("Content-Length"))
				{
					setContentLength(parseContentLength(line));
				} else
				if(line.startsWith("cl:"))
				{
					setContentLength(parseContentLength(line));
				} else
				if(line.startsWith("Transfer-Encoding"))
				{
					String value = getHeaderValue(line);
					if(value != null)
						chunked = value.equalsIgnoreCase("chunked");
				} else
				if(line.startsWith("Connection"))
				{
					String value = getHeaderValue(line);
					if(value != null && value.toLowerCase().contains("close"));
				} else
				if(line.startsWith("User-Agent"))
				{
					// User-Agent is ignored
				} else
				if(line.startsWith("Trailer"))
				{
					String value = getHeaderValue(line);
					if(value != null && value.trim().length() > 0)
						hasTrailer = true;
				}
			}

		}
	}

	public void setHost(String host)
	{
	}

	/**
	 * A zero is ignored, so a zero or unparseable header never clears a length set earlier.
	 */
	private void setContentLength(int length)
	{
		if(length == 0)
		{
			return;
		} else
		{
			contentLength = length;
			return;
		}
	}

	private void addBodyBytes(int length)
	{
		bodyReceived += length;
	}

	/**
	 * parse reads statusCode right after onStatusLine to recognise 101, 204 and 304, so it has to
	 * be set during that call to count for this message.
	 */
	public final void setStatusCode(int statusCode)
	{
		this.statusCode = statusCode;
	}

	@Override
	public final int getStatusCode()
	{
		return statusCode;
	}

	/**
	 * Returns headerBuffer as text in the platform default charset, or "" when the buffer holds no
	 * bytes.
	 */
	@Override
	public final String getHeaders()
	{
		String headers;
		if (headerBuffer.getBytes() == null)
		{
			headers = "";
		}
		else
		{
			byte[] resultByte = headerBuffer.getBytes();
			byte[] headerBytes;
			// Headers longer than 8192 bytes are cut to their first 8192 bytes
			if (resultByte.length > 8192)
			{
				headerBytes = new byte[8192];
				System.arraycopy(resultByte, 0, headerBytes, 0, 8192);
			}
			else
			{
				headerBytes = resultByte;
			}
			headers = new String(headerBytes);
		}
		return headers;
	}

	public abstract void onStatusLine(String s);

	public final TcpSession getSource()
	{
		return stream;
	}

}
