package app.data.local.database;

/**
 * A pushed (FCM) message: title, text, time received in ms, checkStatus 0 unread / 1 read, and
 * haveUrl 1 when it came with a link.
 */
public class FcmMessageEntry {
    /**
     * Stored in the notifications table's number column, which the list shows as the sender line.
     */
    public String title = "";
    public String description = "";
    public long date;
    public int checkStatus;
    public int haveUrl;
}
