package de.cm.osm2po.natives;

import de.cm.osm2po.primitives.Cachable;

import java.io.File;

/**
 * Sequential access to a native file: a header, then records of one Cachable class.
 */
public interface NativeCursor extends AutoCloseable {
	void open(Class<? extends Cachable> recordClass, File file, boolean write, int bufferKb) throws Exception;
	String readHeader() throws Exception;
	void writeHeader(String header) throws Exception;
	Cachable read() throws Exception;
	void write(Cachable record) throws Exception;
	boolean isEof() throws Exception;
	void close() throws Exception;
}
