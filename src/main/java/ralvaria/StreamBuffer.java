package ralvaria;

import java.io.IOException;
import java.io.InputStream;

/**
 * A growable byte buffer. It fills from an InputStream chunk by chunk, writes and reads values
 * big-endian as DataOutput and DataInput do, and holds the tagged records of the settings
 * stores: each record is a tag (short), a kind byte and the value, and readType decodes the
 * next record into the xxxValue fields. A tag of 0, or the end of the data, ends a record set.
 */
public final class StreamBuffer {

	private static final byte NULL_STRING = 0, STRING = 1, BOOLEAN = 2, BYTE = 3, SHORT = 4,
			INT = 5, LONG = 6, FLOAT = 7, DOUBLE = 8;

	private byte[] buffer;
	private int count = 0;
	private int position = 0;
	private int growBy;

	// Value of the record last read by readType. A numeric value is stored in every numeric
	// field, and booleanValue is true when it is not 0.
	protected String stringValue;
	protected boolean booleanValue;
	protected byte byteValue;
	protected short shortValue;
	protected int intValue;
	protected long longValue;
	protected float floatValue;
	protected double doubleValue;

	/**
	 * An empty buffer that doubles its size when full.
	 */
	public StreamBuffer(int initialSize) {
		this(initialSize, 0);
	}

	/**
	 * An empty buffer that grows by growBy bytes when full.
	 */
	public StreamBuffer(int initialSize, int growBy) {
		buffer = new byte[Math.max(initialSize, 16)];
		this.growBy = growBy;
	}

	/**
	 * A buffer to read the given bytes.
	 */
	public StreamBuffer(byte[] data) {
		buffer = data;
		count = data.length;
	}

	private void ensure(int extra) {
		if (count + extra > buffer.length) {
			int size = buffer.length + Math.max(extra, growBy > 0 ? growBy : buffer.length);
			byte[] grown = new byte[size];
			System.arraycopy(buffer, 0, grown, 0, count);
			buffer = grown;
		}
	}

	/**
	 * Appends the next chunk the stream has ready, growing the buffer when it is full.
	 *
	 * @return the number of bytes read, or -1 at the end of the stream
	 */
	protected int read(InputStream in) throws IOException {
		ensure(1);
		int n = in.read(buffer, count, buffer.length - count);
		if (n > 0) {
			count += n;
		}
		return n;
	}

	/**
	 * The backing array; only its first size() bytes are data.
	 */
	protected byte[] getData() {
		return buffer;
	}

	protected int size() {
		return count;
	}

	/**
	 * A copy of the data, exactly size() bytes long.
	 */
	protected byte[] toByteArray() {
		byte[] copy = new byte[count];
		System.arraycopy(buffer, 0, copy, 0, count);
		return copy;
	}

	/**
	 * Empties the buffer for reuse.
	 */
	protected void reset() {
		count = 0;
		position = 0;
	}

	/**
	 * Ends reading; the data is let go.
	 */
	protected void close() {
		buffer = new byte[0];
		reset();
	}

	/**
	 * Bytes left to read.
	 */
	protected int available() {
		return count - position;
	}

	protected boolean hasMore() {
		return position < count;
	}

	protected void writeByte(byte v) {
		ensure(1);
		buffer[count++] = v;
	}

	protected void writeShort(int v) {
		writeByte((byte) (v >> 8));
		writeByte((byte) v);
	}

	protected void writeInt(int v) {
		writeShort(v >> 16);
		writeShort(v);
	}

	protected void writeLong(long v) {
		writeInt((int) (v >> 32));
		writeInt((int) v);
	}

	protected void writeFloat(float v) {
		writeInt(Float.floatToIntBits(v));
	}

	protected void writeDouble(double v) {
		writeLong(Double.doubleToLongBits(v));
	}

	/**
	 * Writes a string as DataOutput.writeUTF does (null is written as ""), for readString.
	 */
	protected void writeString(String s) {
		writeUtf(s == null ? "" : s, false);
	}

	/**
	 * Writes a text of any length: an int byte count, then the characters as writeString
	 * encodes them. Read back by readUtf.
	 */
	protected void writeText(String s) {
		writeUtf(s == null ? "" : s, true);
	}

	private void writeUtf(String s, boolean longText) {
		int length = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			length += (c >= 1 && c < 0x80) ? 1 : (c < 0x800 ? 2 : 3);
		}
		if (longText) {
			writeInt(length);
		} else {
			writeShort(length);
		}
		ensure(length);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= 1 && c < 0x80) {
				buffer[count++] = (byte) c;
			} else if (c < 0x800) {
				buffer[count++] = (byte) (0xC0 | (c >> 6));
				buffer[count++] = (byte) (0x80 | (c & 0x3F));
			} else {
				buffer[count++] = (byte) (0xE0 | (c >> 12));
				buffer[count++] = (byte) (0x80 | ((c >> 6) & 0x3F));
				buffer[count++] = (byte) (0x80 | (c & 0x3F));
			}
		}
	}

	protected byte readByte() {
		if (position >= count) {
			throw new ArrayIndexOutOfBoundsException(position);
		}
		return buffer[position++];
	}

	protected short readShort() {
		return (short) ((readByte() << 8) | (readByte() & 0xFF));
	}

	protected int readInt() {
		return (readShort() << 16) | (readShort() & 0xFFFF);
	}

	protected long readLong() {
		return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
	}

	protected float readFloat() {
		return Float.intBitsToFloat(readInt());
	}

	protected double readDouble() {
		return Double.longBitsToDouble(readLong());
	}

	/**
	 * Reads a string written by writeString.
	 */
	protected String readString() {
		return readChars(readShort() & 0xFFFF);
	}

	/**
	 * Reads a text written by writeText.
	 */
	protected String readUtf() {
		return readChars(readInt());
	}

	private String readChars(int length) {
		if (length < 0 || position + length > count) {
			throw new ArrayIndexOutOfBoundsException(position + length);
		}
		StringBuffer sb = new StringBuffer(length);
		int end = position + length;
		while (position < end) {
			int c = buffer[position++] & 0xFF;
			if (c >= 0xE0) {
				c = ((c & 0x0F) << 12) | ((buffer[position++] & 0x3F) << 6) | (buffer[position++] & 0x3F);
			} else if (c >= 0xC0) {
				c = ((c & 0x1F) << 6) | (buffer[position++] & 0x3F);
			}
			sb.append((char) c);
		}
		return sb.toString();
	}

	protected void write(int tag, String value) {
		writeShort(tag);
		if (value == null) {
			writeByte(NULL_STRING);
		} else {
			writeByte(STRING);
			writeString(value);
		}
	}

	protected void write(int tag, boolean value) {
		writeShort(tag);
		writeByte(BOOLEAN);
		writeByte((byte) (value ? 1 : 0));
	}

	protected void write(int tag, byte value) {
		writeShort(tag);
		writeByte(BYTE);
		writeByte(value);
	}

	protected void write(int tag, short value) {
		writeShort(tag);
		writeByte(SHORT);
		writeShort(value);
	}

	protected void write(int tag, int value) {
		writeShort(tag);
		writeByte(INT);
		writeInt(value);
	}

	protected void write(int tag, long value) {
		writeShort(tag);
		writeByte(LONG);
		writeLong(value);
	}

	protected void write(int tag, float value) {
		writeShort(tag);
		writeByte(FLOAT);
		writeFloat(value);
	}

	protected void write(int tag, double value) {
		writeShort(tag);
		writeByte(DOUBLE);
		writeDouble(value);
	}

	/**
	 * Reads the next tagged record into the value fields.
	 *
	 * @return its tag; 0 at the end marker or when no complete record is left
	 */
	protected int readType() {
		if (available() < 3) {
			return 0;
		}
		int tag = readShort();
		byte kind = readByte();
		double number;
		switch (kind) {
			case NULL_STRING:
				stringValue = null;
				return tag;
			case STRING:
				stringValue = readString();
				return tag;
			case BOOLEAN:
			case BYTE:
				number = readByte();
				break;
			case SHORT:
				number = readShort();
				break;
			case INT:
				number = readInt();
				break;
			case LONG:
				longValue = readLong();
				number = longValue;
				break;
			case FLOAT:
				number = readFloat();
				break;
			case DOUBLE:
				number = readDouble();
				break;
			default:
				// An unknown kind cannot be skipped, so reading ends.
				return 0;
		}
		if (kind != LONG) {
			longValue = (long) number;
		}
		doubleValue = number;
		floatValue = (float) number;
		intValue = (int) longValue;
		shortValue = (short) longValue;
		byteValue = (byte) longValue;
		booleanValue = number != 0;
		return tag;
	}
}
