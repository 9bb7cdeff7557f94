package app.dialer.data.db;

/**
 * The call-through call in progress: the dialled number, when it was started, and its state
 * (0 idle, 1 dialling, 2 connected).
 */
public class CallThroughState {
    public static final int IDLE = 0;
    public static final int DIALLING = 1;
    public static final int CONNECTED = 2;

    public String number = "";
    public long startTime;
    /**
     * A fresh instance means no call: IDLE with an empty number.
     */
    public int state = IDLE;
}
