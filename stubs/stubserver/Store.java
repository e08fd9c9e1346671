// Stand-in for the data behind the imageboard's servers: its boards, their threads and responses,
// the posted files with their thumbnails, the uploader's files and files put on any other host.
// StubServer builds every page of the board site, the uploaders, the cache server and the image
// search from this one store.
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class Store {
    static final long LIFE_MS = 24L * 60 * 60 * 1000; // how long a thread stays on its board
    static final int MAX_FILE = 2 * 1024 * 1024;      // largest file a post or an upload takes
    static final int ISOLATE_AT = 3;                  // deletion requests that isolate a post
    static final String UP_HOST = "dec.2chan.net";    // the uploader's host

    /** A board at http://host/dir/; a thread goes once `limit` newer posts have been numbered. */
    public static class Board {
        public final String host, dir, name, url;
        public final int limit;
        public boolean fileRequired; // a new thread needs a file even when sent as text only
        public boolean ids;          // shows each poster's ID (from the delete key) after the date
        public boolean ips;          // shows each poster's masked IP and host (from the delete key) after the date
        int lastNo;
        long lastFile;
        final Map<Integer, Post> posts = new HashMap<>();
        final List<Post> threads = new ArrayList<>();

        Board(String host, String dir, String name, int limit) {
            this.host = host;
            this.dir = dir;
            this.name = name;
            this.limit = limit;
            this.url = "http://" + host + "/" + dir + "/";
        }
    }

    /** A post; `op` is its thread's first post (the post itself for a thread). */
    public static class Post {
        public final int no;
        public final Post op;
        final String name, email, sub, com, pwd;
        final long time;
        String file;          // name under src/, null when there is none
        String md5;
        long size;
        int tw, th;           // thumbnail size
        int sod, delreq;
        boolean erased;
        long bump;            // last time a response raised the thread
        final List<Post> replies = new ArrayList<>();
        final Map<String, Long> viewers = new HashMap<>();

        Post(int no, Post op, String name, String email, String sub, String com, String pwd) {
            this.no = no;
            this.op = op == null ? this : op;
            this.name = name;
            this.email = email;
            this.sub = sub;
            this.com = com;
            this.pwd = pwd;
            this.time = this.bump = System.currentTimeMillis();
        }
    }

    static class Upload {
        final String name, com;
        final long size, time = System.currentTimeMillis();

        Upload(String name, String com, long size) {
            this.name = name;
            this.com = com;
            this.size = size;
        }
    }

    final File dir;
    final Map<String, Board> boards = new LinkedHashMap<>();
    final Map<String, File> files = new HashMap<>();   // "host/path" -> stored file
    final Map<String, String> md5s = new HashMap<>();  // "host/path" -> md5 hex of the file
    final List<Upload> uploads = new ArrayList<>();
    int lastUpload = 10000;
    /** The reverse name of the device's address, which a loopback client lacks; null: looked up. */
    public String clientHost;

    public Store(File dir) {
        this.dir = dir;
    }

    /** Adds a board at a URL of the form http://host/dir/. */
    public synchronized Board addBoard(String url, String name, int limit) {
        String[] part = url.split("/");
        Board board = new Board(part[2], part[3], name, limit);
        boards.put(board.host + "/" + board.dir, board);
        return board;
    }

    public synchronized Board board(String host, String dir) {
        return boards.get(host + "/" + dir);
    }

    /** Forgets every board, post and file. */
    public synchronized void reset() {
        boards.clear();
        files.clear();
        md5s.clear();
        uploads.clear();
        lastUpload = 10000;
        clientHost = null;
        delete(dir);
    }

    /**
     * Posts a new thread (resto 0) or a response to thread `resto`, storing its file (null for
     * none) with thumbnails. Throws IllegalArgumentException with the board's message on refusal.
     */
    public synchronized Post post(Board board, int resto, String name, String email, String sub,
            String com, String pwd, String fileName, byte[] data) {
        Post op = null;
        if (resto != 0) {
            op = board.posts.get(resto);
            if (op == null || op.op != op || gone(board, op)) {
                throw new IllegalArgumentException("スレッドがありません");
            }
        }
        if (data != null && data.length > MAX_FILE) throw new IllegalArgumentException("ファイルが大きすぎます");
        if (com.trim().isEmpty() && data == null) throw new IllegalArgumentException("何か書いて下さい");
        Post post = new Post(++board.lastNo, op, name.isEmpty() ? "名無し" : name, email,
                sub.isEmpty() ? "無題" : sub, com.trim().isEmpty() ? "ｷﾀ━━━(ﾟ∀ﾟ)━━━!!" : com, pwd);
        if (data != null) {
            long stamp = board.lastFile = Math.max(System.currentTimeMillis(), board.lastFile + 1);
            String base = board.host + "/" + board.dir + "/";
            post.file = stamp + ext(fileName);
            post.size = data.length;
            post.md5 = put(base + "src/" + post.file, data);
            BufferedImage image = decode(data);
            BufferedImage thumb = scale(image, op == null ? 250 : 125);
            post.tw = thumb.getWidth();
            post.th = thumb.getHeight();
            put(base + "thumb/" + stamp + "s.jpg", jpeg(thumb));
            put(base + "cat/" + stamp + "s.jpg", jpeg(scale(image, 50)));
        }
        board.posts.put(post.no, post);
        if (op == null) {
            board.threads.add(post);
        } else {
            op.replies.add(post);
            if (!email.equalsIgnoreCase("sage")) op.bump = post.time;
        }
        return post;
    }

    /**
     * Erases own post `no` (only its file when onlyImage) if pwd is its key; erasing a thread's
     * first post takes the thread off the board. Returns null, or the refusal.
     */
    public synchronized String erase(Board board, int no, String pwd, boolean onlyImage) {
        Post post = board.posts.get(no);
        if (post == null || post.erased || gone(board, post.op)) return "該当記事がみつかりません";
        if (pwd.isEmpty() || !pwd.equals(post.pwd)) return "削除キーが違います";
        // a whole thread goes from the board but keeps its file for the archive
        if (post.file != null && (onlyImage || post.op != post)) {
            String base = board.host + "/" + board.dir + "/";
            String stamp = post.file.substring(0, post.file.indexOf('.'));
            for (String key : new String[] {"src/" + post.file, "thumb/" + stamp + "s.jpg", "cat/" + stamp + "s.jpg"}) {
                File file = files.remove(base + key);
                md5s.remove(base + key);
                if (file != null) file.delete();
            }
            post.file = null;
        }
        if (!onlyImage) post.erased = true;
        return null;
    }

    /** Adds one to a post's soudane count and returns it; 0 when the post or its thread is gone. */
    public synchronized int soudane(Board board, int no) {
        Post post = board.posts.get(no);
        if (post == null || post.erased || gone(board, post.op)) return 0;
        return ++post.sod;
    }

    /** Records a deletion request against a post; false when there is no such post. */
    public synchronized boolean requestDelete(Board board, int no) {
        Post post = board.posts.get(no);
        if (post == null || gone(board, post.op)) return false;
        post.delreq++;
        return true;
    }

    /** Stores a file on the uploader and returns its name, fuN.ext. */
    public synchronized String upload(String fileName, byte[] data, String com) {
        if (data.length > MAX_FILE) throw new IllegalArgumentException("ファイルが大きすぎます");
        String name = "fu" + (++lastUpload) + ext(fileName);
        put(UP_HOST + "/up2/src/" + name, data);
        uploads.add(0, new Upload(name, com, data.length));
        return name;
    }

    /** The threads still on a board. */
    synchronized List<Post> threads(Board board) {
        List<Post> live = new ArrayList<>();
        for (Post op : board.threads) if (!gone(board, op)) live.add(op);
        return live;
    }

    /** A thread is gone once erased, past its lifetime or pushed out by `limit` newer posts. */
    boolean gone(Board board, Post op) {
        return op.erased || System.currentTimeMillis() - op.time > LIFE_MS || board.lastNo - op.no >= board.limit;
    }

    boolean old(Board board, Post op) {
        return board.lastNo - op.no >= board.limit * 9 / 10;
    }

    /** Counts the clients that fetched a thread in the last ten minutes, `client` (if any) included. */
    int view(Post op, String client) {
        long now = System.currentTimeMillis();
        if (client != null) op.viewers.put(client, now);
        op.viewers.values().removeIf(time -> now - time > 10 * 60 * 1000);
        return op.viewers.size();
    }

    /** Stores a file for any host and path ("host/path"), served from there, and returns its MD5. */
    public synchronized String put(String key, byte[] data) {
        try {
            File file = new File(dir, key);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
            files.put(key, file);
            md5s.put(key, md5(data));
            return md5s.get(key);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String ext(String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        String ext = dot < 0 ? ".jpg" : fileName.substring(dot).toLowerCase();
        return ext.equals(".jpeg") ? ".jpg" : ext;
    }

    /** The picture in a file, or a grey square standing for one ImageIO cannot read (video, webp). */
    private static BufferedImage decode(byte[] data) {
        BufferedImage image = null;
        try {
            image = ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            // not a picture
        }
        if (image == null) {
            image = new BufferedImage(250, 250, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.GRAY);
            g.fillRect(0, 0, 250, 250);
            g.dispose();
        }
        return image;
    }

    private static BufferedImage scale(BufferedImage image, int max) {
        double ratio = Math.min(1.0, (double) max / Math.max(image.getWidth(), image.getHeight()));
        int w = Math.max(1, (int) Math.round(image.getWidth() * ratio));
        int h = Math.max(1, (int) Math.round(image.getHeight() * ratio));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    private static byte[] jpeg(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
