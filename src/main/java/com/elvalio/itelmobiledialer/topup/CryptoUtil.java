package com.elvalio.itelmobiledialer.topup;

import android.util.Base64;

import com.elvalio.itelmobiledialer.util.HashUtils;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The top-up server's proofs: {@link #hash} is the SHA-256 of the text as lower-case hex;
 * {@link #encrypt} is AES-128/CBC/PKCS5 under the first 16 bytes of SHA-256(secretKey), a random
 * IV in front of the cipher text, the whole in Base64 (no line breaks).
 */
class CryptoUtil {

    /** Message type of the sign-off that ends a session. */
    static final int SIGN_OFF = 271;

    private static final SecureRandom RANDOM = new SecureRandom();

    static String hash(String text) {
        return HashUtils.hash(text);
    }

    /** Encrypts the text under the engine's secret key. */
    static String encrypt(String text) {
        try {
            // A fresh random 16-byte IV each call, so the same text gives a different output each
            // time. It travels as the first 16 bytes.
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key(TopUpEngine.secretKey), new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Layout is the IV followed by the cipher text. Example: 10 bytes of text pad to 16,
            // giving 32 bytes, which is 44 Base64 characters.
            byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Rethrown unchecked: AES/CBC/PKCS5Padding and SHA-256 are required on every Java
            // platform, so callers need not handle it.
            throw new IllegalStateException("AES is not available", e);
        }
    }

    /** Sends the sign-off: the device id and the session's proof. */
    static void sendSigned(Socket socket, String deviceId, String proof) throws IOException {
        TopUpMessage message = new TopUpMessage(SIGN_OFF);
        message.begin();
        message.addString(769, deviceId);
        message.addString(770, proof);
        // Written and flushed directly on the socket. The socket is left open, and closing it is
        // up to the caller.
        socket.getOutputStream().write(TopUpMessage.encode(message.build()));
        socket.getOutputStream().flush();
    }

    private static SecretKeySpec key(String secretKey) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((secretKey == null ? "" : secretKey).getBytes(StandardCharsets.UTF_8));
        // AES-128: only the first 16 of the 32 digest bytes form the key.
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }
}
