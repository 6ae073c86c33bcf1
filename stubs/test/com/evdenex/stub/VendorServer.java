/*
 * Stand-in for the vendor's web server (app.example), which can't be had here: the app's version check
 * (GET http://app.example/Version/android), the APK download (GET http://app.example/download/SmartPhone.apk)
 * and the feedback upload (POST http://app.example:8080/ssm/user/android.do). The app's URLs stay as they
 * are; the hosts file src/test/resources/hosts (the JVM's jdk.net.hosts.file, set in pom.xml) points
 * app.example at 127.0.0.1, where this server listens on the URLs' ports 80 and 8080.
 */
package com.evdenex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VendorServer {
	private final HttpServer web;
	private final HttpServer upload;
	private final List<String> feedback = new CopyOnWriteArrayList<>();
	/** Sends replies chunked, with no Content-Length, as servers may. */
	public volatile boolean chunked;

	/** Serves {@code version} as the newest app version and {@code apk} as its download. */
	public VendorServer(String version, File apk) throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		web = HttpServer.create(new InetSocketAddress(local, 80), 0);
		web.createContext("/Version/android", ex -> reply(ex, version.getBytes(StandardCharsets.UTF_8)));
		web.createContext("/download/SmartPhone.apk", ex -> reply(ex, Files.readAllBytes(apk.toPath())));
		upload = HttpServer.create(new InetSocketAddress(local, 8080), 0);
		upload.createContext("/ssm/user/android.do", ex -> {
			feedback.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			reply(ex, "0".getBytes(StandardCharsets.UTF_8));
		});
		web.start();
		upload.start();
	}

	/** The bodies of the feedback posts received, in order. */
	public List<String> feedback() {
		return feedback;
	}

	public void stop() {
		web.stop(0);
		upload.stop(0);
	}

	private void reply(HttpExchange ex, byte[] body) throws IOException {
		ex.sendResponseHeaders(200, chunked ? 0 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
