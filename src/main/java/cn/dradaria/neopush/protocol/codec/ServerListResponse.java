/*
 * Parses the JSON reply that lists push servers, reading code and message at the top level and,
 * inside "response", the server list, ticket and expiry.
 */
package cn.dradaria.neopush.protocol.codec;

import cn.dradaria.neopush.protocol.NeoPushException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器地址响应
 */
public class ServerListResponse {
    private int code;
    private String ticket;
    private int expiresIn;
    private ArrayList<ServerAddress> servers;
    private String message;

    /**
     * Parsing happens in the constructor, so a response object only exists if the JSON was
     * accepted.
     */
    public ServerListResponse(String json) throws NeoPushException {
        parse(json);
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public ArrayList<ServerAddress> getServers() {
        return servers;
    }

    public String getTicket() {
        return ticket;
    }

    public int getCode() {
        return code;
    }

    private ServerListResponse parse(String json) throws NeoPushException {
		JSONObject o = null;
		try {
			o = new JSONObject(json);
			if (o.has("code")) {
				code = o.getInt("code");
			}

			if (o.has("message")) {
				message = o.getString("message");
			}
			// Without a "response" object the reply is still accepted, leaving servers and ticket
			// null and expiresIn 0, so callers should check code or servers before use.
			if (!o.has("response")) {
				return this;
			}

			JSONObject res = o.getJSONObject("response");
			if (!res.has("list")) {
				throw new NeoPushException("respone error:no host and port");
			}

			servers = new ArrayList<ServerAddress>();
			JSONArray hosts = res.getJSONArray("list");
			int size = hosts.length();
			// Entries missing host or port are still added, with a null host or port 0.
			for (int i = 0; i < size; i++) {
				ServerAddress server = new ServerAddress();
				JSONObject host = (JSONObject) hosts.get(i);
				if (host.has("host")) {
					server.setHost(host.getString("host"));
				}
				if (host.has("port")) {
					server.setPort(host.getInt("port"));
				}
				servers.add(server);
			}

			if (!res.has("ticket")) {
				throw new NeoPushException("respone error:no ticket");
			}
			ticket = res.getString("ticket");

			if (!res.has("expires_in")) {
				throw new NeoPushException("respone error:expires_in");
			}
			expiresIn = res.getInt("expires_in");
		} catch (JSONException e) {
			// Malformed JSON or a field of the wrong type becomes a NeoPushException carrying the
			// parser's message.
			throw new NeoPushException("respone error:" + e.getMessage());
		}

        return this;
    }
}
