package com.zenlavik.ctrl;

import static org.junit.Assert.*;

import android.os.Environment;

import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.standin.CameraStandIn;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/**
 * How the camera's replies are read from the control socket, and transfers on the data socket, when
 * the camera splits, lengthens, ends or drops them: against a scripted camera on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonProtocolReplyTest {

	/**
	 * A camera on 127.0.0.1:7878 that answers each request line by its msg_id: with the parts set in
	 * replies (written apart, 200 ms between them), else with what a connect needs or a plain success.
	 * A msg_id in closeOn is answered with its parts, if any, and then the connection is closed.
	 */
	static class ScriptedCamera {
		/**
		 * Only request lines with 'msg_id' in single quotes followed by digits are answered; other
		 * lines are skipped.
		 */
		private static final Pattern MSG_ID = Pattern.compile("'msg_id': *(\\d+)");
		/**
		 * Concurrent collections, because the test thread changes these while the session threads
		 * read them.
		 */
		final Map<Integer, String[]> replies = new ConcurrentHashMap<Integer, String[]>();
		final Set<Integer> closeOn = ConcurrentHashMap.newKeySet();
		/**
		 * Counts accepted control connections; refused connection attempts never reach accept and
		 * are not counted.
		 */
		final AtomicInteger sessions = new AtomicInteger();
		private final ServerSocket server = bind(7878);
		/**
		 * Holds the most recently accepted connection, which send and stop use; volatile so the
		 * test thread sees the accept thread's write.
		 */
		private volatile Socket session;

		ScriptedCamera() throws IOException {
			// The accept loop ends only when stop closes the server socket and accept throws.
			// Every thread is a daemon so none can keep the test JVM alive.
			Thread t = new Thread(() -> {
				try {
					while (true) {
						Socket s = server.accept();
						session = s;
						sessions.incrementAndGet();
						Thread worker = new Thread(() -> serve(s));
						worker.setDaemon(true);
						worker.start();
					}
				} catch (IOException closed) {
				}
			});
			t.setDaemon(true);
			t.start();
		}

		private void serve(Socket s) {
			try (Socket sock = s) {
				InputStream in = sock.getInputStream();
				StringBuilder line = new StringBuilder();
				int ch;
				// Reads one byte at a time and treats each byte as a char, which holds for the
				// ASCII request lines.
				while ((ch = in.read()) >= 0) {
					if (ch != '\n') {
						line.append((char) ch);
						continue;
					}
					Matcher m = MSG_ID.matcher(line.toString());
					line.setLength(0);
					if (!m.find())
						continue;
					int id = Integer.parseInt(m.group(1));
					// remove makes a closeOn entry act only once, so a later request with the same
					// id is answered normally.
					boolean close = closeOn.remove(id);
					String[] parts = replies.get(id);
					// Writes every scripted part, or no part when closing without a script, or
					// else one standard reply. For example, closeOn holding 1 with no script
					// closes the connection with nothing sent.
					for (int i = 0; i < (parts != null ? parts.length : close ? 0 : 1); i++) {
						if (i > 0)
							Thread.sleep(200);
						write(sock, parts != null ? parts[i] : standard(id));
					}
					if (close)
						return;
				}
			} catch (IOException | InterruptedException e) {
			}
		}

		private static String standard(int id) {
			// Picks the extra fields for a few ids, and any other id gets a plain success; for
			// example standard(5) gives {"rval":0,"msg_id":5,"param":1048576}.
			String fields = id == 257 ? ",\"param\":1" : id == 11 ? ",\"api_ver\":\"3.0\"" : id == 3 ? ",\"param\":[]"
					: id == 5 ? ",\"param\":1048576" : id == 15 ? ",\"param\":\"0\"" : id == 1 ? ",\"param\":\"idle\""
					: id == 1284 ? ",\"pwd\":\"/tmp/fuse_d/DCIM/\"" : "";
			return "{\"rval\":0,\"msg_id\":" + id + fields + "}";
		}

		/** Writes text on the current control connection as one write. */
		void send(String text) throws IOException {
			write(session, text);
		}

		private static void write(Socket s, String text) throws IOException {
			OutputStream out = s.getOutputStream();
			out.write(text.getBytes(StandardCharsets.UTF_8));
			out.flush();
		}

		void stop() throws IOException {
			// Closing the server ends the accept thread, and closing the session makes the blocked
			// read in serve fail and end that worker.
			server.close();
			if (session != null)
				session.close();
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private JsonProtocolTest.Host act;
	private JsonProtocol json;
	private ScriptedCamera camera;
	private CameraStandIn standIn;

	@Before
	public void setUp() {
		CameraViewerApplication.setDeviceIP("127.0.0.1");
		act = Robolectric.buildActivity(JsonProtocolTest.Host.class).create().get();
		json = CameraViewerApplication.getInstance().getJsonProtocol();
		// Registers 100000 blocks with 90000 free and 90000 available on external storage, so
		// downloads find room for their files.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
	}

	@After
	public void tearDown() throws IOException {
		if (camera != null)
			camera.stop();
		if (standIn != null)
			standIn.stop();
	}

	private static ServerSocket bind(int port) throws IOException {
		ServerSocket s = new ServerSocket();
		// Reuse lets each test bind 7878 or 8787 again right after an earlier test closed the same
		// port.
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		return s;
	}

	private void connect() throws Exception {
		json.connect(act, null, false, 0).get(30, TimeUnit.SECONDS);
		assertTrue(json.isConnected());
	}

	/** Runs a request on its own thread, so one that never returns fails the test instead of hanging it. */
	private static <T> T within(Callable<T> request) throws Exception {
		ExecutorService thread = Executors.newSingleThreadExecutor();
		try {
			return thread.submit(request).get(10, TimeUnit.SECONDS);
		} finally {
			// shutdownNow interrupts the request's thread whether it returned or timed out; a
			// timeout throws out of get and fails the test.
			thread.shutdownNow();
		}
	}

	/** The settings list as the camera sends it: entries the app does not know, then last. */
	private static String settings(String last) {
		StringBuilder sb = new StringBuilder("{\"rval\":0,\"msg_id\":3,\"param\":[");
		// Fifty entries of 27 or 28 bytes come to 1390 bytes, so last begins well past the first
		// 1024 bytes of the reply.
		for (int i = 0; i < 50; i++)
			sb.append("{\"custom_setting_").append(i).append("\":\"off\"},");
		return sb.append(last).append("]}").toString();
	}

	@Test
	public void repliesSplitOverReadsOrLongerThanTheBufferAreReadWhole() throws Exception {
		// A reply cut off before its end counts as no reply, with no camera needed.
		assertEquals(-1, json.getCamReturn("{\"rval\":0,\"msg_id\":1285,\"si", 1285));
		camera = new ScriptedCamera();
		camera.replies.put(9, new String[] { "{\"rval\":0,\"msg_id\":9,\"options\":[\"off\",\"1s\"]}" });
		// the menu at connect and the settings read again are each over 1024 bytes
		camera.replies.put(3, new String[] { settings("{\"default_setting\":\"off\"},{\"timelapse_video\":\"off\"}") });
		connect();
		// default_setting sits only in the tail past 1024 bytes, so this shows the whole reply was
		// read.
		assertTrue(json.supportDefaultSetting());
		camera.replies.put(3, new String[] { settings("{\"timelapse_video\":\"1s\"}") });
		json.updateConfigValue(act, null);
		// Waiting on the later task is enough to know the settings update has ended, since tasks
		// run one at a time.
		json.updateSpaceInfo(act, null).get(10, TimeUnit.SECONDS); // tasks run one at a time: this follows
		assertEquals("1s", json.getCurrentVideoTimelapse());
		// a reply in two parts, and the one after it
		camera.replies.put(1285, new String[] { "{\"rval\":0,\"msg_id\":1285,", "\"size\":3000}" });
		camera.replies.put(1287, new String[] { "{\"rval\":0,\"msg_id\":1287,\"transferred_size\":1200}" });
		// The size comes only from the second part, which arrives 200 ms after the first.
		assertEquals(3000, json.startGetFile("/tmp/fuse_d/DCIM/a.mp4", 0, 0));
		assertEquals(1200, json.stopGetFile("/tmp/fuse_d/DCIM/a.mp4"));
		// a listing whose last read brings one byte
		camera.replies.put(1282, new String[] { "{\"rval\":0,\"msg_id\":1282,\"listing\":[{\"a.jpg\":\"5 bytes|2024-01-01 00:00:00\"}]", "}" });
		assertEquals(1, json.getFileList().length);
	}

	@Test
	public void aCameraThatClosesTheConnectionEndsTheRequest() throws Exception {
		camera = new ScriptedCamera();
		String event = "{\"msg_id\":7,\"type\":\"vf_start\"}";
		connect();
		// The camera answers with an event in place of the reply and then hangs up; the request
		// must return -1 instead of waiting for a reply that never comes.
		camera.replies.put(770, new String[] { event });
		camera.closeOn.add(770);
		assertEquals(-1, (int) within(() -> json.stopContinueCapture()));
		// The closed connection leaves the protocol disconnected, so each case starts with a fresh
		// connect and a new session.
		connect();
		camera.replies.put(1026, new String[] { event });
		camera.closeOn.add(1026);
		JsonProtocol.ImageRef ir = new JsonProtocol.ImageRef();
		ir.setSrcFolder("/tmp/fuse_d/DCIM/");
		ir.setFileName("a.mp4");
		assertEquals(-1, (int) within(() -> json.getFileMediaInfo("a.mp4", ir)));
		connect();
		// Id 1 is closed without any reply, and getAppStatus reports "fail".
		camera.closeOn.add(1);
		assertEquals("fail", within(() -> json.getAppStatus()));
		connect();
		camera.closeOn.add(1282);
		assertNull(within(() -> json.getFileList()));
	}

	@Test
	public void eventsArrivingInOneReadAreEachHandled() throws Exception {
		camera = new ScriptedCamera();
		connect();
		final List<String> calls = new ArrayList<String>();
		// A dynamic proxy records every listener call as its method name plus its arguments,
		// whatever methods the interface has.
		JsonProtocol.EventListener listener = (JsonProtocol.EventListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { JsonProtocol.EventListener.class },
				(proxy, method, args) -> {
					calls.add(method.getName() + Arrays.toString(args));
					return null;
				});
		// Both events go out in a single write, so one read brings them together.
		camera.send("{\"msg_id\":7,\"type\":\"auto_file_delete\",\"param\":\"a.mp4\"}"
				+ "{\"msg_id\":7,\"type\":\"auto_file_delete\",\"param\":\"b.mp4\"}");
		// Polls up to 50 times at 50 ms intervals, since the events reach the socket on another
		// thread.
		for (int i = 0; i < 50 && calls.isEmpty(); i++) {
			Thread.sleep(50);
			json.handleJsonEvent(act, null, listener);
		}
		assertEquals("[fileDeleted[a.mp4], fileDeleted[b.mp4]]", calls.toString());
	}

	/** The download's result: its bytes, or "failed". */
	private Object download(JsonProtocol.ImageRef ir, File target, boolean pure) throws Exception {
		// A one-element array, so the anonymous listener can set the result that the method
		// returns after the future ends.
		final Object[] result = new Object[1];
		Future<?> f = json.retrieveFile(act, null, new OnResultListener<Object>() {
			public void onProgressed(int taskType, int progress, int total) {
			}

			public void onSucceeded(int taskType, int id, Object r) {
				result[0] = r;
			}

			public void onFailed(int taskType, int id, String errMsg) {
				result[0] = "failed";
			}
		}, ir, target, false, pure, false, 60000);
		// Waits at most 30 seconds; the result stays null if neither callback ran.
		f.get(30, TimeUnit.SECONDS);
		return result[0];
	}

	private static JsonProtocol.ImageRef clip(String folder, String name) {
		JsonProtocol.ImageRef ir = new JsonProtocol.ImageRef();
		ir.setSrcFolder(folder);
		ir.setFileName(name);
		ir.setType(2);
		return ir;
	}

	@Test
	public void aDownloadWhoseDataConnectionFailsEndsFailed() throws Exception {
		camera = new ScriptedCamera();
		connect();
		JsonProtocol.ImageRef ir = clip("/tmp/fuse_d/DCIM/", "a.mp4");
		File target = new File(tmp.getRoot(), "a.mp4");
		// The announced size of 100000 cannot be reached by the 1000 bytes the data socket sends.
		camera.replies.put(1285, new String[] { "{\"rval\":0,\"msg_id\":1285,\"size\":100000}" });
		// the camera resets the data connection after 1000 bytes
		final ServerSocket data = bind(8787);
		new Thread(() -> {
			try {
				Socket s = data.accept();
				Thread.sleep(500);
				s.getOutputStream().write(new byte[1000]);
				Thread.sleep(200);
				// A zero linger makes close reset the connection instead of ending it cleanly.
				s.setSoLinger(true, 0);
				s.close();
			} catch (IOException | InterruptedException e) {
			}
		}).start();
		assertEquals("failed", download(ir, target, true));
		// With 8787 closed, the next download's data connection is refused.
		data.close();
		// the camera refuses the data connection
		assertEquals("failed", download(ir, target, true));
		// the next download opens a new data connection
		target.delete();
		// The reply gives size 10 and is followed by the completion event, while the data socket
		// sends exactly 10 bytes.
		camera.replies.put(1285, new String[] { "{\"rval\":0,\"msg_id\":1285,\"size\":10}",
				"{\"msg_id\":7,\"type\":\"get_file_complete\",\"param\":[{\"bytes sent\":10},{\"md5sum\":\"x\"}]}" });
		try (ServerSocket again = bind(8787)) {
			new Thread(() -> {
				try {
					again.accept().getOutputStream().write(new byte[10]);
				} catch (IOException e) {
				}
			}).start();
			assertNotEquals("failed", download(ir, target, true));
		}
		// A successful download marks the reference as downloaded.
		assertTrue(ir.getIsDownloaded());
	}

	@Test
	public void aClipOverOneMegabyteFetchedWholeIsKeptWhole() throws Exception {
		File card = tmp.newFolder("card");
		File big = new File(card, "DCIM/big.mp4");
		big.getParentFile().mkdirs();
		// 1536 KiB is 1572864 bytes, and the byte pattern i*31 changes from byte to byte, so a
		// chunk that is lost, repeated or out of order fails the array comparison.
		byte[] bytes = new byte[1536 * 1024];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) (i * 31);
		Files.write(big.toPath(), bytes);
		standIn = new CameraStandIn(card).start();
		connect();
		// pure is false here, and the callback's result is the downloaded bytes themselves.
		assertArrayEquals(bytes, (byte[]) download(clip("/tmp/fuse_d/DCIM/", "big.mp4"), new File(tmp.getRoot(), "big.part"), false));
	}

	@Test
	public void connectKeepsTryingWhileTheCameraRefuses() throws Exception {
		// The connect starts while nothing listens on 7878, so its first attempts are refused.
		Future<?> connecting = json.connect(act, null, false, 0);
		Thread.sleep(1000);
		camera = new ScriptedCamera();
		connecting.get(30, TimeUnit.SECONDS);
		assertTrue(json.isConnected());
		// Exactly one accepted session shows that connect kept retrying until one attempt got
		// through, and opened no extra connection after that.
		assertEquals(1, camera.sessions.get());
	}
}
