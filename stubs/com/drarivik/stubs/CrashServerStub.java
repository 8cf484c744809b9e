package com.drarivik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

/**
 * STAND-IN for the crash server, which can't be had. A small HTTP server on loopback that serves
 * the two requests the app sends (utils.ReportUploader, service.CrashReportService) and keeps
 * what it receives in a folder:
 * - POST /dump/upload.php?name=NAME with the zip as body: saved as NAME; answers 200.
 * - GET /dump/publicnet/querydumpkey.php?...: the query line is appended to queries.txt;
 *   answers 200 (the app reads only the status).
 * Run: java com.drarivik.stubs.CrashServerStub [port [folder]] (default 8765, ./crash-reports);
 * the app's setting "server_url" (R.string.crash_server_url) points at it.
 */
public final class CrashServerStub {

	private final HttpServer server;
	private final File storeDir;

	/**
	 * Starts on 127.0.0.1 at the port, 0 for any free one.
	 */
	public CrashServerStub(int port, File storeDir) throws IOException {
		this.storeDir = storeDir;
		storeDir.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/dump/upload.php", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String name = new File(URLDecoder.decode(param(exchange, "name"), "UTF-8")).getName();
				OutputStream out = new FileOutputStream(new File(CrashServerStub.this.storeDir, name));
				InputStream in = exchange.getRequestBody();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
				out.close();
				answer(exchange, "ok");
			}
		});
		server.createContext("/dump/publicnet/querydumpkey.php", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				OutputStream out = new FileOutputStream(new File(CrashServerStub.this.storeDir, "queries.txt"), true);
				out.write((exchange.getRequestURI().getRawQuery() + "\n").getBytes("UTF-8"));
				out.close();
				answer(exchange, "ok");
			}
		});
		server.start();
	}

	/** The base address the app's setting takes, ending with a slash. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private static String param(HttpExchange exchange, String key) {
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : (query == null ? "" : query).split("&")) {
			if (pair.startsWith(key + "=")) {
				return pair.substring(key.length() + 1);
			}
		}
		return "unnamed";
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File dir = new File(args.length > 1 ? args[1] : "crash-reports");
		CrashServerStub stub = new CrashServerStub(port, dir);
		System.out.println("Crash server stand-in at " + stub.getUrl() + ", storing in " + dir.getAbsolutePath());
	}
}
