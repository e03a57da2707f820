/*
 * Runs ffmpeg once per distinct argument string and caches the output under target/test-media, so
 * later calls and runs reuse the file. The caller gets an absolute path, and failures surface as
 * an IOException carrying ffmpeg's own output.
 */
package com.sydalix.meidacore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Media files the tests make with ffmpeg (Debian's, which .ci/run installs), kept in target/test-media. */
public final class Media {
    /** 1 s: H.264 64x48 at 30 fps, a sync frame every 10, no B-frames; 440 Hz stereo 16-bit PCM at 48 kHz. */
    public static final String CLIP = "-f lavfi -i testsrc=size=64x48:rate=30 -f lavfi -i sine=f=440:r=48000"
            + " -t 1 -c:v libx264 -g 10 -bf 0 -pix_fmt yuv420p -c:a pcm_s16le -ac 2";

    private Media() {
    }

    /** The file ffmpeg makes from args, named after them; made once. */
    public static String make(String args, String ext) throws IOException, InterruptedException {
        File dir = new File("target/test-media");
        dir.mkdirs();
        // The name is args.hashCode() in hex plus ext, so the same args and ext always map to the
        // same file, and an existing file skips ffmpeg.
        File out = new File(dir, Integer.toHexString(args.hashCode()) + "." + ext);
        if (!out.exists()) {
            // ffmpeg writes to a tmp- name that is renamed only on success, so a failed or
            // cut-short run leaves nothing under the final name.
            File tmp = new File(dir, "tmp-" + out.getName());
            List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
            // Arguments are split on single spaces, so no one argument can contain a space.
            cmd.addAll(Arrays.asList(args.split(" ")));
            cmd.add(tmp.getPath());
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            InputStream in = p.getInputStream();
            // Output and errors are merged and read to the end before waiting, so the process
            // cannot stall on a full pipe; the 60 s limit starts only after the output closes.
            for (int b; (b = in.read()) >= 0; ) {
                log.write(b);
            }
            // A timeout, a non-zero exit or a failed rename all throw, with the collected log in
            // the message.
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0 || !tmp.renameTo(out)) {
                throw new IOException("ffmpeg " + args + ": " + log);
            }
        }
        return out.getAbsolutePath();
    }
}
