/*
 * Decodes bytes from a ByteReader through a 1024-byte buffer. setSource attaches a source and
 * resets buffer and decode state, and read fills chars until the output is full or the buffer runs
 * dry. Because codePoint and pendingBytes persist, a sequence may span buffer refills and read
 * calls.
 */
package bridano;

/**
 * This class reads UTF-8 encoded text from another reader. 
 * The underlying reader MUST return UTF-8 encoded text.
 */

final class Utf8Reader {
	private ByteReader source;
	private byte[] buffer;
	private int bufferSize;

	private int bufferEnd = 0;
	private int bufferPos = 0;

	private int pendingBytes = -1;
	private int codePoint = 0;

	private int totalRead = 0;


	public Utf8Reader() {
		this(1024);
	}


	private Utf8Reader(int bufferSize) {
		source = null;
		this.bufferSize = bufferSize;
		this.buffer = new byte[bufferSize];
	}


	public final void setSource(ByteReader source) {
		this.source = source;
		bufferEnd = 0;
		bufferPos = 0;
		pendingBytes = -1;
		codePoint = 0;
	}


	public final int read(char[] out, int outOffset, int count) {
		if (source == null) return -1;
		int bytesRead;
		for (int i = outOffset; ;) {

			while (bufferPos < bufferEnd && i < outOffset + count) {
				byte nextByte = buffer[bufferPos];
				// Continuation bytes add 6 bits each; bytes C3 A9 give (0x03 << 6) | 0x29 = 0xE9.
				if ((nextByte & 0xC0) == 0x80) {
					codePoint <<= 6;
					codePoint |= nextByte & 0x3F;
					pendingBytes--;
					if (pendingBytes == 0) out[i++] = (char) (codePoint);
				} else if ((nextByte & 0x80) == 0) {
					out[i++] = (char) (nextByte);
				} else if ((nextByte & 0xE0) == 0xC0) {
					codePoint = nextByte & 0x1F;
					pendingBytes = 1;
				} else if ((nextByte & 0xF0) == 0xE0) {
					codePoint = nextByte & 0x0F;
					pendingBytes = 2;
				} else if ((nextByte & 0xF8) == 0xF0) {
					codePoint = nextByte & 0x07;
					pendingBytes = 3;
				} else if ((nextByte & 0xFC) == 0xF8) {
					codePoint = nextByte & 0x03;
					pendingBytes = 4;
				} else {
					codePoint = nextByte & 0x01;
					pendingBytes = 5;
				}
				bufferPos++;
			}
			// Returns as soon as any char was produced and refills only when none was; unread
			// bytes stay for the next call.
			if (i > outOffset) return i - outOffset;
			bytesRead = source.read(buffer, 0, bufferSize);

			if (bytesRead <= 0) return -1;
			bufferPos = 0;
			bufferEnd = bytesRead;
			totalRead += bytesRead;
		}
	}
}
