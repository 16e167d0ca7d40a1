package com.jason.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the gimbal firmware server (the maker's ROM query and download), on 127.0.0.1 at a
 * free port. POST /rom_version with the form field product_id answers, for the product it holds,
 * JSON with rom_version, release_date, rom_size (kb), release_description, rom_url and force_update;
 * other products get 404. GET /firmware.bin serves the firmware file. The app is pointed at it
 * through the system property atom2.query_rom_version (see queryUrl()).
 */
public class FirmwareServer implements AutoCloseable {
    private final HttpServer server;
    private final String productId;
    private final String romVersion;
    private final boolean forceUpdate;
    private final byte[] firmware;
    private volatile int downloads;

    public FirmwareServer(String productId, String romVersion, boolean forceUpdate, byte[] firmware) throws IOException {
        this.productId = productId;
        this.romVersion = romVersion;
        this.forceUpdate = forceUpdate;
        this.firmware = firmware;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/rom_version", this::query);
        server.createContext("/firmware.bin", this::download);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The URL the app's firmware query posts to. */
    public String queryUrl() {
        return baseUrl() + "/rom_version";
    }

    /** How many times the firmware file was fetched. */
    public int downloads() {
        return downloads;
    }

    private void query(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        if (!"POST".equals(exchange.getRequestMethod()) || !productId.equals(form.get("product_id"))) {
            send(exchange, 404, "application/json", "{\"error\":\"unknown product\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String json = "{\"rom_version\":\"" + romVersion + "\",\"release_date\":\"2026-01-01\",\"rom_size\":\""
                + Math.max(1, firmware.length / 1024) + "\",\"release_description\":\"stand-in firmware\",\"rom_url\":\""
                + baseUrl() + "/firmware.bin\",\"force_update\":" + forceUpdate + "}";
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        downloads++;
        send(exchange, 200, "application/octet-stream", firmware);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
