package com.elvalio.itelmobiledialer.mobilemoney;

/**
 * What the user entered for one transfer, shared by the input and confirm pages through
 * MoneyTransferActivity.transferDetails. Every field starts as "" so the pages can call length()
 * and equals() on it.
 */
public class TransferDetails {
    /**
     * Never assign null to any of these fields. The pages call length() and equals() on them
     * directly, so a null would throw there.
     */
    public String serviceTypeId = "";
    public String countryCode = "";
    public String country = "";
    public String operator = "";
    public String transactionType = "";
    public String accountType = "";
    public String transactionNumber = "";
    public String amount = "";
    public String currency = "";
    public String notificationNumber = "";
    public String receiverNumber = "";
    public String receiverName = "";
}
