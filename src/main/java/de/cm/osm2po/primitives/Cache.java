/*
 * Declares a byte store with independent read and write cursors, so bytes, ints and longs can be
 * read back or rewritten in place.
 */
package de.cm.osm2po.primitives;

public interface Cache {

	public void resetWriteIndex();

	public int getWriteIndex();
	
	public void setWriteIndex(int writeIndex);
	
	public void setReadIndex(int readIndex);
	
	public int getReadIndex();
	
	public void writeByte(byte b);
	
	public byte readByte();
	
	public void writeLong(long l);
	
	public long readLong();
	
	public void writeInt(int i);
	
	public int readInt();
	
}
