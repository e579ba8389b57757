/*
 * Implements Cache over a growable ByteArray with separate read and write cursors, each advancing
 * one byte per access. Ints and longs pass through a scratch buffer converted by Bits.
 */
package de.cm.osm2po.primitives;

import de.cm.osm2po.statics.Bits;

public final class MemoryCache implements Cache {

	private ByteArray byteArray = new ByteArray();
	
	private int writeIndex;
	
	private int readIndex;
	
	/**
	 * Scratch space for Bits conversions; only its first eight bytes are used.
	 */
	private byte[] buffer = new byte[1024];
	
	public void clear(){
		byteArray.clear();
		writeIndex = 0;
		readIndex = 0;
	}

	@Override
	public void setReadIndex(final int readIndex){
		this.readIndex = readIndex;
	}

	@Override
	public int getReadIndex() {
		return readIndex;
	}
	
	@Override
	public int getWriteIndex() {
		return writeIndex;
	}

	@Override
	public void setWriteIndex(int writeIndex) {
		this.writeIndex = writeIndex;
	}

	@Override
	public void resetWriteIndex() {
		// Moves the write cursor one past the highest index ever written, so the next write
		// appends instead of overwriting.
		this.writeIndex = byteArray.size();
	}

	@Override
	public void writeByte(byte b) {
		byteArray.set(writeIndex++, b);
	}

	@Override
	public byte readByte() {
		return byteArray.get(readIndex++);
	}

	@Override
	public void writeLong(long l) {
		Bits.putLong(buffer, 0, l);
		for(int i=0; i<8; i++) writeByte(buffer[i]);
	}

	@Override
	public long readLong() {
		for(int i=0; i<8; i++) buffer[i] = readByte();
		return Bits.getLong(buffer, 0);
	}
	
	@Override
	public void writeInt(int l) {
		Bits.putInt(buffer, 0, l);
		for(int i=0; i<4; i++) writeByte(buffer[i]);
	}

	@Override
	public int readInt() {
		for(int i=0; i<4; i++) buffer[i] = readByte();
		return Bits.getInt(buffer, 0);
	}
}
