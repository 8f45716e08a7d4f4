/*
 * Chooses the packet class for a received buffer from the command type in bits 2 to 7 of its first
 * byte, then builds it, and the chosen constructor parses header and body. Any type without a
 * branch here returns null, so callers must check the result before use.
 */
package cn.dradaria.neopush.protocol.codec;

import cn.dradaria.neopush.protocol.message.ActiveResponse;
import cn.dradaria.neopush.protocol.message.ClickAck;
import cn.dradaria.neopush.protocol.message.EmptyAck;
import cn.dradaria.neopush.protocol.message.ExtraMessages;
import cn.dradaria.neopush.protocol.message.Messages;
import cn.dradaria.neopush.protocol.message.RegistrationMessages;
import cn.dradaria.neopush.protocol.message.ResultResponse;
import cn.dradaria.neopush.protocol.message.SubscriptionMessages;

import java.nio.ByteBuffer;

/**
 * HC通道的数据解析包工厂，通过包头解析，构建消息包
 */
public class PacketFactory {
    /**
     * 构建数据包
     *
     * @param buffer ByteBuffer
     * @return 包实体
     */
    public static BasePacket create(ByteBuffer buffer) {
        BasePacket packet = null;
        // 解析固定包头
        byte firstByte = buffer.get(0);
        // The shift drops the flag and parity bits in bits 1 and 0; for example a first byte of
        // 0x1E gives 7 and so a Publish packet. Because the byte is signed, a first byte of 0x80
        // or higher yields 224 or more after masking and falls through to null.
        int type = (firstByte >> 2) & 0xFF;

        if (type == 2) {
            packet = new ResultResponse(buffer);
        } else if (type == 4) {
            // 消息包应答
            packet = new EmptyAck(buffer);
        } else if (type == 6) {
            packet = new RegistrationMessages.SetDeviceResponse(buffer);
        } else if (type == 7) {
            packet = new Messages.Publish(buffer);
        } else if (type == 10) {
            packet = new Messages.TimestampResponse(buffer);
        } else if (type == 13) {
            packet = new SubscriptionMessages.ServiceResponse( buffer);
        } else if (type == 15) {
            packet = new SubscriptionMessages.AckResponse(buffer);
        } else if (type == 17) {
            packet = new SubscriptionMessages.SubscribeResponse(buffer);
        } else if (type == 19) {
			packet = new RegistrationMessages.RegisterResponse(buffer);
		} else if (type == 21) {
			packet = new ExtraMessages.TextResponse(buffer);
		} else if (type == 23) {
            packet = new ExtraMessages.UnsubAckPacket(buffer);
        } else if (type == 25) {
            // 激活包响应
            packet = new ActiveResponse(buffer);
        } else if (type == 27) {
            packet = new ClickAck(buffer);
        }

        return packet;
    }
}
