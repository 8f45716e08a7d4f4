/*
 * Builds the service, subscribe and unsubscribe requests and decodes the service, subscribe and
 * acknowledgement replies. Each request computes its size in validate, called from the
 * constructor, and stores it in its PacketHeader. Its execute writes the header followed by
 * length-prefixed strings into a GrowableByteBuffer between clear2 and flip2. Each response reads
 * a status byte at offset 4, then follows two-byte big-endian lengths to each string, copying
 * prefix and text together so LengthPrefixedString can decode them.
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

public class SubscriptionMessages {

  /**
   * Request whose header is built with 12; the body is appId followed by token.
   */
  public static class ServiceRequest extends PushCommand {

    private String appId;
    private String token;
    /**
     * validate replaces this value; 8 remains only if validate throws.
     */
    private int length = 8;

    public ServiceRequest(String appId, String token) {
      this.appId = appId;
      this.token = token;
      header = new PacketHeader(12);
      try {
        // This validate has no catch of its own, so a null appId or token throws
        // NullPointerException out of the constructor, while UnsupportedEncodingException is only
        // printed.
        validate();
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      } catch (NeoPushException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void execute(GrowableByteBuffer out) throws IOException, NeoPushException {
      out.clear2();
      out.write(header.toBytes());
      out.write(new LengthPrefixedString(appId).toBytes());
      out.write(new LengthPrefixedString(token).toBytes());
      out.flip2();
    }

    @Override
    protected void validate() throws UnsupportedEncodingException, NeoPushException {
      // 8 is the fixed allowance for the header and two string prefixes, the same figure
      // RegisterRequest uses; the variable part is each string's UTF-8 size.
      length = token.getBytes("UTF-8").length + 8 + appId.getBytes("UTF-8").length;
      header.setLength(length);
    }
  }

  /**
   * Reply laid out as a status byte at offset 4, then a topic string at 5 and a payload string
   * right after it, each with a two-byte length prefix.
   */
  public static class ServiceResponse extends BasePacket {

    private int status;
    private String payload;
    private String topic;

    public ServiceResponse(ByteBuffer buffer) {
      super(buffer);
    }

    @Override
    public void parseBody() {
      // each string is preceded by a two-byte big-endian length
      int topicSize, payloadSize, index = 4;
      // This byte is not masked, so values above 127 read as negative.
      status = buffer.get(index++);
      topicSize = ((buffer.get(index++) & 0xFF) << 8) + (buffer.get(index++) & 0xFF);
      // The topic's prefix and text span offsets 5 through topicSize + 6; with topicSize 3 that is
      // 5 to 9.
      topic = new LengthPrefixedString(ByteArrayUtils
          .copyRangeFromBuffer(buffer, 5, 5 + topicSize + 2 - 1)).getValue();
      // Jumps past the topic to the payload's length field; with topicSize 3, index becomes 10.
      index = topicSize + 5 + 2;
      payloadSize = ((buffer.get(index++) & 0xFF) << 8) + (buffer.get(index++) & 0xFF);
      // The payload spans topicSize + 7 through topicSize + payloadSize + 8; with topicSize 3 and
      // payloadSize 4 that is offsets 10 to 15, six bytes.
      payload = new LengthPrefixedString(ByteArrayUtils
          .copyRangeFromBuffer(buffer, 5 + topicSize + 2, 5 + topicSize + 2 + payloadSize + 2 - 1))
          .getValue();
    }

    public int getStatus() {
      return status;
    }

    public String getPayload() {
      return payload;
    }

    public String getTopic() {
      return topic;
    }
  }

  /**
   * Request whose header is built with 14. The body is a requestId byte, then packageName, regId
   * and topics as length-prefixed strings.
   */
  public static class SubscribeRequest extends PushCommand {

    private String regId;
    private String topics;
    private int requestId;
    private String packageName;
    /**
     * 11 is the fixed part: the header, the requestId byte and three string prefixes. validate
     * adds each string's UTF-8 size to it.
     */
    private int length = 11;

    public SubscribeRequest(int requestId, String packageName, String regId, String topics) {
      this.regId = regId;
      this.topics = topics;
      this.requestId = requestId;
      this.packageName = packageName;
      header = new PacketHeader(14);
      try {
        // As in ServiceRequest, a null string throws NullPointerException from validate and out of
        // the constructor.
        validate();
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      } catch (NeoPushException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void execute(GrowableByteBuffer out) throws IOException, NeoPushException {
      out.clear2();
      out.write(header.toBytes());
      out.writeByte(requestId);
      out.write(new LengthPrefixedString(packageName).toBytes());
      out.write(new LengthPrefixedString(regId).toBytes());
      out.write(new LengthPrefixedString(topics).toBytes());
      out.flip2();
    }

    @Override
    protected void validate() throws UnsupportedEncodingException, NeoPushException {
      length =
          11 + regId.getBytes("UTF-8").length + topics.getBytes("UTF-8").length
              + packageName.getBytes("UTF-8").length;
      header.setLength(length);
    }

    @Override
    public String toString() {
      return "SubScribe{"
          + "regId='"
          + regId
          + '\''
          + ", topics='"
          + topics
          + '\''
          + ", requestId="
          + requestId
          + ", packageName='"
          + packageName
          + '\''
          + ", length="
          + length
          + '}';
    }
  }

  /**
   * Same layout and size rule as SubscribeRequest; only the header is built with 16 instead.
   */
  public static class UnsubscribeRequest extends PushCommand {

    private String regId;
    private String topics;
    private int requestId;
    private String packageName;
    private int length = 11;

    public UnsubscribeRequest(int requestId, String packageName, String regId, String topics) {
      this.regId = regId;
      this.topics = topics;
      this.requestId = requestId;
      this.packageName = packageName;
      header = new PacketHeader(16);
      try {
        validate();
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      } catch (NeoPushException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void execute(GrowableByteBuffer out) throws IOException, NeoPushException {
      out.clear2();
      out.write(header.toBytes());
      out.writeByte(requestId);
      out.write(new LengthPrefixedString(packageName).toBytes());
      out.write(new LengthPrefixedString(regId).toBytes());
      out.write(new LengthPrefixedString(topics).toBytes());
      out.flip2();
    }

    @Override
    protected void validate() throws UnsupportedEncodingException, NeoPushException {
      length =
          11 + regId.getBytes("UTF-8").length + topics.getBytes("UTF-8").length
              + packageName.getBytes("UTF-8").length;
      header.setLength(length);
    }
  }

  /**
   * Reply laid out as a status byte at 4, a type byte at 5, then regId and topic strings with
   * two-byte length prefixes.
   */
  public static class SubscribeResponse extends BasePacket {

    private int status;
    private int type;
    private String regId;
    private String topic;

    public SubscribeResponse(ByteBuffer buffer) {
      super(buffer);
    }

    @Override
    public void parseBody() {
      int regIdSize, topicSize, index = 4;

      status = buffer.get(index++);
      type = buffer.get(index++);
      // Shifting first and then masking with 0xFF00 gives the same unsigned high byte as masking
      // first, which is how the topic length is read below.
      regIdSize = ((buffer.get(index++) << 8) & 0xFF00) + (buffer.get(index++) & 0xFF);
      regId = new LengthPrefixedString(ByteArrayUtils
          .copyRangeFromBuffer(buffer, 6, 6 + regIdSize + 2 - 1)).getValue();
      // Moves past regId's prefix and text; with regIdSize 4, index becomes 12, where topic's
      // length field starts.
      index = 6 + regIdSize + 2;
      topicSize = ((buffer.get(index++) & 0xFF) << 8) + (buffer.get(index++) & 0xFF);
      // The topic spans regIdSize + 8 through regIdSize + topicSize + 9; with regIdSize 4 and
      // topicSize 3 that is offsets 12 to 16.
      topic = new LengthPrefixedString(ByteArrayUtils
          .copyRangeFromBuffer(buffer, 6 + regIdSize + 2, 6 + regIdSize + 2 + topicSize + 2 - 1))
          .getValue();
    }

    public int getStatus() {
      return status;
    }

    public String getRegId() {
      return regId;
    }
  }

  /**
   * Same layout as RegisterResponse: a status byte, a type byte, a two-byte length at offset 6,
   * then the message text.
   */
  public static class AckResponse extends BasePacket {

    private int status;
    private int type;
    private String message;

    public AckResponse(ByteBuffer buffer) {
      super(buffer);
    }

    @Override
    public void parseBody() {
      int index = 4;
      status = buffer.get(index++);
      type = buffer.get(index++);
      // Both bytes are masked to unsigned, so the length falls between 0 and 65535.
      int len = (buffer.get(index++) << 8 & 0xFF00) + (buffer.get(index) & 0xFF);
      message = new LengthPrefixedString(ByteArrayUtils
          .copyRangeFromBuffer(buffer, 6, len + 8 - 1)).getValue();
    }

    public int getStatus() {
      return status;
    }

    public String getMessage() {
      return message;
    }
  }
}
