/*
 * Tests FreeSlots.main end to end by running it against a local HTTP server and reading the log
 * file it writes. Each test first calls serve to fix the status and body, then watch runs main on
 * its own thread with a fresh log directory, district 294 and a delay of 1. The log is polled
 * until two "Executing at" markers appear, and then the thread is interrupted. Standard error goes
 * to a buffer before each test and is restored afterwards, when the server is also stopped.
 */
package com.belsatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class FreeSlotsTest {

	/**
	 * Two centres with five sessions: 1, 4 and 5 are free adult slots (5 + 12 + 120 = 137),
	 * session 2 has no capacity and session 3 is 45+. That gives four 18+ sessions and three
	 * report lines.
	 */
	private static final String SESSIONS = "{\"centers\":[{\"center_id\":1,\"name\":\"Victoria Hospital\",\"sessions\":["
			+ "{\"session_id\":\"1\",\"date\":\"14-05-2021\",\"available_capacity\":5,\"min_age_limit\":18},"
			+ "{\"session_id\":\"2\",\"date\":\"15-05-2021\",\"available_capacity\":0,\"min_age_limit\":18},"
			+ "{\"session_id\":\"3\",\"date\":\"16-05-2021\",\"available_capacity\":40,\"min_age_limit\":45}]},"
			+ "{\"center_id\":2,\"name\":\"Bowring Hospital\",\"sessions\":["
			+ "{\"session_id\":\"4\",\"date\":\"17-05-2021\",\"available_capacity\":12,\"min_age_limit\":18},"
			+ "{\"session_id\":\"5\",\"date\":\"18-05-2021\",\"available_capacity\":120,\"min_age_limit\":18}]}]}";
	/**
	 * A single 18+ session with zero capacity, so a pass has nothing to book.
	 */
	private static final String NO_FREE_SLOTS = "{\"centers\":[{\"center_id\":1,\"name\":\"Victoria Hospital\",\"sessions\":["
			+ "{\"session_id\":\"2\",\"date\":\"15-05-2021\",\"available_capacity\":0,\"min_age_limit\":18}]}]}";

	/**
	 * JUnit makes a new directory for each test and deletes it afterwards.
	 */
	@TempDir
	Path dir;
	private HttpServer server;
	/**
	 * The server's handler thread adds entries while the test thread reads them, so the list must
	 * be thread safe.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private final ByteArrayOutputStream err = new ByteArrayOutputStream();
	/**
	 * Taken when the instance is created, before captureErr swaps the stream, so stop can put it
	 * back.
	 */
	private final PrintStream stderr = System.err;

	@BeforeEach
	void captureErr() {
		// Autoflush makes each println reach the buffer at once, before the assertions read it.
		System.setErr(new PrintStream(err, true));
	}

	@AfterEach
	void stop() {
		System.setErr(stderr);
		if (server != null) {
			server.stop(0);
		}
	}

	// Serves one answer to every request, as the stand-in would, and keeps the queries.
	private void serve(int status, String body) throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the property below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/v2/appointment/sessions/calendarByDistrict", exchange -> {
			requests.add(exchange.getRequestURI().getQuery());
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		// Each call overwrites the property, so tests that serve twice reach only the newest
		// server.
		System.setProperty("cowin.api", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	// Runs main as the program does, with a delay of 1 second, until the second pass begins, and
	// returns the log.
	private String watch() throws Exception {
		// A new subdirectory on each call keeps a second watch in the same test from finding the
		// first log.
		Path logs = Files.createTempDirectory(dir, "logs");
		Thread watch = new Thread(() -> FreeSlots.main(new String[] { logs + "/", "294", "1" }));
		watch.start();
		String log = "";
		// Runs at most 100 rounds of 100 ms, about 10 s. Two markers split the log into three
		// pieces, which means the first pass has ended and the second has begun.
		for (int i = 0; i < 100 && log.split("Executing at").length < 3; i++) {
			Thread.sleep(100);
			try (var files = Files.list(logs)) {
				log = files.findFirst().map(FreeSlotsTest::read).orElse("");
			}
		}
		// Keeps interrupting and joining until the thread ends, so one ignored interrupt cannot
		// leave main running into the next test.
		while (watch.isAlive()) {
			watch.interrupt();
			watch.join(100);
		}
		// If the poll timed out, this fails and shows the partial log as the message.
		assertTrue(log.split("Executing at").length > 2, log);
		return log;
	}

	private String firstPass() throws Exception {
		// Piece 0 is whatever comes before the first marker, so piece 1 is the whole first pass.
		return watch().split("-------- Executing at ")[1];
	}

	private static String read(Path file) {
		// The log name must be a timestamp such as 20210514_093000.txt.
		assertTrue(file.getFileName().toString().matches("\\d{8}_\\d{6}\\.txt"), file.toString());
		try {
			return Files.readString(file);
		} catch (Exception e) {
			// Wraps the checked exception so read can be used inside Optional.map.
			throw new IllegalStateException(e);
		}
	}

	@Test
	void watchRunsAPassEveryDelayIntoTheLog() throws Exception {
		serve(200, NO_FREE_SLOTS);
		String log = watch();
		Matcher times = Pattern.compile("Executing at (\\d{8}_\\d{6})").matcher(log);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
		assertTrue(times.find(), log);
		long first = format.parse(times.group(1)).getTime();
		assertTrue(times.find(), log);
		long apart = format.parse(times.group(1)).getTime() - first;
		// The stamps have only whole seconds, so a 1 s delay can show a gap of 1 to 3 s. For
		// example, 09:00:00.9 and 09:00:02.1 are stamped two seconds apart.
		assertTrue(apart >= 1000 && apart <= 3000, log);
	}

	@Test
	void onePassFetchesElevenWeeksFromToday() throws Exception {
		serve(200, NO_FREE_SLOTS);
		String pass = firstPass();
		DateTimeFormatter format = DateTimeFormatter.ofPattern("dd-MM-yyyy");
		for (int week = 0; week < 11; week++) {
			// Week 0 is today and week 10 is 70 days ahead. requests holds the queries in the
			// order they arrived.
			String date = LocalDate.now().plusDays(7 * week).format(format);
			assertEquals("district_id=294&date=" + date, requests.get(week));
			assertTrue(pass.contains("Fetching data for " + date), pass);
		}
		// Splitting gives one piece more than the number of matches, so this requires exactly 11
		// fetches.
		assertEquals(11, pass.split("Fetching data for").length - 1, pass);
	}

	@Test
	void passStopsEarlyOnAShortBodyOrAFailedRequest() throws Exception {
		serve(200, "{\"centers\":[]}");
		// An empty centre list ends the pass after its first fetch.
		assertEquals(1, firstPass().split("Fetching data for").length - 1);
		// serve overwrites the field, so the first server has to be stopped here or it would stay
		// open.
		server.stop(0);
		serve(400, SESSIONS);
		String pass = firstPass();
		assertEquals(1, pass.split("Fetching data for").length - 1, pass);
		// The body of a 400 reply is not counted, even though it holds free slots.
		assertTrue(pass.contains("Available18+Count: 0"), pass);
	}

	@Test
	void reportListsFreeAdultSessionsAndTotals() throws Exception {
		serve(200, SESSIONS);
		// The text after the first " -- " is the first week's report.
		String week = firstPass().split(" -- ")[1];
		// Lines read capacity;date;centre and follow the order of the body.
		assertTrue(week.contains("5;14-05-2021;Victoria Hospital\n12;17-05-2021;Bowring Hospital\n120;18-05-2021;Bowring Hospital\n"), week);
		assertFalse(week.contains("15-05-2021") || week.contains("16-05-2021"), week);
		assertTrue(week.contains("Total18+Count: 4\nAvailable18+Count: 137\n"), week);
	}

	@Test
	void alertOnlyWhenSlotsAreFreeWithTheSoundFromTheClasspath() throws Exception {
		serve(200, SESSIONS);
		assertTrue(firstPass().split(" -- ")[1].contains("*BOOK*"));
		// If there is no "file not found" on stderr, the alert found its sound file.
		assertFalse(err.toString().contains("file not found"), err.toString());
		server.stop(0);
		serve(200, NO_FREE_SLOTS);
		assertFalse(firstPass().contains("BOOK"));
		try (var sound = AudioSystem.getAudioInputStream(new BufferedInputStream(
				FreeSlots.class.getClassLoader().getResourceAsStream("com/belsatia/sound/TF002.WAV")))) {
			// A positive frame count shows the resource is present and decodes as audio.
			assertTrue(sound.getFrameLength() > 0);
		}
	}

	@Test
	void missingPathOrDistrictPrintsUsageAndOpensNoLog() throws Exception {
		// main runs on the test thread here and returns after printing the usage. Both a missing
		// district and a blank district must print it, which makes two messages, and the directory
		// must stay empty.
		FreeSlots.main(new String[] { dir + "/" });
		FreeSlots.main(new String[] { dir + "/", " " });
		assertEquals(2, err.toString().split("Please provide <Path to store> <District>").length - 1, err.toString());
		try (var files = Files.list(dir)) {
			assertEquals(0, files.count());
		}
	}
}
