/*
 * Checks bz against hand-built expected bytes: the static b() sizes must equal what the writers
 * put down, writes must stay inside their window, and ca must signal lack of room.
 */
package com.google.android.gms.c;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class BzTest {
    /**
     * One-, three- and four-byte UTF-8 characters, 8 bytes in all.
     */
    static final String TEXT = "a\u20ac\ud83d\ude00";

    /** A message with int32 field 1 = 150. */
    static class Inner extends ch {
        protected int computeSize() {
            return bz.b(1, 150);
        }

        public void a(bz output) throws ca {
            output.a(1, 150);
        }
    }

    static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    @Test
    public void writesFieldsInWireFormatWithTheSizesItComputes() throws Exception {
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(bytes(0x08, 0x96, 0x01));
        expected.write(bytes(0x08, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0x01));
        expected.write(bytes(0x10, 0xac, 0x02));
        expected.write(bytes(0x1a, 0x08));
        expected.write(TEXT.getBytes(StandardCharsets.UTF_8));
        expected.write(bytes(0x22, 0x03, 0x08, 0x96, 0x01));
        expected.write(bytes(7, 9));
        // The trailing 2 counts the raw bytes 7 and 9, which b(byte[]) writes with no tag or
        // length.
        int size = bz.b(1, 150) + bz.b(1, -1) + bz.b(2, 300L) + bz.b(3, TEXT) + bz.b(4, new Inner()) + 2;
        assertEquals(expected.size(), size);
        // A negative int32 costs 11 bytes: one tag byte plus ten varint bytes, matching its
        // expected bytes above.
        assertEquals(11, bz.b(1, -1));
        // Tag, a one-byte length of 8, then TEXT's 8 UTF-8 bytes.
        assertEquals(10, bz.b(3, TEXT));

        byte[] buffer = new byte[size];
        bz output = bz.a(buffer);
        output.a(1, 150);
        output.a(1, -1);
        output.a(2, 300L);
        output.a(3, TEXT);
        output.a(4, new Inner());
        output.b(bytes(7, 9));
        assertArrayEquals(expected.toByteArray(), buffer);
    }

    @Test
    public void writesOnlyInsideItsWindowAndRaisesCaWhenFull() throws Exception {
        byte[] buffer = bytes(0x55, 0x55, 0, 0, 0, 0x55);
        // Window of 3 bytes from index 2; the 0x55 bytes around it must stay untouched.
        bz output = bz.a(buffer, 2, 3);
        output.a(1, 150);
        assertArrayEquals(bytes(0x55, 0x55, 0x08, 0x96, 0x01, 0x55), buffer);
        assertThrows(ca.class, () -> output.a(1, 1));
        // Tag, length and five characters need 7 bytes, more than the buffer's 3.
        assertThrows(ca.class, () -> bz.a(new byte[3]).a(1, "hello"));
        assertThrows(ca.class, () -> bz.a(new byte[1]).b(bytes(1, 2)));
    }

    @Test
    public void refusesAnUnpairedSurrogate() {
        // The sizer and the writer both reject a lone high surrogate instead of encoding it.
        assertThrows(IllegalArgumentException.class, () -> bz.b(1, "x\ud800y"));
        assertThrows(IllegalArgumentException.class, () -> bz.a(new byte[16]).a(1, "x\ud800y"));
    }
}
