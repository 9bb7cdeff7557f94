/*
 * Holds bytes in arr between offset and offset+length, growing arr when an append passes its end.
 * Reads, comparisons and hashing look only at that live range. Appends write at offset+length,
 * while copy and reset set offset and length to 0 without shrinking arr. The search helpers return
 * positions relative to offset.
 */
package com.elvalio.itelmobiledialer.util;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable byte buffer used for signalling messages: the bytes arr[offset .. offset+length).
 * Text is read and written as UTF-8.
 */
public class ByteArray implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The fields are public and may be set directly. Every method assumes offset + length <=
     * arr.length.
     */
    public byte[] arr;
    public int offset;
    public int length;

    public ByteArray() {
        this(256);
    }

    public ByteArray(int capacity) {
        // Capacity is at least 1 even when 0 or less is asked for.
        arr = new byte[Math.max(capacity, 1)];
    }

    public ByteArray(String s) {
        byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
        arr = new byte[Math.max(b.length, 1)];
        System.arraycopy(b, 0, arr, 0, b.length);
        length = b.length;
    }

    /**
     * Copies len bytes from data, starting at off, into a fresh array; offset starts at 0.
     */
    public ByteArray(byte[] data, int off, int len) {
        arr = new byte[Math.max(len, 1)];
        System.arraycopy(data, off, arr, 0, len);
        length = len;
    }

    private void ensure(int extra) {
        // Grows to the larger of what is needed and twice the current size. Example: a 256-byte
        // arr holding 250 bytes at offset 0, with 10 more to add, needs 260 and becomes 512.
        int need = offset + length + extra;
        if (need > arr.length) {
            arr = Arrays.copyOf(arr, Math.max(need, arr.length * 2));
        }
    }

    public ByteArray appendByte(int b) {
        ensure(1);
        arr[offset + length] = (byte) b;
        length++;
        return this;
    }

    public ByteArray append(byte[] b, int off, int len) {
        ensure(len);
        System.arraycopy(b, off, arr, offset + length, len);
        length += len;
        return this;
    }

    public ByteArray append(ByteArray b) {
        // A null argument appends nothing.
        return b == null ? this : append(b.arr, b.offset, b.length);
    }

    public ByteArray append(String s) {
        if (s == null) return this;
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        return append(b, 0, b.length);
    }

    public void copy(ByteArray b) {
        // Offset goes to 0, so the copy starts at arr[0] and any space before the old offset is
        // reused.
        offset = 0;
        length = 0;
        append(b);
    }

    public void reset() {
        offset = 0;
        length = 0;
    }

    public boolean isEmpty() {
        return length == 0;
    }

    public char charAt(int i) {
        // Each byte is widened as unsigned (0-255) and taken as one char, so multi-byte UTF-8 is
        // not decoded.
        return (char) (arr[offset + i] & 0xff);
    }

    public byte[] toBytes() {
        return Arrays.copyOfRange(arr, offset, offset + length);
    }

    /** Index of s in the content, or -1. */
    public int iTelStrstr(String s) {
        byte[] p = s.getBytes(StandardCharsets.UTF_8);
        outer:
        for (int i = 0; i + p.length <= length; i++) {
            for (int j = 0; j < p.length; j++) {
                if (arr[offset + i + j] != p[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /**
     * Copies into out the bytes that follow key, up to the next CR or LF (or the end), at most max
     * bytes. Returns the number of bytes copied, or -1 when key is absent.
     */
    public int getStrValueUptoSlashR(String key, ByteArray out, int max) {
        out.reset();
        int i = iTelStrstr(key);
        if (i < 0) return -1;
        // Example: content "To: abc" then CR LF, key "To: ", max 10. The key is found at 0, start
        // is 4, the scan stops at the CR at 7, out gets "abc" and 3 is returned. A key followed
        // directly by CR or LF gives 0.
        int start = i + key.getBytes(StandardCharsets.UTF_8).length;
        int end = start;
        // start and end are relative to offset. max caps the copy even when no CR or LF is
        // reached.
        while (end < length && end - start < max && arr[offset + end] != '\r' && arr[offset + end] != '\n') {
            end++;
        }
        out.append(arr, offset + start, end - start);
        return end - start;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ByteArray)) return false;
        ByteArray b = (ByteArray) o;
        // Only the live bytes are compared; offset and capacity play no part.
        if (b.length != length) return false;
        for (int i = 0; i < length; i++) {
            if (arr[offset + i] != b.arr[b.offset + i]) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The same 31-based fold as Arrays.hashCode over the live range, so equal contents give
        // equal hashes.
        int h = 1;
        for (int i = 0; i < length; i++) h = 31 * h + arr[offset + i];
        return h;
    }

    @Override
    public String toString() {
        return new String(arr, offset, length, StandardCharsets.UTF_8);
    }
}
