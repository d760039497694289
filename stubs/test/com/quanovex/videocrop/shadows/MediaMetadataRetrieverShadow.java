// 手机媒体框架的替身：Robolectric 下的 MediaMetadataRetriever，用本机的 ffprobe 读取真实文件的信息，用 ffmpeg 解出帧
package com.quanovex.videocrop.shadows;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

@Implements(MediaMetadataRetriever.class)
public class MediaMetadataRetrieverShadow extends ShadowMediaMetadataRetriever {
    private String path;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        // The path is only stored; Android's setDataSource throws IllegalArgumentException for a
        // path it cannot open.
        this.path = path;
    }

    @Implementation
    @Override
    protected String extractMetadata(int keyCode) {
        Map<String, String> info = probe(path);
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return info.get("width");
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return info.get("height");
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return String.valueOf(Math.round(Double.parseDouble(info.get("duration")) * 1000));
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                // ffprobe 给出逆时针角度，手机给出顺时针角度
                int rotation = (int) Double.parseDouble(info.getOrDefault("rotation", "0"));
                return String.valueOf((360 - rotation % 360) % 360);
            default:
                return null;
        }
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        // The option argument is ignored and ffmpeg decodes the frame at timeUs, while Android's
        // retriever uses the option to choose a sync frame or the closest frame.
        byte[] png = run("ffmpeg", "-v", "error", "-ss", String.valueOf(timeUs / 1000000.0), "-i", path,
                "-frames:v", "1", "-f", "image2pipe", "-vcodec", "png", "-");
        return png.length == 0 ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    /**
     * 用 ffprobe 读取视频流的宽、高、旋转角度和文件时长（秒）
     */
    public static Map<String, String> probe(String path) {
        String report = new String(run("ffprobe", "-v", "error", "-select_streams", "v:0",
                "-show_entries", "stream=width,height:stream_side_data=rotation:format=duration",
                "-of", "default=noprint_wrappers=1", path));
        Map<String, String> info = new HashMap<>();
        for (String line : report.split("\n")) {
            String[] pair = line.trim().split("=", 2);
            if (pair.length == 2) {
                info.put(pair[0], pair[1]);
            }
        }
        return info;
    }

    private static byte[] run(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(out);
            }
            process.waitFor();
            return out.toByteArray();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
