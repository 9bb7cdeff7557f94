package com.elvalio.itelmobiledialer.mobilemoney;

/**
 * A gateway answer about a transfer: the fee query (resultCode, message, costs, confirmation text)
 * and the transfer itself (transactionId, status, message). Fields start as "".
 */
public class TransferInfo {
    public String resultCode = "";
    public String message = "";
    public String details = "";
    public String totalCost = "";
    public String smsCost = "";
    public String confirmationMessage = "";
    /**
     * A fee query leaves these two as "". Only the answer to the transfer itself sets
     * transactionId and status.
     */
    public String transactionId = "";
    public String status = "";
}
