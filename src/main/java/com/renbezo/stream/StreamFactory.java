package com.renbezo.stream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Serves reads from a file while it is still being written to tmpFile, renaming it to file once
 * complete.
 */
public class StreamFactory implements IStreamServer.InputStreamFactory {
	final private File file;
	final private File tmpFile;
	final private long totalLenght;

	final private AtomicLong fileLength = new AtomicLong();
	private volatile boolean isOpen = true;

	public StreamFactory( File file, File tmpFile, long totalLenght ) {
		this.file = file;
		this.tmpFile = tmpFile;
		this.totalLenght = totalLenght;
	}

	@Override
	public String getPath() {
		return file.getAbsolutePath();
	}

	@Override
	public long getTotalLenght() {
		return totalLenght;
	}

	@Override
	public InputStream inputStream() throws FileNotFoundException {
		return new StreamInputStream();
	}

	@Override
	public void setCurrentLength( long length ) {
		fileLength.set( length );

		synchronized ( this ) {
			notifyAll();
		}
	}

	/**
	 * Releases the waiting readers when the download stops before the total length.
	 */
	public void close() {
		isOpen = false;

		synchronized ( this ) {
			notifyAll();
		}
	}

	private void waitForLenght( long position, long length )
	    throws InterruptedException {
		// Blocks until position+length bytes exist, e.g. position 100, length 50 waits until at
		// least 150 are written. The check is made under the lock setCurrentLength notifies with.
		synchronized ( this ) {
			while ( isOpen && position + length > fileLength.get() ) {
				wait();
			}
		}
	}

	/**
	 * Renames only when the reported length equals the expected total.
	 */
	public void tryRename() {
		if ( fileLength.get() == totalLenght ) {
			tmpFile.renameTo( file );
		}
	}

	public class StreamInputStream extends InputStream {

		final private RandomAccessFile raf;

		public StreamInputStream() throws FileNotFoundException {
			// A finished file is read directly; otherwise the partial tmpFile is read.
			if ( file.exists() ) {
				raf = new RandomAccessFile( file, "r" );
			} else {
				raf = new RandomAccessFile( tmpFile, "r" );
			}
		}

		@Override
		public int read() throws IOException {
			try {
				waitForLenght( raf.getFilePointer(), Math.min( 1, totalLenght - raf.getFilePointer() ) );

				return raf.read();

			} catch ( InterruptedException e ) {
				// Interruption is turned into end-of-stream.
				return -1;
			}
		}

		@Override
		public int read( byte[] buffer, int offset, int length )
		    throws IOException {
			try {
				// Waits for the full requested length, but no further than the total length, so a
				// read near the end returns the tail.
				waitForLenght( raf.getFilePointer(), Math.min( length, totalLenght - raf.getFilePointer() ) );

				return raf.read( buffer, offset, length );
			} catch ( InterruptedException e ) {
				return -1;
			}
		}

		@Override
		public int available() throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public long skip( long byteCount ) throws IOException {
			try {
				// no further than the total length
				byteCount = Math.min( byteCount, totalLenght - raf.getFilePointer() );
				waitForLenght( raf.getFilePointer(), byteCount );

				raf.seek( raf.getFilePointer() + byteCount );

				return byteCount;
			} catch ( InterruptedException e ) {
				return -1;
			}
		}

		@Override
		public void reset() throws IOException {
			raf.seek( 0 );
		}

		@Override
		public void close() throws IOException {
			raf.close();
			// Renames on close only once the temp file on disk has the full length.
			if ( !file.exists() && tmpFile.length() == totalLenght ) {
				tmpFile.renameTo( file );
			}
		}
	}
}
