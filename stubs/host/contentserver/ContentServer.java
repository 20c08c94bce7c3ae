package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game's content server (not rebuilt here): an HTTPS server on this machine that
 * answers the calls the download engine makes, from a content folder of plain files:
 *
 * <pre>
 * apps/&lt;appId&gt;/app.properties          packageName, dirName, title, titleKana
 * apps/&lt;appId&gt;/&lt;version&gt;/normal/&lt;files&gt;  the extra data; the highest version is current
 * apps/&lt;appId&gt;/&lt;version&gt;/light/&lt;files&gt;   the light package, where the app has one
 * common/&lt;version&gt;/&lt;file&gt;                 the portal's common data
 * figure.pb                               the figure data
 * </pre>
 *
 * Versions, index lines, 5 MiB slices, their zips and every CRC are computed from those files.
 * The normal package is served under /content/&lt;appId&gt;/ and the light one under
 * /light/content/&lt;appId&gt;/, as the engine derives a light URL. The Play purchase check always
 * refuses. What the logs and reports post is kept, so that a run can read it back.
 * The host name that the code names is pointed at this machine by the JVM's hosts file; the
 * server's certificate is made at build time and trusted through the JVM's trust store.
 */
public final class ContentServer {
    public static final int SLICE = 5 * 1024 * 1024;
    public static final String HOST = "prod.host.example";
    /** The refusal's error codes: the purchase check failed, or its post lacked the hash. */
    public static final int REFUSED = 1200;
    public static final int NO_HASH = 1010;

    private static HttpsServer server;
    private static volatile File content;
    private static final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, Integer> failures = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Map<String, Integer> corruptions = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Map<String, Long> delays = Collections.synchronizedMap(new LinkedHashMap<>());

    /** Serves the given content folder, starting the server at the first call. */
    public static synchronized void start(File contentDir) throws Exception {
        content = contentDir;
        received.clear();
        failures.clear();
        corruptions.clear();
        delays.clear();
        if (server != null) {
            return;
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("contentserver.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 443), 32);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ContentServer::handle);
        server.start();
    }

    /** What was asked of the given path, oldest first: the query or form fields, and "method". */
    public static List<Map<String, String>> requests(String path) {
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (received) {
            for (Map<String, String> request : received) {
                if (path.equals(request.get("path"))) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    /** The next count requests whose path ends with the given text fail, as a dropped network does. */
    public static void failNext(String pathEnd, int count) {
        failures.put(pathEnd, count);
    }

    /** The next answer whose path ends with the given text comes after the given delay. */
    public static void delayNext(String pathEnd, long millis) {
        delays.put(pathEnd, millis);
    }

    /** The next count answers whose path ends with the given text arrive with their last byte changed. */
    public static void corruptNext(String pathEnd, int count) {
        corruptions.put(pathEnd, count);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> fields = parse(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                fields.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            fields.put("path", path);
            fields.put("method", exchange.getRequestMethod());
            received.add(fields);
            synchronized (failures) {
                for (Map.Entry<String, Integer> failure : failures.entrySet()) {
                    if (path.endsWith(failure.getKey()) && failure.getValue() > 0) {
                        failure.setValue(failure.getValue() - 1);
                        exchange.close();
                        return;
                    }
                }
            }
            for (String pathEnd : new ArrayList<>(delays.keySet())) {
                Long delay = path.endsWith(pathEnd) ? delays.remove(pathEnd) : null;
                if (delay != null) {
                    Thread.sleep(delay);
                }
            }
            byte[] body = answer(path, fields);
            synchronized (corruptions) {
                for (Map.Entry<String, Integer> corruption : corruptions.entrySet()) {
                    if (body != null && path.endsWith(corruption.getKey()) && corruption.getValue() > 0) {
                        corruption.setValue(corruption.getValue() - 1);
                        body = body.clone();
                        body[body.length - 1] ^= 1;
                    }
                }
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static byte[] answer(String path, Map<String, String> q) throws IOException {
        String base = "https://" + HOST;
        switch (path) {
            case "/gameapp/gpPlayAuth":
                return json("{\"errorCode\":" + (q.getOrDefault("hash", "").isEmpty() ? NO_HASH : REFUSED)
                        + ",\"result\":false,\"status\":false}");
            case "/downloader/getCurrentVersion": {
                File app = new File(content, "apps/" + q.get("id"));
                int current = newest(app);
                boolean light = new File(app, current + "/light").isDirectory();
                return json("{\"is_newest\":" + (String.valueOf(current).equals(q.get("v")))
                        + ",\"isExtSmallFlg\":\"" + (light ? 1 : 0) + "\",\"normal_version\":" + current
                        + ",\"light_version\":" + (light ? current : 0) + "}");
            }
            case "/downloader/getResourceUrl":
                return json("{\"url\":\"" + base + ("1".equals(q.get("is_install_small")) ? "/light" : "")
                        + "/content/" + q.get("id") + "/\"}");
            case "/downloader/getContentUnion":
                return json("{\"external\":1}");
            case "/downloader/getCommonDataVersion": {
                int current = newest(new File(content, "common"));
                return json("{\"url\":\"" + base + "/common/\",\"version\":" + current + ",\"is_newest\":"
                        + String.valueOf(current).equals(q.get("v")) + "}");
            }
            case "/downloader/myFigureCrc":
                return Long.toHexString(crc(Files.readAllBytes(new File(content, "figure.pb").toPath()))).getBytes();
            case "/downloader/myFigure":
                return Files.readAllBytes(new File(content, "figure.pb").toPath());
            case "/gameapp/downloadFinish":
            case "/downloader/downloadLog":
            case "/downloader/resourceMoveLog":
            case "/pDbg":
                return "OK".getBytes();
            default:
        }
        String[] parts = path.split("/");
        if (path.startsWith("/common/") && parts.length == 4) {
            File file = only(new File(content, "common/" + parts[2]));
            if ("index.txt".equals(parts[3])) {
                byte[] data = Files.readAllBytes(file.toPath());
                return (parts[2] + "," + file.getName() + "," + data.length + "," + Long.toHexString(crc(data))).getBytes();
            }
            return parts[3].equals(file.getName()) ? Files.readAllBytes(file.toPath()) : null;
        }
        boolean light = path.startsWith("/light/");
        if (light) {
            path = path.substring("/light".length());
            parts = path.split("/");
        }
        if (path.startsWith("/content/") && parts.length == 4) {
            File app = new File(content, "apps/" + parts[2]);
            int version = newest(app);
            File dir = new File(app, version + (light ? "/light" : "/normal"));
            if ("index.txt".equals(parts[3])) {
                return index(parts[2], app, version, dir, light).getBytes(StandardCharsets.UTF_8);
            }
            for (File file : files(dir)) {
                for (int i = 0; i * (long) SLICE < Math.max(file.length(), 1); i++) {
                    if (parts[3].equals(zipName(file, i))) {
                        return zip(file, i);
                    }
                }
            }
        }
        return null;
    }

    /** Line 0 describes the app; each further line one slice of a file, files by name. */
    private static String index(String appId, File app, int version, File dir, boolean light) throws IOException {
        Properties info = new Properties();
        try (InputStream in = new FileInputStream(new File(app, "app.properties"))) {
            info.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        long total = 0;
        StringBuilder lines = new StringBuilder();
        for (File file : files(dir)) {
            byte[] data = Files.readAllBytes(file.toPath());
            total += data.length;
            for (int i = 0; i * (long) SLICE < Math.max(data.length, 1); i++) {
                byte[] zip = zip(file, i);
                lines.append(zipName(file, i)).append('\t').append(file.getName()).append('\t').append(i)
                        .append('\t').append(zip.length).append('\t').append(Long.toHexString(crc(zip)))
                        .append('\t').append(version).append('\t').append(data.length)
                        .append('\t').append(Long.toHexString(crc(data))).append('\n');
            }
        }
        return appId + '\t' + info.getProperty("packageName") + '\t' + version + '\t' + info.getProperty("dirName")
                + '\t' + info.getProperty("title") + '\t' + info.getProperty("titleKana") + '\t' + total
                + '\t' + (light ? 1 : 0) + '\n' + lines;
    }

    /** The slice's zip is named after the file with its dots made underscores, and the slice. */
    private static String zipName(File file, int slice) {
        return file.getName().replace('.', '_') + "_" + slice + ".zip";
    }

    /** One slice in a zip holding one entry named as the zip up to its first dot. */
    private static byte[] zip(File file, int slice) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        int from = slice * SLICE;
        byte[] part = Arrays.copyOfRange(data, from, Math.min(data.length, from + SLICE));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            String name = zipName(file, slice);
            ZipEntry entry = new ZipEntry(name.substring(0, name.indexOf('.')));
            entry.setTime(0);
            zip.putNextEntry(entry);
            zip.write(part);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static File[] files(File dir) {
        File[] files = dir.listFiles(File::isFile);
        Arrays.sort(files);
        return files;
    }

    private static File only(File dir) {
        return files(dir)[0];
    }

    /** The highest numbered folder. */
    private static int newest(File dir) {
        int newest = 0;
        for (String name : dir.list()) {
            if (name.matches("\\d+")) {
                newest = Math.max(newest, Integer.parseInt(name));
            }
        }
        return newest;
    }

    private static long crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    private static byte[] json(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                fields.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }
}
