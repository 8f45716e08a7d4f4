/*
 * Builds the registration and device-info packets a client sends, and decodes the server's replies
 * to them. Each request stores its fields and calls validate from its constructor to total the
 * packet size into its PacketHeader. Later, execute writes the header and then the fields into a
 * GrowableByteBuffer, so the bytes execute writes must match the sizes validate counted. Each
 * response wraps a received ByteBuffer and reads fields at fixed offsets from 4 onward with
 * absolute get calls, so parseBody leaves the buffer's position alone.
 */
package cn.dradaria.neopush.protocol.message;

import android.text.TextUtils;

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
import java.util.List;

public class RegistrationMessages {

  /**
   * Request whose header is built with 18. The body is one deviceType byte followed by appId,
   * pushToken and packageName as length-prefixed strings.
   */
  public static class RegisterRequest extends PushCommand {

    private String appId;
    private String pushToken;
    private String packageName;
    private int deviceType;
    /**
     * Total size computed by validate; it is used only to set the header length.
     */
    private int length;

    public RegisterRequest(int deviceType, String appId, String pushToken, String packageName) {
      this.deviceType = deviceType;
      this.appId = appId;
      this.pushToken = pushToken;
      this.packageName = packageName;
      header = new PacketHeader(18);
      try {
        // validate catches every Exception itself, so these handlers never see its failures. A
        // null pushToken or packageName is printed and leaves header.setLength uncalled, yet the
        // object is still built.
        validate();
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      } catch (NeoPushException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void execute(GrowableByteBuffer out) throws IOException, NeoPushException {
      // Every request here writes between clear2 and flip2, so out holds just this one packet.
      out.clear2();
      out.write(header.toBytes());
      out.writeByte(deviceType);
      out.write(new LengthPrefixedString(appId).toBytes());
      out.write(new LengthPrefixedString(pushToken).toBytes());
      out.write(new LengthPrefixedString(packageName).toBytes());
      out.flip2();
    }

    @Override
    protected void validate() throws UnsupportedEncodingException, NeoPushException {
      try {
        // The 8 covers the header and two string prefixes; the 1 is deviceType's byte, and appId
        // is counted through toBytes(), so its prefix is included.
        length =
            pushToken.getBytes("UTF-8").length + 8 + packageName.getBytes("UTF-8").length
                + 1 + new LengthPrefixedString(appId).toBytes().length;
        header.setLength(length);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Reply laid out as a status byte at offset 4, a type byte at 5, a two-byte length at 6 and the
   * message text after it.
   */
  public static class RegisterResponse extends BasePacket {

    private int status;
    private int resultType;
    private String message;

    public RegisterResponse(ByteBuffer buffer) {
      super(buffer);
    }

    @Override
    public void parseBody() {
      int pos = 4;
      // Plain get sign-extends, so byte values 128 to 255 come back negative, unlike the masked
      // status in SetDeviceResponse.
      status = buffer.get(pos++);
      resultType = buffer.get(pos++);
      // two-byte big-endian length of the message string
      int len = ((buffer.get(pos++) & 0xFF) << 8) + (buffer.get(pos) & 0xFF);
      // The copy runs from offset 6 through len + 7, which is the two prefix bytes plus len bytes
      // of text. For len 5 that is offsets 6 to 12, seven bytes, and LengthPrefixedString decodes
      // them again from its own prefix.
      message =
          new LengthPrefixedString(
              ByteArrayUtils.copyRangeFromBuffer(
                  buffer,
                  6,
                  len + 8 - 1)).getValue();
    }

    public int getStatus() {
      return status;
    }

    public String getMessage() {
      return message;
    }
  }

  /**
   * Request whose header is built with 5. The body is the userId as a long, then romUi, make,
   * model, a counted IMEI list, an optional MEID and romVersion.
   */
  public static class SetDeviceRequest extends PushCommand {

    private String romUi;
    private long userId;
    private String make;
    private String model;
    private int imeiSize;
    private List<String> imeis;
    private String meid;
    private int meidSize;
    private String romVersion;
    /**
     * The starting value 16 survives only if validate throws before it assigns; the constructor
     * then sets the header length to 16.
     */
    private int length = 8 + 8;

    public SetDeviceRequest(String romUi, long userId, String make, String model,
        List<String> imeis, String meid, String romVersion) {
      header = new PacketHeader(5);
      this.romUi = romUi;
      this.userId = userId;
      this.make = make;
      this.model = model;
      this.imeis = imeis;
      // size() runs outside the try block, so a null imeis list throws NullPointerException out of
      // the constructor.
      this.imeiSize = imeis.size();
      this.meid = meid;
      // A null or empty meid gives 0, so execute writes a zero count and no string; any other meid
      // gives a count of 1.
      this.meidSize = TextUtils.isEmpty(meid) ? 0 : 1;
      this.romVersion = romVersion;
      try {
        validate();
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      } catch (NeoPushException e) {
        e.printStackTrace();
      }

      // This runs here because this validate only computes length and, unlike RegisterRequest's,
      // does not set it.
      header.setLength(length);
    }

    @Override
    public void execute(GrowableByteBuffer out) throws IOException, NeoPushException {
      out.clear2();
      out.write(header.toBytes());
      out.writeLong(userId);
      out.write(new LengthPrefixedString(romUi).toBytes());
      out.write(new LengthPrefixedString(make).toBytes());
      out.write(new LengthPrefixedString(model).toBytes());
      // The IMEI count byte and the MEID count byte below are the two single bytes that validate
      // adds with length++.
      out.writeByte(imeiSize);
      for (String s : imeis) {
        out.write(new LengthPrefixedString(s).toBytes());
      }
      out.writeByte(meidSize);
      if (meidSize > 0) {
        out.write(new LengthPrefixedString(meid).toBytes());
      }
      out.write(new LengthPrefixedString(romVersion).toBytes());
      out.flip2();
    }

    @Override
    protected void validate() throws UnsupportedEncodingException, NeoPushException {
      // The 4 covers the header and the 8 userId. Each length-prefixed string is counted through
      // toBytes(), so its prefix is included.
      length = 4 +
          new LengthPrefixedString(romUi).toBytes().length + 8 + new LengthPrefixedString(make)
              .toBytes().length + new LengthPrefixedString(model).toBytes().length
              + new LengthPrefixedString(romVersion).toBytes().length;
      length++;
      for (String s : imeis) {
        length += new LengthPrefixedString(s).toBytes().length;
      }
      length++;
      // This uses the same emptiness test as meidSize, so the bytes counted match what execute
      // writes.
      if (!TextUtils.isEmpty(meid)) {
        length += new LengthPrefixedString(meid).toBytes().length;
      }
    }

    @Override
    public String toString() {
      return "SetDevice{"
          + "romUi='"
          + romUi
          + '\''
          + ", userId="
          + userId
          + ", length="
          + length
          + ", make='"
          + make
          + '\''
          + ", model='"
          + model
          + '\''
          + ", imeiSize="
          + imeiSize
          + ", imeis="
          + imeis
          + ", meid='"
          + meid
          + '\''
          + ", meidSize="
          + meidSize
          + ", romVersion='"
          + romVersion
          + '\''
          + '}';
    }
  }

  /**
   * Reply holding one status byte at offset 4, masked to the range 0 to 255.
   */
  public static class SetDeviceResponse extends BasePacket {

    private int status;

    public SetDeviceResponse(ByteBuffer buffer) {
      super(buffer);
    }

    @Override
    public void parseBody() {
      int pos = 4;
      status = buffer.get(pos) & 0xFF;
    }

    public int getStatus() {
      return status;
    }
  }
}
