package com.elvalio.itelmobiledialer.mobilemoney;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the text lines sent to the mobile money gateway. A request is one line:
 * TYPE|user|password|field|field..., every part URL-encoded (UTF-8) so that '|' and line breaks
 * cannot occur inside a field. The gateway answers in the same form (see TransactionStatusTracker).
 */
public class MobileMoneyRequestBuilder {
    static final String LOGIN_REQUEST = "LOGIN";
    static final String COUNTRY_LIST_REQUEST = "COUNTRIES";
    static final String AMOUNT_REQUEST = "AMOUNT";
    static final String TRANSFER_REQUEST = "TRANSFER";
    static final String STATUS_REQUEST = "STATUS";

    /** The one builder: type, credentials, then the request's own fields in order. */
    public static String buildRequest(String userName, String password, String type, String... fields) {
        // Example: type LOGIN, user "a b", password "p|q" and field "x" give "LOGIN|a+b|p%7Cq|x".
        StringBuilder line = new StringBuilder(encode(type));
        line.append('|').append(encode(userName)).append('|').append(encode(password));
        for (String field : fields) {
            line.append('|').append(encode(field));
        }
        return line.toString();
    }

    /** Asks for the countries the gateway serves; the logged-in session id stands for the password. */
    public static String buildCountryListRequest(String userName) {
        return buildRequest(userName, "", COUNTRY_LIST_REQUEST, MobileMoneySocketSender.sessionId);
    }

    /** Asks for the current status of the given gateway transaction ids. */
    public static String buildStatusRequest(String[] transactionIds, String userName, String password, String sessionId) {
        // The session id goes first, then the ids in order. Ids {"7","9"} give fields
        // {sessionId,"7","9"}; an empty array sends only the session id.
        String[] fields = new String[transactionIds.length + 1];
        fields[0] = sessionId;
        System.arraycopy(transactionIds, 0, fields, 1, transactionIds.length);
        return buildRequest(userName, password, STATUS_REQUEST, fields);
    }

    /** The transfer itself, sent after the fee query was accepted and the password confirmed. */
    public static String build(String userName, String password, String deviceId, String countryCode,
                               String transactionType, String accountType, String accountNumber,
                               String amount, String notificationNumber) {
        // The gateway reads fields by position, so changing this order changes the request's
        // meaning.
        return buildRequest(userName, password, TRANSFER_REQUEST, deviceId, countryCode, transactionType,
                accountType, accountNumber, amount, notificationNumber);
    }

    /**
     * null becomes an empty field, so the number of parts stays fixed. UTF-8 is a required charset
     * on every Java platform, so the checked exception is wrapped rather than declared.
     */
    static String encode(String field) {
        try {
            return URLEncoder.encode(field == null ? "" : field, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
