// Stand-in for Minecraft's packet buffer: strings travel as a VarInt byte length and UTF-8, and
// one longer than its maximum is refused on either end, as in the game.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public final class RegistryFriendlyByteBuf {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private byte[] readable;
    private int position;

    public void writeUtf(String value, int maxLength) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (value.length() > maxLength) {
            // The game throws EncoderException for an oversized string; this stub throws
            // IllegalArgumentException.
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        if (bytes.length > maxLength * 3) {
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        int length = bytes.length;
        while ((length & ~0x7F) != 0) {
            written.write((length & 0x7F) | 0x80);
            length >>>= 7;
        }
        written.write(length);
        written.writeBytes(bytes);
    }

    public String readUtf(int maxLength) {
        // Reads use a snapshot taken at the first read, so bytes written after that are never
        // read, unlike the game's buffer.
        if (readable == null) readable = written.toByteArray();
        int length = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift > 28 || position >= readable.length) throw new IllegalStateException("VarInt too big or buffer ended");
            int part = readable[position++];
            length |= (part & 0x7F) << shift;
            if ((part & 0x80) == 0) break;
        }
        if (length > maxLength * 3 || length < 0 || position + length > readable.length) {
            throw new IllegalStateException("The received encoded string buffer length is not allowed (" + length + ")");
        }
        String value = new String(readable, position, length, StandardCharsets.UTF_8);
        position += length;
        if (value.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        }
        return value;
    }
}
