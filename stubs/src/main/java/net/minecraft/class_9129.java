package net.minecraft;

import java.io.ByteArrayOutputStream;
import java.util.HexFormat;

/**
 * Stand-in for Minecraft's packet buffer. A payload from the stand-in server is given as text: a
 * string read gets the text, a byte read gets the text as hex. What the client writes is kept as
 * text (strings) or bytes, and printed the same way.
 */
public final class class_9129 {
    private final String text;
    private final byte[] bytes;
    private int readIndex;
    private final StringBuilder writtenText = new StringBuilder();
    private final ByteArrayOutputStream writtenBytes = new ByteArrayOutputStream();

    private class_9129(String text) {
        this.text = text;
        byte[] decoded;
        try {
            decoded = HexFormat.of().parseHex(text);
        } catch (IllegalArgumentException notHex) {
            decoded = null;
        }
        this.bytes = decoded;
    }

    /** A buffer holding what the server sent, written as in the stand-in's payload action. */
    public static class_9129 standInFromServer(String text) {
        return new class_9129(text);
    }

    public static class_9129 standInForWriting() {
        return new class_9129("");
    }

    /** What the client wrote: the strings as text, or else the bytes as hex. */
    public String standInWritten() {
        if (writtenBytes.size() > 0) return HexFormat.of().formatHex(writtenBytes.toByteArray());
        return writtenText.toString();
    }

    public int readableBytes() {
        return hexBytes().length - readIndex;
    }

    public void method_52979(byte[] target) {
        byte[] source = hexBytes();
        if (target.length > source.length - readIndex) {
            throw new IndexOutOfBoundsException("Not enough bytes in the payload");
        }
        System.arraycopy(source, readIndex, target, 0, target.length);
        readIndex += target.length;
    }

    public void method_52983(byte[] source) {
        writtenBytes.writeBytes(source);
    }

    public String method_10800(int maxLength) {
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("String longer than " + maxLength);
        }
        return text;
    }

    public void method_10788(String value, int maxLength) {
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("String longer than " + maxLength);
        }
        writtenText.append(value);
    }

    private byte[] hexBytes() {
        if (bytes == null) throw new IllegalArgumentException("Payload is not hex: " + text);
        return bytes;
    }
}
