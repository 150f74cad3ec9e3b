/*
 * Keeps a byte buffer with one cursor, position, shared by reads and writes: writes append at it
 * and grow the buffer, and reads consume from it. Ints are four bytes, high byte first, and arrays
 * carry an int length first. Session.saveState and Plot.toBytes build records with the writers,
 * and the byte-array constructor reads them back in the same order. The static sendSms is a
 * separate helper that sends one text message.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Big-endian reading and writing of records. Arrays are written with their length first, -1 for
 * a null array, which reads back as null.
 */
public final class ByteStream {
    private byte[] data;
    /**
     * Starts at 0 for both constructors, so a stream built from bytes reads from the start.
     */
    public int position;

    public ByteStream(int capacity) {
        data = new byte[capacity];
    }

    public ByteStream(byte[] bytes) {
        data = bytes;
    }

    public void write(byte value) {
        if (position == data.length) {
            // The buffer grows only when full: capacity 0 becomes 16, and 16 becomes 48.
            byte[] grown = new byte[data.length * 2 + 16];
            System.arraycopy(data, 0, grown, 0, position);
            data = grown;
        }
        data[position++] = value;
    }

    public void write(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            // Shifts of 24, 16, 8 and 0 give big-endian order: 0x01020304 writes 01 02 03 04.
            write((byte) (value >> shift));
        }
    }

    public void write(byte[] values) {
        write(values == null ? -1 : values.length);
        for (int i = 0; values != null && i < values.length; i++) {
            write(values[i]);
        }
    }

    public void write(int[] values) {
        write(values == null ? -1 : values.length);
        for (int i = 0; values != null && i < values.length; i++) {
            write(values[i]);
        }
    }

    public byte[] toByteArray() {
        byte[] out = new byte[position];
        System.arraycopy(data, 0, out, 0, position);
        return out;
    }

    public int readByte() {
        // The byte is sign-extended, so 0xff reads as -1.
        return data[position++];
    }

    public int readShort() {
        // Only the low byte is masked; the short cast then sign-extends, so ff fe reads as -2.
        return (short) ((readByte() << 8) | (readByte() & 0xff));
    }

    public int readInt() {
        // The low half is masked so its sign does not spill into the high half.
        return (readShort() << 16) | (readShort() & 0xffff);
    }

    public byte[] readBytes() {
        int length = readInt();
        if (length < 0) {
            return null;
        }
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            out[i] = (byte) readByte();
        }
        return out;
    }

    public int[] readInts() {
        int length = readInt();
        if (length < 0) {
            return null;
        }
        int[] out = new int[length];
        for (int i = 0; i < length; i++) {
            out[i] = readInt();
        }
        return out;
    }

    /**
     * Sends a text message. True only when it was sent.
     */
    public static boolean sendSms(String number, String text) {
        MessageConnection connection = null;
        try {
            // Any failure in opening, building or sending falls to the catch and returns false.
            connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            return true;
        } catch (Throwable e) {
            return false;
        } finally {
            try {
                connection.close();
            } catch (Throwable e) {
            }
        }
    }
}
