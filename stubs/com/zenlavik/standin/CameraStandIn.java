package com.zenlavik.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Stand-in for the Wi-Fi car camera: the device the app talks to through com.zenlavik.ctrl.JsonProtocol
 * and FileWalker (JSON control on TCP 7878, file and thumbnail bytes on TCP 8787). It binds 127.0.0.1
 * only; the app reaches it after CameraViewerApplication.setDeviceIP("127.0.0.1"). It has no live view
 * (RTSP) of its own.
 *
 * It serves a folder laid out as the camera's card. The camera path "/tmp/fuse_d/X" is the card folder's
 * "X"; the folders the code names are:
 *   DCIM/        media folder (device info media_folder, FileWalker's default). Photos (*.jpg) and clips
 *                (*.mp4, *.mov) go here, or in sub-folders of it (e.g. DCIM/100MEDIA/); when DCIM holds
 *                exactly one sub-folder the app shows that sub-folder's files.
 *   EVENT/       event folder (device info event_folder): clips listed as event type 1.
 *   EMERGENCY/   emergency folder (fixed in FileWalker): clips listed as event type 2.
 *   misc/        where the app uploads wifi.conf (msg 1286).
 * A clip's small (secondary) video is "<stem>_thm.mp4" (or .mov) next to "<stem>.mp4": sec_postfix "_thm".
 * A clip's thumbnail is "<stem>.thm" (a JPEG) next to the clip, named by media info's thumb_file; it is
 * left out of listings. Without one, thumb_file is "none" and the app asks for an "idr" frame, which
 * the stand-in does not have (it answers with an error, so the clip shows no thumbnail).
 * A photo's thumbnail is the photo itself. Names must not contain ':'; the app lower-cases file names,
 * so names are matched without regard to case. Durations and resolutions are read from the files
 * (MP4 mvhd/tkhd, JPEG SOF). A photo taken (msg 769) and a clip recorded (513/514, a header-only MP4
 * with the recorded duration, plus its .thm) are written into the media folder's last sub-folder, or
 * into the media folder when it has none. Format (msg 4) empties the card and recreates the three folders.
 * Settings are kept in memory and start from the table below.
 *
 * Usage: new CameraStandIn(cardDir).start() ... stop(); or run main with the card folder as argument.
 */
public class CameraStandIn {
    private static final String ROOT = "/tmp/fuse_d/";
    /** Settings the app's menu reads (msg 3), with their options (msg 9); the first value is the default. */
    private static final String[][] MENU = {
            {"video_resolution", "1920x1080 30P 16:9", "1280x720 60P 16:9", "1280x720 30P 16:9"},
            {"photo_size", "8M (3264x2448 4:3)", "16M (4608x3456 4:3)", "2M (1920x1080 16:9)"},
            {"video_quality", "fine", "super fine", "normal"},
            {"video_WDR", "off", "on"},
            {"video_stamp", "on", "off"},
            {"video_stamp_date", "on", "off"},
            {"video_stamp_time", "on", "off"},
            {"video_stamp_driverID", "off", "on"},
            {"photo_quality", "fine", "super fine", "normal"},
            {"photo_stamp", "on", "off"},
            {"photo_stamp_date", "on", "off"},
            {"photo_stamp_time", "on", "off"},
            {"photo_stamp_driverID", "off", "on"},
            {"timelapse_video", "off", "1s", "5s"},
            {"timelapse_photo", "off", "1s", "5s"},
            {"capture_mode", "precise quality", "precise quality cont."},
            {"microphone", "on", "off"},
            {"language", "english", "german", "french"},
            {"default_setting", "off"}};
    /** Settings the app reads and sets outside the menu (stream set-up at connect). */
    private static final String[][] HIDDEN = {{"stream_out_type", "rtsp"}, {"stream_type", "rtsp"},
            {"stream_while_record", "on"}, {"save_low_resolution_clip", "off"}, {"std_def_video", "off"},
            {"camera_clock", ""}};
    private static final int ZOOM_MAX = 1000;
    private static final Pattern FIELD = Pattern.compile("'([^']*)'\\s*:\\s*(?:'([^']*)'|(-?\\d+))");

    private final File card;
    private ServerSocket ctrlServer, dataServer;
    private volatile boolean running;
    private volatile Socket data;
    private final List<Socket> ctrlSockets = new ArrayList<>();
    private final Map<String, String> settings = new LinkedHashMap<>();
    private int token;
    private String cwd = ROOT;
    private boolean viewFinder;
    private long recordStart; // 0 while not recording
    private int zoom;
    private Thread transfer;
    private volatile boolean cancelTransfer;
    private volatile long transferred;
    /** When set, a listing puts a clip's small video just before the clip, as some cameras do. */
    public volatile boolean smallVideoFirst;

    public CameraStandIn(File card) {
        this.card = card;
        resetSettings();
    }

    public CameraStandIn start() throws IOException {
        ctrlServer = bind(7878);
        dataServer = bind(8787);
        running = true;
        thread("camera-ctrl", () -> {
            while (running) {
                try {
                    Socket s = ctrlServer.accept();
                    synchronized (ctrlSockets) { ctrlSockets.add(s); }
                    thread("camera-session", () -> serve(s));
                } catch (IOException e) {
                    if (running) e.printStackTrace();
                }
            }
        });
        thread("camera-data", () -> {
            while (running) {
                try {
                    Socket s = dataServer.accept();
                    Socket old = data;
                    data = s;
                    if (old != null) old.close();
                } catch (IOException e) {
                    if (running) e.printStackTrace();
                }
            }
        });
        return this;
    }

    public void stop() {
        running = false;
        close(ctrlServer);
        close(dataServer);
        close(data);
        synchronized (ctrlSockets) {
            for (Socket s : ctrlSockets) close(s);
            ctrlSockets.clear();
        }
    }

    public static void main(String[] args) {
        if (args.length != 1 || !new File(args[0]).isDirectory()) {
            System.err.println("usage: CameraStandIn <card folder>");
            System.exit(2);
        }
        try {
            new CameraStandIn(new File(args[0])).start();
            System.out.println("camera stand-in on 127.0.0.1:7878/8787 serving " + args[0]);
            Thread.sleep(Long.MAX_VALUE);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static ServerSocket bind(int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        return s;
    }

    /** The name a listing sorts a file by. */
    private String sortName(File f) {
        return smallVideoFirst ? f.getName().replace("_thm.", "\u0000.") : f.getName();
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void close(java.io.Closeable c) {
        try { if (c != null) c.close(); } catch (IOException ignored) { }
    }

    /** One control connection: one request per line, one reply per request, each reply one write. */
    private void serve(Socket s) {
        try (Socket sock = s) {
            Conn conn = new Conn(sock);
            String line;
            while ((line = conn.readLine()) != null) {
                Map<String, String> req = new HashMap<>();
                Matcher m = FIELD.matcher(line);
                while (m.find()) req.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
                if (req.get("msg_id") == null || req.containsKey("rval")) { // e.g. the app's 1793 answer: no reply
                    conn.busy = false;
                    continue;
                }
                int id = Integer.parseInt(req.get("msg_id"));
                String reply;
                try {
                    reply = handle(conn, id, req);
                } catch (RuntimeException e) {
                    reply = reply(id, -13, null); // a request this camera cannot read
                }
                if (reply != null) conn.write(reply);
                conn.busy = false;
            }
        } catch (IOException e) {
            if (running) System.err.println("camera stand-in: " + e);
        }
        synchronized (ctrlSockets) { ctrlSockets.remove(s); }
    }

    private synchronized String handle(Conn conn, int id, Map<String, String> req) throws IOException {
        String type = req.get("type"), param = req.get("param");
        switch (id) {
            case 257: return reply(id, 0, "\"param\":" + (++token));
            case 258: return reply(id, 0, null);
            case 11: return reply(id, 0, "\"brand\":\"stand-in\",\"model\":\"CameraStandIn\",\"api_ver\":\"3.0\","
                    + "\"fw_ver\":\"1.0\",\"app_type\":\"recorder\",\"sec_postfix\":\"_thm\","
                    + "\"media_folder\":\"" + ROOT + "DCIM/\",\"event_folder\":\"" + ROOT + "EVENT/\"");
            case 3: {
                StringBuilder sb = new StringBuilder();
                for (String[] setting : MENU) sb.append(sb.length() == 0 ? "" : ",").append("{").append(quote(setting[0])).append(":").append(quote(settings.get(setting[0]))).append("}");
                return reply(id, 0, "\"param\":[" + sb + "]");
            }
            case 1: {
                if ("app_status".equals(type))
                    return reply(id, 0, "\"param\":" + quote(recordStart != 0 ? "record" : viewFinder ? "vf" : "idle"));
                String value = settings.get(type);
                return value == null ? reply(id, -14, null) : reply(id, 0, "\"param\":" + quote(value));
            }
            case 9: {
                String[] opts = options(param);
                if (opts == null) return reply(id, -14, null);
                StringBuilder sb = new StringBuilder();
                for (String option : opts) sb.append(sb.length() == 0 ? "" : ",").append(quote(option));
                return reply(id, 0, "\"param\":" + quote(param) + ",\"options\":[" + sb + "]");
            }
            case 2: {
                String[] opts = options(type);
                if (type == null || param == null || (opts != null && !Arrays.asList(opts).contains(param)))
                    return reply(id, -13, null);
                if (!type.equals("default_setting")) settings.put(type, param);
                else if (param.equals("on")) resetSettings();
                return reply(id, 0, null);
            }
            case 5: {
                long kb = ("total".equals(type) ? card.getTotalSpace() : card.getUsableSpace()) / 1024;
                return reply(id, 0, "\"param\":" + Math.min(kb, Integer.MAX_VALUE));
            }
            case 13: return reply(id, 0, "\"type\":\"battery\",\"param\":100");
            case 14: {
                int level = param == null ? -1 : Integer.parseInt(param.trim());
                if (level < 0 || level > ZOOM_MAX) return reply(id, -13, null);
                zoom = level;
                return reply(id, 0, null);
            }
            case 15: {
                String value = "max".equals(type) ? "" + ZOOM_MAX : "current".equals(type) ? "" + zoom
                        : "ratio".equals(type) ? String.format("%.1f", 1 + 3.0 * zoom / ZOOM_MAX) : "0";
                return reply(id, 0, "\"param\":" + quote(value));
            }
            case 259: viewFinder = true; return reply(id, 0, null);
            case 260: viewFinder = false; return reply(id, 0, null);
            case 1284: return reply(id, 0, "\"pwd\":" + quote(cwd));
            case 1283: {
                File dir = resolve(param);
                if (dir == null || !dir.isDirectory()) return reply(id, -26, null);
                cwd = camPath(param) + (camPath(param).endsWith("/") ? "" : "/");
                return reply(id, 0, null);
            }
            case 1282: {
                File dir = resolve(cwd);
                File[] files = dir == null ? null : dir.listFiles();
                StringBuilder sb = new StringBuilder();
                if (files != null) {
                    Arrays.sort(files, (a, b) -> sortName(a).compareToIgnoreCase(sortName(b)));
                    for (File f : files) {
                        if (f.getName().toLowerCase().endsWith(".thm") || f.getName().startsWith(".")) continue;
                        sb.append(sb.length() == 0 ? "" : ",").append("{")
                                .append(quote(f.getName() + (f.isDirectory() ? "/" : ""))).append(":")
                                .append(quote((f.isDirectory() ? 0 : f.length()) + " bytes|" + date(f))).append("}");
                    }
                }
                return reply(id, files == null ? -26 : 0, "\"listing\":[" + sb + "]"); // listing last: the app reads until "]}"
            }
            case 1026: {
                File f = resolve(param);
                if (f == null || !f.isFile()) return reply(id, -26, null);
                String name = f.getName().toLowerCase();
                boolean clip = name.endsWith(".mp4") || name.endsWith(".mov");
                long[] info = clip ? mp4Info(f) : jpegSize(f);
                String resolution = info[0] + "x" + info[1];
                String fields = "\"size\":" + f.length() + ",\"date\":" + quote(date(f)) + ",\"resolution\":" + quote(resolution);
                if (!clip) return reply(id, 0, fields + ",\"media_type\":\"jpg\"");
                File thm = thumbOf(f);
                return reply(id, 0, fields + ",\"media_type\":\"mov\",\"duration\":" + quote("" + info[2])
                        + ",\"thumb_file\":" + quote(thm != null ? thm.getName() : "none"));
            }
            case 1285:
            case 1025: {
                File f = resolve(param);
                if (f == null || !f.isFile() || (id == 1025 && "idr".equals(type))) return reply(id, -26, null);
                long offset = id == 1285 && req.get("offset") != null ? Long.parseLong(req.get("offset")) : 0;
                if (offset < 0 || offset > f.length()) return reply(id, -13, null);
                String md5 = id == 1025 ? ",\"md5sum\":" + quote(md5(f)) : "";
                conn.write(reply(id, 0, "\"size\":" + f.length() + md5));
                startTransfer(conn, f, offset, id == 1285);
                return null;
            }
            case 1287: {
                cancelTransfer = true;
                Thread t = transfer; // it may be stuck writing to a full socket: wait only briefly
                if (t != null) try { t.join(500); } catch (InterruptedException ignored) { }
                return reply(id, 0, "\"transferred_size\":" + transferred);
            }
            case 1286: {
                File f = resolve(param);
                long size = req.get("size") == null ? 0 : Long.parseLong(req.get("size"));
                if (f == null || f.isDirectory()) return reply(id, -26, null);
                conn.write(reply(id, 0, null));
                startUpload(conn, f, size);
                return null;
            }
            case 1281: {
                File f = resolve(param);
                if (f == null || !f.isFile() || !f.delete()) return reply(id, -26, null);
                String stem = f.getName().toLowerCase().replaceFirst("\\.(mp4|mov)$", "");
                for (File sibling : siblings(f)) // a clip goes with its thumbnail and small video
                    if (!stem.equals(f.getName().toLowerCase()) && (sibling.getName().equalsIgnoreCase(stem + ".thm")
                            || sibling.getName().toLowerCase().matches(Pattern.quote(stem) + "_thm\\.(mp4|mov)")))
                        sibling.delete();
                return reply(id, 0, null);
            }
            case 4: {
                File[] all = card.listFiles();
                if (all != null) for (File f : all) deleteTree(f);
                for (String folder : new String[]{"DCIM", "EVENT", "EMERGENCY"}) new File(card, folder).mkdirs();
                cwd = ROOT;
                return reply(id, 0, null);
            }
            case 769: {
                File f = newFile(".jpg");
                if (f == null) return reply(id, -26, null);
                int[] size = dims("photo_size");
                writeJpeg(f, size[0], size[1]);
                return reply(id, 0, null);
            }
            case 770: return reply(id, 0, null);
            case 513: {
                if (recordStart != 0) return reply(id, -1, null);
                recordStart = System.currentTimeMillis();
                return reply(id, 0, null);
            }
            case 514: {
                if (recordStart == 0) return reply(id, -1, null);
                long secs = (System.currentTimeMillis() - recordStart) / 1000;
                recordStart = 0;
                File f = newFile(".mp4");
                if (f == null) return reply(id, -26, null);
                writeMp4(f, secs, dims("video_resolution"));
                writeJpeg(new File(f.getParentFile(), f.getName().replace(".mp4", ".thm")), 320, 180);
                return reply(id, 0, null);
            }
            case 515: return reply(id, 0, "\"param\":" + (recordStart == 0 ? 0 : (System.currentTimeMillis() - recordStart) / 1000));
            default: return reply(id, -13, null);
        }
    }

    private void resetSettings() {
        settings.clear();
        for (String[] setting : MENU) settings.put(setting[0], setting[1]);
        for (String[] setting : HIDDEN) settings.put(setting[0], setting[1]);
    }

    /** Width and height named in a size setting, e.g. "1920x1080 30P 16:9". */
    private int[] dims(String key) {
        Matcher m = Pattern.compile("(\\d+)x(\\d+)").matcher(settings.get(key));
        return m.find() ? new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))} : new int[]{1920, 1080};
    }

    private static String[] options(String key) {
        for (String[] setting : MENU)
            if (setting[0].equals(key) && setting.length > 2) return Arrays.copyOfRange(setting, 1, setting.length);
        return null;
    }

    private static String reply(int id, int rval, String fields) {
        return "{\"rval\":" + rval + ",\"msg_id\":" + id + (fields == null ? "" : "," + fields) + "}";
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    private static String date(File f) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(f.lastModified()));
    }

    // ---- card paths: "/tmp/fuse_d/a/b" is <card>/a/b, each name matched without regard to case ----

    private String camPath(String p) {
        return p == null ? ROOT : p.startsWith("/") ? p : cwd + p;
    }

    private File resolve(String p) {
        p = camPath(p);
        if (!(p + "/").startsWith(ROOT)) return null;
        List<File> path = new ArrayList<>();
        path.add(card);
        for (String part : p.substring(Math.min(ROOT.length(), p.length())).split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) { if (path.size() > 1) path.remove(path.size() - 1); continue; }
            File dir = path.get(path.size() - 1), f = new File(dir, part);
            if (!f.exists())
                for (File sibling : siblings(new File(dir, "x")))
                    if (sibling.getName().equalsIgnoreCase(part)) f = sibling;
            path.add(f);
        }
        return path.get(path.size() - 1);
    }

    private static File[] siblings(File f) {
        File[] all = f.getParentFile().listFiles();
        return all == null ? new File[0] : all;
    }

    private static File thumbOf(File clip) {
        String stem = clip.getName().replaceFirst("\\.[^.]*$", "");
        for (File sibling : siblings(clip))
            if (sibling.getName().equalsIgnoreCase(stem + ".thm")) return sibling;
        return null;
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        f.delete();
    }

    /** A new file in the media folder's last sub-folder (or the media folder itself), named by the time. */
    private File newFile(String ext) {
        File dcim = new File(card, "DCIM");
        dcim.mkdirs();
        File[] subs = dcim.listFiles(File::isDirectory);
        File dir = dcim;
        if (subs != null && subs.length > 0) {
            Arrays.sort(subs);
            dir = subs[subs.length - 1];
        }
        String stem = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File f = new File(dir, stem + ext);
        for (int i = 1; f.exists(); i++) f = new File(dir, stem + "_" + i + ext);
        return f;
    }

    // ---- data port: file and thumbnail bytes out, uploads in ----

    private Socket dataSocket() throws IOException {
        for (int i = 0; i < 100 && (data == null || data.isClosed()); i++) {
            try { Thread.sleep(50); } catch (InterruptedException e) { break; }
        }
        if (data == null || data.isClosed()) throw new IOException("no data connection on 8787");
        return data;
    }

    /** The data connection for bytes out: one that the app has closed is passed over for its next one. */
    private Socket sendSocket() throws IOException {
        Socket s = dataSocket();
        try {
            s.setSoTimeout(1);
            s.getInputStream().read(); // the app sends nothing on it before a download: only its close ends this
        } catch (SocketTimeoutException open) {
            return s;
        } catch (IOException closed) {
        }
        s.close();
        return dataSocket();
    }

    private void startTransfer(Conn conn, File f, long offset, boolean complete) {
        Thread t = transfer;
        if (t != null) try { t.join(2000); } catch (InterruptedException ignored) { }
        cancelTransfer = false;
        transferred = 0;
        transfer = new Thread(() -> {
            try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
                MessageDigest md = MessageDigest.getInstance("MD5");
                OutputStream out = sendSocket().getOutputStream();
                in.seek(offset);
                byte[] buf = new byte[16 * 1024];
                int n;
                while (!cancelTransfer && (n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    md.update(buf, 0, n);
                    transferred += n;
                }
                out.flush();
                if (complete)
                    conn.event(() -> !cancelTransfer, "{\"msg_id\":7,\"type\":\"get_file_complete\",\"param\":[{\"bytes sent\":" + transferred
                            + "},{\"md5sum\":" + quote(hex(md.digest())) + "}]}");
            } catch (IOException | NoSuchAlgorithmException e) {
                System.err.println("camera stand-in transfer: " + e);
            }
        }, "camera-transfer");
        transfer.setDaemon(true);
        transfer.start();
        // a camera streams as soon as it answers: its first bytes are out before it reads the next command
        for (int i = 0; i < 1000 && transferred == 0 && transfer.isAlive(); i++)
            try { Thread.sleep(1); } catch (InterruptedException e) { break; }
    }

    private void startUpload(Conn conn, File f, long size) {
        thread("camera-upload", () -> {
            long got = 0;
            try {
                Socket s = dataSocket();
                f.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(f)) {
                    InputStream in = s.getInputStream();
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    while (got < size && (n = in.read(buf, 0, (int) Math.min(buf.length, size - got))) > 0) {
                        out.write(buf, 0, n);
                        got += n;
                    }
                }
                s.close(); // the app closes its end after an upload and opens a new one next time
                conn.event(() -> true, "{\"msg_id\":7,\"type\":\"put_file_complete\",\"param\":" + got + "}");
            } catch (IOException e) {
                System.err.println("camera stand-in upload: " + e);
            }
        });
    }

    private static String md5(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            return hex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    // ---- media files: read width, height and seconds; write new photos and clips ----

    /** {width, height, seconds} from the MP4 boxes moov/mvhd and moov/trak/tkhd; zeros where absent. */
    private static long[] mp4Info(File f) {
        long[] info = new long[3];
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            boxes(in, 0, in.length(), info);
        } catch (IOException ignored) { }
        return info;
    }

    private static void boxes(RandomAccessFile in, long pos, long end, long[] info) throws IOException {
        while (pos + 8 <= end) {
            in.seek(pos);
            long size = in.readInt() & 0xffffffffL;
            String type = new String(new byte[]{in.readByte(), in.readByte(), in.readByte(), in.readByte()}, StandardCharsets.ISO_8859_1);
            long head = 8;
            if (size == 1) { size = in.readLong(); head = 16; } else if (size == 0) size = end - pos;
            if (size < head) return;
            if (type.equals("moov") || type.equals("trak")) boxes(in, pos + head, pos + size, info);
            else if (type.equals("mvhd")) {
                int version = in.readInt() >>> 24;
                in.skipBytes(version == 1 ? 16 : 8);
                long scale = in.readInt() & 0xffffffffL;
                long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                if (scale > 0) info[2] = duration / scale;
            } else if (type.equals("tkhd") && info[0] == 0) {
                in.seek(pos + size - 8);
                info[0] = (in.readInt() & 0xffffffffL) >> 16;
                info[1] = (in.readInt() & 0xffffffffL) >> 16;
            }
            pos += size;
        }
    }

    /** {width, height, 0} from a JPEG's start-of-frame segment; zeros if there is none. */
    private static long[] jpegSize(File f) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
            if (in.readUnsignedShort() != 0xFFD8) return new long[3];
            int marker;
            while (((marker = in.readUnsignedShort()) & 0xFF00) == 0xFF00) {
                int code = marker & 0xFF, len = in.readUnsignedShort();
                if (code >= 0xC0 && code <= 0xCF && code != 0xC4 && code != 0xC8 && code != 0xCC) {
                    in.readByte();
                    long height = in.readUnsignedShort();
                    return new long[]{in.readUnsignedShort(), height, 0};
                }
                in.skipBytes(len - 2);
            }
        } catch (IOException ignored) { }
        return new long[3];
    }

    private static void writeJpeg(File f, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x60, 0x70, 0x80));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ImageIO.write(img, "jpg", f);
    }

    /** A header-only MP4 (ftyp, moov with mvhd and one trak/tkhd, empty mdat): the clip a stand-in can record. */
    private static void writeMp4(File f, long seconds, int[] size) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream mp4 = new DataOutputStream(bytes);
        mp4.writeInt(24); mp4.writeBytes("ftypisom"); mp4.writeInt(0x200); mp4.writeBytes("isommp41");
        mp4.writeInt(216); mp4.writeBytes("moov");
        mp4.writeInt(108); mp4.writeBytes("mvhd");
        mp4.writeInt(0); mp4.writeInt(0); mp4.writeInt(0); mp4.writeInt(1000); mp4.writeInt((int) (seconds * 1000));
        mp4.writeInt(0x00010000); mp4.writeShort(0x0100); mp4.write(new byte[10]);
        int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int m : matrix) mp4.writeInt(m);
        mp4.write(new byte[24]); mp4.writeInt(2);
        mp4.writeInt(100); mp4.writeBytes("trak");
        mp4.writeInt(92); mp4.writeBytes("tkhd");
        mp4.writeInt(3); mp4.writeInt(0); mp4.writeInt(0); mp4.writeInt(1); mp4.writeInt(0); mp4.writeInt((int) (seconds * 1000));
        mp4.write(new byte[16]);
        for (int m : matrix) mp4.writeInt(m);
        mp4.writeInt(size[0] << 16); mp4.writeInt(size[1] << 16);
        mp4.writeInt(8); mp4.writeBytes("mdat");
        try (OutputStream out = new FileOutputStream(f)) { bytes.writeTo(out); }
    }

    /** A control connection: reads request lines, writes replies and events as single writes. */
    private static final class Conn {
        final InputStream in;
        final OutputStream out;
        long lastWrite;
        volatile boolean busy;

        Conn(Socket s) throws IOException {
            in = s.getInputStream(); // unbuffered, so available() tells whether a request waits
            out = s.getOutputStream();
        }

        String readLine() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int ch;
            while ((ch = in.read()) >= 0 && ch != '\n') {
                busy = true; // from the first byte of a request until its reply is written
                line.write(ch);
            }
            return ch < 0 && line.size() == 0 ? null : line.toString("UTF-8");
        }

        synchronized void write(String msg) throws IOException {
            out.write(msg.getBytes(StandardCharsets.UTF_8));
            out.flush();
            lastWrite = System.currentTimeMillis();
        }

        /** Sends an event only while no request waits, and apart from the last reply so the two never share a read. */
        void event(BooleanSupplier wanted, String msg) throws IOException {
            while (wanted.getAsBoolean()) {
                synchronized (this) {
                    if (!busy && in.available() == 0 && System.currentTimeMillis() - lastWrite >= 150) {
                        write(msg);
                        return;
                    }
                }
                try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            }
        }
    }
}
