// Part of the content server's stand-in (see ContentServer): writes one packet's bits, MSB first,
// through its own ByteBufferWriter, masking each value to its width.
package net.belralia.standin;

import net.belralia.shared.ByteBufferWriter;

final class Bits {
	private final ByteBufferWriter writer = new ByteBufferWriter();

	Bits put(int value, int width) {
		writer.writeBits((int) (value & ((1L << width) - 1)), width);
		return this;
	}

	Bits put(boolean value) {
		return put(value ? 1 : 0, 1);
	}

	Bits bytes(byte[] data) {
		for (byte b : data) {
			put(b, 8);
		}
		return this;
	}

	Bits putLong(long value) {
		writer.writeLong(value);
		return this;
	}

	byte[] done() {
		writer.byteAlign();
		return writer.getBytes();
	}
}
