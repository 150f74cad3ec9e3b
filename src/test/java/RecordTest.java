/*
 * Checks ByteStream's write and read round trip, where a null array reads back as null and not as
 * an empty one, and Settings lookups: a missing key gives the key itself or the given default,
 * getInt falls back on a non-number, and split keeps empty parts.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The record format and the settings table, on their own.
 */
class RecordTest {
    @Test
    void recordRoundTripKeepsNullArraysNull() {
        // A starting size of 4 is smaller than what is written, so the buffer must grow.
        ByteStream out = new ByteStream(4);
        out.write(new byte[]{1, -2});
        out.write((int[]) null);
        out.write(-70000);
        out.write((byte[]) null);
        out.write(new int[]{5, Integer.MIN_VALUE});
        out.write((byte) -3);
        ByteStream in = new ByteStream(out.toByteArray());
        assertArrayEquals(new byte[]{1, -2}, in.readBytes());
        assertNull(in.readInts());
        assertEquals(-70000, in.readInt());
        assertNull(in.readBytes());
        assertArrayEquals(new int[]{5, Integer.MIN_VALUE}, in.readInts());
        assertEquals(-3, in.readByte());
        // Rewinding reads the first array's length prefix as two shorts, 0 then 2: the length 2
        // takes four bytes, high half first.
        in.position = 0;
        assertEquals(0, in.readShort());
        assertEquals(2, in.readShort());
    }

    @Test
    void settingsGiveTheKeyWhenMissingAndSplitKeepsEmptyParts() {
        Settings.loadTable("translate", true);
        assertEquals("en,de", Settings.get("LANGUAGES"));
        assertEquals("NO_SUCH_KEY", Settings.get("NO_SUCH_KEY"));
        assertNull(Settings.get("NO_SUCH_KEY", null));
        assertEquals(2, Settings.getInt("ORIENT", 0));
        assertEquals(7, Settings.getInt("LANGUAGES", 7), "not a number: the default");
        assertArrayEquals(new String[]{"a", "", "b"}, Settings.split("a,,b", ','));
        // An empty input gives one empty part, not an empty array.
        assertArrayEquals(new String[]{""}, Settings.split("", ','));
        assertThrows(RuntimeException.class, () -> Settings.decode("x", 252, true), "no decoder in this build");
    }
}
