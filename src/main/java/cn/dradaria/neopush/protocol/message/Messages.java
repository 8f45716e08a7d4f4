/*
 * Holds three fixed-layout commands and two reply parsers. ClickBatch (code 8), IdTimeMessage
 * (code 11) and MessageAck (code 9) create their header with a precomputed length in the
 * constructor and leave validate empty, so execute only writes bytes. TimestampResponse reads a
 * status byte and an 8-byte value. Publish walks a variable-length list of message records,
 * bounds-checking each field before reading it and turning every complete record into a
 * MessageContent.
 */
package cn.dradaria.neopush.protocol.message;

import cn.dradaria.neopush.protocol.GrowableByteBuffer;
import cn.dradaria.neopush.protocol.NeoPushException;
import cn.dradaria.neopush.protocol.codec.BasePacket;
import cn.dradaria.neopush.protocol.codec.FixedHeaderFlags;
import cn.dradaria.neopush.protocol.codec.LengthPrefixedString;
import cn.dradaria.neopush.protocol.codec.PacketHeader;
import cn.dradaria.neopush.protocol.codec.PushCommand;
import cn.dradaria.neopush.protocol.codec2.ByteArrayUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class Messages {

    public static class ClickBatch extends PushCommand {
        private int flag;
        private int count;
        private long[] ids;
        private String[] payloads;

        public ClickBatch(int flag, int count, long[] ids, String[] payloads) {
            this.flag = flag;
            this.count = count;
            this.ids = ids;
            this.payloads = payloads;
            int basicLength = 6;
            // Counts 8 bytes per id plus 6 fixed, so count 3 gives 30. payloads are not written.
            // count must not exceed ids.length, or the loop in execute reads past the array.
            int length = count * 8 + basicLength;
            header = new PacketHeader(8, length);
        }

        public long[] getIds() {
            return ids;
        }

        public int getFlag() {
            return flag;
        }

        public int getCount() {
            return count;
        }

        public String[] getPayloads() {
            return payloads;
        }

        @Override
        public void execute(GrowableByteBuffer out) throws IOException, NeoPushException {
            out.clear2();
            out.write(header.toBytes());
            out.writeByte(flag);
            // The count byte tells the reader how many 8-byte ids follow.
            out.writeByte(count);
            for (int i = 0; i < count; i++) {
                out.writeLong(ids[i]);
            }
            out.flip2();
        }

        @Override
        protected void validate() throws UnsupportedEncodingException, NeoPushException {
        }
    }

    public static class IdTimeMessage extends PushCommand {
        private int code;
        private long timestamp;

        public IdTimeMessage(int code, long timestamp) {
            this.code = code;
            this.timestamp = timestamp;
            // Same split as MessageAck's 4 + 9: a code byte and an 8-byte timestamp after the
            // fixed part.
            int length = 13;
            header = new PacketHeader(11, length);
        }

        public int getCode() {
            return code;
        }

        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public void execute(GrowableByteBuffer out) throws IOException, NeoPushException {
            out.clear2();
            out.write(header.toBytes());
            out.writeByte(code);
            out.writeLong(timestamp);
            out.flip2();
        }

        @Override
        protected void validate() throws UnsupportedEncodingException, NeoPushException {

        }
    }

    public static class MessageAck extends PushCommand {
        private int code;
        private long timestamp;
        private String name;

        public MessageAck(int code, long timestamp, String name) {
            this.code = code;
            this.timestamp = timestamp;
            this.name = name;
            // The 9 is the code byte plus the 8-byte timestamp. name is not sent and is kept only
            // for getPackageName.
            int length = 4 + 9;
            header = new PacketHeader(9, length);
        }

        public int getReturnCode() {
            return code;
        }

        /**
         * Returns the long passed in as timestamp, which is also the value execute sends after the
         * code byte.
         */
        public long getMessageId() {
            return timestamp;
        }

        public String getPackageName() {
            return name;
        }

        @Override
        public void execute(GrowableByteBuffer out) throws IOException, NeoPushException {
            out.clear2();
            out.write(header.toBytes());
            out.writeByte(code);
            out.writeLong(timestamp);
            out.flip2();
        }

        @Override
        protected void validate() throws UnsupportedEncodingException, NeoPushException {

        }
    }

    public static class TimestampResponse extends BasePacket {
        private int returnCode;
        private long timestamp;

        public TimestampResponse(ByteBuffer buf) {
            super(buf);
        }

        @Override
        public void parseBody() {
            returnCode = buffer.get(4);
            // Absolute read of the 8 bytes right after the status byte, in the buffer's byte
            // order.
            timestamp = buffer.getLong(5);
        }

        public long getTimestamp() {
            return timestamp;
        }
    }


    /**
     * Decodes a batch of message records. After parseBody, messages holds every record that fit in
     * the buffer, and messageNum equals its size.
     */
    public static class Publish extends BasePacket {
        // 一次发了多少条
        private int messageNum;
        // 消息放在array中
        private ArrayList<MessageContent> messages;

        @Override
        public String toString() {
            return "Publish{" +
                    "messageNum=" + messageNum;
        }

        public Publish(ByteBuffer buf) {
            super(buf);
        }

        @Override
        public void parseBody() {
            // 获取消息数
            int position = 5;
            // The count byte is read unsigned, 0 to 255. A buffer too short to reach offset 4
            // yields 0 messages.
            messageNum = available(4, 1) ? (0xff & buffer.get(4)) : 0;
            messages = new ArrayList<>(messageNum);
            // 遍历并封存消息到新对象
            for (int i = 0; i < messageNum; i++) {
                // Each check covers the current field plus the next length prefix, so that prefix
                // can be read without passing the limit. This first check covers the flag byte,
                // the 8-byte id and the package name's 2-byte length.
                if (!available(position, 1 + 8 + 2)) {
                    break;
                }
                MessageContent mc = new MessageContent();
                mc.flag = new FixedHeaderFlags(buffer.get(position++));
                // Absolute getLong leaves the buffer's own position alone; the local position
                // variable does the tracking.
                mc.messageId = buffer.getLong(position);
                // 移动标记
                position += 8;

                // package name
                // 获取长度 (2 byte)
                int pnLength = ((0xff00 & (buffer.get(position) << 8)) +
                        (0xff & buffer.get(position + 1)));
                // Covers the package name bytes, the type byte and the title's length prefix.
                if (!available(position, 2 + pnLength + 1 + 2)) {
                    break;
                }
                // 转码
                LengthPrefixedString packageName = new LengthPrefixedString(
                        ByteArrayUtils.copyRangeFromBuffer(buffer, position, position + 2 + pnLength - 1));
                mc.packageName = packageName.getValue();
                // 移动标记
                position += 2 + pnLength;
                // 获取类型(1byte)
                mc.type = 0xff & buffer.get(position++);

                // title
                // 获取长度
                int titleLength = ((0xff00 & (buffer.get(position) << 8)) +
                        (0xff & buffer.get(position + 1)));
                // Covers the title bytes and the description's length prefix; the next check
                // covers the description and the content prefix the same way.
                if (!available(position, 2 + titleLength + 2)) {
                    break;
                }
                // 转码
                LengthPrefixedString title = new LengthPrefixedString(
                        ByteArrayUtils.copyRangeFromBuffer(buffer, position, position + 2 + titleLength - 1));
                mc.title = title.getValue();
                // 移动标记
                position += 2 + titleLength;

                // desc
                // 获取长度
                int descLength = ((0xff00 & (buffer.get(position) << 8)) +
                        (0xff & buffer.get(position + 1)));
                if (!available(position, 2 + descLength + 2)) {
                    break;
                }
                // 转码
                LengthPrefixedString desc = new LengthPrefixedString(
                        ByteArrayUtils.copyRangeFromBuffer(buffer, position, position + 2 + descLength - 1));
                mc.description = desc.getValue();
                // 移动标记
                position += 2 + descLength;

                // content
                // 获取长度
                int contentLength = ((0xff00 & (buffer.get(position) << 8)) +
                        (0xff & buffer.get(position + 1)));
                // Covers the content bytes, the notifyId, notifyType and trigger bytes, the three
                // 8-byte times and the extra's prefix. With empty content that is 2 + 0 + 3 + 24 +
                // 2 = 31 bytes.
                if (!available(position, 2 + contentLength + 3 + 8 * 3 + 2)) {
                    break;
                }
                // 转码
                LengthPrefixedString content = new LengthPrefixedString(
                        ByteArrayUtils.copyRangeFromBuffer(buffer, position, position + 2 + contentLength - 1));
                mc.content = content.getValue();
                // 移动标记
                position += 2 + contentLength;
                // notifyId
                mc.notifyId = buffer.get(position++);
                // notifyType
                mc.notifyType = buffer.get(position++);

                // 触发类型
                mc.trigger = buffer.get(position++);

                // 开始时间
                mc.startTime = buffer.getLong(position);
                position += 8;

                // 结束时间
                mc.endTime = buffer.getLong(position);
                position += 8;
                // 创建时间
                mc.createTime = buffer.getLong(position);

                position += 8;
                // extra
                // 获取长度
                int extraLength = ((0xff00 & (buffer.get(position) << 8)) +
                        (0xff & buffer.get(position + 1)));
                // The last field has no following prefix, so only its own bytes are checked.
                if (!available(position, 2 + extraLength)) {
                    break;
                }
                LengthPrefixedString extra = new LengthPrefixedString(
                        ByteArrayUtils.copyRangeFromBuffer(buffer, position, position + 2 + extraLength - 1));
                mc.extra = extra.getValue();
                // 移动标记
                position += 2 + extraLength;
                messages.add(mc);
            }
            // A record cut short ends the loop, and messageNum becomes the number of records
            // actually parsed: a count byte of 3 with only two whole records leaves 2.
            messageNum = messages.size();
        }

        private boolean available(int position, int size) {
            // Compares against limit rather than remaining because every read here uses an
            // absolute index.
            return position >= 0 && size >= 0 && position + size <= buffer.limit();
        }

        public ArrayList<MessageContent> getMessages() {
            return messages;
        }

        public int getMessageNum() {
            return messageNum;
        }
    }
}
