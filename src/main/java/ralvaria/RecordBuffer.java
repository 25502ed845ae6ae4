/*
 * Keeps a growable byte array with one cursor that serves both writing and reading: write methods
 * append big-endian values and grow the array, and read methods decode from the cursor onward.
 * Typed field records are a tag byte, a four-byte index and a value; readField decodes one record
 * into the matching protected holder field and returns its index. A buffer is either built empty
 * and filled by writes or readFromStream, or wraps an existing array for reading from offset 0.
 * Static helpers turn input codes 10 to 16 into changes of map centre, zoom, camera angles,
 * track-point selection and page indexes on the tracker and renderer objects they are given.
 */
package ralvaria;

import java.io.IOException;
import java.io.InputStream;


/**
 * Nothing moves the cursor back except release, so a buffer that has been written cannot be read
 * back through the same cursor.
 */
public class RecordBuffer {

	/**
	 * Backing array; in wrapped mode it is the caller's own array, not a copy.
	 */
	private byte[] data;
	/**
	 * Next byte to write or read; writes and reads both advance this one index.
	 */
	private int position;
	/**
	 * Smallest number of bytes added when the array grows; ensureCapacity adds more if one write
	 * needs more.
	 */
	private int growSize;
	/**
	 * Set only by the byte[] constructor; it makes getSize report the whole array instead of the
	 * bytes written.
	 */
	private boolean wrapped;
	/**
	 * Holder fields filled by readField; each call sets at most one of them and the rest keep
	 * their earlier values.
	 */
	protected short shortValue;
	protected byte byteValue;
	protected int intValue;
	protected long longValue;
	protected float floatValue;
	protected double doubleValue;
	protected String stringValue;
	protected boolean boolValue;

	/**
	 * Leaves data null and growSize 0, so the read, write and size methods need one of the other
	 * constructors first.
	 */
	public RecordBuffer() {
	}

	/**
	 * Starts an empty buffer of the given capacity that grows in steps of at least 1024 bytes.
	 */
	protected RecordBuffer(int size) {
		position = 0;
		growSize = 1024;
		wrapped = false;
		data = new byte[size];
                wrapped = false;
	}

	/**
	 * Same as the one-argument form, but the later assignment replaces the default step with grow.
	 */
	protected RecordBuffer(int size, int grow) {
		position = 0;
		growSize = 1024;
		wrapped = false;
		data = new byte[size];
                wrapped = false;
		growSize = grow;
	}

	/**
	 * Uses the given array as the buffer itself, with the cursor at 0, so reads start at its first
	 * byte.
	 */
	protected RecordBuffer(byte[] bytes) {
		position = 0;
		growSize = 1024;
		wrapped = false;
		data = bytes;
		wrapped = true;
	}

	/**
	 * After this, getData returns null and the cursor is back at 0.
	 */
	protected final void release() {
		data = null;
		position = 0;
	}

	protected final byte[] getData() {
		return data;
	}

	/**
	 * A written buffer reports the bytes written, not its capacity: a 1024-byte buffer after one
	 * writeInt reports 4, while a wrapped 10-byte array reports 10 wherever the cursor is.
	 */
	protected final int getSize() {
		if (wrapped)
			return data.length;
		else
			return position;
	}

	/**
	 * Counted against the array length, so in a growing buffer this includes spare capacity past
	 * the last write.
	 */
	protected final int remaining() {
		return data.length - position;
	}

	protected final boolean hasRemaining() {
		return data.length > position ? true : false;
	}

	/**
	 * Grows the array by max(growSize, size): with length 1024, cursor 1020, step 1024 and an
	 * 8-byte write, 1028 exceeds 1024 and the new length is 2048. Since the cursor never passes
	 * the array end, the new length always covers cursor plus size.
	 */
	private void ensureCapacity(int size) {
		if (data.length < position + size) {
                    try {
			byte[] bytes = new byte[data.length
					+ Math.max(growSize, size)];
			// Copies the whole old array, so written bytes keep their offsets and the cursor stays
			// valid.
			System.arraycopy(data, 0, bytes, 0, data.length);
			data = bytes;
                    } catch (Exception ex) {
                        // On an exception the old array is kept, and the caller's write then goes
                        // ahead against it.
                        AppState.logError(ex.toString(), "ASES");
                    }
                }
	}

	/**
	 * Every field record is a type tag, the index as a four-byte int, then the value; a double
	 * field takes 1 + 4 + 8 = 13 bytes and readField reads it back through its tag 6 branch.
	 */
	protected final void writeDoubleField(int index, double value) {
		writeByte((byte) 6);
		writeInt(index);
		writeDouble(value);
	}

	protected final void writeFloatField(int index, float value) {
		writeByte((byte) 5);
		writeInt(index);
		writeFloat(value);
	}

	protected final void writeByteField(int index, byte value) {
		writeByte((byte) 1);
		writeInt(index);
		writeByte(value);
	}

	/**
	 * The value is one byte, 1 or 0; on reading, readField treats only 1 as true.
	 */
	protected final void writeBooleanField(int index, boolean value) {
		writeByte((byte) 8);
		writeInt(index);
		if (value)
			writeByte((byte) 1);
		else
			writeByte((byte) 0);
	}

	protected final void writeShortField(int index, short value) {
		writeByte((byte) 2);
		writeInt(index);
		writeShort(value);
	}

	protected final void writeIntField(int index, int value) {
		writeByte((byte) 3);
		writeInt(index);
		writeInt(value);
	}

	protected final void writeLongField(int index, long value) {
		writeByte((byte) 4);
		writeInt(index);
		writeLong(value);
	}

	protected final void writeStringField(int index, String value) {
		writeByte((byte) 7);
		writeInt(index);
		writeString(value);
	}

	/**
	 * Tag 9 carries a two-byte length prefix through writeShortString, where tag 7 has a one-byte
	 * prefix, so longer texts fit.
	 */
	protected final void writeShortStringField(int index, String value,
			boolean use7bit) {
		writeByte((byte) 9);
		writeInt(index);
		writeShortString(value);
	}

	/**
	 * The tag picks which holder field receives the value; for a tag outside 1 to 9 only the five
	 * header bytes are consumed and no holder changes.
	 */
	protected final int readField() {
		byte type = readByte();
		int index = readInt();
		// Each branch reads exactly the bytes its matching write method produced, so tags and
		// value widths must stay paired on both sides.
		if (type == 1)
			byteValue = readByte();
		else if (type == 2)
			shortValue = readShort();
		else if (type == 3)
			intValue = readInt();
		else if (type == 4)
			longValue = readLong();
		else if (type == 5)
			floatValue = Float.intBitsToFloat(readInt());
		else if (type == 6)
			doubleValue = Double.longBitsToDouble(readLong());
		else if (type == 7)
			stringValue = readString();
		else if (type == 8)
			boolValue = ((byte) readByte()) == 1;
		else if (type == 9)
			stringValue = readShortString();
		// The caller uses the returned index, together with the holder that was set, to tell which
		// field arrived.
		return index;
	}

	protected final void writeDouble(double value) {
		writeLong(Double.doubleToLongBits(value));
	}

	protected final void writeFloat(float value) {
		writeInt(Float.floatToIntBits(value));
	}

	/**
	 * Writes the most significant byte first: 0x0102030405060708 becomes bytes 01 02 03 04 05 06
	 * 07 08.
	 */
	protected final void writeLong(final long value) {
		ensureCapacity(8);
		data[position + 0] = (byte) ((value >> 56) & 0xFF);
		data[position + 1] = (byte) ((value >> 48) & 0xFF);
		data[position + 2] = (byte) ((value >> 40) & 0xFF);
		data[position + 3] = (byte) ((value >> 32) & 0xFF);
		data[position + 4] = (byte) ((value >> 24) & 0xFF);
		data[position + 5] = (byte) ((value >> 16) & 0xFF);
		data[position + 6] = (byte) ((value >> 8) & 0xFF);
		data[position + 7] = (byte) (value & 0xFF);
		position += 8;
	}

	/**
	 * Big-endian like writeLong: 258 is written as 00 00 01 02.
	 */
	protected final void writeInt(final int value) {
		ensureCapacity(4);
		// The byte cast keeps only the low eight bits, so the unsigned and signed shifts give the
		// same byte here.
		data[position + 0] = (byte) (value >>> 0x18);
		data[position + 1] = (byte) (value >> 0x10);
		data[position + 2] = (byte) (value >> 0x8);
		data[position + 3] = (byte) value;
		position += 4;
	}

	/**
	 * The high byte goes first: 300 is written as 01 2C.
	 */
	protected final void writeShort(final short value) {
		ensureCapacity(2);
		data[position + 0] = (byte) (value >> 8);
		data[position + 1] = (byte) value;
		position += 2;
	}

	protected final void writeByte(final byte value) {
		ensureCapacity(1);
		data[position] = value;
		position += 1;
	}

	/**
	 * Grows the array if needed, then copies all of bytes at the cursor.
	 */
	private void writeBytes(final byte[] bytes) {
		ensureCapacity(bytes.length);
		System.arraycopy(bytes, 0, data, position, bytes.length);
		position += bytes.length;
	}

	/**
	 * Fills the free tail of the array from the stream and returns what InputStream.read returns:
	 * a count of bytes, or -1 at end of stream, when the cursor does not move.
	 */
	protected final int readFromStream(final InputStream in) throws IOException {
		// The array grows only when it is full, so one call can fill less than the stream holds,
		// and callers loop until -1.
		if (position >= data.length)
			ensureCapacity(growSize);
		int result = in.read(data, position, data.length - position);
		if (result > 0)
			position += result;
		return result;
	}

	protected final int getPosition() {
		return position;
	}

	/**
	 * Null is written as the text "null", and readString maps that text back to null.
	 */
	protected final void writeString(String s) {
		if (s == null) s = "null";
		// Cuts to 200 characters before encoding; the byte limit below can cut further.
		if (s.length() > 200) s = s.substring(0, 200);
		// An empty string is the single byte 0x80, which as a signed byte is -128 and which
		// readString turns into length 0.
		if (s.equals("")) {
			writeByte((byte) 0x80);
			return;
		}
               
		byte[] bytes;
		// With UTF-8 off, or if the named encoding throws, the no-argument getBytes uses the
		// platform default charset.
		if (AppState.utf8Enabled)
			try {
				bytes = s.getBytes("utf-8");
			} catch (Exception ex) {
				bytes = s.getBytes();
			}
		else
			bytes = s.getBytes();
		// The length byte stores length minus 128, so 0..255 bytes fit in one signed byte. For
		// example, 5 bytes is written as -123, and readString adds 128 back. A longer encoding is
		// cut to 255 bytes, back to the start of a UTF-8 character.
		if (bytes.length > 0xFF) {
			// Starts at index 255 and walks back past bytes of the form 10xxxxxx: if bytes[255]
			// and bytes[254] are such bytes and bytes[253] is not, length ends at 253 and the copy
			// keeps bytes 0 to 252.
			int length = 0xFF;
			while ((bytes[length] & 0xC0) == 0x80) length--;
			byte[] cut = new byte[length];
			System.arraycopy(bytes, 0, cut, 0, length);
			bytes = cut;
		}
		writeByte((byte) (bytes.length - 0x80));
		ensureCapacity(bytes.length);
		writeBytes(bytes);
	}

	/**
	 * Unlike writeString there is no 200-character cut; the byte count goes in a two-byte prefix
	 * and an empty string is just two zero bytes.
	 */
	protected final void writeShortString(String s) {
		if (s == null) s = "null";
		if (s.equals("")) {
			writeShort((short) 0);
			return;
		}
	
		byte[] bytes;
		if (AppState.utf8Enabled)
			try {
				bytes = s.getBytes("utf-8");
			} catch (Exception ex) {
				bytes = s.getBytes();
			}
		else
			bytes = s.getBytes();
		// The count is cast to short, so the prefix holds the exact byte count only up to 32767.
		writeShort((short) bytes.length);
		ensureCapacity(bytes.length);
		writeBytes(bytes);
	}

	protected final double readDouble() {
		return Double.longBitsToDouble(readLong());
	}

	protected final float readFloat() {
		return Float.intBitsToFloat(readInt());
	}

	protected final short readShort() {
		// Bytes are signed in Java; adding 256 to negative ones gives 0 to 255, so 01 FF reads as
		// 256 + 255 = 511 rather than a negative value.
		int temp0 = data[position];
		int temp1 = data[position + 1];
		if (temp0 < 0)
			temp0 = 256 + temp0;
		if (temp1 < 0)
			temp1 = 256 + temp1;
		position += 2;
		// If either index passes the array end, the exception comes before the cursor moves.
		return (short) ((temp0 << 8) | temp1);
	}

	protected final int readInt() {
		int temp0 = data[position];
		int temp1 = data[position + 1];
		int temp2 = data[position + 2];
		int temp3 = data[position + 3];
		if (temp0 < 0)
			temp0 = 256 + temp0;
		if (temp1 < 0)
			temp1 = 256 + temp1;
		if (temp2 < 0)
			temp2 = 256 + temp2;
		if (temp3 < 0)
			temp3 = 256 + temp3;
		position += 4;
		// After the sign fix a top byte of 255 shifted left 24 sets the sign bit, so FF FF FF FF
		// reads back as -1.
		return (temp0 << 24) | (temp1 << 16) | (temp2 << 8) | temp3;
	}

	/**
	 * Reads the eight bytes written by writeLong in the same order, fixing each byte's sign as
	 * readShort does.
	 */
	protected final long readLong() {
		long temp0 = data[position];
		long temp1 = data[position + 1];
		long temp2 = data[position + 2];
		long temp3 = data[position + 3];
		long temp4 = data[position + 4];
		long temp5 = data[position + 5];
		long temp6 = data[position + 6];
		long temp7 = data[position + 7];
		if (temp0 < 0)
			temp0 = 256 + temp0;
		if (temp1 < 0)
			temp1 = 256 + temp1;
		if (temp2 < 0)
			temp2 = 256 + temp2;
		if (temp3 < 0)
			temp3 = 256 + temp3;
		if (temp4 < 0)
			temp4 = 256 + temp4;
		if (temp5 < 0)
			temp5 = 256 + temp5;
		if (temp6 < 0)
			temp6 = 256 + temp6;
		if (temp7 < 0)
			temp7 = 256 + temp7;
		position += 8;
		// The bytes are non-negative after the fix, so adding the shifted parts gives the same
		// result as OR-ing them.
		return (temp0 << 56) + (temp1 << 48) + (temp2 << 40) + (temp3 << 32)
				+ (temp4 << 24) + (temp5 << 16) + (temp6 << 8) + temp7;
	}

	/**
	 * Advances first and then returns the byte just passed.
	 */
	protected final byte readByte() {
		position += 1;
		return data[position - 1];
	}

	/**
	 * Returns a new array of length bytes copied from the cursor and moves past them.
	 */
	protected final byte[] readBytes(int length) {
		byte[] temp = new byte[length];
		System.arraycopy(data, position, temp, 0, length);
		position += length;
		return temp;
	}

	protected final String readString() {
		// Undoes the -128 offset: a stored byte of -123 gives 5 and a stored -128 gives 0.
		int length = readByte() + 0x80;
		// The cursor moves past the text before decoding, so the text starts at position - length.
		position += length;
		if (length == 0)
			return "";

		String s = null;
		if (AppState.utf8Enabled)
			try {
				s = new String(data, position - length, length, "UTF-8");
			} catch (Exception ex) {
                            AppState.logError(ex.toString(), "AS");
                        }
		else
			s = new String(data, position - length, length);
		// Turns the "null" text written for a null string back into null.
		if (s.equals("null")) s = null;
		return s;
	}

	/**
	 * Reads the two-byte prefix written by writeShortString, then decodes the same way as
	 * readString.
	 */
	protected final String readShortString() {
		short length = readShort();
		// Moves past the text first; the text then starts at position - length.
		position += length;
		if (length == 0)
			return "";

		String s = null;
		if (AppState.utf8Enabled)
			try {
				s = new String(data, position - length, length, "UTF-8");
			} catch (Exception ex) {
                            AppState.logError(ex.toString(), "AS");
                        }
		else
			s = new String(data, position - length, length);
		if (s.equals("null")) s = null;
		return s;
	}

    /**
     * Every call, including unknown codes, first moves tracker.pauseUntil to 500 past
     * tracker.currentTime. Codes 12 to 15 pan the centre, 10 and 11 zoom, and 16 flips
     * planFlags[17] or clears actionPending.
     */
    protected static void applyAccelerationControl(Alerts tracker, Alignment renderer, int type, byte degree)
    {
       
            tracker.pauseUntil = tracker.currentTime + 500L;
            // Pan factor grows with degree and sensitivity: degree 50 and sensitivity 10 give 0.01
            // + 0.04 + 0.05 = 0.1.
            double d = 0.01D + ((((double)degree * 0.08D) / 100D) + ((((double)degree * 0.01D) * (double)AppState.sensitivity) / 100D));
            switch(type)
            {
            default:
                return;

            // Latitude moves by highWidth times d over panScaleXFactor; codes 14 and 15 move
            // longitude the same way over baseRange3.
            case 12: // '\f'
                renderer.centerLat += ((double)Alerts.highWidth * d) / (double)renderer.panScaleXFactor;
                return;

            case 13: // '\r'
                renderer.centerLat -= ((double)Alerts.highWidth * d) / (double)renderer.panScaleXFactor;
                return;

            case 14: // '\016'
                renderer.centerLon -= ((double)Alerts.highWidth * d) / (double)renderer.baseRange3;
                return;

            case 15: // '\017'
                renderer.centerLon += ((double)Alerts.highWidth * d) / (double)renderer.baseRange3;
                return;

            // A positive degree zooms in the fine step 1.04; otherwise 1.333333, or 3.0 when
            // vector maps are on, planFlags[22] is set and VectorTile.currentZoom is below 7.
            case 11: // '\013'
                if(degree > 0)
                {
                    renderer.scaleZoom(1.04);
                } else
                if (AppState.vectorMapsEnabled && AppState.planFlags[22] && VectorTile.currentZoom < 7) {
                    renderer.scaleZoom(3.0);
                } else {
                    renderer.scaleZoom(1.333333);
                }                
                // Only the zoom codes set running and call Alignment.reset here; pan codes change
                // the centre alone.
                tracker.running = true;
                Alignment.reset();
                return;

            case 10: // '\n'
                if(degree > 0)
                {
                    renderer.scaleZoom(0.96);
                } else
                if (AppState.vectorMapsEnabled && AppState.planFlags[22] && VectorTile.currentZoom < 7) {
                    renderer.scaleZoom(0.3333);
                } else {
                    renderer.scaleZoom(0.75);
                }
                tracker.running = true;
                Alignment.reset();
                return;

            // A pending action takes this press and clears actionPending; only a later press
            // toggles the flag.
            case 16: // '\020'
                if(tracker.actionPending)
                {
                    tracker.actionPending = false;
                } else
                {
                    AppState.planFlags[17] = !AppState.planFlags[17];
                }
                return;
            }
    }

    /**
     * Zooms, changes cameraAngle or cameraTilt, or toggles altFeatureFlags[17]. Codes 12, 13 and
     * 16 reach the final line and set running; codes 10, 11, 14, 15, and 13 at its limit, return
     * before it.
     */
    protected static void applySpeedControl(Alerts tracker, Alignment renderer, int direction, byte degree)
    {
        tracker.pauseUntil = tracker.currentTime + 500L;
        // Any positive degree picks the fine zoom steps; zero or negative picks 0.8 and 1.25,
        // which undo each other.
        int fineStep = degree <= 0 ? 0 : 1;
        switch(direction)
        {
        default:
            return;

        case 10: // '\n'
            if(fineStep != 0)
                renderer.scaleZoom(0.96);
            else
                renderer.scaleZoom(0.8);
            return;

        case 11: // '\013'
            if(fineStep != 0)
                renderer.scaleZoom(1.04);
            else
                renderer.scaleZoom(1.25);
            return;

        // Lowers cameraAngle by 4 and stops at 0.
        case 12: // '\f'
            renderer.cameraAngle = Math.max(0.0F, renderer.cameraAngle - 4F);
            break;

        case 13: // '\r'
            // Raises by 4 only while below 60, so 56 goes to 60 and further presses return without
            // setting running.
            if(renderer.cameraAngle < 60F)
                renderer.cameraAngle += 4F;
            else
                return;
            break;

        case 14: // '\016'
            // Adding 345 and taking the remainder turns the tilt 15 degrees the other way and
            // keeps it in 0 to 360: 10 becomes 355.
            if(AppState.altFeatureFlags[22])
                renderer.cameraTilt = (renderer.cameraTilt + 345F) % 360F;
            else
                renderer.cameraTilt = (renderer.cameraTilt + 355F) % 360F;
            return;

        case 15: // '\017'
            if(AppState.altFeatureFlags[22])
                renderer.cameraTilt = (renderer.cameraTilt + 15F) % 360F;
            else
                renderer.cameraTilt = (renderer.cameraTilt + 5F) % 360F;
            return;

        case 16: // '\020'
            if(tracker.actionPending)
            {
                tracker.actionPending = false;
            } else
            {
                AppState.altFeatureFlags[17] = !AppState.altFeatureFlags[17];
            }
            break;
        }
        // Reached only from the break branches, so unknown codes do not set running.
        tracker.running = true;
    }

    /**
     * Pans like applyAccelerationControl for codes 12 to 15, but codes 10 and 11 step
     * renderer.frameCount by one and code 16 toggles settingFlags[17]; no branch sets running.
     */
    protected static void applyPositionControl(Alerts tracker, Alignment renderer, int direction, byte degree)
    {
        tracker.pauseUntil = tracker.currentTime + 500L;
        // Same pan factor as applyAccelerationControl: degree 50 and sensitivity 10 give 0.1.
        double d = 0.01D + (((0.08D * (double)degree) / 100D + ((((double)degree * 0.01D) * (double)AppState.sensitivity) / 100D)));
        switch(direction)
        {
        default:
            return;

        case 12: // '\f'
            renderer.centerLat += ((double)Alerts.highWidth * d) / (double)renderer.panScaleXFactor;
            return;

        case 13: // '\r'
            renderer.centerLat -= ((double)Alerts.highWidth * d) / (double)renderer.panScaleXFactor;
            return;

        case 14: // '\016'
            renderer.centerLon -= ((double)Alerts.highWidth * d) / (double)renderer.baseRange3;
            return;

        case 15: // '\017'
            renderer.centerLon += ((double)Alerts.highWidth * d) / (double)renderer.baseRange3;
            return;

        // Moves frameCount by one per press, with no bound.
        case 10: // '\n'
            renderer.frameCount++;
            return;

        case 11: // '\013'
            renderer.frameCount--;
            return;

        case 16: // '\020'
            if(tracker.actionPending)
            {
                tracker.actionPending = false;
            } else
            {
                AppState.settingFlags[17] = !AppState.settingFlags[17];
            }
            break;
        }
    }

    /**
     * Handles codes by track mode and display mode: zoom, following a track (modeFlags[17]),
     * camera angle and tilt in display mode 1, stepping the selected track point, or panning along
     * the current tilt. At the end the centre follows the selected point whenever track mode is
     * on.
     */
    protected static void applyNavigationControl(Alerts tracker, Alignment renderer, int direction, byte degree)
	{
		// With alternateCycle set, any code outside 8 and 10 to 15, code 16 included, only clears
		// the flag and does nothing else.
		if (tracker.alternateCycle && direction != 0x8 && direction != 0xc
				&& direction != 0xd && direction != 0xe && direction != 0xf
				&& direction != 0xb && direction != 0xa) {
			tracker.alternateCycle = false;
			return;
		}

		// The pause deadline is set only after the alternateCycle check, so a press consumed there
		// leaves it unchanged.
		tracker.pauseUntil = (tracker.currentTime + 500);

		// Pan step here ignores sensitivity: degree 50 gives 0.02 + 0.04 = 0.06.
		double d = 0.02 + ((0.08D * degree) / 100D);

		// Zoom in sets running, while the zoom-out branch below does not.
		if (direction == 11) {
			if (degree > 0)
				renderer.scaleZoom(1.04);
			else
				renderer.scaleZoom(1.25);
			tracker.running = true;
		} else if (direction == 10) {
			if (degree > 0)
				renderer.scaleZoom(0.96);
			else
				renderer.scaleZoom(0.8);
		} else if (tracker.actionPending && direction == 16) {
			// A pending action takes this code 16 press, so track mode is not toggled.
			tracker.actionPending = false;
		} else if (direction == 16) {
			// Code 16 turns track mode off if on; otherwise it picks the track point nearest the
			// centre, aligns cameraRoll to its segment, and turns the mode on.
			if (AppState.modeFlags[17])
				AppState.modeFlags[17] = false;
			else {
				// select the track point nearest to the current center
				double nearestDistance = 999999D;
				// Stays -1 when the list is empty or no squared distance is below 999999, and then
				// selectedIndex keeps its old value.
				int nearestIndex = -1;
				for (int index = 0; index < TrackData.trackPoints.size(); index++) {
					GeoLocation previous = (GeoLocation) TrackData.trackPoints
							.elementAt(index);
					double distance;
					// Squared distance with the latitude difference weighted by Alignment.scale
					// squared; comparing squares avoids a square root and keeps the same order.
					if ((distance = (double) Alignment.scale
							* Alignment.scale * (previous.latitude - renderer.centerLat)
							* (previous.latitude - renderer.centerLat) + (previous.longitude
							- renderer.centerLon)
							* (previous.longitude - renderer.centerLon)) < nearestDistance) {
						nearestDistance = distance;
						nearestIndex = index;
					}
				}
				if (nearestIndex >= 0) {
					renderer.selectedIndex = nearestIndex;
				}
				// A bearing needs the next point as well, so the last point of the track gets no
				// roll update.
				if (renderer.selectedIndex >= 0
						&& renderer.selectedIndex < TrackData.trackPoints
								.size() - 1) {
					try {

						renderer.cameraRoll = (float) ((double) renderer.cameraTilt - GeoLocation
								.bearingBetween((GeoLocation) TrackData.trackPoints
										.elementAt(renderer.selectedIndex),
										(GeoLocation) TrackData.trackPoints
												.elementAt(renderer.selectedIndex + 1)));
						// Brings roll into -180 to 180 by whole turns: tilt 10 minus bearing 350
						// gives -340, which becomes 20.
						while (renderer.cameraRoll > 180)
							renderer.cameraRoll -= 360;
						while (renderer.cameraRoll < -180)
							renderer.cameraRoll += 360;

					} catch (Exception e) {
						System.out.print("2-" + e.toString());
					}
				}
				AppState.modeFlags[17] = true;
			}
		} else if (renderer.displayMode == 1) {
			// Display mode 1 only changes the camera; selection and centre stay untouched here.
			if (direction == 12) {
				renderer.cameraAngle = Math.max(0, renderer.cameraAngle - 4);
			} else if (direction == 13) {
				// The upper limit is 72 when modeFlags[0x1c] is set, otherwise 60.
				renderer.cameraAngle = Math.min(
						AppState.modeFlags[0x1c] ? 72 : 60,
						renderer.cameraAngle + 4);

			} else if (direction == 14) {
				// Big 15-degree turns need modeFlags[0x16] on and modeFlags[0x1c] off; any other
				// setting turns 5 degrees.
				if (AppState.modeFlags[0x16] && !AppState.modeFlags[0x1c])
					renderer.cameraTilt = (renderer.cameraTilt + 345) % 360;
				else
					renderer.cameraTilt = (renderer.cameraTilt + 355) % 360;
			} else if (direction == 15) {
				if (AppState.modeFlags[0x16] && !AppState.modeFlags[0x1c])
					renderer.cameraTilt = (renderer.cameraTilt + 15) % 360;
				else
					renderer.cameraTilt = (renderer.cameraTilt + 5) % 360;
			}
			tracker.running = true;
		} else if (AppState.modeFlags[17]) {
			// In track mode with display mode 0, codes step the selected point and the final block
			// moves the centre onto it.
			if (renderer.displayMode == 0) {
				if (direction == 14) {
					// Jumps back 5 points but not below 0; code 15 jumps forward 5 but not past
					// the last point.
					if (renderer.selectedIndex > 0)
						renderer.selectedIndex = Math.max(
								renderer.selectedIndex - 5, 0);
				} else if (direction == 15) {
					if (renderer.selectedIndex < TrackData.trackPoints.size() - 1)
						renderer.selectedIndex = Math.min(
								renderer.selectedIndex + 5,
								TrackData.trackPoints.size() - 1);
				} else if (direction == 13) {
					// Steps back one point; at 0 with degree below 50 it wraps to the last point,
					// else autoPan is cleared.
					if (renderer.selectedIndex > 0)
						renderer.selectedIndex--;
					else if (degree < 50 && renderer.selectedIndex == 0)
						renderer.selectedIndex = TrackData.trackPoints.size() - 1;
					else
						tracker.autoPan = false;
				} else if (direction == 12) {
					// With degree below 50 it steps forward and wraps: size 10 and index 9 give 0.
					// Otherwise it stops at the last point and clears autoPan there.
					if (degree < 50
							&& renderer.selectedIndex < TrackData.trackPoints
									.size())
						renderer.selectedIndex = (renderer.selectedIndex + 1)
								% TrackData.trackPoints.size();
					else if (renderer.selectedIndex < TrackData.trackPoints
							.size() - 1)
						renderer.selectedIndex++;
					else
						tracker.autoPan = false;
				}
				tracker.running = true;
			} else if (renderer.displayMode == 2) {
				// Display mode 2 in track mode turns the tilt by 10 or 5 degrees and then
				// re-derives roll from the new tilt.
				if (direction == 14) {
					if (AppState.modeFlags[0x16] && !AppState.modeFlags[0x1c])
						renderer.cameraTilt = (renderer.cameraTilt + 350) % 360;
					else
						renderer.cameraTilt = (renderer.cameraTilt + 355) % 360;
					if (renderer.selectedIndex >= 0
							&& renderer.selectedIndex < TrackData.trackPoints
									.size() - 1) {
						try {
							// Same roll rule as above, but the bearing is cut to whole degrees
							// before subtracting.
							renderer.cameraRoll = renderer.cameraTilt
									- (int) GeoLocation
											.bearingBetween(
													(GeoLocation) TrackData.trackPoints
															.elementAt(renderer.selectedIndex),
													(GeoLocation) TrackData.trackPoints
															.elementAt(renderer.selectedIndex + 1));

							while (renderer.cameraRoll > 180)
								renderer.cameraRoll -= 360;
							while (renderer.cameraRoll < -180)
								renderer.cameraRoll += 360;
						} catch (Exception e) {
							System.out.print("1-" + e.toString());
						}
					}

				} else if (direction == 15) {
					if (AppState.modeFlags[0x16] && !AppState.modeFlags[0x1c])
						renderer.cameraTilt = (renderer.cameraTilt + 10) % 360;
					else
						renderer.cameraTilt = (renderer.cameraTilt + 5) % 360;
					if (renderer.selectedIndex >= 0
							&& renderer.selectedIndex < TrackData.trackPoints
									.size() - 1) {
						try {
							renderer.cameraRoll = renderer.cameraTilt
									- (int) GeoLocation
											.bearingBetween(
													(GeoLocation) TrackData.trackPoints
															.elementAt(renderer.selectedIndex),
													(GeoLocation) TrackData.trackPoints
															.elementAt(renderer.selectedIndex + 1));

							while (renderer.cameraRoll > 180)
								renderer.cameraRoll -= 360;
							while (renderer.cameraRoll < -180)
								renderer.cameraRoll += 360;
						} catch (Exception e) {
							System.out.print("2-" + e.toString());
						}
					}
				} else if (direction == 13) {
					if (renderer.selectedIndex > 0)
						renderer.selectedIndex--;
					else if (degree < 50 && renderer.selectedIndex == 0)
						renderer.selectedIndex = TrackData.trackPoints.size() - 1;
					else
						tracker.autoPan = false;
				} else if (direction == 12) {
					if (degree < 50
							&& renderer.selectedIndex < TrackData.trackPoints
									.size())
						renderer.selectedIndex = (renderer.selectedIndex + 1)
								% TrackData.trackPoints.size();
					else if (renderer.selectedIndex < TrackData.trackPoints
							.size() - 1)
						renderer.selectedIndex++;
					else
						tracker.autoPan = false;
				}
				// Every code in this branch then eases the tilt toward the selected segment's
				// bearing plus roll.
				tracker.running = true;
				// Tilt moves a quarter of the angular gap, at most 10 degrees per call: roll 0,
				// bearing 40, tilt 0 gives 10; a target 350 with tilt 10 gives a gap of 20 and
				// tilt 5.
				try {
					if (renderer.selectedIndex >= 0
							&& renderer.selectedIndex < TrackData.trackPoints
									.size() - 1) {
						double tbearing = renderer.cameraRoll
								+ GeoLocation
										.bearingBetween(
												(GeoLocation) TrackData.trackPoints
														.elementAt(renderer.selectedIndex),
												(GeoLocation) TrackData.trackPoints
														.elementAt(renderer.selectedIndex + 1));
						// Wraps the target by whole turns before comparing it with the tilt.
						while (tbearing < 0)
							tbearing += 360;
						while (tbearing > 359)
							tbearing -= 360;
						// The smaller angle between target and tilt: a raw gap of 340 becomes 20.
						double diff = Math.abs(tbearing - renderer.cameraTilt)
								% 360;
						if (diff > 180)
							diff = 360 - diff;
						// Turns down when the target lies less than half a turn below the tilt, or
						// more than half a turn above it; otherwise it turns up.
						if ((tbearing < renderer.cameraTilt && renderer.cameraTilt
								- tbearing < 180)
								|| (tbearing > renderer.cameraTilt && tbearing
										- renderer.cameraTilt > 180))
							renderer.cameraTilt = (float) (renderer.cameraTilt - Math
									.min(10, diff / 4));
						else
							renderer.cameraTilt = (float) (renderer.cameraTilt + Math
									.min(10, diff / 4));
						// Back into 0..360, where the tables are read: 358 + 5 becomes 3.
						renderer.cameraTilt = (renderer.cameraTilt + 360) % 360;
					}
				} catch (Exception e) {
					System.out.print("3-" + e.toString());
				}
			}
		} else if (renderer.displayMode == 0) {
			// Without track mode, display mode 0 pans relative to the tilt; codes 14 and 15 use
			// the cos entry for longitude and sin for latitude, while 12 and 13 swap them.
			if (direction == 14) {
				// Tables are read at five entries per degree, so tilt 90 reads entry 450; this is
				// why tilt is kept below 360.
				renderer.centerLon -= (Alerts.cosTable[(int) (5F * renderer.cameraTilt)]
						* Alerts.screenWidth * d / renderer.baseRange3);
				renderer.centerLat += (Alerts.sinTable[(int) (5F * renderer.cameraTilt)]
						* Alerts.screenWidth * d / renderer.panScaleXFactor);
			} else if (direction == 15) {
				renderer.centerLon += (Alerts.cosTable[(int) (5F * renderer.cameraTilt)]
						* Alerts.screenWidth * d / renderer.baseRange3);
				renderer.centerLat -= (Alerts.sinTable[(int) (5F * renderer.cameraTilt)]
						* Alerts.screenWidth * d / renderer.panScaleXFactor);
			} else if (direction == 12) {
				renderer.centerLon += (Alerts.sinTable[(int) (5F * renderer.cameraTilt)]
						* Alerts.screenWidth * d / renderer.baseRange3);
				renderer.centerLat += (Alerts.cosTable[(int) (5F * renderer.cameraTilt)]
						* Alerts.screenWidth * d / renderer.panScaleXFactor);
			} else if (direction == 13) {
				renderer.centerLon -= (Alerts.sinTable[(int) (5F * renderer.cameraTilt)]
						* Alerts.screenWidth * d / renderer.baseRange3);
				renderer.centerLat -= (Alerts.cosTable[(int) (5F * renderer.cameraTilt)]
						* Alerts.screenWidth * d / renderer.panScaleXFactor);
			}
		} else if (renderer.displayMode == 2) {
			// Display mode 2 without track mode pans like display mode 0 for codes 12 and 13; 14
			// and 15 turn the tilt instead.
			if (direction == 12) {
				renderer.centerLon += (Alerts.sinTable[(int) (5F * renderer.cameraTilt)]
						* Alerts.screenWidth * d / renderer.baseRange3);
				renderer.centerLat += (Alerts.cosTable[(int) (5F * renderer.cameraTilt)]
						* Alerts.screenWidth * d / renderer.panScaleXFactor);
			} else if (direction == 13) {
				renderer.centerLon -= (Alerts.sinTable[(int) (5F * renderer.cameraTilt)]
						* Alerts.screenWidth * d / renderer.baseRange3);
				renderer.centerLat -= (Alerts.cosTable[(int) (5F * renderer.cameraTilt)]
						* Alerts.screenWidth * d / renderer.panScaleXFactor);
			} else if (direction == 14) {
				// Here only modeFlags[0x16] picks the 10-degree turn; modeFlags[0x1c] is not
				// checked.
				if (AppState.modeFlags[0x16])
					renderer.cameraTilt = (renderer.cameraTilt + 350) % 360;
				else
					renderer.cameraTilt = (renderer.cameraTilt + 355) % 360;
			} else if (direction == 15) {
				if (AppState.modeFlags[0x16])
					renderer.cameraTilt = (renderer.cameraTilt + 10) % 360;
				else
					renderer.cameraTilt = (renderer.cameraTilt + 5) % 360;
			}
		}
		// Runs after every branch that gets this far, so in track mode the centre snaps back to
		// the selected point and any pan made above is replaced.
		if (AppState.modeFlags[17]
				&& TrackData.trackPoints.size() > renderer.selectedIndex
				&& renderer.selectedIndex >= 0) {
			// Centre and elevation all come from the one selected point.
			renderer.centerLat = ((GeoLocation) TrackData.trackPoints
					.elementAt(renderer.selectedIndex)).latitude;
			renderer.centerLon = ((GeoLocation) TrackData.trackPoints
					.elementAt(renderer.selectedIndex)).longitude;

			renderer.elevation = ((GeoLocation) TrackData.trackPoints
					.elementAt(renderer.selectedIndex)).altitude;
		}
	}

    /**
     * Steps route or info page, or toggles recording, and pushes the pause deadline 2000 past
     * currentTime. Every path ends in tracker.finishKey.
     */
    protected static void handleMenuKey(Alerts tracker, int code)
	{
		tracker.hasRepeatEvents();
		tracker.pauseUntil = tracker.currentTime + 2000L;
		if(code == 12)
                {
                        // Adding size - 1 before the remainder steps back without going negative:
                        // index 0 with 4 sections gives 3.
                        AppState.routeIndex = (AppState.routeIndex + TrackData.trackSections.size() - 1) % TrackData.trackSections.size();
                       
                } 
                else if(code == 13)
                {
                        AppState.routeIndex = (AppState.routeIndex + 1) % TrackData.trackSections.size();
                        
                } 
                else if(code == 14)
                {
                        // bufferBytes[0] holds the info page index and cycles through infoPageDefs
                        // in both directions the same way.
                        tracker.bufferBytes[0] = (byte)((tracker.bufferBytes[0] + AppState.infoPageDefs.length - 1) % AppState.infoPageDefs.length);
                        
                } 
                else if(code == 15)
                {
                        tracker.bufferBytes[0] = (byte)((tracker.bufferBytes[0] + 1) % AppState.infoPageDefs.length);
                       
                } 
                else if(code == 16)
                {
                        // Recording toggles only if one of infoFields holds 91; the first match
                        // acts and returns, so the toggle happens at most once.
                        for(int j = 0; j < tracker.infoFields.length; j++)
                                if(tracker.infoFields[j] == 91)
                                {
                                        TrackData.setRecording(!AppState.recording);
                                        tracker.finishKey();
                                        return;
                                }

                }
                tracker.finishKey();
	}

        /**
         * bufferBytes[3] holds the page index: codes 14 and 15 cycle among pages 2 and up, and
         * codes 12 and 13 both apply (page + 1) % 2, so 0 and 1 swap and page 3 goes to 0. Codes
         * 10 and 11 turn the rotation by one step and 16 toggles hints.
         */
        protected static void handleOptionKey(Alerts tracker, InstrumentRenderer renderer, int code)
	{
		if(code == 14)
		{
			// Stepping back from page 2 lands below 2, so the check moves it to the last page:
			// with 5 pages, 2 goes to 4.
			tracker.bufferBytes[3] = (byte)((tracker.bufferBytes[3] + AppState.gaugeDefs.length - 1) % AppState.gaugeDefs.length);
			if(tracker.bufferBytes[3] < 2)
				tracker.bufferBytes[3] = (byte)(AppState.gaugeDefs.length - 1);
		} else
		if(code == 15)
		{
			// Stepping forward from the last page wraps to 0, which the check lifts to 2.
			tracker.bufferBytes[3] = (byte)((tracker.bufferBytes[3] + 1) % AppState.gaugeDefs.length);
			if(tracker.bufferBytes[3] < 2)
				tracker.bufferBytes[3] = 2;
		} else
		if(code == 12)
			tracker.bufferBytes[3] = (byte)((tracker.bufferBytes[3] + 1) % 2);
		else if(code == 13)
			tracker.bufferBytes[3] = (byte)((tracker.bufferBytes[3] + 1) % 2);
		else if(code == 16)
		{
			AppState.showHints = !AppState.showHints;
		} else if(code == 10)
			renderer.advanceRotation(1);
		else if(code == 11)
			renderer.advanceRotation(-1);
		// Runs for every code, unknown ones included, so the renderer shows the page held in
		// bufferBytes[3].
		renderer.setPage(tracker.bufferBytes[3]);
	}

		
}
