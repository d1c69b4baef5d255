// Stand-in for the scanning API's servers, which can't be reached from here (see README.md). It
// answers the three POSTs that VirusTotalClient makes: file/scan hashes and remembers the file it
// is sent, file/report reports on a remembered hash and file/rescan scans one again. A few
// stand-in engines look at the bytes; one of them detects the EICAR test string. It enforces no
// request limit.
// Start it with: java stubs/scanapi/ScanApiStandIn.java PORT
package scanapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScanApiStandIn {

    private static final byte[] EICAR = "EICAR-STANDARD-ANTIVIRUS-TEST-FILE".getBytes(StandardCharsets.ISO_8859_1);
    /** The stand-in engines; only SignatureCheck knows the EICAR test string. */
    private static final String[] ENGINES = {"AlphaScan", "BetaShield", "GammaGuard", "SignatureCheck"};
    private static final Pattern FIELD_NAME = Pattern.compile("name=\"([^\"]*)\"");

    /** Each scanned file under its md5, sha1 and sha256. */
    private final Map<String, Sample> samples = new ConcurrentHashMap<>();

    private static class Sample {
        String md5, sha1, sha256;
        boolean eicar;
        long scanTime;
    }

    public static HttpServer start(int port) throws IOException {
        ScanApiStandIn api = new ScanApiStandIn();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/vtapi/v2/file/", api::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("scanning API stand-in on http://127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String json = "";
        Map<String, byte[]> form = parseForm(exchange.getRequestHeaders().getFirst("Content-Type"),
                exchange.getRequestBody().readAllBytes());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String resource = form.containsKey("resource") ? new String(form.get("resource"), StandardCharsets.UTF_8) : "";
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (!form.containsKey("apikey")) {
            // Any apikey value passes here, whereas the real service answers 403 to a key it does
            // not recognise.
            status = 403;
        } else if (path.endsWith("/file/scan") && form.containsKey("file")) {
            // Files of any size are hashed and kept here, whereas the real file/scan endpoint
            // refuses uploads above 32 MB.
            Sample sample = scan(form.get("file"));
            json = queuedReply(sample, sample.md5, base);
        } else if (path.endsWith("/file/report")) {
            Sample sample = samples.get(resource);
            // In this stub a report is already finished the moment its file is scanned, whereas
            // the real service answers response_code -2 while a scan is still queued.
            json = sample == null ? notFound(resource) : report(sample, resource, base);
        } else if (path.endsWith("/file/rescan")) {
            Sample sample = samples.get(resource);
            if (sample == null) {
                json = notFound(resource);
            } else {
                sample.scanTime = System.currentTimeMillis();
                json = queuedReply(sample, resource, base);
            }
        } else {
            status = 400;
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Sample scan(byte[] file) {
        Sample sample = new Sample();
        sample.md5 = hash("MD5", file);
        sample.sha1 = hash("SHA-1", file);
        sample.sha256 = hash("SHA-256", file);
        sample.eicar = indexOf(file, EICAR, 0) >= 0;
        sample.scanTime = System.currentTimeMillis();
        samples.put(sample.md5, sample);
        samples.put(sample.sha1, sample);
        samples.put(sample.sha256, sample);
        return sample;
    }

    /** The reply to a scan or rescan request that was taken. */
    private static String queuedReply(Sample sample, String resource, String base) {
        return "{\"response_code\": 1, \"verbose_msg\": \"Scan request successfully queued\", "
                + queued(sample, resource, base) + "}";
    }

    private static String queued(Sample sample, String resource, String base) {
        return "\"resource\": " + quote(resource) + ", \"scan_id\": " + quote(sample.sha256 + "-" + sample.scanTime / 1000)
                + ", \"md5\": " + quote(sample.md5) + ", \"sha1\": " + quote(sample.sha1)
                + ", \"sha256\": " + quote(sample.sha256)
                + ", \"permalink\": " + quote(base + "/file/" + sample.sha256 + "/analysis/" + sample.scanTime / 1000 + "/");
    }

    private static String report(Sample sample, String resource, String base) {
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        StringBuilder scans = new StringBuilder();
        int positives = 0;
        for (String engine : ENGINES) {
            boolean detected = sample.eicar && engine.equals("SignatureCheck");
            if (detected) {
                positives++;
            }
            scans.append(scans.length() == 0 ? "" : ", ").append(quote(engine))
                    .append(": {\"detected\": ").append(detected)
                    .append(", \"version\": \"1.0\", \"result\": ").append(detected ? quote("EICAR-Test-File") : "null")
                    .append(", \"update\": ").append(quote(day.format(new Date(sample.scanTime)))).append("}");
        }
        return "{\"response_code\": 1, \"verbose_msg\": \"Scan finished, information embedded\", "
                + queued(sample, resource, base) + ", \"scan_date\": " + quote(date.format(new Date(sample.scanTime)))
                + ", \"positives\": " + positives + ", \"total\": " + ENGINES.length + ", \"scans\": {" + scans + "}}";
    }

    private static String notFound(String resource) {
        return "{\"response_code\": 0, \"resource\": " + quote(resource)
                + ", \"verbose_msg\": \"The requested resource is not among the finished, queued or pending scans\"}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String hash(String algorithm, byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The fields of a multipart/form-data body by name. */
    private static Map<String, byte[]> parseForm(String contentType, byte[] body) {
        Map<String, byte[]> form = new HashMap<>();
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return form;
        }
        byte[] delimiter = ("\r\n--" + contentType.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0 && pos + delimiter.length + 2 <= data.length && data[pos + delimiter.length] != '-') {
            int headers = pos + delimiter.length + 2;
            int content = indexOf(data, headerEnd, headers);
            int next = content < 0 ? -1 : indexOf(data, delimiter, content + 4);
            if (next < 0) {
                break;
            }
            Matcher name = FIELD_NAME.matcher(new String(data, headers, content - headers, StandardCharsets.UTF_8));
            if (name.find()) {
                form.put(name.group(1), Arrays.copyOfRange(data, content + 4, next));
            }
            pos = next;
        }
        return form;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
