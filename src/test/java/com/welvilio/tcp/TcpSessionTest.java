package com.welvilio.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvilio.http.HttpRequest;
import com.welvilio.http2.Http2Record;
import com.welvilio.record.NetRecord;
import com.welvilio.websocket.WebSocketRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

/**
 * The APM agent's byte-stream layer: a connection's bytes, handed to a TcpSession as the socket
 * hook hands them (sent and received pieces in order), parsed into the requests and responses
 * that the network collector pairs and reports.
 */
@RunWith(RobolectricTestRunner.class)
public class TcpSessionTest {
    private static final long START = 1_000_000L;

    private final TcpSession session = new TcpSession(7, 0x0a000002, 40000, 0x0a000001, 80, START);

    @Test
    public void anHttp1ExchangeGivesItsRequestsAndResponses() {
        session.onConnect(START + 300, 0, 0);
        String response = "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello";
        String chunked = "HTTP/1.1 201 Created\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n1a\r\nabcdefghijklmnopqrstuvwxyz\r\n0\r\n\r\n";
        session.onSend(bytes("GET /feed?page=1 HTTP/1.1\r\nHost: api.example:8080\r\nUser-Agent: t\r\n\r\n"), START + 400);
        session.onReceive(bytes(response), START + 900);
        String post = "POST /like HTTP/1.1\r\nHost: api.example:8080\r\nContent-Length: 4\r\n\r\nid=3";
        session.onSend(bytes(post), START + 1000);
        session.onReceive(bytes(chunked), START + 1500);

        assertEquals("api.example:8080", session.getHost());
        HttpRequest get = (HttpRequest) session.getRequests().poll();
        assertEquals("GET", get.getMethod());
        assertEquals("/feed?page=1", get.getUrl());
        assertTrue(get.getHeader().contains("User-Agent: t\r\n"));
        assertEquals(400, get.getStartTimeUs());
        NetRecord first = session.getResponses().poll();
        assertEquals(200, first.getStatusCode());
        assertEquals(response.length(), first.getDataSize());
        assertEquals(900, first.getStartTimeUs());
        HttpRequest like = (HttpRequest) session.getRequests().poll();
        assertEquals("POST", like.getMethod());
        assertEquals(post.length(), like.getDataSize());
        NetRecord second = session.getResponses().poll();
        assertEquals(201, second.getStatusCode());
        assertEquals(chunked.length(), second.getDataSize());
        assertNull(session.getPendingRequest());
        assertNull(session.getLastResponse());
        assertFalse(session.isHttp2());
    }

    @Test
    public void anHttp2ExchangeGivesItsStreamsRequestAndResponseHeaders() {
        // Client: preface, SETTINGS, then a request whose headers are HPACK-coded with Huffman
        // strings (RFC 7541 C.4.1: GET http://www.example.com/), cut in two reads mid-frame.
        byte[] client = concat(bytes("PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n"), frame(4, 0, 0, hex("000100001000")),
                frame(1, 0x5, 1, hex("828684418cf1e3c2e5f23a6ba0ab90f4ff")));
        session.onSend(java.util.Arrays.copyOf(client, 40), START + 100);
        assertTrue(session.isHttp2());
        session.onSend(java.util.Arrays.copyOfRange(client, 40, client.length), START + 110);
        // Server: SETTINGS, its ACK, the response headers (:status 200, content-type text/plain),
        // then the body.
        session.onReceive(concat(frame(4, 0, 0, new byte[0]), frame(4, 1, 0, new byte[0]),
                frame(1, 0x4, 1, concat(hex("885f0a"), bytes("text/plain")))), START + 500);
        assertTrue(session.getResponses().isEmpty());
        session.onReceive(frame(0, 0x1, 1, bytes("hello")), START + 600);

        Http2Record request = (Http2Record) session.getRequests().poll();
        assertEquals("http://www.example.com/", request.getUrl());
        assertTrue(request.getHeader().contains(":method: GET\r\n"));
        Http2Record response = (Http2Record) session.getResponses().poll();
        assertEquals(200, response.getStatusCode());
        assertEquals(200, response.getErrorCode());
        assertTrue(response.getHeader().contains("content-type: text/plain\r\n"));
        assertEquals(500, response.getStartTimeUs());
        assertEquals(600, response.getEndTimeUs());
        assertEquals(9 + 13 + 9 + 5, response.getDataSize());
    }

    @Test
    public void aResponseToHeadHasNoBodyWhateverItsLengthSays() {
        session.onSend(bytes("HEAD /a HTTP/1.1\r\nHost: h\r\n\r\n"), START + 1);
        session.onReceive(bytes("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n"), START + 2);
        session.onSend(bytes("GET /b HTTP/1.1\r\nHost: h\r\n\r\n"), START + 3);
        session.onReceive(bytes("HTTP/1.1 404 Not Found\r\nContent-Length: 2\r\n\r\nno"), START + 4);

        assertEquals(2, session.getResponses().size());
        assertEquals(200, session.getResponses().poll().getStatusCode());
        assertEquals(404, session.getResponses().poll().getStatusCode());
    }

    @Test
    public void aChunkedBodyEndsAfterItsTrailer() {
        String response = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nTrailer: Expires\r\n\r\n4\r\nabcd\r\n0\r\nExpires: never\r\n\r\n";
        session.onSend(bytes("GET / HTTP/1.1\r\nHost: h\r\n\r\n"), START + 1);
        session.onReceive(bytes(response + "HTTP/1.1 204 No Content\r\n\r\n"), START + 2);

        assertEquals(response.length(), session.getResponses().poll().getDataSize());
        assertEquals(204, session.getResponses().poll().getStatusCode());
    }

    @Test
    public void anIncompleteMessageIsKeptUntilTheRestComes() {
        session.onSend(bytes("GET /x HTTP/1.1\r\nHo"), START + 1);
        assertNotNull(session.getPendingRequest());
        assertTrue(session.getRequests().isEmpty());
        session.onSend(bytes("st: h\r\n\r\n"), START + 2);
        assertEquals("/x", ((HttpRequest) session.getRequests().peek()).getUrl());
        assertEquals("h", session.getHost());

        session.onReceive(bytes("HTTP/1.1 404 Not Fo"), START + 3);
        session.onReceive(bytes("und\r\nContent-Length: 4\r\n\r\nab"), START + 4);
        assertTrue(session.getResponses().isEmpty());
        assertNotNull(session.getLastResponse());
        session.onReceive(bytes("cd"), START + 5);
        NetRecord response = session.getResponses().poll();
        assertEquals(404, response.getStatusCode());
        assertTrue(response.getHeader().startsWith("HTTP/1.1 404 Not Found\r\nContent-Length: 4\r\n"));
        assertEquals(2, response.getDurationUs());
    }

    @Test
    public void http2HeaderBlocksGoOnInContinuationsAndShareTheTable() {
        session.onSend(bytes("PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n"), START + 1);
        // Stream 1's block cut into HEADERS and CONTINUATION; stream 3's block (RFC 7541 C.4.2)
        // names the authority by the dynamic table entry that stream 1's block added.
        byte[] block = hex("828684418cf1e3c2e5f23a6ba0ab90f4ff");
        session.onSend(concat(frame(1, 0, 1, java.util.Arrays.copyOf(block, 6)),
                frame(9, 0x4, 1, java.util.Arrays.copyOfRange(block, 6, block.length)),
                frame(1, 0x5, 3, hex("828684be5886a8eb10649cbf"))), START + 2);
        // The server answers stream 3 and resets stream 1 (CANCEL, code 8).
        session.onReceive(concat(frame(1, 0x5, 3, hex("88")), frame(3, 0, 1, hex("00000008"))), START + 3);

        Http2Record third = (Http2Record) session.getRequests().poll();
        assertEquals("http://www.example.com/", third.getUrl());
        assertTrue(third.getHeader().contains("cache-control: no-cache\r\n"));
        assertEquals(200, ((Http2Record) session.getResponses().poll()).getErrorCode());
        Http2Record first = (Http2Record) session.getRequests().poll();
        assertEquals("http://www.example.com/", first.getUrl());
        assertEquals(8, ((Http2Record) session.getResponses().poll()).getErrorCode());
    }

    @Test
    public void aWebSocketUpgradeGivesItsFramesAsRecords() {
        session.onSend(bytes("GET /chat HTTP/1.1\r\nHost: h\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n"), START + 1);
        session.onReceive(bytes("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n"), START + 2);
        // The client's frames are masked; the server's text frame comes in two reads, then it closes
        // with 1001 (going away).
        session.onSend(hex("818400000000" + "68692121"), START + 3);
        session.onReceive(hex("8105" + "68656c"), START + 4);
        session.onReceive(concat(bytes("lo"), hex("880203e9")), START + 5);

        assertTrue(session.isWebSocket());
        session.getRequests().poll();
        session.getResponses().poll();
        NetRecord sent = session.getRequests().poll();
        assertEquals(2, sent.getType());
        assertEquals(10, sent.getDataSize());
        NetRecord text = session.getResponses().poll();
        assertEquals(4, text.getStartTimeUs());
        assertEquals(5, text.getEndTimeUs());
        assertFalse(((WebSocketRecord) text).getFrame().isControl());
        assertEquals(1001, session.getResponses().poll().getStatusCode());
    }

    @Test
    public void aWebSocketFrameInTheUpgradesReadIsKept() {
        session.onSend(bytes("GET /chat HTTP/1.1\r\nHost: h\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n"), START + 1);
        session.onReceive(concat(bytes("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n"),
                hex("8102" + "6869")), START + 2);

        assertEquals(101, session.getResponses().poll().getStatusCode());
        NetRecord text = session.getResponses().poll();
        assertNotNull(text);
        assertEquals(4, text.getDataSize());
    }

    private static byte[] frame(int type, int flags, int streamId, byte[] payload) {
        return concat(new byte[] {(byte) (payload.length >> 16), (byte) (payload.length >> 8), (byte) payload.length,
                (byte) type, (byte) flags, (byte) (streamId >> 24), (byte) (streamId >> 16), (byte) (streamId >> 8),
                (byte) streamId}, payload);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.write(part, 0, part.length);
        return out.toByteArray();
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
