package cn.dradaria.neoshare.message.model;

/**
 * A letter session that the server asks the client to clean: cleanCode 1 clears its messages and
 * unread count, 2 deletes the conversation.
 */
public class SessionInfo {

    public String sessionId;

    public int cleanCode;
}
