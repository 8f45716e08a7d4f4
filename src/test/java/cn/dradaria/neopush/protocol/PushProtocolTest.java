package cn.dradaria.neopush.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.dradaria.neopush.protocol.codec.BasePacket;
import cn.dradaria.neopush.protocol.codec.LengthPrefixedString;
import cn.dradaria.neopush.protocol.codec.PacketFactory;
import cn.dradaria.neopush.protocol.codec.PacketHeader;
import cn.dradaria.neopush.protocol.message.ConnectRequest;
import cn.dradaria.neopush.protocol.message.MessageContent;
import cn.dradaria.neopush.protocol.message.Messages;
import cn.dradaria.neopush.protocol.message.ResultResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/** The push packet codec: headers, strings, and the server packets that the factory reads. */
@RunWith(RobolectricTestRunner.class)
public class PushProtocolTest {

    private static void lps(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes("UTF-8");
        out.writeShort(b.length);
        out.write(b);
    }

    /** A server packet: the 4-byte header (type in bits 2..7, 24-bit length of the body) and the body. */
    private static ByteBuffer packet(int type, byte[] body) {
        ByteBuffer buf = ByteBuffer.allocate(4 + body.length);
        buf.put((byte) (type << 2)).put((byte) (body.length >> 16)).put((byte) (body.length >> 8)).put((byte) body.length);
        buf.put(body);
        return buf;
    }

    private static byte[] publishBody(int count, boolean truncateLast) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(count);
        for (int i = 0; i < count; i++) {
            out.writeByte(2 << 5); // qos 2
            out.writeLong(1000 + i);
            lps(out, "cn.dradaria.neoshare");
            out.writeByte(2);
            lps(out, "title " + i);
            lps(out, "desc");
            lps(out, "{\"k\":\"v\"}");
            out.writeByte(7);
            out.writeByte(1);
            out.writeByte(0);
            out.writeLong(11L);
            out.writeLong(22L);
            out.writeLong(33L);
            lps(out, "{\"targetVersion\":\"1\"}");
        }
        byte[] body = bytes.toByteArray();
        if (truncateLast) {
            byte[] cut = new byte[body.length - 5];
            System.arraycopy(body, 0, cut, 0, cut.length);
            return cut;
        }
        return body;
    }

    @Test
    public void headerCarriesTypeLengthAndEvenParity() throws Exception {
        byte[] bytes = new PacketHeader(5, 20).toBytes();
        PacketHeader read = new PacketHeader(bytes);
        assertEquals(5, read.getType());
        assertEquals(16, read.getLength());
        // type 5 (two bits) and length 16 (one bit): three bits set, so the parity bit is on
        assertEquals(1, bytes[0] & 1);
        assertEquals(0, new PacketHeader(3, 7).toBytes()[0] & 1);
    }

    @Test(expected = NeoPushException.class)
    public void headerWithoutLengthIsRefused() throws Exception {
        new PacketHeader(3).toBytes();
    }

    @Test
    public void lengthPrefixedStrings() throws Exception {
        assertArrayEquals(new byte[] {0, 2, 'a', 'b'}, new LengthPrefixedString("ab").toBytes());
        assertEquals("ab", new LengthPrefixedString(new byte[] {0, 2, 'a', 'b'}).getValue());
        assertArrayEquals(new byte[] {0, 0}, new LengthPrefixedString((String) null).toBytes());
        assertNull(new LengthPrefixedString(new byte[] {0, 0}).getValue());
    }

    @Test
    public void publishIsReadMessageByMessage() throws Exception {
        BasePacket p = PacketFactory.create(packet(7, publishBody(2, false)));
        assertTrue(p instanceof Messages.Publish);
        Messages.Publish publish = (Messages.Publish) p;
        assertEquals(2, publish.getMessageNum());
        MessageContent second = publish.getMessages().get(1);
        assertEquals(1001, second.messageId);
        assertEquals(2, second.flag.qos);
        assertEquals("cn.dradaria.neoshare", second.packageName);
        assertEquals(2, second.type);
        assertEquals("title 1", second.title);
        assertEquals("desc", second.description);
        assertEquals("{\"k\":\"v\"}", second.content);
        assertEquals(7, second.notifyId);
        assertEquals(33L, second.createTime);
        assertEquals("{\"targetVersion\":\"1\"}", second.extra);
    }

    @Test
    public void aPublishedMessagesTypeIsTheTopBitOfItsFlags() throws Exception {
        byte[] body = publishBody(1, false);
        body[1] = (byte) (0x80 | 2 << 5);
        MessageContent message = ((Messages.Publish) PacketFactory.create(packet(7, body))).getMessages().get(0);
        assertEquals(1, message.flag.type);
        assertEquals(2, message.flag.qos);
    }

    @Test
    public void truncatedPublishKeepsOnlyWholeMessages() throws Exception {
        Messages.Publish publish = (Messages.Publish) PacketFactory.create(packet(7, publishBody(2, true)));
        assertEquals(1, publish.getMessageNum());
        assertEquals("title 0", publish.getMessages().get(0).title);
    }

    @Test
    public void connectAckAndUnknownTypes() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        lps(out, "signed");
        ResultResponse ack = (ResultResponse) PacketFactory.create(packet(2, bytes.toByteArray()));
        assertEquals(0, ack.getStatus());
        assertEquals("signed", ack.getText());
        ResultResponse refused = (ResultResponse) PacketFactory.create(packet(2, new byte[] {12}));
        assertEquals(12, refused.getStatus());
        assertNull(refused.getText());
        assertNull(PacketFactory.create(packet(30, new byte[] {0})));
    }

    @Test(expected = NeoPushException.class)
    public void connectRequestWithoutTicketCannotBeWritten() throws Exception {
        new ConnectRequest.Builder().setProtocolVersion(20).setPackageName("cn.dradaria.neoshare")
                .setDeviceId("device").build().execute(new GrowableByteBuffer(64, 64));
    }
}
