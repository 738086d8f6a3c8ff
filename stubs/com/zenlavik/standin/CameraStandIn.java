package com.zenlavik.standin;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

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
 * A clip's thumbnail is "<stem>.thm" (a JPEG) next to the clip, named by media info's thumb_file; without
 * one, thumb_file is "none" and the app asks for an "idr" frame (the clip's first bytes are sent).
 * A photo's thumbnail is the photo itself. Names must not contain ':'; the app lower-cases file names,
 * so names are matched without regard to case. Photos taken (msg 769) and clips recorded (513/514) are
 * written as new files into the media folder (or its single sub-folder).
 *
 * Usage: new CameraStandIn(cardDir).start() ... stop(); or run main with the card folder as argument.
 */
public class CameraStandIn {
    private final File card;
    private ServerSocket ctrlServer, dataServer;
    private volatile boolean running;

    public CameraStandIn(File card) {
        this.card = card;
    }

    public CameraStandIn start() throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        ctrlServer = new ServerSocket(7878, 4, lo);
        dataServer = new ServerSocket(8787, 4, lo);
        running = true;
        return this;
    }

    public void stop() {
        running = false;
        try { if (ctrlServer != null) ctrlServer.close(); } catch (IOException ignored) { }
        try { if (dataServer != null) dataServer.close(); } catch (IOException ignored) { }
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
}
