package com.priralor.android.pcsync;

import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs stubs/pc/PcStandIn.java as a subprocess on a free 127.0.0.1 port, for one session. */
public class PcStandInRun {
    public final File in, out;
    public final int port;
    private final Process process;
    private final StringBuffer output = new StringBuffer();

    public PcStandInRun(File dir, String... options) throws Exception {
        in = new File(dir, "in");
        out = new File(dir, "out");
        in.mkdirs();
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = probe.getLocalPort();
        }
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "stubs/pc/PcStandIn.java", "--port", "" + port, "--in", in.getPath(), "--out", out.getPath(), "--once"));
        cmd.addAll(Arrays.asList(options));
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String first = reader.readLine();
        if (first == null || !first.contains("listening")) throw new IllegalStateException("stand-in: " + first);
        new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null; ) output.append(line).append('\n');
            } catch (Exception ignored) {
            }
        }).start();
    }

    /** Puts an item file the stand-in sends as an edit. */
    public void in(String kind, String name, String xml) throws Exception {
        File dir = new File(in, kind);
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until the stand-in has ended its session; returns what it printed. */
    public String finish() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (process.isAlive() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        process.destroy();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        return output.toString();
    }
}
