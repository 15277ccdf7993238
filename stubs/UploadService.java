/*
 * Stand-in for CIRK's upload service, which can't be had here. A small HTTP server on 127.0.0.1,
 * JDK only, serving the calls of CIRKApi and S3Put under /api/2.0/. It issues a provider token for
 * each start code it is given, hands out fresh AES-128 and HMAC-SHA1 keys for each upload, takes
 * the parts, checks the MAC, decrypts and keeps the plaintext as <folder>/<cirk_id>/<filename>,
 * and records each upload status in <folder>/<cirk_id>/upload-status.
 *
 * Run: java stubs/UploadService.java PORT FOLDER STARTCODE [STARTCODE ...]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Runs a JDK HttpServer whose single handler reads each request body, passes it to route, and
 * turns any exception into a 500 with a JSON error. route answers two GETs under /api/2.0/:
 * latest-version, and a token lookup by start code. It also takes raw part bytes by PUT under
 * /parts/<upload_id>/<n>, and form-encoded POST calls under /api/2.0/, each of which needs a
 * provider token made in the constructor. An upload runs request-upload, which gives fresh keys
 * and an id. Then request-upload-part is called for each part; it answers the number after the
 * highest stored part, and the sum of stored part lengths as the offset. Last,
 * complete-upload-part joins the parts in number order, checks the HMAC, decrypts, and writes the
 * file under the sanitized cirk_id folder. upload-status appends one line per call to a file in
 * that folder.
 */
public class UploadService {
    private static final String API = "/api/2.0/";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Start code to the provider token made for it. */
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final Path folder;

    private static class Upload {
        String token, cirkId, filename;
        byte[] key = random(16), macKey = random(20);
        /** Part number to its bytes; a part sent again replaces itself. */
        TreeMap<Integer, byte[]> parts = new TreeMap<>();

        synchronized int received() {
            int sum = 0;
            for (byte[] part : parts.values()) {
                sum += part.length;
            }
            return sum;
        }
    }

    private static class Answer {
        final int code;
        final String body;

        Answer(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    UploadService(Path folder, String[] codes) {
        this.folder = folder;
        for (String code : codes) {
            tokens.put(code, UUID.randomUUID().toString());
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/UploadService.java PORT FOLDER STARTCODE...");
            System.exit(2);
        }
        UploadService service = new UploadService(Paths.get(args[1]), Arrays.copyOfRange(args, 2, args.length));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", service::handle);
        server.start();
        System.out.println("upload service on 127.0.0.1:" + args[0] + ", files in " + args[1]);
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        Answer answer;
        try {
            answer = route(method, path, body, "http://" + exchange.getRequestHeaders().getFirst("Host"));
        } catch (Exception e) {
            answer = new Answer(500, json("error", String.valueOf(e.getMessage())));
        }
        System.out.println(method + " " + path + " -> " + answer.code);
        byte[] out = answer.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer.code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Answer route(String method, String path, byte[] body, String base) throws Exception {
        if (method.equals("PUT") && path.startsWith("/parts/")) {
            String[] pieces = path.split("/");
            Upload upload = uploads.get(pieces[2]);
            if (upload == null) {
                return new Answer(404, "");
            }
            synchronized (upload) {
                upload.parts.put(Integer.parseInt(pieces[3]), body);
            }
            return new Answer(200, "");
        }
        if (!path.startsWith(API)) {
            return new Answer(404, "");
        }
        String call = path.substring(API.length());
        if (method.equals("GET") && call.equals("latest-version")) {
            return new Answer(200, json("version", "2.0"));
        }
        if (method.equals("GET") && call.startsWith("token/android/")) {
            String token = tokens.get(call.substring("token/android/".length()));
            if (token == null) {
                return new Answer(404, "");
            }
            return new Answer(200, json("provider", token, "eula", base + "/eula"));
        }
        if (!method.equals("POST")) {
            return new Answer(404, "");
        }
        Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
        String token = form.get("provider");
        if (token == null || !tokens.containsValue(token)) {
            return new Answer(403, json("error", "unknown provider"));
        }
        if (call.equals("request-upload")) {
            Upload upload = new Upload();
            upload.token = token;
            upload.cirkId = form.get("cirk_id");
            upload.filename = form.get("filename");
            String id = UUID.randomUUID().toString();
            uploads.put(id, upload);
            Base64.Encoder b64 = Base64.getEncoder();
            return new Answer(200, json("upload_id", id, "encryption_key", b64.encodeToString(upload.key),
                    "mac_key", b64.encodeToString(upload.macKey)));
        }
        if (call.equals("upload-status")) {
            Path dir = Files.createDirectories(safe(form.get("cirk_id")));
            Files.write(dir.resolve("upload-status"), (form.get("status") + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return new Answer(200, json("status", form.get("status")));
        }
        Upload upload = uploads.get(String.valueOf(form.get("upload_id")));
        if (upload == null || !upload.token.equals(token)) {
            return new Answer(404, json("error", "unknown upload"));
        }
        if (call.equals("request-upload-part")) {
            int next;
            synchronized (upload) {
                next = upload.parts.isEmpty() ? 1 : upload.parts.lastKey() + 1;
            }
            return new Answer(200, "{\"url\":\"" + base + "/parts/" + form.get("upload_id") + "/" + next
                    + "\",\"offset\":" + upload.received() + "}");
        }
        if (call.equals("complete-upload-part")) {
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            synchronized (upload) {
                for (byte[] part : upload.parts.values()) {
                    joined.write(part);
                }
            }
            byte[] plain = decrypt(joined.toByteArray(), upload);
            if (plain == null) {
                return new Answer(400, json("error", "MAC does not match"));
            }
            Path dir = Files.createDirectories(safe(upload.cirkId));
            Files.write(dir.resolve(safe(upload.filename).getFileName()), plain);
            uploads.remove(form.get("upload_id"));
            return new Answer(200, "");
        }
        return new Answer(404, "");
    }

    /**
     * The file is a JSON header line, the AES-CBC ciphertext of the header's length, and the
     * HMAC-SHA1 over header line and ciphertext. Null when the MAC does not match.
     */
    private static byte[] decrypt(byte[] data, Upload upload) throws Exception {
        int newline = 0;
        while (data[newline] != '\n') {
            newline++;
        }
        String header = new String(data, 0, newline, StandardCharsets.UTF_8);
        int length = Integer.parseInt(field(header, "length"));
        byte[] iv = Base64.getDecoder().decode(field(header, "IV").replace("\\/", "/"));
        int start = newline + 1;
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(upload.macKey, "HmacSHA1"));
        mac.update(data, 0, start + length);
        if (!MessageDigest.isEqual(mac.doFinal(), Arrays.copyOfRange(data, start + length, data.length))) {
            return null;
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(upload.key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data, start, length);
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        if (!m.find()) {
            throw new IllegalArgumentException("header has no " + name);
        }
        return m.group(1);
    }

    /** A path below the folder, whatever the name holds. */
    private Path safe(String name) {
        String clean = String.valueOf(name).replaceAll("[^A-Za-z0-9._-]", "_");
        return folder.resolve(clean.startsWith(".") ? "_" + clean : clean);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String json(String... pairs) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append('"').append(pairs[i]).append("\":\"")
                    .append(pairs[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return sb.append('}').toString();
    }
}
