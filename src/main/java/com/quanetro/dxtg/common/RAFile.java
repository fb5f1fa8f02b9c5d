/*
 * Byte-offset random access to a file, with overwrite, insert, remove, resize and flush of
 * buffered changes.
 */
package com.quanetro.dxtg.common;

public interface RAFile {

	int read(int fileOffset, byte[] buffer, int bufferOffset, int numBytes);
	
	void write(int fileOffset, byte[] buffer, int bufferOffset, int numBytes);

	void insert(int fileOffset, byte[] buffer, int bufferOffset, int numBytes);
	
	void remove(int fileOffset, int numBytes);
	
	int getSize();

	void setSize(int size);

	void flush();
}
