/*
 * Checks UploadUtil's single-file and multi-file uploads against a local HTTP server that records
 * the last query string and body and answers with the current status and the body "stored". A
 * listener logs each callback into events; onUploadDone also releases done, so awaitDone blocks
 * until an upload finishes. The assertions fix the expected part format, callback order and result
 * code per outcome.
 */
package com.welretor.util.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

/** A JDK HttpServer on 127.0.0.1 records each upload and answers with a fixed status. */
@RunWith(RobolectricTestRunner.class)
public class UploadUtilTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	private String url;
	private int status = 200;
	private String query;
	private String body;
	/**
	 * Callbacks may be added from a thread other than the test's.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private final Semaphore done = new Semaphore(0);
	private final UploadUtil upload = new UploadUtil();

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/upload", exchange -> {
			query = exchange.getRequestURI().getQuery();
			// ISO-8859-1 maps each byte to one char, so the multipart body round-trips exactly and
			// can be searched as text; file() writes with the same charset.
			body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			byte[] answer = "stored".getBytes(StandardCharsets.UTF_8);
			// status is read per request, so a test can switch it to 500 before uploading.
			exchange.sendResponseHeaders(status, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
		upload.setOnUploadProcessListener(new UploadUtil.OnUploadProcessListener() {
			public void onUploadDone(int responseCode, String responseMsg) {
				events.add("done " + responseCode + " " + responseMsg);
				done.release();
			}

			public void onUploadFileEnd(String filePath) {
				events.add("end " + filePath);
			}

			public void initUpload(int length) {
				events.add("init " + length);
			}

			public void onUploadProcess(String uploadSize) {
				events.add("progress " + uploadSize);
			}
		});
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void uploadFileSendsOnePartAndReportsEachStep() throws Exception {
		String content = "0123456789".repeat(250);
		File file = file("photo.jpg", content);
		upload.uploadFile(file.getPath(), "pic", url, Map.of("user", "7"));
		awaitDone();
		assertEquals("user=7", query);
		assertTrue(body.contains("name=\"pic\"; filename=\"photo.jpg\"\r\nContent-Type:image/pjpeg\r\n\r\n" + content + "\r\n"));
		// For 2500 bytes the expected progress comes after each 1024-byte chunk and once more for
		// the last 452 bytes.
		assertEquals(List.of("init 2500", "progress 1024", "progress 2048", "progress 2500", "end " + file.getPath(),
				"done " + UploadUtil.UPLOAD_SUCCESS_CODE + " stored"), events);
	}

	@Test
	public void uploadFileListSendsEveryFileInOneRequest() throws Exception {
		Map<String, File> files = new LinkedHashMap<String, File>();
		files.put("front", file("a.png", "first file"));
		files.put("back", file("b.png", "second file"));
		upload.uploadFileList(url, Map.of("id", "3"), files);
		awaitDone();
		assertEquals("id=3", query);
		assertTrue(body.contains("name=\"front\"; filename=\"a.png\""));
		assertTrue(body.contains("first file"));
		assertTrue(body.contains("name=\"back\"; filename=\"b.png\""));
		assertTrue(body.contains("second file"));
		// The list upload is expected to report only the final result, with no per-file progress.
		assertEquals(List.of("done " + UploadUtil.UPLOAD_SUCCESS_CODE + " stored"), events);
	}

	@Test
	public void missingFileIsReportedOnTheCallingThread() {
		upload.uploadFile(new File(folder.getRoot(), "none.jpg"), "pic", url, null);
		// There is no awaitDone here: the failure must already be reported when uploadFile
		// returns.
		assertEquals(List.of("done " + UploadUtil.UPLOAD_FILE_NOT_EXISTS_CODE + " none.jpg"), events);
	}

	@Test
	public void serverErrorIsReportedByBothUploads() throws Exception {
		status = 500;
		File file = file("photo.jpg", "x");
		upload.uploadFile(file, "pic", url, null);
		awaitDone();
		// Only the code is checked; the message after it is left open.
		assertTrue(events.get(events.size() - 1).startsWith("done " + UploadUtil.UPLOAD_SERVER_ERROR_CODE + " "));

		events.clear();
		upload.uploadFileList(url, null, Map.of("pic", file));
		awaitDone();
		assertEquals(1, events.size());
		assertTrue(events.get(0).startsWith("done " + UploadUtil.UPLOAD_SERVER_ERROR_CODE + " "));
	}

	private File file(String name, String content) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
		return file;
	}

	private void awaitDone() throws InterruptedException {
		// Fails after 20 seconds instead of hanging when no result arrives.
		assertTrue(done.tryAcquire(20, TimeUnit.SECONDS));
	}
}
