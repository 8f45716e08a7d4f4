/*
 * Builds the connect command from values gathered by its Builder, whose build method is the only
 * way to create one. The constructor copies the builder's fields, runs validate to compute the
 * packet length, and only then creates the header with headerVersion and that length. execute
 * writes the header, the flag and protocol version bytes, and three length-prefixed strings. It
 * then writes the IP as four bytes, latitude and longitude as two bytes each, and a final network
 * byte.
 */
package cn.dradaria.neopush.protocol.message;

import cn.dradaria.neopush.protocol.GrowableByteBuffer;
import cn.dradaria.neopush.protocol.NeoPushException;
import cn.dradaria.neopush.protocol.codec.LengthPrefixedString;
import cn.dradaria.neopush.protocol.codec.PacketHeader;
import cn.dradaria.neopush.protocol.codec.PushCommand;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class ConnectRequest extends PushCommand {

    /**
     * Passed as the first PacketHeader argument, the same place the other commands in this package
     * fill with their command code.
     */
    private int headerVersion = 0x01;

    // 纬度
    private int latitude = 0;
    // 经度
    private int longitude = 0;
    private int flag;
    private int protocolVersion;
    private String packageName;
    private String ticket;
    private int ip;
    private String deviceId;
    private int network;
    private int length;

    private ConnectRequest(Builder builder) {

        flag = builder.flag;
        protocolVersion = builder.protocolVersion;
        packageName = builder.packageName;
        ticket = builder.ticket;
        ip = builder.ip;
        deviceId = builder.deviceId;
        network = builder.network;
        latitude = builder.latitude;
        longitude = builder.longitude;
        // If validate throws because ticket or deviceId is null, the exception is only printed and
        // length stays 0, so the header is still created with length 0.
        try {
            validate();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NeoPushException e) {
            e.printStackTrace();
        }
        header = new PacketHeader(headerVersion, length);
    }

    @Override
    public void execute(GrowableByteBuffer out) throws IOException, NeoPushException {
        out.clear2();
        out.write(header.toBytes());
        out.writeByte(flag);
        out.writeByte(protocolVersion);
        out.write(new LengthPrefixedString(packageName).toBytes());
        out.write(new LengthPrefixedString(ticket).toBytes());
        out.write(new LengthPrefixedString(deviceId).toBytes());
        // The IP goes out most significant byte first: 0xC0A80001 is sent as C0 A8 00 01.
        out.writeByte((ip >> 24) & 0xFF);
        out.writeByte((ip >> 16) & 0xFF);
        out.writeByte((ip >> 8) & 0xFF);
        out.writeByte(ip & 0xFF);
        // Only the low 16 bits of latitude and longitude are sent, high byte first, so a latitude
        // of 0x12345 is sent as 23 45.
        out.writeByte((latitude >> 8) & 0xFF);
        out.writeByte(latitude & 0xFF);
        out.writeByte((longitude >> 8) & 0xFF);
        out.writeByte(longitude & 0xFF);
        out.writeByte(network);
        out.flip2();
    }

    @Override
    protected void validate() throws UnsupportedEncodingException, NeoPushException {
        // Ticket and deviceId are required here; packageName is the only string this check lets
        // through as null.
        if (ticket == null || deviceId == null) {
            throw new NeoPushException("Ticket or DeviceId is null");
        }

        int pnLength = 2;
        // A null packageName counts as 2 bytes instead of its UTF-8 size.
        if (packageName != null)
            pnLength = packageName.getBytes("UTF-8").length;
        // Only the string byte counts vary. For example, a 3-byte packageName, a 5-byte ticket and
        // a 4-byte deviceId give 3 + 15 + 2 + 5 + 2 + 4 + 2 = 33.
        length = pnLength + 15 + 2 + ticket.getBytes("UTF-8").length + 2 + deviceId.getBytes("UTF-8").length + 2;
    }

    /**
     * Collects the connect fields through chained setters that each return the same builder. build
     * passes it to the private constructor, which copies every field, so later setter calls don't
     * change a request that was already built.
     */
    public static class Builder {
        private int flag;
        private int protocolVersion;
        private String packageName;
        private String ticket;
        private int ip;
        private String deviceId;
        private int latitude;
        private int longitude;
        private int network;

        public Builder setProtocolVersion(int protocolVersion) {
            this.protocolVersion = protocolVersion;
            return this;
        }

        public Builder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder setTicket(String ticket) {
            this.ticket = ticket;
            return this;
        }

        public Builder setIp(int ip) {
            this.ip = ip;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setLatitude(int latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(int longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setNetwork(int network) {
            this.network = network;
            return this;
        }

        public ConnectRequest build() {
            return new ConnectRequest(this);
        }

        @Override
        public String toString() {
            return "Builder{" +
                    "Flag=" + flag +
                    ", ProtocolVersion=" + protocolVersion +
                    ", PackageName='" + packageName + '\'' +
                    ", Ticket='" + ticket + '\'' +
                    ", Ip=" + ip +
                    ", DeviceId='" + deviceId + '\'' +
                    ", Latitude=" + latitude +
                    ", Longitude=" + longitude +
                    ", Network=" + network +
                    '}';
        }
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTicket() {
        return ticket;
    }
}
