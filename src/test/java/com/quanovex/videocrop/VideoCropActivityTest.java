package com.quanovex.videocrop;

import static com.quanovex.videocrop.Host.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;

/**
 * openCrop 打开的裁剪页面：裁剪、模式、进度、时间范围、播放、帧条
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCropActivityTest {
    private final Host host = new Host();
    private MediaPlayer player;

    private ActivityController<VideoCropActivity> open(JSONObject options) {
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        return host.openCrop(options);
    }

    private static JSONObject wide(String video, Object... more) {
        JSONObject options = options("url", video, "quality", "sd", "fps", 25, "ratio", "1/1", "resolution", "360p");
        options.putAll(options(more));
        return options;
    }

    private static int topLeftPixel(String jpg) {
        return BitmapFactory.decodeFile(jpg).getPixel(180, 2);
    }

    @Test
    public void openCropFillModePadsAndShowsProgress() throws Exception {
        String video = Host.video("testsrc=s=640x480:d=6:r=25");
        VideoCropActivity screen = open(wide(video, "gop", 5)).get();
        CircularProgressView progressView = screen.findViewById(R.id.progressView);
        screen.findViewById(R.id.check).performClick();
        assertEquals(View.VISIBLE, progressView.getVisibility());
        Set<Integer> progress = new TreeSet<>();
        Host.waitUntil(() -> {
            progress.add(ReflectionHelpers.getField(progressView, "progress"));
            return screen.isFinishing();
        });
        assertTrue(progress.toString(), progress.stream().anyMatch(p -> p > 5 && p < 100));

        JSONObject result = host.finish(screen);
        assertEquals(0, result.getIntValue("code"));
        assertEquals(360, result.getIntValue("width"));
        assertEquals(360, result.getIntValue("height"));
        assertEquals(6, result.getIntValue("duration"));
        String mp4 = result.getString("mp4");
        assertEquals("stream|width=360|height=360", Host.run("ffprobe", "-v", "error", "-show_entries", "stream=width,height", "-of", "compact", mp4).trim());
        assertEquals(Color.BLACK, topLeftPixel(result.getString("image")));
        // 关键帧间隔按 gop
        String keyFrames = Host.run("ffprobe", "-v", "error", "-select_streams", "v", "-show_entries", "frame=key_frame", "-of", "csv=p=0", mp4);
        assertTrue(keyFrames.replaceAll("[^01]", "").startsWith("1000010000100001"));
    }

    @Test
    public void cropModeCutsInsteadOfPadding() throws Exception {
        String video = Host.video("color=c=white:s=640x480:d=2:r=25");
        VideoCropActivity screen = open(wide(video, "quality", null)).get();
        screen.findViewById(R.id.tabMode).performClick();
        screen.findViewById(R.id.check).performClick();
        JSONObject result = host.finish(screen);
        assertEquals(360, result.getIntValue("width"));
        assertEquals("stream|width=360|height=360", Host.run("ffprobe", "-v", "error", "-show_entries", "stream=width,height", "-of", "compact", result.getString("mp4")).trim());
        assertNotEquals(Color.BLACK, topLeftPixel(result.getString("image")));
    }

    @Test
    public void cancelAndBadUrl() throws Exception {
        ActivityController<VideoCropActivity> controller = open(options("url", Host.video("testsrc=s=240x320:d=3"), "quality", "sd", "fps", 25));
        VideoCropActivity screen = controller.get();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.tabMode).getVisibility());
        screen.findViewById(R.id.cancel).performClick();
        assertEquals(1, host.finish(screen).getIntValue("code"));
        controller.destroy();

        host.plug.openCrop(options("url", ""), host.callback);
        assertEquals(-1, host.callback.last().getIntValue("code"));
        host.plug.openCrop(options("url", "file:///no/such.mp4"), host.callback);
        assertEquals(-2, host.callback.last().getIntValue("code"));
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
    }

    @Test
    public void tapPausesAndPlays() throws Exception {
        VideoCropActivity screen = open(wide(Host.video("testsrc=s=320x240:d=3:r=25"))).get();
        View video = screen.findViewById(R.id.video_view4);
        assertTrue(player.isPlaying());
        video.performClick();
        assertFalse(player.isPlaying());
        video.performClick();
        assertTrue(player.isPlaying());
        screen.findViewById(R.id.check).performClick();
        video.performClick();
        assertFalse(player.isPlaying());
        host.finish(screen);
    }

    @Test
    public void trimDragsRangeLoopsAndCuts() throws Exception {
        VideoCropActivity screen = open(wide(Host.video("testsrc=s=320x240:d=4:r=25"))).get();
        ClippingRangeView range = screen.findViewById(R.id.clippingRangeView);
        TextView durationText = screen.findViewById(R.id.durationText);
        assertEquals("4s", durationText.getText().toString());
        int width = range.getWidth();
        Host.drag(range, 0, width / 4f);
        Host.drag(range, width, width * 3 / 4f);
        assertEquals(1000, range.getStartTime());
        assertEquals(3000, range.getEndTime());
        assertEquals("2s", durationText.getText().toString());
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            assertTrue(player.getCurrentPosition() >= 1000 && player.getCurrentPosition() <= 3010);
        }

        screen.findViewById(R.id.check).performClick();
        Host.drag(range, 0, width / 2f);
        assertEquals(1000, range.getStartTime());
        JSONObject result = host.finish(screen);
        assertEquals(2.0, Host.duration(result.getString("mp4")), 0.1);
    }

    @Test
    public void trimKeepsMintimeAndMaxtime() throws Exception {
        VideoCropActivity screen = open(wide(Host.video("testsrc=s=320x240:d=4:r=25"), "mintime", 1500, "maxtime", 2, "maxTimeTip", "太长了")).get();
        ClippingRangeView range = screen.findViewById(R.id.clippingRangeView);
        Host.drag(range, range.getWidth(), 0);
        assertEquals(0, range.getStartTime());
        assertEquals(1500, range.getEndTime());
        Host.drag(range, range.getWidth() / 2f, range.getWidth());
        assertEquals(4000, range.getEndTime());
        screen.findViewById(R.id.check).performClick();
        assertEquals("太长了", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals(View.GONE, screen.findViewById(R.id.progressView).getVisibility());
    }

    @Test
    public void cropErrorShowsToastAndStaysOpen() throws Exception {
        // 16/9 的输出高度装不下按宽度缩放的 4:3 画面，ffmpeg 报错
        VideoCropActivity screen = open(wide(Host.video("testsrc=s=640x480:d=4:r=25"), "ratio", "16/9")).get();
        screen.findViewById(R.id.check).performClick();
        Host.waitUntil(() -> "裁剪视频出错了~".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, screen.findViewById(R.id.progressView).getVisibility());
        assertFalse(screen.isFinishing());
        ClippingRangeView range = screen.findViewById(R.id.clippingRangeView);
        Host.drag(range, 0, range.getWidth() / 2f);
        assertEquals(2000, range.getStartTime());
    }

    @Test
    public void sliceSeekBarShowsFramesAndStopsOnDestroy() throws Exception {
        String video = Host.video("color=c=red:s=320x240:d=2:r=25");
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<VideoCropActivity> controller = open(wide(video));
        VideoSliceSeekBar strip = controller.get().findViewById(R.id.videoSliceSeekBar);
        Bitmap drawn = Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888);
        Host.waitUntil(() -> {
            strip.draw(new Canvas(drawn));
            return drawn.getPixel(strip.getWidth() - 5, strip.getHeight() / 2) != 0;
        });
        int pixel = drawn.getPixel(5, strip.getHeight() / 2);
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);

        ActivityController<VideoCropActivity> second = open(wide(video));
        second.pause().stop().destroy();
        controller.pause().stop().destroy();
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> !before.contains(thread) && thread.isAlive() && !thread.getName().equals("process reaper")));
    }
}
