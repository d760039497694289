/*
 * Exercises the plugin's tasks that open no page (video info, compressing and cropping to a zip
 * result, busy, cancel and error replies, cache cleanup, and raw FFprobe and FFmpeg commands)
 * under Robolectric, with clips built from ffmpeg's testsrc source and outputs checked with the
 * real ffprobe. Each test drives the shared host's plug and callback, and uses extra Recorder
 * instances when a second call's replies must stay apart from the first. Results are read as JSON
 * codes: 0 success, -2 unreadable source, -3 failure, -4 busy and 2 cancelled for videoToZip, and
 * 0, -1 and 1 for FFmpeg.
 */
package com.quanovex.videocrop;

import static com.quanovex.videocrop.Host.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 不打开页面的任务：视频信息、压缩裁剪、取消、清缓存、FFprobe、FFmpeg
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCropPlugTest {
    private final Host host = new Host();

    @Test
    public void getVideoInfo() throws Exception {
        // testsrc d=65 makes a 65-second clip, so duration must be 65000 ms and formatDuration
        // "01:05" (1 min 5 s); r=5 gives 325 frames.
        host.plug.getVideoInfo(options("url", Host.video("testsrc=s=320x240:d=65:r=5")), host.callback);
        JSONObject info = host.callback.last();
        assertEquals(320, info.getIntValue("width"));
        assertEquals(240, info.getIntValue("height"));
        assertEquals(65000, info.getIntValue("duration"));
        assertEquals("01:05", info.getString("formatDuration"));

        String plain = Host.video("testsrc=s=320x240:d=1");
        // Stream copy adds rotate=90 metadata, so a 320x240 frame must be reported as 240 wide and
        // 320 high.
        String rotated = plain.replace(".mp4", "-rotated.mp4");
        Host.run("ffmpeg", "-v", "error", "-i", plain, "-c", "copy", "-metadata:s:v", "rotate=90", rotated);
        Host.Recorder callback = new Host.Recorder();
        host.plug.getVideoInfo(options("url", "file://" + rotated), callback);
        assertEquals(240, callback.last().getIntValue("width"));
        assertEquals(320, callback.last().getIntValue("height"));

        // last() reads the newest reply, so the earlier values in host.callback do not interfere;
        // a path that does not exist gives -2.
        host.plug.getVideoInfo(options("url", "/no/such.mp4"), host.callback);
        assertEquals(-2, host.callback.last().getIntValue("code"));
    }

    @Test
    public void videoToZipScalesPadsAndCutsTime() throws Exception {
        String video = Host.video("testsrc=s=320x240:d=3:r=25");
        // A ratio of 1/1 at 360p turns 320x240 into 360x360 (checked below), and startTime 1000 to
        // endTime 2000 ms keeps 1 second, checked within 0.1 s.
        host.plug.videoToZip(options("url", video, "quality", "sd", "fps", 25, "resolution", "360p", "ratio", "1/1",
                "codecs", 1, "startTime", 1000, "endTime", 2000), host.callback);
        JSONObject result = host.callback.result();
        assertEquals(0, result.getIntValue("code"));
        // Progress replies precede the result, and one of them must reach 100.
        assertTrue(host.callback.values.stream().anyMatch(v -> ((JSONObject) v).getIntValue("progress") == 100));
        String mp4 = result.getString("mp4");
        assertEquals("stream|width=360|height=360", Host.run("ffprobe", "-v", "error", "-show_entries", "stream=width,height", "-of", "compact", mp4).trim());
        assertEquals(1.0, Host.duration(mp4), 0.1);
        assertTrue(new File(result.getString("image")).length() > 0);
        // Without saveToAlbum nothing is inserted into MediaStore.
        assertTrue(shadowOf(host.activity.getContentResolver()).getInsertStatements().isEmpty());

        // 不传 quality，从 0 开始截取
        Host.Recorder fromStart = new Host.Recorder();
        host.plug.videoToZip(options("url", video, "fps", 25, "startTime", 0, "endTime", 1000), fromStart);
        // The result's duration is in seconds (1), unlike getVideoInfo's milliseconds (65000).
        assertEquals(1, fromStart.result().getIntValue("duration"));
        assertEquals(1.0, Host.duration(fromStart.result().getString("mp4")), 0.1);
    }

    @Test
    public void videoToZipCropsToRectAndSavesToAlbum() throws Exception {
        String video = Host.video("testsrc=s=320x240:d=1:r=25");
        ByteArrayOutputStream album = new ByteArrayOutputStream();
        // Writes to the video row with id 1 are captured in album, so the saved bytes can be
        // compared with the output file.
        shadowOf(host.activity.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), album);
        host.plug.videoToZip(options("url", video, "quality", "ld", "fps", 25, "mode", "scale", "saveToAlbum", true,
                "cropRect", options("offsetX", 10, "offsetY", 0, "width", 200, "height", 240)), host.callback);
        JSONObject result = host.callback.result();
        assertEquals(0, result.getIntValue("code"));
        assertEquals("stream|width=200|height=240", Host.run("ffprobe", "-v", "error", "-show_entries", "stream=width,height", "-of", "compact", result.getString("mp4")).trim());
        File mp4 = new File(result.getString("mp4"));
        // Saving to the album finishes after the result, so the test waits until every byte of the
        // mp4 has been copied.
        Host.waitUntil(() -> album.size() == mp4.length());
        var inserts = shadowOf(host.activity.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        assertEquals(mp4.getName(), inserts.get(0).getContentValues().getAsString(MediaStore.Video.Media.DISPLAY_NAME));
    }

    @Test
    public void videoToZipBusyCancelAndError() throws Exception {
        String video = Host.video("testsrc=s=640x480:d=60:r=25");
        // A 60-second 640x480 clip keeps this job running while the second call arrives; that call
        // gets -4 at once.
        host.plug.videoToZip(options("url", video, "quality", "hd", "fps", 25, "codecs", 1), host.callback);
        Host.Recorder busy = new Host.Recorder();
        host.plug.videoToZip(options("url", video, "quality", "hd", "fps", 25), busy);
        assertEquals(-4, busy.last().getIntValue("code"));
        // Waiting for a first reply makes sure the job has started before cancel().
        Host.waitUntil(() -> !host.callback.values.isEmpty());
        host.plug.cancel();
        assertEquals(2, host.callback.result().getIntValue("code"));

        Host.Recorder error = new Host.Recorder();
        host.plug.videoToZip(options("url", video, "quality", "hd", "fps", 25, "mode", "scale",
                "cropRect", options("offsetX", 0, "offsetY", 0, "width", 2000, "height", 2000)), error);
        assertEquals(-3, error.result().getIntValue("code"));
    }

    @Test
    public void deleteCache() throws Exception {
        // deleteCache works asynchronously, hence the wait for the file to disappear.
        File dir = new File(host.activity.getExternalCacheDir(), "cropVideo");
        dir.mkdirs();
        File cached = new File(dir, "1.mp4");
        cached.createNewFile();
        host.plug.deleteCache();
        Host.waitUntil(() -> !cached.exists());
    }

    @Test
    public void ffprobe() throws Exception {
        String video = Host.video("testsrc=s=320x240:d=1");
        // The command may start with the program name and quote the path; ffprobe's output "320"
        // arrives before the completion message.
        host.plug.FFprobe(options("command", "ffprobe -v error -show_entries stream=width -of csv=p=0 \"" + video + "\""), host.callback);
        Host.waitUntil(() -> host.callback.values.contains("执行完成:OK"));
        assertEquals("320", host.callback.values.get(0));

        Host.Recorder error = new Host.Recorder();
        // The program name is omitted here and a fresh VideoCropPlug is used; the missing file
        // must end in the error message.
        new VideoCropPlug().FFprobe(options("command", "-v error /no/such.mp4"), error);
        Host.waitUntil(() -> error.values.contains("执行错误:ERROR"));

        Host.Recorder empty = new Host.Recorder();
        host.plug.FFprobe(options(), empty);
        assertTrue(((String) empty.values.get(0)).startsWith("FFprobe 命令不能为空"));
    }

    @Test
    public void ffmpeg() throws Exception {
        String out = Host.temp("out.mp4").getPath();
        Host.Recorder messages = new Host.Recorder();
        // The quoted filter graph contains a comma and a space but stays one argument.
        host.plug.FFmpeg(options("command", "ffmpeg -f lavfi -i \"testsrc=s=160x120:d=1, hflip\" -y " + out), messages, host.callback);
        assertEquals(0, host.callback.result().getIntValue("code"));
        assertTrue(new File(out).length() > 0);
        // Lines containing "time=" are ffmpeg progress lines, which the stub splits on \r.
        assertTrue(messages.values.stream().anyMatch(line -> ((String) line).contains("time=")));

        Host.Recorder failed = new Host.Recorder();
        new VideoCropPlug().FFmpeg(options("command", "-i /no/such.mp4 -y " + out), new Host.Recorder(), failed);
        assertEquals(-1, failed.result().getIntValue("code"));
    }

    @Test
    public void ffmpegCancel() throws Exception {
        Host.Recorder messages = new Host.Recorder();
        // -re paces testsrc, which has no duration, at its native rate and -f null - discards the
        // output, so the run lasts until it is cancelled.
        host.plug.FFmpeg(options("command", "-re -f lavfi -i testsrc -f null -"), messages, host.callback);
        Host.waitUntil(() -> messages.values.stream().anyMatch(line -> ((String) line).contains("time=")));
        host.plug.ffmpegCancel();
        Host.waitUntil(() -> !host.callback.values.isEmpty());
        // A cancelled FFmpeg call replies with code 1.
        assertEquals(1, host.callback.last().getIntValue("code"));
        assertFalse(messages.values.isEmpty());
    }
}
