package app.dialer.data.db;

/**
 * One chat message or group notice of the chat store. direction: 0 outgoing, 1 incoming,
 * 2 group notice. groupOwner is the group id ("" for a one-to-one message).
 */
public class ChatMessage {
    public String content = "";
    public String sender = "";
    public String receiver = "";
    /**
     * insertMessage stores its group argument instead; saveMessage always stores "".
     */
    public String groupOwner = "";
    public int status;
    public int direction;
    public int unread;
    public long timestamp;
}
