package dialer.data.local.database;

/**
 * One money transfer of the transfer log. status: 1 success, 0 failed, anything else pending.
 * amount is optional (empty when the caller does not know it).
 */
public class TransactionRecord {
    public int transactionId;
    public String number;
    public String name;
    /**
     * Empty rather than null when unknown; the constructor leaves it so.
     */
    public String amount = "";
    public int status;
    public long time;

    public TransactionRecord(int transactionId, String number, String name, int status, long time) {
        this.transactionId = transactionId;
        this.number = number;
        this.name = name;
        this.status = status;
        this.time = time;
    }
}
