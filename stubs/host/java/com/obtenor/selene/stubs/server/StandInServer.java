// Stand-in for the app's web services (the public API under api/v1/p/, its report/ endpoints and
// the learn-more CDN), which can't be had here. Plain HTTP on a loopback port; every answer is
// computed from the folder it is given and from what it receives:
//   news.json                  [{"uuid": .., "url": ..}] served by GET news (relative urls resolve here)
//   firmware/<version>.zip     the newest is described by GET firmware (SHA-256 and MD5 of the file);
//   firmware/force_if_less_than  optional, one version
//   sd_delay/<version>.zip     the newest is described by GET sd_delay_params (CRC32 of its SdDelayParams.bin)
//   learn-more/live|stage/<title>/<media uuid>.mp4|.jpg (+ thumbnail.jpg)  one clip a folder, listed by
//                              data-live.json / data-stage.json, the uuid in upper case as the app
//                              names media: the app finds the download by that name, which on a
//                              phone's shared storage matches in any case but on this host's disk not
//   received/<endpoint>.jsonl  what mailing_list, device_info, report/feedback and report/error/firmware got
// Every file of the folder is served under /files/, with byte ranges.
package com.obtenor.selene.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StandInServer {
    private final File folder;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private StandInServer(int port, File folder) throws IOException {
        this.folder = folder;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/v1/p/mailing_list", json(body -> store("mailing_list", body, "email")));
        http.createContext("/api/v1/p/device_info", json(body -> store("device_info", body, "email", "serial")));
        http.createContext("/api/v1/p/news", ex -> news(ex));
        http.createContext("/api/v1/p/firmware", ex -> firmware(ex));
        http.createContext("/api/v1/p/sd_delay_params", ex -> sdDelay(ex));
        http.createContext("/api/v1/p/report/feedback", ex -> feedback(ex));
        http.createContext("/api/v1/p/report/error/firmware", json(body -> report("error_firmware", body)));
        http.createContext("/cdn/learn-more/", ex -> learnMore(ex));
        http.createContext("/files/", ex -> serveFile(ex, new File(folder, ex.getRequestURI().getPath().substring(7))));
        http.setExecutor(executor);
        http.start();
    }

    public static StandInServer start(int port, File folder) throws IOException {
        return new StandInServer(port, folder);
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** What the app's base-URL setting (system property selene.server) is set to. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The bodies an endpoint has stored so far, oldest first. */
    public List<JsonObject> received(String endpoint) throws IOException {
        List<JsonObject> records = new ArrayList<>();
        File log = new File(folder, "received/" + endpoint + ".jsonl");
        if (log.exists()) {
            for (String line : Files.readAllLines(log.toPath())) records.add(new JsonParser().parse(line).getAsJsonObject());
        }
        return records;
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println(server.baseUrl());
    }

    // region endpoints

    private interface JsonEndpoint {
        int answer(JsonObject body) throws IOException;
    }

    /** POST endpoints taking a JSON body: the status code and the answer come from the endpoint. */
    private HttpHandler json(JsonEndpoint endpoint) {
        return ex -> {
            JsonObject body;
            try {
                body = new JsonParser().parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                send(ex, 400, status("bad json"));
                return;
            }
            int code = endpoint.answer(body);
            send(ex, code, ex.getRequestURI().getPath().contains("/report/") ? error(code) : status(code == 200 ? "ok" : "missing field"));
        };
    }

    private int store(String endpoint, JsonObject body, String... fields) throws IOException {
        for (String field : fields) {
            if (!body.has(field) || body.get(field).getAsString().isEmpty()) return 400;
        }
        append(endpoint, body);
        return 200;
    }

    private int report(String endpoint, JsonObject body) throws IOException {
        append(endpoint, body);
        return 200;
    }

    private void news(HttpExchange ex) throws IOException {
        File data = new File(folder, "news.json");
        JsonArray items;
        try {
            items = new JsonParser().parse(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
        } catch (IOException | RuntimeException e) {
            send(ex, 500, error(500));
            return;
        }
        for (JsonElement item : items) {
            JsonObject piece = item.getAsJsonObject();
            if (piece.has("url") && !piece.get("url").getAsString().contains("://")) {
                piece.addProperty("url", baseUrl() + "/files/" + piece.get("url").getAsString());
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("news", items);
        send(ex, 200, answer);
    }

    private void firmware(HttpExchange ex) throws IOException {
        File latest = newest(new File(folder, "firmware"));
        if (latest == null) {
            send(ex, 404, error(404));
            return;
        }
        File force = new File(folder, "firmware/force_if_less_than");
        JsonObject answer = new JsonObject();
        answer.addProperty("version", baseName(latest));
        answer.addProperty("url", fileUrl(latest));
        answer.addProperty("md5sum", digest("MD5", Files.readAllBytes(latest.toPath())));
        answer.addProperty("sha256sum", digest("SHA-256", Files.readAllBytes(latest.toPath())));
        answer.addProperty("force_if_less_than", force.exists() ? new String(Files.readAllBytes(force.toPath())).trim() : "0.0.0");
        send(ex, 200, answer);
    }

    private void sdDelay(HttpExchange ex) throws IOException {
        File latest = newest(new File(folder, "sd_delay"));
        Long crc = latest == null ? null : entryCrc(latest, "SdDelayParams.bin");
        if (crc == null) {
            send(ex, 404, error(404));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("version", Integer.parseInt(baseName(latest)));
        answer.addProperty("url", fileUrl(latest));
        answer.addProperty("crc", "0x" + Long.toHexString(crc));
        send(ex, 200, answer);
    }

    /** report/feedback: a JSON body, or multipart parts (file parts are kept next to the log). */
    private void feedback(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("multipart/")) {
            json(body -> report("feedback", body)).handle(ex);
            return;
        }
        byte[] body = readAll(ex.getRequestBody());
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        JsonObject record = new JsonObject();
        int n = received("feedback").size();
        int at = indexOf(body, boundary.getBytes(StandardCharsets.UTF_8), 0);
        while (at >= 0) {
            int start = at + boundary.length() + 2;
            int next = indexOf(body, ("\r\n" + boundary).getBytes(StandardCharsets.UTF_8), start);
            if (next < 0) break;
            int split = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
            String headers = new String(body, start, split - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, split + 4, next);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (file.find()) {
                    File saved = new File(folder, "received/feedback-" + n + "-" + file.group(1));
                    saved.getParentFile().mkdirs();
                    Files.write(saved.toPath(), content);
                    record.addProperty(name.group(1), saved.getName());
                } else {
                    record.addProperty(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            at = next + 2;
        }
        send(ex, 200, error(report("feedback", record)));
    }

    /** data-live.json / data-stage.json: the clips held in learn-more/live or learn-more/stage. */
    private void learnMore(HttpExchange ex) throws IOException {
        Matcher list = Pattern.compile("/cdn/learn-more/data-(live|stage)\\.json").matcher(ex.getRequestURI().getPath());
        if (!list.matches()) {
            send(ex, 404, error(404));
            return;
        }
        File[] dirs = new File(folder, "learn-more/" + list.group(1)).listFiles(File::isDirectory);
        JsonArray media = new JsonArray();
        for (File dir : dirs == null ? new File[0] : dirs) {
            File[] clips = dir.listFiles((d, name) -> name.matches("(?i).*\\.(mp4|jpg)") && !name.startsWith("thumbnail."));
            if (clips == null || clips.length != 1) continue;
            File clip = clips[0];
            String thumbnail = fileUrl(new File(dir, "thumbnail.jpg"));
            JsonObject item = new JsonObject();
            item.addProperty("uuid", baseName(clip).toUpperCase());
            item.addProperty("list_title", dir.getName());
            item.addProperty("list_thumbnail", thumbnail);
            item.addProperty("stream_url", fileUrl(clip));
            item.addProperty("download_url", fileUrl(clip));
            item.addProperty("download_size", clip.length());
            item.addProperty("call_to_action_icon", thumbnail);
            item.addProperty("call_to_action_title", dir.getName());
            item.addProperty("call_to_action_subtitle", String.format("%.1f MB", clip.length() / 1e6));
            item.addProperty("media_type", clip.getName().toLowerCase().endsWith(".jpg") ? "360-photo" : "360-video");
            media.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("media", media);
        send(ex, 200, answer);
    }

    /** A held file, whole or the byte range asked for (206), as a streaming player asks. */
    private void serveFile(HttpExchange ex, File file) throws IOException {
        if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
            send(ex, 404, error(404));
            return;
        }
        long length = file.length(), from = 0, to = length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
        boolean partial = m != null && m.matches();
        if (partial) {
            if (m.group(1).isEmpty()) {
                from = length - Long.parseLong(m.group(2));
            } else {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            }
            if (from < 0 || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        String type = Files.probeContentType(file.toPath());
        ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(partial ? 206 : 200, to - from + 1 == 0 ? -1 : to - from + 1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[64 * 1024];
            for (long left = to - from + 1; left > 0; ) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (read < 0) break;
                out.write(buffer, 0, read);
                left -= read;
            }
        }
    }

    // endregion

    // region helpers

    private synchronized void append(String endpoint, JsonObject body) throws IOException {
        File log = new File(folder, "received/" + endpoint + ".jsonl");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), (new Gson().toJson(body) + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static JsonObject status(String status) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        return answer;
    }

    private static JsonObject error(int code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", code == 200 ? "" : "HTTP " + code);
        return answer;
    }

    private static void send(HttpExchange ex, int code, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String fileUrl(File file) throws IOException {
        String path = "/files/" + folder.getCanonicalFile().toPath().relativize(file.getCanonicalFile().toPath()).toString().replace(File.separatorChar, '/');
        try {
            return baseUrl() + new URI(null, null, path, null).getRawPath();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private static String baseName(File file) {
        return file.getName().replaceFirst("\\.[^.]*$", "");
    }

    /** The .zip whose name is the highest version (numeric parts compared in turn). */
    private static File newest(File dir) {
        File[] zips = dir.listFiles((d, name) -> name.matches("[0-9.]+\\.zip"));
        if (zips == null || zips.length == 0) return null;
        Comparator<File> byVersion = (a, b) -> {
            String[] x = baseName(a).split("\\."), y = baseName(b).split("\\.");
            for (int i = 0; i < Math.max(x.length, y.length); i++) {
                int c = Long.compare(i < x.length ? Long.parseLong(x[i]) : 0, i < y.length ? Long.parseLong(y[i]) : 0);
                if (c != 0) return c;
            }
            return 0;
        };
        return Arrays.stream(zips).max(byVersion).get();
    }

    private static Long entryCrc(File zip, String entryName) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (entry.getName().equals(entryName)) {
                    CRC32 crc = new CRC32();
                    crc.update(readAll(in));
                    return crc.getValue();
                }
            }
        }
        return null;
    }

    private static String digest(String algorithm, byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // endregion
}
