/*
 * Builds the outgoing command with header code 24, which carries a package name and a regId as two
 * length-prefixed strings. Each constructor stores the fields, creates the header and then calls
 * validate. validate sets the header length from the strings' UTF-8 sizes and logs the values.
 * execute later writes the header and then the two strings. Ticket and deviceId are stored only by
 * the four-argument constructor and are read back through getters; they are not written to the
 * packet.
 */
package cn.dradaria.neopush.protocol.message;

import cn.dradaria.neopush.commons.PushLog;
import cn.dradaria.neopush.protocol.GrowableByteBuffer;
import cn.dradaria.neopush.protocol.NeoPushException;
import cn.dradaria.neopush.protocol.codec.LengthPrefixedString;
import cn.dradaria.neopush.protocol.codec.PacketHeader;
import cn.dradaria.neopush.protocol.codec.PushCommand;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class ActiveRequest extends PushCommand {

    /**
     * Starts at the fixed byte count outside the two strings and is recomputed by validate on
     * every call.
     */
    private int length = 8;

    private String packageName;

    private String regId;

    private String ticket;

    private String deviceId;

    public ActiveRequest(String packageName, String regId) {

        this.packageName = packageName;
        this.regId = regId;
        header = new PacketHeader(24);
        try {
            // A checked exception from validate is printed and swallowed, so construction still
            // finishes with whatever length was set.
            validate();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NeoPushException e) {
            e.printStackTrace();
        }
    }

    public ActiveRequest(String packageName, String regId, String ticket, String deviceId) {

        this.packageName = packageName;
        this.regId = regId;
        this.ticket = ticket;
        this.deviceId = deviceId;
        header = new PacketHeader(24);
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
        // The writes must stay in the order the reader expects: header, then packageName, then
        // regId.
        out.write(header.toBytes());
        out.write(new LengthPrefixedString(packageName).toBytes());
        out.write(new LengthPrefixedString(regId).toBytes());
        out.flip2();
    }

    @Override
    protected void validate() throws UnsupportedEncodingException, NeoPushException {
        // Reset to 8 first so that repeated calls don't add up. Sizes are UTF-8 byte counts, not
        // character counts: packageName "com.a" (5 bytes) and a 10-byte ASCII regId give 8 + 5 +
        // 10 = 23.
        length = 8;
        length += packageName.getBytes("UTF-8").length + regId.getBytes("UTF-8").length;
        header.setLength(length);
        PushLog.infoTag("pushdebug", "active packageName = " + packageName);
        PushLog.infoTag("pushdebug", "active regId = " + regId);
        PushLog.infoTag("pushdebug", "active length = " + length);
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTicket() {
        return ticket;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
