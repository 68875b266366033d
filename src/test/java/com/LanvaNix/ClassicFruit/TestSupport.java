/*
 * The helpers are built to work together. callStatic and staticField use reflection to reach
 * private static members. await idles the main looper so posted work runs, and logged, lastLog and
 * awaitLog read ShadowLog to see what native callbacks received. serve and url run a one-context
 * HTTP server on a free local port, and md5 gives the hex form the download code compares against.
 */
package com.LanvaNix.ClassicFruit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

/** What the tests share: calls as the game's C++ makes them, waiting, a local HTTP server. */
public class TestSupport {

	/**
	 * Invokes the first declared method with this name and argument count, on no instance;
	 * arguments pass as given, so their types must fit the parameters. Throws
	 * NoSuchMethodException when none matches.
	 */
	public static Object callStatic(Class<?> type, String name, Object... args) throws Exception {
		for (Method m : type.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Reads the value with a null receiver, so only static fields work.
	 */
	public static Object staticField(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	public static long logged(String tag, String text) {
		// Counts this tag's entries whose message contains the text anywhere; substring matching
		// is why callers add delimiters.
		return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.contains(text)).count();
	}

	public static String lastLog(String tag) {
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
		// Throws when nothing has been logged under the tag.
		return items.get(items.size() - 1).msg;
	}

	/** Runs the main looper, as the device would, until the condition holds. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 400 rounds with 25 ms sleeps, roughly 10 seconds, before failing. The check
		// follows each idle, so an always-true condition idles exactly once.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(25);
		}
		fail("timed out");
	}

	public static void awaitLog(String tag, String text) throws InterruptedException {
		await(() -> logged(tag, text) > 0);
	}

	public static String md5(byte[] data) throws Exception {
		// Signum 1 keeps the digest non-negative, and %032x pads it, so a digest with leading zero
		// bytes still gives 32 digits, as Md5Helper's output does.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}

	/** Serves body (404 when null) on 127.0.0.1, from the offset a RANGE header asks; records each request's range. */
	public static HttpServer serve(byte[] body, List<String> ranges) throws Exception {
		// Port 0 lets the system pick a free port; url reads it back from the server address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A request without a Range header is recorded as "null", so the list keeps one entry
			// per request.
			String range = exchange.getRequestHeaders().getFirst("Range");
			ranges.add(String.valueOf(range));
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				// Keeps only the digits, so "bytes=20000-" becomes 20000; this reads only
				// open-ended "from-" ranges.
				int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
				exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
				// Sends 206 for a range request and 200 otherwise, with the remaining length:
				// 50000 bytes from 20000 gives 30000.
				exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
				exchange.getResponseBody().write(body, from, body.length - from);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}
