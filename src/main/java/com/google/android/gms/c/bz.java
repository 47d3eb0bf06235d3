/*
 * Writes protocol-buffer style wire data (varint tags, int and long varints, length-prefixed UTF-8
 * strings and nested messages) into a ByteBuffer wrapped around a caller's byte array, and offers
 * static methods that predict how many bytes each write takes. Instances come only from the static
 * a(byte[]) factories. Every write ends in writeRawByte, a bulk put or one of two UTF-8 encoders,
 * and running out of room surfaces as ca carrying the buffer's position and limit. The int, long
 * and string size methods count exactly the bytes the matching write emits, so callers can size
 * output before writing.
 */
package com.google.android.gms.c;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ReadOnlyBufferException;

public final class bz {
    /**
     * Shared cursor for every writer; its position advances with each byte put and its limit is
     * the end of the wrapped region.
     */
    private final ByteBuffer buffer;

    private bz(ByteBuffer buffer) {
        this.buffer = buffer;
        // Only single bytes and byte arrays are put below, so this order does not change the bytes
        // written here.
        this.buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Wrapping sets the position to offset and the limit to offset+length while arrayOffset()
     * stays 0, so writes start at offset and can never pass offset+length.
     */
    private bz(byte[] bytes, int offset, int length) {
        this(ByteBuffer.wrap(bytes, offset, length));
    }

    /**
     * A negative int32 costs 10 bytes because a(int,int) sign-extends it to 64 bits before
     * encoding; for example -1 gives 10, while 5 gives d(5) = 1.
     */
    public static int a(int i) {
        if (i >= 0) {
            return d(i);
        }
        return 10;
    }

    /**
     * Each mask has every bit set above the low 7k bits, so a zero AND means the value fits in k
     * groups of 7 bits; for 300, 300 & -128 is 256 but 300 & -16384 is 0, giving 2. Any negative
     * value reaches 10.
     */
    public static int a(long value) {
        if ((-128 & value) == 0) {
            return 1;
        }
        if ((-16384 & value) == 0) {
            return 2;
        }
        if ((-2097152 & value) == 0) {
            return 3;
        }
        if ((-268435456 & value) == 0) {
            return 4;
        }
        if ((-34359738368L & value) == 0) {
            return 5;
        }
        if ((-4398046511104L & value) == 0) {
            return 6;
        }
        if ((-562949953421312L & value) == 0) {
            return 7;
        }
        if ((-72057594037927936L & value) == 0) {
            return 8;
        }
        // Only bit 63 is left to test: 63 bits fit in nine 7-bit groups, and a set sign bit needs
        // a tenth.
        if ((Long.MIN_VALUE & value) == 0) {
            return 9;
        }
        return 10;
    }

    /**
     * Counts UTF-8 bytes by starting from the UTF-16 length and adding 1 for each char in
     * 0x80-0x7FF and 2 for each char from 0x800 up; a surrogate pair gets 2 for its two units,
     * making 4. Example "é€": 2 units, +1 for é, +2 for € gives 5. Throws on a lone surrogate or
     * on an int overflow.
     */
    private static int encodedLength(CharSequence sequence) {
        int extra = 0;
        int index = 0;
        int utf16Length = sequence.length();
        int utf8Length = utf16Length;
        // An ASCII prefix adds nothing, so it is skipped without arithmetic.
        while (index < utf16Length && sequence.charAt(index) < '\u0080') {
            index++;
        }
        while (index < utf16Length) {
            char c = sequence.charAt(index);
            if (c < '\u0800') {
                utf8Length += (('\u007f' - c) >>> 31);
                index++;
            } else {
                // From the first char at or above 0x800, the rest of the string is handled here
                // and summed into extra, which is added once and checked for wrap-around below.
                for (; index < utf16Length; index++) {
                    char current = sequence.charAt(index);
                    if (current < '\u0800') {
                        extra += ('\u007f' - current) >>> 31;
                    } else {
                        extra += 2;
                        if ('\ud800' <= current && current <= '\udfff') {
                            // codePointAt returns the lone char itself when no valid pair starts
                            // here, and that is below 0x10000, so any unpaired high or low
                            // surrogate throws; for a valid pair, index++ skips the low half.
                            if (Character.codePointAt(sequence, index) < Character.MIN_SUPPLEMENTARY_CODE_POINT) {
                                throw new IllegalArgumentException("Unpaired surrogate at index " + index);
                            }
                            index++;
                        }
                    }
                }
                utf8Length += extra;
                break;
            }
        }
        // extra is at most twice the length, so a sum that wrapped past int range always ends
        // below utf16Length; adding 2^32 in the message restores the true count.
        if (utf8Length < utf16Length) {
            // utf8Length overflowed.
            throw new IllegalArgumentException(
                    "UTF-8 length does not fit in int: " + (utf8Length + (1L << 32)));
        }
        return utf8Length;
    }

    /**
     * Writes the sequence as UTF-8 into bytes from offset without passing offset+size and returns
     * the array index just after the last byte. It throws ArrayIndexOutOfBoundsException when room
     * runs out, possibly after a partial write, and IllegalArgumentException on an unpaired
     * surrogate.
     */
    private static int encode(CharSequence sequence, byte[] bytes, int offset, int size) {
        int length = sequence.length();
        int limit = offset + size;
        int index;
        for (index = 0; index < length; index++) {
            int target = index + offset;
            // Stopping here leaves the unwritten chars to the general loop, which then throws,
            // because every branch needs room that is not left.
            if (target >= limit) {
                break;
            }
            char c = sequence.charAt(index);
            if (c >= '\u0080') {
                break;
            }
            bytes[target] = (byte) c;
        }
        if (index == length) {
            return offset + length;
        }
        int position = offset + index;
        for (; index < length; index++) {
            char c = sequence.charAt(index);
            if (c < '\u0080' && position < limit) {
                bytes[position++] = (byte) c;
            } else if (c < '\u0800' && position <= limit - 2) {
                // 960 cast to a byte keeps only 0xC0, the two-byte lead bits; 'é' (0xE9) becomes
                // 0xC3 0xA9.
                bytes[position++] = (byte) ((c >>> 6) | 960);
                bytes[position++] = (byte) ((c & 63) | 128);
            } else if ((c >= '\ud800' && '\udfff' >= c) || position > limit - 3) {
                if (position > limit - 4) {
                    throw new ArrayIndexOutOfBoundsException("Failed writing " + c + " at index " + position);
                }
                int next = index + 1;
                if (next != sequence.length()) {
                    char low = sequence.charAt(next);
                    if (Character.isSurrogatePair(c, low)) {
                        int codePoint = Character.toCodePoint(c, low);
                        bytes[position++] = (byte) ((codePoint >>> 18) | 240);
                        bytes[position++] = (byte) (((codePoint >>> 12) & 63) | 128);
                        bytes[position++] = (byte) (((codePoint >>> 6) & 63) | 128);
                        bytes[position++] = (byte) (128 | (codePoint & 63));
                        index = next;
                        continue;
                    }
                    index = next;
                }
                // Reached for a high surrogate not followed by a low one, or for a lone low
                // surrogate, since isSurrogatePair needs the high half first.
                index--;
                throw new IllegalArgumentException("Unpaired surrogate at index " + index);
            } else {
                // 480 cast to a byte keeps only 0xE0; '€' (0x20AC) becomes 0xE2 0x82 0xAC.
                bytes[position++] = (byte) ((c >>> 12) | 480);
                bytes[position++] = (byte) (((c >>> 6) & 63) | 128);
                bytes[position++] = (byte) (128 | (c & 63));
            }
        }
        return position;
    }

    /**
     * Size of a string without its tag: the varint byte count of the UTF-8 length plus that
     * length, so "é€" gives 1 + 5 = 6.
     */
    public static int a(String str) {
        int length = encodedLength(str);
        return d(length) + length;
    }

    public static bz a(byte[] bytes) {
        return a(bytes, 0, bytes.length);
    }

    public static bz a(byte[] bytes, int offset, int length) {
        return new bz(bytes, offset, length);
    }

    /**
     * Array-backed buffers use the faster array encoder, converting the position to an absolute
     * array index and back; its index error becomes BufferOverflowException, the same exception
     * the direct path's put raises, so a(int,String) handles one type.
     */
    private static void encode(CharSequence csq, ByteBuffer bb)
    {
        if (bb.isReadOnly()) {
            throw new ReadOnlyBufferException();
        } else {
            if (bb.hasArray()) {
                try {
                    int outputBytes = encode(csq, bb.array(), bb.arrayOffset() + bb.position(), bb.remaining());
                    // The encoder returns an absolute array index, and subtracting arrayOffset
                    // turns it back into a buffer position; on overflow this line is skipped, so
                    // the position stays put even if bytes were already stored.
                    bb.position(outputBytes - bb.arrayOffset());
                } catch (ArrayIndexOutOfBoundsException e) {
                    BufferOverflowException overflow = new BufferOverflowException();
                    overflow.initCause(e);
                    throw overflow;
                }
            } else {
                encodeDirect(csq, bb);
            }
        }
    }

    /**
     * The tag is sized with wire type 0; the wire type lives in the low 3 bits, so it never
     * changes the varint length.
     */
    public static int b(int fieldNumber) {
        return d(fieldNumber << 3);
    }

    /**
     * Compute the number of bytes that would be needed to encode an int32
     * field, including tag.
     */
    public static int b(int fieldNumber, int value) {
        return b(fieldNumber) + a(value);
    }

    /**
     * Compute the number of bytes that would be needed to encode a uint64
     * field, including tag.
     */
    public static int b(int fieldNumber, long uint64) {
        return b(fieldNumber) + a(uint64);
    }

    /**
     * Compute the number of bytes that would be needed to encode a message field,
     * including tag.
     */
    public static int b(int fieldNumber, ch message) {
        // Adds the varint width of message.e() as the length prefix, plus the body and the tag.
        final int messageSize = message.e();
        return b(fieldNumber) + d(messageSize) + messageSize;
    }

    /**
     * Compute the number of bytes that would be needed to encode a string field,
     * including tag.
     */
    public static int b(int fieldNumber, String value) {
        return b(fieldNumber) + a(value);
    }

    /**
     * Emits 7 bits per byte, lowest group first, with the high bit set on every byte but the last;
     * the unsigned shift makes a negative value end after 10 bytes. 300 becomes 0xAC 0x02.
     */
    private final void writeRawVarint64(long value) throws ca {
        while ((value & -128) != 0) {
            writeRawByte(((int) value & 127) | 128);
            value >>>= 7;
        }
        writeRawByte((int) value);
    }

    /**
     * Same UTF-8 mapping as the array encoder, but with relative puts; a full buffer makes put
     * throw BufferOverflowException, possibly after part of the string is written.
     */
    private static void encodeDirect(CharSequence sequence, ByteBuffer bb)
    {
        int utf16Length = sequence.length();
        for (int i = 0; i < utf16Length; i++) {
            char c = sequence.charAt(i);
            if (c < '\u0080') {
                bb.put((byte)c);
            } else if (c < '\u0800') {
                bb.put((byte)(0xC0 | (c >>> 6)));
                bb.put((byte)((c & 0x3F) | 0x80));
            } else if (c < '\ud800' || c > '\udfff')  {
                bb.put((byte)(0xE0 | (c >>> 12)));
                bb.put((byte)(((c >>> 6) & 0x3F) | 0x80));
                bb.put((byte)((c & 0x3F) | 0x80));
            } else {
                int next = i + 1;
                if (next != sequence.length()) {
                    char low = sequence.charAt(next);
                    if (Character.isSurrogatePair(c, low)) {
                        int codePoint = Character.toCodePoint(c, low);
                        bb.put((byte)(0xF0 | (codePoint >>> 18)));

                        bb.put((byte)(((codePoint >>> 12) & 0x3F) | 0x80));
                        bb.put((byte)(((codePoint >>> 6) & 0x3F) | 0x80));
                        bb.put((byte)((codePoint & 0x3F) | 0x80));
                        i = next;
                        continue;
                    }
                    i = next;
                }
                // Gives the same error as the array encoder for a missing or mismatched low
                // surrogate.
                i--;
                throw new IllegalArgumentException("Unpaired surrogate at index " + i);
            }
        }
    }

    /**
     * Compute the number of bytes that would be needed to encode a
     * uint32 value without a tag.
     */
    public static int d(int value) {
        // Treats the int as unsigned, so any negative value gives 5; a(int) handles negatives
        // itself because those are written as 10 bytes. 127 gives 1, 128 gives 2.
        if ((value & (~0 << 7)) == 0) {
            return 1;
        }
        if ((value & (~0 << 14)) == 0) {
            return 2;
        }
        if ((value & (~0 << 21)) == 0) {
            return 3;
        }
        if ((value & (~0 << 28)) == 0) {
            return 4;
        }
        return 5;
    }

    /**
     * Checking first turns a full buffer into ca with position and limit instead of the
     * BufferOverflowException that put would throw.
     */
    private final void writeRawByte(int value) throws ca {
        if (!buffer.hasRemaining()) {
            throw new ca(buffer.position(), buffer.limit());
        }
        buffer.put((byte) value);
    }

    /**
     * Write an int32 field, including tag, to the stream.
     */
    public final void a(int fieldNumber, int value) throws ca {
        c(fieldNumber, 0);
        // A non-negative int gives the same bytes as a 64-bit varint, so the shorter 32-bit loop
        // is used.
        if (value >= 0) {
            c(value);
        } else {
            // Must sign-extend.
            writeRawVarint64(value);
        }
    }

    /**
     * Write a uint64 field, including tag, to the stream.
     */
    public final void a(int fieldNumber, long value) throws ca {
        c(fieldNumber, 0);
        writeRawVarint64(value);
    }

    /**
     * Write a message field, including tag, to the stream.
     */
    public final void a(int fieldNumber, ch value) throws ca {
        // Wire type 2 marks a length-delimited field; a(ch) then writes msg.d() as the length
        // prefix before msg.a(this) writes the body.
        c(fieldNumber, 2);
        a(value);
    }

    /**
     * Writes tag, varint byte length and UTF-8 bytes. Overflow from any step leaves as ca, passed
     * through rethrow because this method declares no checked exception.
     */
    public final void a(int fieldNumber, String value) {
        try {
            c(fieldNumber, 2);
            try {
                // UTF-8 byte length of the string is at least its UTF-16 code unit length
                // (value.length()), and at most 3 times of it. We take advantage of this
                // in both branches below.
                final int minLengthVarIntSize = d(value.length());
                final int maxLengthVarIntSize = d(value.length() * 3);
                // The UTF-8 length lies between value.length() and three times it, so when both
                // bounds give the same varint width, the prefix can be reserved and filled in
                // after encoding, saving the measuring pass; a 10-char string reserves 1 byte,
                // while a 50-char one (d(50)=1, d(150)=2) takes the else branch.
                if (minLengthVarIntSize == maxLengthVarIntSize) {
                    int oldPosition = buffer.position();
                    // Without this check, setting a position past the limit would throw
                    // IllegalArgumentException rather than ca.
                    if (buffer.remaining() < minLengthVarIntSize) {
                        throw new ca(oldPosition + minLengthVarIntSize, buffer.limit());
                    }
                    buffer.position(oldPosition + minLengthVarIntSize);
                    encode(value, buffer);
                    int newPosition = buffer.position();
                    // Return to the previously reserved varint position.
                    buffer.position(oldPosition);
                    // The byte count falls within the two bounds, so this varint fills exactly the
                    // reserved bytes and does not overwrite the encoded string.
                    c(newPosition - oldPosition - minLengthVarIntSize);
                    // Move on to the end of the encoded string.
                    buffer.position(newPosition);
                } else {
                    // The prefix width is not known in advance, so the string is measured first,
                    // then encoded after the prefix.
                    c(encodedLength(value));
                    encode(value, buffer);
                }
            } catch (BufferOverflowException e) {
                // Converts overflow from either encoder into ca with the position at which the
                // write stopped.
                ca overflow = new ca(buffer.position(), buffer.limit());
                overflow.initCause(e);
                throw overflow;
            }
        } catch (ca e) {
            // Propagate the overflow without declaring it.
            throw rethrow(e);
        }
    }

    /**
     * Write a message without a tag.
     */
    public final void a(ch msg) throws ca {
        c(msg.d());
        msg.a(this);
    }

    /**
     * Write a byte array with no tag.
     */
    public final void b(byte[] bytes) throws ca {
        // Raw bytes with no length prefix; the upfront room check means a buffer that is too small
        // gets nothing written.
        final int length = bytes.length;
        if (buffer.remaining() < length) {
            throw new ca(buffer.position(), buffer.limit());
        }
        buffer.put(bytes, 0, length);
    }

    /**
     * Encode and write a uint32.
     */
    public final void c(int value) throws ca {
        // Unsigned 32-bit varint: a negative int takes 5 bytes here rather than being
        // sign-extended, which is why a(int,int) sends negatives to writeRawVarint64.
        while ((value & ~0x7F) != 0) {
            writeRawByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeRawByte(value);
    }

    /**
     * Encode and write a tag.
     */
    public final void c(int fieldNumber, int wireType) throws ca {
        // Field 1 with wire type 2 gives (1 << 3) | 2 = 10, written as one byte.
        c((fieldNumber << 3) | wireType);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
