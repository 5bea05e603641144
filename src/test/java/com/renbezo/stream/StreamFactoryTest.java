/*
 * Checks the input streams of a StreamFactory whose temporary file already holds some zero bytes.
 * The factory helper writes written bytes to ".tmp.<name>", gives the factory a total length and
 * sets its current length to written. One test bounds skip and read at the total; the other parks
 * a reader past the written bytes until close.
 */
package com.renbezo.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamFactoryTest {
	@TempDir
	File dir;

	private StreamFactory factory(String name, int written, int total) throws Exception {
		Files.write(new File(dir, ".tmp." + name).toPath(), new byte[written]);
		StreamFactory factory = new StreamFactory(new File(dir, name), new File(dir, ".tmp." + name), total);
		factory.setCurrentLength(written);
		return factory;
	}

	@Test
	void readsAndSkipsStopAtTheTotalLength() throws Exception {
		StreamFactory factory = factory("f", 10, 10);
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			try (InputStream in = factory.inputStream()) {
				assertEquals(4, in.skip(4));
				assertEquals(6, in.read(new byte[100], 0, 100));
				assertEquals(-1, in.read());
			}
			try (InputStream in = factory.inputStream()) {
				assertEquals(10, in.skip(100));
			}
		});
	}

	@Test
	void closeReleasesAWaitingReader() throws Exception {
		StreamFactory factory = factory("g", 5, 10);
		InputStream in = factory.inputStream();
		in.skip(5);
		new Thread(() -> {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			factory.close();
		}).start();
		// Only 5 of 10 bytes exist, so this read waits; it must give -1 once close runs on the
		// other thread about 200 ms later.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertEquals(-1, in.read()));
		in.close();
	}
}
