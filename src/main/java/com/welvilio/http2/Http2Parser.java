/*
 * Follows one HTTP/2 stream through the frames delivered to onFrame and keeps its progress in a
 * byte state: 1 or 2 while a header block arrives, 3 once the block ends, 4 during DATA, 5 at end
 * of stream and 6 after RST_STREAM. Header fragments from HEADERS, PUSH_PROMISE and CONTINUATION
 * collect in headerBlock until END_HEADERS. parseHeaderBlock then decodes them with the
 * HpackDecoder passed to the constructor and fills statusCode, headerText and the parts getUrl
 * joins. SETTINGS frames write into that decoder's HpackSettings, where some values wait for an
 * ACK before they apply. Non-zero RST_STREAM and GOAWAY error codes replace statusCode.
 */
package com.welvilio.http2;

import okhttp3.internal.http2.Header;
import com.welvilio.hpack.HpackDecoder;
import com.welvilio.hpack.HpackSettings;
import com.welvilio.log.LogFactory;
import com.welvilio.transfer.FrameReceiver;
import com.welvilio.transfer.TransferData;
import com.welvilio.transfer.TransferFrame;
import com.welvilio.util.ByteArrayBuffer;
import com.welvilio.util.ByteUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class Http2Parser extends Http2Record implements FrameReceiver {

	/**
	 * HPACK decoding is stateful, so the blocks given to this decoder have to be decoded in the
	 * order they arrive.
	 */
	private HpackDecoder hpackDecoder;
	private int streamId;
	private List<Http2Frame> frames;
	/**
	 * Fragments of the current header block; it is null between blocks, because parseHeaderBlock
	 * resets it after decoding.
	 */
	private ByteArrayBuffer headerBlock;
	/**
	 * Sum of the HEADERS and PUSH_PROMISE fragment lengths with padding removed; CONTINUATION
	 * lengths are not added.
	 */
	private int payloadLength;
	/**
	 * One header per CRLF-ended line, taken from the first decoded block; once it is non-null,
	 * later blocks are decoded but not recorded.
	 */
	private String headerText;
	/**
	 * Holds either the :status value or a non-zero RST_STREAM or GOAWAY error code, whichever was
	 * set last.
	 */
	private int statusCode;
	/**
	 * Set when HEADERS carries END_STREAM without END_HEADERS; the CONTINUATION that ends the
	 * block then moves the state to 5 instead of 3.
	 */
	private boolean endStreamPending;

	/**
	 * Total DATA payload bytes, padding excluded.
	 */
	private int dataLength;

	private String scheme = null;
	private String authority = null;
	private String path = null;

	public Http2Parser(boolean clientToServer, HpackDecoder hpackDecoder, long requestTimestamp,
			long responseTimestamp, int tcpLinkBuilderIndex, int streamId)
	{
		super(requestTimestamp, responseTimestamp, 0, 0, tcpLinkBuilderIndex, (byte) 3);
		frames = new ArrayList();
		this.streamId = streamId;
		this.hpackDecoder = hpackDecoder;
	}

	@Override
	public final int getStreamId()
	{
		return streamId;
	}

	@Override
	public final boolean isEndOfStream()
	{
		// True at -1 and at 5 or 6, so both a normal end and a reset finish the stream.
		return getState() == -1  || getState() >= 5;
	}

	@Override
	public final boolean isComplete()
	{
		return isEndOfStream();
	}

	@Override
	public final String getHeaders()
	{
		return headerText;
	}

	public final int getResponseCode()
	{
		return statusCode;
	}

	@Override
	public final int getStatusCode()
	{
		return statusCode;
	}

	public final String getUrl()
	{
		String url = null;
		if(scheme != null && authority != null)
		{
			String tmpScheme;
			if(!scheme.endsWith("://"))
				tmpScheme = scheme + "://";
			else
				tmpScheme = scheme;
			url = tmpScheme + authority;
		}

		if(path != null)
		{
			if(url == null)
				url = path;
			else
			{
				if(!url.endsWith("/") && !path.startsWith("/"))
					url = url + '/';
				url = url + path;
			}
		}
		return url;
	}

	@Override
	public final void onFrame(TransferFrame dp)
	{
		Http2Frame frame = (Http2Frame)dp;
		updateEndTime(frame.getTimestamp());
		updateStartTime(frame.getStartTime());
		updateEndTime(frame.getEndTime());
		switch(frame.getType())
		{
		case 0 :
			LogFactory.getLogger().debug("http2 TYPE_DATA");
			// DATA after the end of the stream is only logged
			if(getState() >= 5) {
				LogFactory.getLogger().warn("h2stream may error, after PARSE_H2_ENDSTREAM should not has PARSE_H2_DATA !!!");
			} else {
				setState((byte) 4);
			}

			int payloadLen = frame.getLength();
			// Padding removes the pad bytes plus their 1-byte length field, so a padded 100-byte
			// frame with pad length 10 counts 89.
			if(frame.isPadded()) {
				int paddedLength = frame.getPadLength();
				if(paddedLength >= 0) {
					//1 byte padding length
					paddedLength += 1;
					payloadLen -= paddedLength;
				} else {
					LogFactory.getLogger().warn("error h2Frame! paddedlength is less than 0.");
				}
			}
			dataLength += payloadLen;
			if(frame.isEndStream()) {
				setState((byte) 5);
			}
			break;
		case 1 :
			LogFactory.getLogger().debug("http2 TYPE_HEADERS");
			// HEADERS after the end of the header block is only logged
			if(getState() >= 3) {
				LogFactory.getLogger().warn("h2stream may error, after PARSE_H2_END_HEADERS should not has TYPE_HEADERS !!!");
			} else {
				setState((byte) 1);
			}

			int length = frame.getLength();
			boolean isPadded = frame.isPadded();
			if(isPadded) {
				int paddedLength = frame.getPadLength();
				if(paddedLength >= 0) {
					//1 byte padding length
					paddedLength += 1;
					length -= paddedLength;
				} else {
					LogFactory.getLogger().warn("error h2Frame! paddedlength is less than 0.");
				}
			}
			payloadLength += length;
			//payload(fragment of headers)
			if(frame.getPayload() != null) {
				// Passes the fragment length with padding removed, together with a flag that is 1
				// when the frame is padded and 0 when it is not.
				appendHeaderBlock(frame.getPayload().getBytes(), length, isPadded ? 1 : 0);
			}
			// The state is raised before parseHeaderBlock runs, because that method decodes only
			// at state 3 or higher; END_HEADERS together with END_STREAM goes straight to 5, which
			// also qualifies.
			if(frame.isEndHeaders()) {
				setState((byte) 3);
			}
			if(frame.isEndStream()) {
				if(frame.isEndHeaders()) {
					setState((byte) 5);
				} else {
					endStreamPending = true;
				}
			}
			frames.add(frame);
			if(frame.isEndHeaders()) {
				parseHeaderBlock();
			}
			break;
		case 2 :
			LogFactory.getLogger().debug("http2 TYPE_PRIORITY");
			break;
		case 3 :
			LogFactory.getLogger().debug("http2 TYPE_RST_STREAM");
			setState((byte) 6);
			// Only a 4-byte payload is read, as an unsigned error code; other sizes are logged and
			// leave statusCode alone.
			byte[] errorReset = frame.getPayload().getBytes();
			long errorCode = 0;
			if(errorReset != null && errorReset.length == 4) {
				errorCode = ByteUtils.toUnsignedInt(errorReset);
				if(errorCode != 0) {
					statusCode = (int)errorCode;
				}
				LogFactory.getLogger().debug("http2 parsed RST_STREAM streamId:" + streamId + ", error code:"
						+ errorCode);
			} else {
				LogFactory.getLogger().warn("http2 TYPE_RST_STREAM error code illegal! errorCodeBytes:"
						+ (errorReset == null ? null : errorReset.length));
			}
			break;
		case 4 :
			LogFactory.getLogger().debug("http2 TYPE_SETTINGS");
			ByteArrayBuffer settingBufer = frame.getPayload();
			// An acknowledged SETTINGS frame without payload applies the pending values
			if(!frame.isAck()) {
				// A non-ACK frame only stages values through applySettings; an ACK that carries a
				// payload changes nothing.
				applySettings(frame.getPayload());
			} else if(settingBufer == null || settingBufer.getBytes()== null || settingBufer.getBytes().length <= 0) {
				HpackSettings hpackState = hpackDecoder.getSettings();
				hpackState.headerTableSize = hpackState.pendingHeaderTableSize;
				hpackState.enablePush = hpackState.pendingEnablePush;
				hpackState.maxConcurrentStreams = hpackState.pendingMaxConcurrentStreams;
				hpackState.initialWindowSize = hpackState.pendingInitialWindowSize;
			}
			break;
		case 5 :
			LogFactory.getLogger().debug("http2 TYPE_PUSH_PROMISE");
			// PUSH_PROMISE after the end of the header block is only logged
			if(getState() >= 3) {
				LogFactory.getLogger().warn("h2stream may error, after PARSE_H2_END_HEADERS should not has TYPE_PUSH_PROMISE !!!");
			} else {
				setState((byte) 1);
			}
			int length2 = frame.getLength();
			boolean isPadded2 = frame.isPadded();
			if(isPadded2) {
				int paddedLength = frame.getPadLength();
				if(paddedLength >= 0) {
					//1 byte padding length
					paddedLength += 1;
					length2 -= paddedLength;
				} else {
					LogFactory.getLogger().warn("error h2Frame! paddedlength is less than 0.");
				}
			}
			payloadLength += length2;
			//payload(fragment of headers)
			if(frame.getPayload() != null) {
				appendHeaderBlock(frame.getPayload().getBytes(), length2, isPadded2 ? 1 : 0);
			}
			if(frame.isEndHeaders()) {
				setState((byte) 3);
			}
			if(frame.isEndStream()) {
				// Unlike HEADERS, END_STREAM here moves to 5 at once, even when END_HEADERS is
				// missing.
				setState((byte) 5);
			}
			frames.add(frame);
			if(frame.isEndHeaders()) {
				parseHeaderBlock();
			}
			break;
		case 6 :
			LogFactory.getLogger().debug("http2 TYPE_PING");
			break;
		case 7 :
			LogFactory.getLogger().debug("http2 TYPE_GOAWAY");
			// Payload: last stream id (4 bytes) followed by the error code (4 bytes)
			int payloadLen3 = frame.getLength();
			// At least 8 bytes are needed: a 12-byte frame leaves 8 after the stream id, and bytes
			// 4 to 8 are read as the error code, while a 6-byte frame is ignored.
			if(payloadLen3 >= 4) {
				payloadLen3 -= 4;
				if(payloadLen3 >= 4) {
					byte[] errorCodeBytes = frame.getPayload().copyRange(4, 8);
					if(errorCodeBytes != null && errorCodeBytes.length == 4) {
						errorCode = ByteUtils.toUnsignedInt(errorCodeBytes);
						if(errorCode != 0) {
							statusCode = (int)errorCode;
						}
					} else {
						LogFactory.getLogger().warn("http2 TYPE_GOAWAY error code illegal! errorCodeBytes:"
								+ (errorCodeBytes == null ? null : errorCodeBytes.length));
					}
				}
			}
			break;
		case 8 :
			LogFactory.getLogger().debug("http2 TYPE_WINDOW_UPDATE");
			break;
		case 9 :
			LogFactory.getLogger().debug("http2 TYPE_CONTINUATION");
			// CONTINUATION after the end of the header block is only logged
			if(getState() >= 3) {
				LogFactory.getLogger().warn("h2stream may error, after PARSE_H2_END_HEADERS should not has PARSE_H2_CONTINUATION !!!");
			} else {
				setState((byte) 2);
			}
			// A CONTINUATION frame has no padding: its whole payload is the fragment.
			appendHeaderBlock(frame.getPayload().getBytes(), frame.getLength(), 0);
			if(frame.isEndHeaders()) {
				// This completes a HEADERS block that carried END_STREAM.
				setState(endStreamPending ? (byte) 5 : (byte) 3);
			}
			frames.add(frame);
			if(frame.isEndHeaders()) {
				parseHeaderBlock();
			}
			break;
		case 10 :
			LogFactory.getLogger().debug("http2 TYPE_ALTSVC");
			break;
		case 11 :
			LogFactory.getLogger().debug("http2 TYPE_BLOCKED");
			break;
		default :
			LogFactory.getLogger().debug("http2 TYPE_UNKNOW!!!");
			break;
		}
		return;
	}

	/**
	 * Decodes each block after END_HEADERS; only the first block fills headerText and the URL fields.
	 */
	private void parseHeaderBlock() {
		HpackDecoder decoder = hpackDecoder;

		// Decoding needs a finished block (state 3 or higher), collected fragments and a decoder;
		// otherwise the fragments are kept for later.
		if(getState() >= 3
				&& headerBlock != null && decoder != null)
		{
			List<Header> headers = null;
			try
			{
				// A decode exception is logged and leaves headers null, which leads to the
				// empty-headers warning if no block has been recorded yet.
				headers = decoder.decode(headerBlock.getBytes());
			}
			catch(Exception e)
			{
				LogFactory.getLogger().warn("http2 parsed headers exception, header:"
						+ (headerBlock == null ? null : (headerBlock.getBytes() == null ? null : new String(headerBlock.getBytes())))
						+ "\ndetail exception:" + e);
				e.printStackTrace();
			}

			if(headerText != null)
			{
				// Later blocks are decoded only to keep the shared table in step.
			} else
			if(headers != null
					&& !headers.isEmpty())
			{
				Header header;
				for(Iterator it = headers.iterator(); it.hasNext(); )
					{
						header = (Header)it.next();
						if(Header.RESPONSE_STATUS.equals(header.name))
						{
							// Falls back to toString() when utf8() cannot be parsed
							try
							{
								// A :status of "200" gives 200.
								statusCode = Integer.parseInt(header.value.utf8());
							}
							catch(Exception e)
							{
								LogFactory.getLogger().warn("http2 parsing header(:status),header.value.utf8() Exception:" + e + ",value:" + header.value.utf8());
								try
								{
									statusCode = Integer.parseInt(header.value.toString());
								}
								catch(Exception e1)
								{
									LogFactory.getLogger().warn("http2 parsing header(:status), header.value.toString() Exception:" + e1 + ",value:" + header.value.toString());
								}
							}
						} else
						if(Header.TARGET_METHOD.equals(header.name))
						{
							// The method value is read and then discarded.
							header.value.utf8();
						} else
						if(Header.TARGET_SCHEME.equals(header.name))
						{
							scheme = header.value.utf8();
						} else
						if(Header.TARGET_AUTHORITY.equals(header.name))
						{
							authority = header.value.utf8();
						} else
						if(Header.TARGET_PATH.equals(header.name))
						{
							path = header.value.utf8();
						}
						// Every decoded header is appended, pseudo-headers included.
						if(headerText == null)
						{
							headerText = (new StringBuilder()).append(header.toString()).append("\r\n").toString();
						} else
						{
							headerText += (new StringBuilder()).append(header.toString()).append("\r\n").toString();
						}
					}
				LogFactory.getLogger().debug("http2 parsed header:" + headerText);
			} else
			{
				LogFactory.getLogger().warn("http2 parsed headers is empty!!! header:"
						+ (headerBlock == null || headerBlock.getBytes() == null ? null : new String(headerBlock.getBytes()))
			    );
			}
			// Reset even after a failed decode, so the next block starts empty.
			headerBlock = null;
		}
	}

	/**
	 * Creates headerBlock when it does not exist yet, then hands the fragment, its length and the
	 * padded flag to appendRange, which decides which bytes are kept.
	 */
	private void appendHeaderBlock(byte data[], int padLength, int paddedFlag)
	{
		if(headerBlock == null)
			headerBlock = new ByteArrayBuffer();
		headerBlock.appendRange(data, padLength, paddedFlag);
	}

	/**
	 * Reads the payload as 6-byte entries, each a 2-byte identifier followed by a 4-byte value; a
	 * 12-byte payload gives entries at offsets 0 and 6, while an empty payload or one whose length
	 * is not a multiple of 6 changes nothing. Identifiers 1 to 4 are staged in pending fields for
	 * the ACK handling in onFrame, 5 and 6 apply at once, and other identifiers are ignored.
	 */
	private void applySettings(ByteArrayBuffer settingBufer)
	{
		if(settingBufer != null) {
			byte[] payload = settingBufer.getBytes();
			if (payload != null
					&& payload.length > 0
					&& payload.length % 6 == 0) {
				//Identifier (16bit)
				//Value (32bit)
				for(int i = 0; i < payload.length; i += 6) {
					byte identifierBytes[] = new byte[2];
					byte valueBytes[] = new byte[4];
					System.arraycopy(payload, i, identifierBytes, 0, 2);
					System.arraycopy(payload, i + 2, valueBytes, 0, 4);
					int id = ByteUtils.toShort(identifierBytes);
					long value = ByteUtils.toInt(valueBytes);
					// An out-of-range entry is logged and skipped, and the remaining entries are
					// still read.
					if(value < 0 || value > Integer.MAX_VALUE) {
						LogFactory.getLogger().warn("http2 SETTINGS value out of range! identifier:" + id + ", value:" + value);
						continue;
					}
					HpackSettings state = hpackDecoder.getSettings();
					switch(id) {
						case 1 :
							state.pendingHeaderTableSize = (int)value;
							break;
						case 2 :
							state.pendingEnablePush = (int)value;
							break;
						case 3 :
							state.pendingMaxConcurrentStreams = (int)value;
							break;
						case 4 :
							state.pendingInitialWindowSize = (int)value;
							break;
						case 5 :
							state.maxFrameSize = (int)value;
							break;
						case 6 :
							state.maxHeaderListSize = (int)value;
							break;
					}
				}

			}
		}
	}
}
