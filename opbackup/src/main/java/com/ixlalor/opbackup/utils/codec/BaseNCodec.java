package com.ixlalor.opbackup.utils.codec;

import java.util.Arrays;

import org.apache.commons.codec.BinaryDecoder;
import org.apache.commons.codec.BinaryEncoder;

/**
 * Base for block codecs that turn unencodedBlockSize input bytes into encodedBlockSize output
 * bytes. Output collects in a Context2 buffer and is drained with readResults. Fields are only set
 * in the constructor.
 */
public abstract class BaseNCodec implements BinaryEncoder, BinaryDecoder {
    /**
     * Per-call state. encode(byte[]) and decode(byte[]) create a fresh one on every call, so
     * calls never share a buffer or positions.
     */
    static class Context2 {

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

    protected BaseNCodec(int i, int i2, int i3, int i4) {
        this(i, i2, i3, i4, (byte) 61);
    }

    protected BaseNCodec(int i, int i2, int i3, int i4, byte b) {
        this.unencodedBlockSize = (long) i;
        this.encodedBlockSize = (long) i2;
        boolean z = i3 > 0 && i4 > 0;
        // Line wrapping is on only when both line length and separator length are positive. The
        // length is rounded down to whole encoded blocks, e.g. i3=78, i2=4 gives 76.
        this.lineLength = z ? (i3 / i2) * i2 : 0;
        this.lineSeparatorLength = i4;
        this.pad = b;
    }

    /**
     * Bytes written but not yet read. Gives 0 before the first growth and after readResults has
     * drained and dropped the buffer.
     */
    int available(Context2 context2) {
        if (context2.buffer != null) {
            return context2.pos - context2.readPos;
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

    abstract void decode(byte[] bArr, int i, int i2, Context2 context2);

    @Override
    public byte[] decode(byte[] bArr) {
        // Null and empty input come back as the same reference, with no context created.
        if (bArr == null || bArr.length == 0) {
            return bArr;
        }
        Context2 context2 = new Context2();
        decode(bArr, 0, bArr.length, context2);
        // The second call, with length -1, is the end-of-input call. Anything still held in the
        // context must be written by then, because the size is read right after.
        decode(bArr, 0, -1, context2);
        // If nothing was written the buffer stays null. The size is then 0 and readResults copies
        // nothing.
        byte[] bArr2 = new byte[(context2.pos - context2.readPos)];
        readResults(bArr2, 0, bArr2.length, context2);
        return bArr2;
    }

    public String decodeToString(byte[] bArr) {
        // Uses the platform default charset.
        return new String(decode(bArr));
    }

    public String decodeToText(byte[] bArr) {
        return new String(decode(bArr));
    }

    /**
     * The first call allocates getDefaultBufferSize() bytes and resets both positions. Later calls
     * double the length once, e.g. 8192 to 16384, keeping pos and readPos.
     */
    private byte[] growBuffer(Context2 context2) {
        if (context2.buffer == null) {
            context2.buffer = new byte[getDefaultBufferSize()];
            context2.pos = 0;
            context2.readPos = 0;
        } else {
            byte[] bArr = new byte[(context2.buffer.length * 2)];
            System.arraycopy(context2.buffer, 0, bArr, 0, context2.buffer.length);
            context2.buffer = bArr;
        }
        return context2.buffer;
    }

    protected int getDefaultBufferSize() {
        return 8192;
    }

    protected byte[] ensureBufferCapacity(int i, Context2 context2) {
        // Grows only when pos + i would pass the current length.
        if (context2.buffer == null || context2.buffer.length < context2.pos + i) {
            return growBuffer(context2);
        }
        return context2.buffer;
    }

    protected abstract boolean isInAlphabet(byte b);

    /**
     * Stops at the first pad or alphabet byte. Null and empty input give false.
     */
    public boolean containsAlphabetOrPad(byte[] bArr) {
        if (bArr == null) {
            return false;
        }
        for (byte b : bArr) {
            if (this.pad == b || isInAlphabet(b)) {
                return true;
            }
        }
        return false;
    }

    public long getEncodedLength(byte[] bArr) {
        // Block count rounded up, then separators per started line. Example: 10 bytes, blocks 3→4,
        // line 76, separator 2. That gives 4 blocks, 16 bytes, plus (76+16-1)/76=1 separator, so
        // 18.
        long length = ((((long) bArr.length) + this.unencodedBlockSize) - 1) / this.unencodedBlockSize;
        long j = length * this.encodedBlockSize;
        if (this.lineLength > 0) {
            j += (((((long) this.lineLength) + j) - 1) / ((long) this.lineLength)) * ((long) this.lineSeparatorLength);
        }
        return j;
    }

    public static boolean isWhiteSpace(byte b) {
        // ASCII tab, line feed, carriage return and space.
        return b == 9 || b == 10 || b == 13 || b == 32;
    }

    abstract void encode(byte[] bArr, int i, int i2, Context2 context2);

    @Override
    public byte[] encode(byte[] bArr) {
        if (bArr == null || bArr.length == 0) {
            return bArr;
        }
        Context2 context2 = new Context2();
        encode(bArr, 0, bArr.length, context2);
        encode(bArr, 0, -1, context2);
        // readPos is still 0 here, so pos is the whole output.
        byte[] bArr2 = new byte[context2.pos];
        readResults(bArr2, 0, bArr2.length, context2);
        return bArr2;
    }

    public byte[] encodeString(String str) {
        // Uses the platform default charset.
        return encode(str.getBytes());
    }

    /**
     * Copies at most i2 bytes. The buffer is dropped once fully read. Gives -1 only when nothing
     * is buffered and eof is set, otherwise 0.
     */
    int readResults(byte[] bArr, int i, int i2, Context2 context2) {
        if (context2.buffer != null) {
            int min = Math.min(available(context2), i2);
            System.arraycopy(context2.buffer, context2.readPos, bArr, i, min);
            context2.readPos += min;
            if (context2.readPos >= context2.pos) {
                context2.buffer = null;
            }
            return min;
        } else if (context2.eof) {
            return -1;
        } else {
            return 0;
        }
    }
}
