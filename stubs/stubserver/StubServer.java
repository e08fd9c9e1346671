// Stand-in for the servers the app calls: the imageboard site (http, any *.2chan.net host), its
// uploader (dec.2chan.net/up2), the cache server's JSON API (http, the .example hosts) and the
// image search (https ascii2d.net). Every answer is built from the Store. It speaks HTTP/1.1 on
// plain JDK sockets, since com.sun.net.httpserver rewrites "Set-Cookie" as "Set-cookie" and the
// app looks for the header by its exact name.
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubserver.Store.Board;
import stubserver.Store.Post;
import stubserver.Store.Upload;

public class StubServer {
    static final Charset SJIS = Charset.forName("Shift_JIS");
    static final Charset UTF8 = StandardCharsets.UTF_8;

    public final Store store;
    private final List<ServerSocket> sockets = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    });
    private static StubServer running;

    private StubServer(Store store) {
        this.store = store;
    }

    /**
     * Starts HTTP (stubserver.http.port, default 80) and HTTPS (stubserver.https.port, default 443,
     * keyed by the javax.net.ssl.trustStore file, default target/stubs.jks) once, keeping files
     * under stubserver.dir (default target/stubserver); later calls return the running server.
     */
    public static synchronized StubServer start() throws Exception {
        if (running != null) return running;
        System.setProperty("java.awt.headless", "true");
        StubServer server = new StubServer(new Store(new File(System.getProperty("stubserver.dir", "target/stubserver"))));
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore", "target/stubs.jks")), password);
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server.sockets.add(new ServerSocket(Integer.getInteger("stubserver.http.port", 80), 50, loopback));
        server.sockets.add(tls.getServerSocketFactory().createServerSocket(Integer.getInteger("stubserver.https.port", 443), 50, loopback));
        for (ServerSocket socket : server.sockets) server.pool.execute(() -> server.accept(socket));
        running = server;
        return server;
    }

    public static synchronized void stop() throws IOException {
        if (running == null) return;
        for (ServerSocket socket : running.sockets) socket.close();
        running.pool.shutdown();
        running = null;
    }

    /** The start command's server: the boards the app knows by name, then serves until killed. */
    public static void main(String[] args) throws Exception {
        Store store = start().store;
        for (String url : new String[] {"http://may.2chan.net/b/", "http://img.2chan.net/b/", "http://dat.2chan.net/b/",
                "http://jun.2chan.net/jun/", "http://dec.2chan.net/b/"}) {
            store.addBoard(url, "二次元裏", 10000);
        }
        System.out.println("stub servers on " + running.sockets);
        Thread.currentThread().join();
    }

    private void accept(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                pool.execute(() -> exchange(client));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** One HTTP/1.1 request and its answer on a connection that is then closed. */
    private void exchange(Socket client) {
        try (client) {
            client.setSoTimeout(15000);
            Exchange ex = Exchange.read(client);
            if (ex == null) return;
            String path = ex.path;
            try {
                // the image search fetches from this server, so it runs outside the store's lock
                if (path.equals("/search/uri")) {
                    ex.parse(UTF8);
                    searchUri(ex);
                } else {
                    ex.parse(path.startsWith("/api/") || path.startsWith("/search/") ? UTF8 : SJIS);
                    synchronized (store) {
                        route(ex, path);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                ex.headers.clear();
                send(ex, 500, "text/plain", e.toString().getBytes(UTF8));
            }
            ex.write(client.getOutputStream());
        } catch (IOException e) {
            // the client went away
        }
    }

    private void route(Exchange ex, String path) throws IOException {
        File file = store.files.get(ex.host + path);
        if (file != null) {
            String name = file.getName();
            String ext = name.substring(name.lastIndexOf('.') + 1);
            String type = ext.equals("webm") || ext.equals("mp4") ? "video/" + ext
                : ext.matches("jpg|png|gif|webp|bmp") ? "image/" + ext.replace("jpg", "jpeg") : "application/octet-stream";
            ex.headers.add("Cache-Control: max-age=86400");
            send(ex, 200, type, Files.readAllBytes(file.toPath()));
        } else if (path.startsWith("/api/")) {
            cacheServer(ex, path);
        } else if (path.startsWith("/search/color/")) {
            String hex = path.substring("/search/color/".length());
            StringBuilder sb = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>色合検索 ")
                .append(Pages.esc(hex)).append("</title></head><body>\n");
            for (Map.Entry<String, String> e : store.md5s.entrySet()) {
                if (e.getValue().equals(hex)) sb.append("<div><a href=\"http://").append(e.getKey()).append("\">")
                    .append(e.getKey()).append("</a></div>\n");
            }
            html(ex, 200, sb.append("</body></html>\n").toString(), UTF8);
        } else if (path.equals("/up2/up.php")) {
            upload(ex);
        } else if (path.equals("/up2/up.htm")) {
            StringBuilder sb = new StringBuilder(Pages.HEAD).append("<title>アップローダー</title></head><body>\n")
                .append("<table border=1><tr><th>ファイル<th>コメント<th>サイズ<th>日時</tr>\n");
            for (Upload u : store.uploads) {
                sb.append("<tr ><td align=center><a href=\"src/").append(u.name).append("\" target=\"_blank\">")
                  .append(u.name).append("</a><td>").append(Pages.esc(u.com)).append("<td align=right>").append(u.size)
                  .append("B<td align=center>").append(new SimpleDateFormat("MM/dd HH:mm").format(new Date(u.time)))
                  .append("</td></tr>\n");
            }
            html(ex, 200, sb.append("</table></body></html>\n").toString(), SJIS);
        } else if (path.equals("/") || path.equals("/bbsmenu.html")) {
            html(ex, 200, Pages.menu(store), UTF8);
        } else if (path.equals("/sd.php")) {
            String query = String.valueOf(ex.query);
            int dot = query.lastIndexOf('.');
            Board board = dot < 0 ? null : store.board(ex.host, query.substring(0, dot));
            if (board == null || !query.substring(dot + 1).matches("\\d{1,9}")) {
                notFound(ex);
            } else {
                send(ex, 200, "text/plain; charset=Shift_JIS",
                    String.valueOf(store.soudane(board, Integer.parseInt(query.substring(dot + 1)))).getBytes(SJIS));
            }
        } else if (path.equals("/del.php")) {
            Board board = store.board(ex.host, ex.field("b"));
            if (board == null || !ex.field("d").matches("\\d{1,9}") || !store.requestDelete(board, Integer.parseInt(ex.field("d")))) {
                error(ex, "記事がみつかりません");
            } else {
                html(ex, 200, Pages.HEAD + "</head><body>削除依頼を登録しました</body></html>\n", SJIS);
            }
        } else {
            String[] part = path.split("/", 3);
            Board board = part.length == 3 ? store.board(ex.host, part[1]) : null;
            Matcher res = Pattern.compile("res/(\\d{1,9})\\.htm").matcher(part.length == 3 ? part[2] : "");
            if (board != null && part[2].equals("futaba.php")) {
                futaba(ex, board);
            } else if (board != null && res.matches()) {
                Post op = board.posts.get(Integer.parseInt(res.group(1)));
                if (op == null || op.op != op || store.gone(board, op)) {
                    notFound(ex);
                } else {
                    int people = store.view(op, ex.client.getHostAddress());
                    html(ex, 200, Pages.thread(store, board, op, people), SJIS);
                }
            } else {
                notFound(ex);
            }
        }
    }

    /** futaba.php: the catalog (GET mode=cat), posting (mode=regist) and erasing own posts (mode=usrdel). */
    private void futaba(Exchange ex, Board board) throws IOException {
        String mode = ex.field("mode");
        if (ex.method.equals("GET") && mode.equals("cat")) {
            String cxyl = ex.cookies.get("cxyl");
            if (!ex.field("cx").isEmpty()) {
                cxyl = ex.field("cx") + "x" + ex.field("cy") + "x" + ex.field("cl") + "x0x1";
                ex.headers.add("Set-Cookie: cxyl=" + cxyl + "; path=/");
            }
            int sort = ex.field("sort").matches("\\d") ? Integer.parseInt(ex.field("sort")) : 0;
            html(ex, 200, Pages.catalog(store, board, sort, cxyl), SJIS);
        } else if (mode.equals("regist")) {
            long begin = System.currentTimeMillis();
            int resto = ex.field("resto").matches("\\d{1,9}") ? Integer.parseInt(ex.field("resto")) : 0;
            if (resto == 0 && ex.file == null && (board.fileRequired || !ex.field("textonly").equals("on"))) {
                error(ex, "画像がありません");
                return;
            }
            Post post;
            try {
                post = store.post(board, resto, ex.field("name"), ex.field("email"), ex.field("sub"), ex.field("com"),
                    ex.field("pwd").isEmpty() ? ex.cookies.getOrDefault("pwdc", "") : ex.field("pwd"), ex.fileName, ex.file);
            } catch (IllegalArgumentException e) {
                error(ex, e.getMessage());
                return;
            }
            String ptmt = ex.cookies.getOrDefault("ptmt", UUID.randomUUID().toString().replace("-", ""));
            ex.headers.add("Set-Cookie: posttime=" + post.time + "; path=/");
            ex.headers.add("Set-Cookie: ptmt=" + ptmt + "; path=/");
            html(ex, 200, Pages.HEAD + "<META HTTP-EQUIV=\"refresh\" content=\"1;URL=res/" + post.op.no + ".htm\"></head><body>"
                + "書きこみました。画面を切り替えます(カタログは更新延期)<br>処理時間 " + (System.currentTimeMillis() - begin)
                + "ms</body></html>\n", SJIS);
        } else if (mode.equals("usrdel")) {
            String pwd = ex.field("pwd").isEmpty() ? ex.cookies.getOrDefault("pwdc", "") : ex.field("pwd");
            List<Integer> nos = new ArrayList<>();
            for (Map.Entry<String, String> e : ex.form.entrySet()) {
                if (e.getValue().equals("delete") && e.getKey().matches("\\d{1,9}")) nos.add(Integer.parseInt(e.getKey()));
            }
            String message = nos.isEmpty() ? "削除する記事を選んでください" : null;
            for (int no : nos) {
                if (message == null) message = store.erase(board, no, pwd, ex.field("onlyimgdel").equals("on"));
            }
            if (message != null) {
                error(ex, message);
            } else {
                html(ex, 200, Pages.HEAD + "<META HTTP-EQUIV=\"refresh\" content=\"0;URL=futaba.php?mode=cat\"></head>"
                    + "<body>削除しました</body></html>\n", SJIS);
            }
        } else {
            notFound(ex);
        }
    }

    /** up.php: stores the "up" file on the uploader. */
    private void upload(Exchange ex) throws IOException {
        if (ex.file == null) {
            error(ex, "ファイルがありません");
            return;
        }
        try {
            String name = store.upload(ex.fileName, ex.file, ex.field("com"));
            html(ex, 200, Pages.HEAD + "<META HTTP-EQUIV=\"refresh\" content=\"1;URL=up.htm\"></head><body>"
                + "src/" + name + " をアップロードしました</body></html>\n", SJIS);
        } catch (IllegalArgumentException e) {
            error(ex, e.getMessage());
        }
    }

    /** The cache server's JSON API over the threads the store holds, gone ones included. */
    private void cacheServer(Exchange ex, String path) throws IOException {
        Matcher m = Pattern.compile("^https?://([^/]+)/([^/]+)/res/(\\d{1,9})\\.htm").matcher(ex.field("url"));
        Board board = m.find() ? store.board(m.group(1), m.group(2)) : null;
        Post op = board == null ? null : board.posts.get(Integer.parseInt(m.group(3)));
        if (op != null && op.op != op) op = null;
        String json;
        switch (path) {
            case "/api/status/":
                int count = 0;
                for (Board b : store.boards.values()) count += b.threads.size();
                json = "{\"A\":\"1\",\"M\":\"" + count + "スレッドを保存しています\",\"C\":\"500\"}";
                break;
            case "/api/thread/":
            case "/api/cache/":
                json = op == null ? "{\"E\":\"スレッドが保存されていません\"}" : Pages.json(store, board, op, store.view(op, null));
                break;
            case "/api/exist/":
                send(ex, 200, "text/plain; charset=UTF-8", String.valueOf(op == null ? 0 : op.replies.size()).getBytes(UTF8));
                return;
            case "/api/search/":
                String[] url = ex.field("server").split("/");
                board = url.length > 3 ? store.board(url[2], url[3]) : null;
                String[] words = ex.field("keyword").trim().toLowerCase().split("\\s+");
                StringBuilder sb = new StringBuilder("{\"E\":").append(Pages.str(board == null ? "非対応の板です" : "")).append(",\"l\":[");
                for (int i = board == null ? -1 : board.threads.size() - 1; i >= 0; i--) {
                    Post t = board.threads.get(i);
                    String title = Pages.title(t);
                    boolean hit = true;
                    for (String w : words) hit &= title.toLowerCase().contains(w);
                    if (!hit) continue;
                    String thumb = t.file == null ? "" : board.url + "thumb/" + Pages.stamp(t) + "s.jpg";
                    sb.append(sb.charAt(sb.length() - 1) == '[' ? "{" : ",{")
                      .append("\"n\":").append(Pages.str(new SimpleDateFormat("M/d").format(new Date(t.time))))
                      .append(",\"i\":").append(Pages.str(Pages.date(t.time)))
                      .append(",\"u\":").append(Pages.str(board.url + "res/" + t.no + ".htm"))
                      .append(",\"t\":").append(Pages.str(title)).append(",\"C\":\"").append(t.replies.size())
                      .append("\",\"c\":").append(Pages.str(thumb)).append(",\"e\":\"").append(t.file == null ? 0 : t.tw)
                      .append("\",\"f\":\"").append(t.file == null ? 0 : t.th).append("\"}");
                }
                json = sb.append("]}").toString();
                break;
            case "/api/network/":
                InetAddress client = ex.client;
                json = "{\"m\":" + Pages.str(client.getHostAddress()) + ",\"h\":"
                    + Pages.str(store.clientHost != null ? store.clientHost : client.getCanonicalHostName()) + "}";
                break;
            default:
                notFound(ex);
                return;
        }
        send(ex, 200, "application/json; charset=UTF-8", json.getBytes(UTF8));
    }

    /** ascii2d's search by uri: fetches the image and points at the colour search of its hash. */
    private void searchUri(Exchange ex) throws Exception {
        byte[] data;
        try (InputStream in = new URL(ex.field("uri")).openStream()) {
            data = in.readAllBytes();
        } catch (IOException e) {
            html(ex, 200, "<html><body>画像を取得できませんでした</body></html>\n", UTF8);
            return;
        }
        String location = "https://ascii2d.net/search/color/" + Store.md5(data);
        ex.headers.add("Location: " + location);
        html(ex, 302, "<html><body><a href=\"" + location + "\">検索結果</a>へ移動します</body></html>\n", UTF8);
    }

    private static void error(Exchange ex, String message) throws IOException {
        html(ex, 200, Pages.HEAD + "</head><body><font color=red size=5><b>" + message
            + "<br><br><a href=\"javascript:history.back()\">戻る</a></b></font></body></html>\n", SJIS);
    }

    private static void notFound(Exchange ex) throws IOException {
        html(ex, 404, "<html><body>404 Not Found</body></html>\n", UTF8);
    }

    private static void html(Exchange ex, int status, String html, Charset charset) throws IOException {
        send(ex, status, "text/html; charset=" + charset.name(), html.getBytes(charset));
    }

    private static void send(Exchange ex, int status, String type, byte[] body) {
        ex.status = status;
        ex.headers.add("Content-Type: " + type);
        ex.body = body;
    }

    /** A request (method, path, host, form fields, its one file, cookies) and the answer built for it. */
    static class Exchange {
        String method, path, query, host;
        InetAddress client;
        final Map<String, List<String>> requestHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] content;
        final Map<String, String> form = new HashMap<>();
        final Map<String, String> cookies = new HashMap<>();
        String fileName;
        byte[] file;
        int status = 200;
        final List<String> headers = new ArrayList<>();
        byte[] body = new byte[0];

        static Exchange read(Socket client) throws IOException {
            InputStream stream = new BufferedInputStream(client.getInputStream());
            String line = line(stream);
            if (line == null || line.split(" ").length < 3) return null;
            Exchange ex = new Exchange();
            ex.client = client.getInetAddress();
            ex.method = line.split(" ")[0];
            URI uri = URI.create(line.split(" ")[1]);
            ex.path = uri.getRawPath();
            ex.query = uri.getRawQuery();
            while ((line = line(stream)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) ex.requestHeaders.computeIfAbsent(line.substring(0, colon).trim(), k -> new ArrayList<>()).add(line.substring(colon + 1).trim());
            }
            if (ex.header("Expect").equalsIgnoreCase("100-continue")) {
                client.getOutputStream().write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            String length = ex.header("Content-Length");
            // The body is read only by Content-Length, so a request sent with Transfer-Encoding:
            // chunked and no length arrives here with an empty body, unlike a standard HTTP/1.1
            // server, which decodes chunked request bodies.
            ex.content = stream.readNBytes(length.isEmpty() ? 0 : Integer.parseInt(length));
            ex.host = ex.header("Host").replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            return ex;
        }

        String header(String name) {
            List<String> values = requestHeaders.get(name);
            return values == null ? "" : values.get(0);
        }

        /** Reads the query and the body (url-encoded or multipart) in `charset`, and the cookies. */
        void parse(Charset charset) {
            fields(query, charset);
            String type = header("Content-Type");
            if (type.startsWith("multipart/form-data")) {
                multipart(content, type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"), charset);
            } else {
                fields(new String(content, StandardCharsets.ISO_8859_1), charset);
            }
            for (String header : requestHeaders.getOrDefault("Cookie", List.of())) {
                for (String pair : header.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }

        void write(OutputStream out) throws IOException {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            head.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : status == 302 ? " Found" : status == 404 ? " Not Found" : " Error")
                + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            for (String header : headers) head.write((header + "\r\n").getBytes(UTF8));
            head.write(("Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(head.toByteArray());
            if (!method.equals("HEAD")) out.write(body);
            out.flush();
        }

        private static String line(InputStream stream) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int c; (c = stream.read()) != '\n'; ) {
                if (c < 0) return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
                if (c != '\r') line.write(c);
            }
            return line.toString(StandardCharsets.ISO_8859_1);
        }

        String field(String name) {
            return form.getOrDefault(name, "");
        }
        private void fields(String encoded, Charset charset) {
            if (encoded == null) return;
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(decode(pair.substring(0, eq), charset), decode(pair.substring(eq + 1), charset));
            }
        }

        /** Url-decodes to bytes first: a Shift_JIS trail byte may be sent as a plain letter. */
        private static String decode(String encoded, Charset charset) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int i = 0; i < encoded.length(); i++) {
                char c = encoded.charAt(i);
                if (c == '%' && i + 2 < encoded.length()) {
                    bytes.write(Integer.parseInt(encoded.substring(i + 1, i + 3), 16));
                    i += 2;
                } else {
                    bytes.write(c == '+' ? ' ' : c);
                }
            }
            return bytes.toString(charset);
        }

        private void multipart(byte[] body, String boundary, Charset charset) {
            byte[] separator = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(body, separator, 0);
            while (at >= 0) {
                int start = at + separator.length + 2; // past the boundary line's CRLF
                int next = indexOf(body, separator, start);
                int blank = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (next < 0 || blank < 0 || blank > next) break;
                String headers = new String(body, start, blank - start, charset);
                byte[] value = Arrays.copyOfRange(body, blank + 4, next - 2);
                Matcher name = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(headers);
                Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (fileName.find()) {
                    if (!fileName.group(1).isEmpty() && value.length > 0) {
                        this.fileName = fileName.group(1);
                        file = value;
                    }
                } else if (name.find()) {
                    form.put(name.group(1), new String(value, charset));
                }
                at = next;
            }
        }

        private static int indexOf(byte[] data, byte[] part, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - part.length; i++) {
                for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
                return i;
            }
            return -1;
        }
    }
}
