/*
 * A stream server that is started, stopped and joined, and fed factories, each of which opens new
 * input streams for a path with a total and a current length.
 */
package com.renbezo.stream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public interface IStreamServer {

	static interface InputStreamFactory {
		String getPath();
		long getTotalLenght();
		InputStream inputStream() throws FileNotFoundException;
		void setCurrentLength( long length );
	}

	void addInputStreamFactory( InputStreamFactory inputStreamFactory );

	void join() throws InterruptedException;

	void start() throws IOException;

	void stop();
}
