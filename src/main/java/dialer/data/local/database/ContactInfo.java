package dialer.data.local.database;

/**
 * A stored contact number (a row of the database's contact-number table).
 */
public class ContactInfo {
    /**
     * Plain holder; fields are set directly with no checks.
     */
    public int id;
    public String number;
}
