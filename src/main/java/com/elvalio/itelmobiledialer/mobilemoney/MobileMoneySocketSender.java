package com.elvalio.itelmobiledialer.mobilemoney;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Writes requests to the gateway socket, one line each. sessionId is the one the gateway gave at
 * login; deviceId identifies this phone (set by TransactionStatusTracker.getInstance).
 */
public class MobileMoneySocketSender {
    public static final String SERVICE_TYPE_REQUEST = "SERVICE_TYPES";
    /**
     * Volatile so that a value set on one thread is seen by a sender on another.
     */
    public static volatile String sessionId = "";
    public static volatile String deviceId = "";

    /** Sends one request line; returns false when the socket is missing or the write fails. */
    public static boolean sendRequest(Socket socket, String request) {
        if (socket == null) {
            return false;
        }
        try {
            // Locking on the socket keeps two concurrent requests from interleaving their bytes
            // within one line.
            synchronized (socket) {
                OutputStream out = socket.getOutputStream();
                // The newline ends the request. The encoding keeps any raw line break out of the
                // fields.
                out.write((request + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            return true;
        } catch (IOException e) {
            Log.e("LogMobileMoney", "send failed: " + e.getMessage());
            return false;
        }
    }

    public static boolean sendLoginRequest(Socket socket, String userName, String password) {
        return sendRequest(socket, MobileMoneyRequestBuilder.buildRequest(userName, password,
                MobileMoneyRequestBuilder.LOGIN_REQUEST, deviceId));
    }

    /**
     * The fee query for a transfer: the gateway answers with the costs (or a refusal code) before
     * anything is moved.
     */
    public static boolean sendAmountRequest(Socket socket, String userName, String password, String serviceTypeId,
                                       String transactionType, String accountType, String amount,
                                       String notificationNumber) {
        // Set before the write so that a line drop while the fee is awaited is reported by
        // TransactionStatusTracker.onConnectionLost.
        MoneyTransferInputFragment.isAmountRequestPending = true;
        return sendRequest(socket, MobileMoneyRequestBuilder.buildRequest(userName, password,
                MobileMoneyRequestBuilder.AMOUNT_REQUEST, serviceTypeId, transactionType, accountType, amount,
                notificationNumber));
    }
}
