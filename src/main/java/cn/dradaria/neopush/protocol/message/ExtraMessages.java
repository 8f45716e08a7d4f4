/*
 * Groups two reply parsers and two outgoing commands. UnsubAckPacket and TextResponse decode the
 * same body layout: a status byte at offset 4 and then a length-prefixed string starting at offset
 * 5. NotifyRequest (code 20) and RegisterRequest (code 22) compute their length in validate during
 * construction and store it in the header. They run validate again at the start of execute, so a
 * missing required field throws before anything is written.
 */
package cn.dradaria.neopush.protocol.message;

import cn.dradaria.neopush.protocol.GrowableByteBuffer;
import cn.dradaria.neopush.protocol.NeoPushException;
import cn.dradaria.neopush.protocol.codec.BasePacket;
import cn.dradaria.neopush.protocol.codec.LengthPrefixedString;
import cn.dradaria.neopush.protocol.codec.PacketHeader;
import cn.dradaria.neopush.protocol.codec.PushCommand;
import cn.dradaria.neopush.protocol.codec2.ByteArrayUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class ExtraMessages {

    /**
     * Decodes code and text with the same layout as TextResponse and ActiveResponse.
     */
    public static class UnsubAckPacket extends BasePacket {
        private int code;

        private String text;

        public UnsubAckPacket(ByteBuffer buf) {
            super(buf);
        }

        @Override
        public void parseBody() {
            code = buffer.get(4);
            // Reads the big-endian length from bytes 5 and 6. The copy starts at 5, so the bytes
            // given to LengthPrefixedString begin with that two-byte prefix and end at the
            // string's last byte.
            int length = (0xff00 & (buffer.get(5) << 8)) + (0xff & buffer.get(6));
            LengthPrefixedString response = new LengthPrefixedString(ByteArrayUtils.copyRangeFromBuffer(buffer,
                    5, 7 + length - 1));
            text = response.getValue();
        }

        public int getCode() {
            return code;
        }

        public String getText() {
            return text;
        }
    }


    /**
     * Same decoding as UnsubAckPacket; code is the signed byte at offset 4, and text comes from
     * the string after it.
     */
    public static class TextResponse extends BasePacket {
        private int code;
        private String text;

        public TextResponse(ByteBuffer buf) {
            super(buf);
        }

        @Override
        public void parseBody() {

            code = buffer.get(4);
            int length = (0xff00 & (buffer.get(5) << 8)) + (0xff & buffer.get(6));
            LengthPrefixedString response = new LengthPrefixedString(ByteArrayUtils.copyRangeFromBuffer(buffer,
                    5, 7 + length - 1));
            text = response.getValue();
        }

        public int getCode() {
            return code;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Sends packageName, content, ticket and title, in that order, as length-prefixed strings.
     * extra and apiKey are only stored for their getters.
     */
    public static class NotifyRequest extends PushCommand {

        private int length = 12;

        private String packageName;

        private String ticket;

        private String content;

        private String title;

        private String extra;

        private String apiKey;

        public NotifyRequest(String packageName, String ticket, String title, String content, String
                extra, String apiKey) {

            this.packageName = packageName;
            this.ticket = ticket;
            this.content = content;
            this.title = title;
            this.extra = extra;
            this.apiKey = apiKey;

            header = new PacketHeader(20);
            try {
                validate();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (NeoPushException e) {
                e.printStackTrace();
            }
            // If validate threw, the exception was printed and length keeps its starting value of
            // 12.
            header.setLength(length);
        }

        @Override
        public void execute(GrowableByteBuffer out) throws IOException, NeoPushException {
            // Throws on a null packageName before the buffer is touched. It updates only the
            // length field; the header keeps the value set in the constructor.
            validate();
            out.clear2();
            out.write(header.toBytes());
            out.write(new LengthPrefixedString(packageName).toBytes());
            out.write(new LengthPrefixedString(content).toBytes());
            out.write(new LengthPrefixedString(ticket).toBytes());
            out.write(new LengthPrefixedString(title).toBytes());
            out.flip2();
        }


        @Override
        protected void validate() throws UnsupportedEncodingException, NeoPushException {
            if (packageName == null) {
                throw new NeoPushException("package name can not be null");
            }
            // A null ticket, content or title counts as 0 bytes. Example: packageName 5 bytes,
            // ticket 4, content 10 and title null give 12 + 5 + 4 + 10 + 0 = 31.
            length = 4 * 3 + packageName.getBytes("UTF-8").length + (ticket == null ? 0 : ticket
                    .getBytes("UTF-8").length) +
                    (content == null ? 0 : content.getBytes("UTF-8").length) + (title == null ? 0 :
                    title.getBytes("UTF-8").length);
        }

        public String getPackageName() {
            return packageName;
        }

        public String getContent() {
            return content;
        }

        public String getExtra() {
            return extra;
        }

        public String getApiKey() {
            return apiKey;
        }
    }

    /**
     * Sends packageName and then regId as length-prefixed strings under header code 22. The length
     * is set in the constructor from validate.
     */
    public static class RegisterRequest extends PushCommand {

        private int length = 8;

        private String packageName;

        private String regId;

        public RegisterRequest(String packageName, String regId) {
            this.packageName = packageName;
            this.regId = regId;

            header = new PacketHeader(22);
            try {
                validate();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (NeoPushException e) {
                e.printStackTrace();
            }
            // If validate threw on a null regId, the exception was printed and the header gets the
            // starting length of 8.
            header.setLength(length);
        }

        @Override
        public void execute(GrowableByteBuffer out) throws IOException, NeoPushException {
            validate();
            out.clear2();
            out.write(header.toBytes());
            out.write(new LengthPrefixedString(packageName).toBytes());
            out.write(new LengthPrefixedString(regId).toBytes());
            out.flip2();
        }


        @Override
        protected void validate() throws UnsupportedEncodingException, NeoPushException {
            if (regId == null) {
                throw new NeoPushException("regId  can not be null");
            }
            // Example: a 12-byte regId and a 7-byte packageName give 8 + 12 + 7 = 27.
            length = 4 * 2 + regId.getBytes("UTF-8").length + packageName.getBytes("UTF-8").length;
        }
    }

}
