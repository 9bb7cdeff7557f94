package com.elvalio.itelmobiledialer.topup;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One message between the app and the top-up server.
 * <p>
 * Wire format (all numbers big-endian): a frame is a 4-byte length N followed by N bytes of body
 * ({@link #encode}). The body ({@link #build}) is a 2-byte message type followed by fields, each a
 * 2-byte tag, a 2-byte length L and L bytes of UTF-8 text. Numbers travel as decimal text
 * ({@link #addInt}). A tag may repeat (a list); the order of fields is kept.
 * Replies carry the type of the request they answer.
 */
public class TopUpMessage {

    /** Largest body accepted from the socket. */
    static final int MAX_BODY = 1 << 20;

    final int type;
    private final List<Integer> tags = new ArrayList<>();
    private final List<String> values = new ArrayList<>();

    public TopUpMessage(int type) {
        this.type = type;
    }

    /** Starts a new body: fields added before are dropped. */
    public void begin() {
        tags.clear();
        values.clear();
    }

    public void addString(int tag, String value) {
        tags.add(tag);
        // A null value is sent as an empty field, so the tag still appears.
        values.add(value == null ? "" : value);
    }

    public void addInt(int tag, int value) {
        addString(tag, Integer.toString(value));
    }

    /** The body: type and fields. */
    public byte[] build() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the low 16 bits of the type are written, e.g. 265 becomes 0x01 0x09.
        out.write((type >> 8) & 0xff);
        out.write(type & 0xff);
        for (int i = 0; i < tags.size(); i++) {
            byte[] value = values.get(i).getBytes(StandardCharsets.UTF_8);
            // A value longer than 65,535 bytes is cut to that many bytes, because the length field
            // has only 2 bytes.
            int length = Math.min(value.length, 0xffff);
            int tag = tags.get(i);
            out.write((tag >> 8) & 0xff);
            out.write(tag & 0xff);
            out.write((length >> 8) & 0xff);
            out.write(length & 0xff);
            out.write(value, 0, length);
        }
        return out.toByteArray();
    }

    /** The frame written to the socket: the body's length, then the body. */
    public static byte[] encode(byte[] body) {
        // Example: a 10-byte body becomes 00 00 00 0A followed by the body, 14 bytes in all.
        return ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array();
    }

    /** Reads one frame; null at the end of the stream. */
    public static TopUpMessage read(InputStream stream) throws IOException {
        // DataInputStream does no buffering, so bytes of the next frame stay in the stream for the
        // next call.
        DataInputStream in = new DataInputStream(stream);
        int length;
        try {
            // Only an end of stream at a frame boundary returns null. An end inside the body
            // throws EOFException from readFully.
            length = in.readInt();
        } catch (java.io.EOFException e) {
            return null;
        }
        // Below 2 bytes there is no room for the message type.
        if (length < 2 || length > MAX_BODY) {
            throw new IOException("bad top-up frame length " + length);
        }
        byte[] body = new byte[length];
        in.readFully(body);
        return parse(body);
    }

    /** Reads a body made by {@link #build}. */
    public static TopUpMessage parse(byte[] body) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(body);
        // The type and the tags are read as unsigned 16-bit values.
        TopUpMessage message = new TopUpMessage(buffer.getShort() & 0xffff);
        while (buffer.remaining() > 0) {
            if (buffer.remaining() < 4) {
                throw new IOException("truncated top-up field");
            }
            int tag = buffer.getShort() & 0xffff;
            int length = buffer.getShort() & 0xffff;
            if (buffer.remaining() < length) {
                throw new IOException("truncated top-up field " + tag);
            }
            byte[] value = new byte[length];
            buffer.get(value);
            message.addString(tag, new String(value, StandardCharsets.UTF_8));
        }
        return message;
    }

    /** The first value of the tag, or null. */
    public String getString(int tag) {
        int i = tags.indexOf(tag);
        return i < 0 ? null : values.get(i);
    }

    /** The first value of the tag as a number, or the fallback when missing or not a number. */
    public int getInt(int tag, int fallback) {
        try {
            // A missing tag gives null, whose trim throws and so returns the fallback, just as
            // non-numeric text does; " 12 " reads as 12.
            return Integer.parseInt(getString(tag).trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** Every value of the tag, in order. */
    public List<String> getStrings(int tag) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < tags.size(); i++) {
            if (tags.get(i) == tag) {
                result.add(values.get(i));
            }
        }
        return result;
    }

    /** Number of fields. */
    int size() {
        return tags.size();
    }

    int tagAt(int i) {
        return tags.get(i);
    }

    String valueAt(int i) {
        return values.get(i);
    }
}
