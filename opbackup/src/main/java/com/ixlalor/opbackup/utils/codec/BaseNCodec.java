package com.ixlalor.opbackup.utils.codec;

import java.util.Arrays;

import org.apache.commons.codec.BinaryDecoder;
import org.apache.commons.codec.BinaryEncoder;

/**
 * Base for block codecs that turn unencodedBlockSize input bytes into encodedBlockSize output
 * bytes. Output collects in a Context buffer and is drained with readResults. Fields are only set
 * in the constructor.
 */
public abstract class BaseNCodec implements BinaryEncoder, BinaryDecoder {
    /**
     * Per-call state. encode(byte[]) and decode(byte[]) create a fresh one on every call, so
     * calls never share a buffer or positions.
     */
    static class Context {

            /**
             * Integer work area for the bitwise encoding or decoding.
             */
            int ibitWorkArea;

            /**
             * Long work area for the bitwise encoding or decoding.
             */
            long lbitWorkArea;

            /**
             * Buffer for streaming.
             */
            byte[] buffer;

            /**
             * Position where next character should be written in the buffer.
             */
            int pos;

            /**
             * Position where next character should be read from the buffer.
             */
            int readPos;

            /**
             * Boolean flag to indicate the EOF has been reached.
             */
            boolean eof;

            /**
             * Number of characters written to the current line.
             */
            int currentLinePos;

            /**
             * Counter of the input bytes processed within the current block.
             */
            int modulus;

            @Override
            public String toString() {
            return "[buffer=" + Arrays.toString(buffer) + " currentLinePos=" + currentLinePos + " eof="
                    + eof + " ibitWorkArea=" + ibitWorkArea + " lbitWorkArea=" + lbitWorkArea + " modulus=" + modulus
                    + " pos=" + pos + " readPos=" + readPos + "]";
            }
}
    private final int lineSeparatorLength;

    private final long unencodedBlockSize;

    private final long encodedBlockSize;
    protected final int lineLength;

    @Deprecated
    protected final byte pad;

    protected BaseNCodec(int unencodedBlockSize, int encodedBlockSize, int lineLength, int lineSeparatorLength) {
        this(unencodedBlockSize, encodedBlockSize, lineLength, lineSeparatorLength, (byte) 61);
    }

    protected BaseNCodec(int unencodedBlockSize, int encodedBlockSize, int lineLength, int lineSeparatorLength, byte pad) {
        this.unencodedBlockSize = unencodedBlockSize;
        this.encodedBlockSize = encodedBlockSize;
        boolean useChunking = lineLength > 0 && lineSeparatorLength > 0;
        // Line wrapping is on only when both line length and separator length are positive. The
        // length is rounded down to whole encoded blocks, e.g. lineLength=78, encodedBlockSize=4
        // gives 76.
        this.lineLength = useChunking ? (lineLength / encodedBlockSize) * encodedBlockSize : 0;
        this.lineSeparatorLength = lineSeparatorLength;
        this.pad = pad;
    }

    /**
     * Bytes written but not yet read. Gives 0 before the first growth and after readResults has
     * drained and dropped the buffer.
     */
    int available(Context context) {
        if (context.buffer != null) {
            return context.pos - context.readPos;
        }
        return 0;
    }

    @Override
    public Object encode(Object obj) {
        return null;
    }

    @Override
    public Object decode(Object obj) {
        return null;
    }

    abstract void decode(byte[] input, int offset, int length, Context context);

    @Override
    public byte[] decode(byte[] data) {
        // Null and empty input come back as the same reference, with no context created.
        if (data == null || data.length == 0) {
            return data;
        }
        Context context = new Context();
        decode(data, 0, data.length, context);
        // The second call, with length -1, is the end-of-input call. Anything still held in the
        // context must be written by then, because the size is read right after.
        decode(data, 0, -1, context);
        // If nothing was written the buffer stays null. The size is then 0 and readResults copies
        // nothing.
        byte[] result = new byte[(context.pos - context.readPos)];
        readResults(result, 0, result.length, context);
        return result;
    }

    public String decodeToString(byte[] data) {
        // Uses the platform default charset.
        return new String(decode(data));
    }

    public String decodeToText(byte[] data) {
        return new String(decode(data));
    }

    /**
     * The first call allocates getDefaultBufferSize() bytes and resets both positions. Later calls
     * double the length once, e.g. 8192 to 16384, keeping pos and readPos.
     */
    private byte[] growBuffer(Context context) {
        if (context.buffer == null) {
            context.buffer = new byte[getDefaultBufferSize()];
            context.pos = 0;
            context.readPos = 0;
        } else {
            byte[] grown = new byte[(context.buffer.length * 2)];
            System.arraycopy(context.buffer, 0, grown, 0, context.buffer.length);
            context.buffer = grown;
        }
        return context.buffer;
    }

    protected int getDefaultBufferSize() {
        return 8192;
    }

    protected byte[] ensureBufferCapacity(int size, Context context) {
        // Grows only when pos + size would pass the current length.
        if (context.buffer == null || context.buffer.length < context.pos + size) {
            return growBuffer(context);
        }
        return context.buffer;
    }

    protected abstract boolean isInAlphabet(byte b);

    /**
     * Stops at the first pad or alphabet byte. Null and empty input give false.
     */
    public boolean containsAlphabetOrPad(byte[] data) {
        if (data == null) {
            return false;
        }
        for (byte b : data) {
            if (this.pad == b || isInAlphabet(b)) {
                return true;
            }
        }
        return false;
    }

    public long getEncodedLength(byte[] data) {
        // Block count rounded up, then separators per started line. Example: 10 bytes, blocks 3→4,
        // line 76, separator 2. That gives 4 blocks, 16 bytes, plus (76+16-1)/76=1 separator, so
        // 18.
        long blocks = (data.length + this.unencodedBlockSize - 1) / this.unencodedBlockSize;
        long length = blocks * this.encodedBlockSize;
        if (this.lineLength > 0) {
            length += ((this.lineLength + length - 1) / this.lineLength) * this.lineSeparatorLength;
        }
        return length;
    }

    public static boolean isWhiteSpace(byte b) {
        // ASCII tab, line feed, carriage return and space.
        return b == 9 || b == 10 || b == 13 || b == 32;
    }

    abstract void encode(byte[] input, int offset, int length, Context context);

    @Override
    public byte[] encode(byte[] data) {
        if (data == null || data.length == 0) {
            return data;
        }
        Context context = new Context();
        encode(data, 0, data.length, context);
        encode(data, 0, -1, context);
        // readPos is still 0 here, so pos is the whole output.
        byte[] result = new byte[context.pos];
        readResults(result, 0, result.length, context);
        return result;
    }

    public byte[] encodeString(String str) {
        // Uses the platform default charset.
        return encode(str.getBytes());
    }

    /**
     * Copies at most length bytes. The buffer is dropped once fully read. Gives -1 only when nothing
     * is buffered and eof is set, otherwise 0.
     */
    int readResults(byte[] output, int offset, int length, Context context) {
        if (context.buffer != null) {
            int min = Math.min(available(context), length);
            System.arraycopy(context.buffer, context.readPos, output, offset, min);
            context.readPos += min;
            if (context.readPos >= context.pos) {
                context.buffer = null;
            }
            return min;
        } else if (context.eof) {
            return -1;
        } else {
            return 0;
        }
    }
}
