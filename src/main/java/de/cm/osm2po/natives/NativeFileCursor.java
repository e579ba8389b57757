/*
 * Lets records serialize straight to and from a file stream through the same Cache calls they use
 * in memory. open chooses one direction; the header is written before the first record and read
 * first. read builds each record by reflection and lets it read itself, and isEof peeks one byte
 * to end a read loop. readByte marks the stream before every byte, so setReadIndex can step back
 * over exactly that byte.
 */
package de.cm.osm2po.natives;

import de.cm.osm2po.primitives.Cachable;
import de.cm.osm2po.primitives.Cache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Serves the Cache interface over a buffered file stream, so records read and write themselves
 * as they do in memory. The header is a String (writeUTF). The indices count the bytes passed;
 * setReadIndex can only step back over the last byte read, the peek of Node.readFromCache.
 */
public class NativeFileCursor implements NativeCursor, Cache {

	private Class<? extends Cachable> recordClass;
	private DataInputStream in;
	private DataOutputStream out;
	/**
	 * A running count of bytes read, not a file position; setReadIndex only stores its argument.
	 */
	private int readIndex;

	public void open(Class<? extends Cachable> recordClass, File file, boolean write, int bufferKb) throws Exception {
		this.recordClass = recordClass;
		if (write) {
			// The buffer size is given in kilobytes, so 64 means 65536 bytes.
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file), bufferKb * 1024));
		} else {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(file), bufferKb * 1024));
		}
	}

	public String readHeader() throws Exception {
		return in.readUTF();
	}

	public void writeHeader(String header) throws Exception {
		out.writeUTF(header);
	}

	public Cachable read() throws Exception {
		// The record class needs a no-argument constructor.
		Cachable record = recordClass.getDeclaredConstructor().newInstance();
		record.readFromCache(this);
		return record;
	}

	public void write(Cachable record) {
		record.writeToCache(this);
	}

	public boolean isEof() throws Exception {
		// Mark, read and reset peek one byte without consuming it.
		in.mark(1);
		boolean eof = in.read() < 0;
		in.reset();
		return eof;
	}

	public void close() throws Exception {
		if (in != null) in.close();
		if (out != null) out.close();
	}

	public void resetWriteIndex() {
		// a stream is always written at its end
	}

	public int getWriteIndex() {
		// DataOutputStream counts every byte written, header included.
		return out.size();
	}

	public void setWriteIndex(int writeIndex) {
		throw new UnsupportedOperationException();
	}

	public void setReadIndex(int readIndex) {
		try {
			// Returns the stream to the mark set by the last readByte, whatever index is passed.
			// After readByte moves the index from 10 to 11, setReadIndex(10) reads that byte
			// again.
			in.reset();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		this.readIndex = readIndex;
	}

	public int getReadIndex() {
		return readIndex;
	}

	public void writeByte(byte b) {
		try {
			out.writeByte(b);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public byte readByte() {
		try {
			// A fresh mark before each byte is what setReadIndex steps back to.
			in.mark(1);
			readIndex++;
			return in.readByte();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void writeLong(long l) {
		try {
			out.writeLong(l);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public long readLong() {
		try {
			readIndex += 8;
			return in.readLong();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void writeInt(int i) {
		try {
			out.writeInt(i);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public int readInt() {
		try {
			readIndex += 4;
			return in.readInt();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
