package app.dialer.data.db;

/**
 * One SMS sent through the switch: recipient number, text, status (0 sent, 1 not sent) and the
 * time it was sent in ms.
 */
public class SmsLogEntry {
    public String number = "";
    public String text = "";
    public int status;
    /**
     * Stored in smslog's date column, which querySmsLog sorts newest first.
     */
    public long time;
}
