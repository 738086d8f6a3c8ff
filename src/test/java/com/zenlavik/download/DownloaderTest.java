/*
 * Drives Downloader against a local HTTP server on a free port, which serve() creates for each
 * test and stop() shuts down. One test checks that two downloads running at once each keep their
 * own bytes. The other checks that pause, resume and cancel stop or continue a streaming download
 * at the chunk it has reached. Streaming downloads hand each chunk to a callback, and pause or
 * cancel is called from inside that callback; a non-streaming download is read back with
 * getData().
 */
package com.zenlavik.download;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DownloaderTest {

	/** Three full chunks and a part of one. */
	private static final byte[] A = new byte[3 * Downloader.MAX_ONE_TIME_READ_SIZE + 100];
	private static final byte[] B = new byte[A.length];
	static {
		for (int i = 0; i < A.length; i++) {
			// Values 0 to 250 repeat, so a chunk written at the wrong offset would no longer match
			// A, unlike B's single repeated byte.
			A[i] = (byte) (i % 251);
		}
		Arrays.fill(B, (byte) 'b');
	}

	private HttpServer server;

	/** Serves A at /a and B at /b, from the offset of a "bytes=N-" range if one is asked. */
	@Before
	public void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = ex.getRequestURI().getPath().equals("/a") ? A : B;
			String range = ex.getRequestHeaders().getFirst("Range");
			// Only the digits are kept, so "bytes=4096-" gives an offset of 4096 and the reply
			// carries body.length - 4096 bytes with status 206.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			ex.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body, from, body.length - from);
			}
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private URL url(String path) throws Exception {
		return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
	}

	/** A streaming download of A into got that runs then() once its first chunk is in. */
	private Downloader streaming(ByteArrayOutputStream got, Runnable then) throws Exception {
		return new Downloader((data, size) -> {
			got.write(data, 0, size);
			// The total equals one chunk's size only right after the first chunk; later totals are
			// larger, so then() runs once.
			if (got.size() == Downloader.MAX_ONE_TIME_READ_SIZE) {
				then.run();
			}
		}, url("/a"), true);
	}

	@Test
	public void twoDownloadsAtOnceEachGetTheirOwnBytes() throws Exception {
		CountDownLatch firstChunkIn = new CountDownLatch(1), secondDone = new CountDownLatch(1);
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		Downloader first = new Downloader((data, size) -> {
			firstChunkIn.countDown();
			try {
				// Holds the first download mid-stream until the second has finished, so both are
				// in flight at the same time.
				secondDone.await();
			} catch (InterruptedException e) {
			}
			got.write(data, 0, size);
		}, url("/a"), true);
		Thread t = new Thread(first::download);
		t.start();
		firstChunkIn.await();
		Downloader second = new Downloader(null, url("/b"), false);
		second.download();
		secondDone.countDown();
		t.join();

		assertArrayEquals(B, second.getData());
		assertArrayEquals(A, got.toByteArray());
	}

	@Test
	public void pauseResumeAndCancelTakeEffectWhereTheDownloadIs() throws Exception {
		int chunk = Downloader.MAX_ONE_TIME_READ_SIZE;
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		Downloader[] d = new Downloader[1];
		d[0] = streaming(got, () -> d[0].pause());
		d[0].download();
		assertEquals(Downloader.PAUSED, d[0].getStatus());
		assertEquals(chunk, d[0].getDownloaded());
		// Progress is in hundredths of a percent. One chunk out of 3 chunks plus 100 bytes gives
		// 10000*chunk/(3*chunk+100), just under 3333.
		assertEquals(10000L * chunk / A.length, d[0].getProgress());

		d[0].resume();
		assertEquals(Downloader.COMPLETE, d[0].getStatus());
		assertArrayEquals(A, got.toByteArray());
		assertEquals(A.length, d[0].getDownloaded());
		assertEquals(10000, d[0].getProgress());

		got.reset();
		d[0] = streaming(got, () -> d[0].cancel());
		d[0].download();
		assertEquals(Downloader.CANCELLED, d[0].getStatus());
		assertEquals(chunk, got.size());
	}
}
