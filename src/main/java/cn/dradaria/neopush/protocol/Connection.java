package cn.dradaria.neopush.protocol;

import cn.dradaria.neopush.protocol.codec.PushCommand;
import cn.dradaria.neopush.protocol.codec.ServerAddress;
import cn.dradaria.neopush.protocol.message.ConnectRequest;

/** The push long connection: log in to a server of the ticket, send commands, close. */
public interface Connection {

    void connect(String appId, String secretKey, ServerAddress address, ConnectRequest request,
            ConnectionHandler connectionHandler, ConnectionConfig config) throws NeoPushException;

    void close();

    void send(PushCommand command) throws NeoPushException;
}
