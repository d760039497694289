// 手机媒体框架的替身：Robolectric 的 MediaPlayer 影子，从 ffprobe 得知任意文件的时长，
// 并像手机一样在同步 prepare() 之后经主线程 Looper 送出 prepared 事件；播放位置等仍由 Robolectric 模拟
package com.quanovex.videocrop.shadows;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@Implements(MediaPlayer.class)
public class MediaPlayerShadow extends ShadowMediaPlayer {
    @RealObject
    private MediaPlayer player;

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) throws IOException {
        String duration = MediaMetadataRetrieverShadow.probe(uri.getPath()).get("duration");
        if (duration != null) {
            // ffprobe seconds become rounded milliseconds: "12.3456" gives 12346; no duration, no
            // media info.
            addMediaInfo(DataSource.toDataSource(context, uri), new MediaInfo((int) Math.round(Double.parseDouble(duration) * 1000), 0));
        }
        super.setDataSource(context, uri);
    }

    @Implementation
    @Override
    protected void prepare() {
        super.prepare();
        // The listener runs later, when the main Looper handles this post.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MediaPlayer.OnPreparedListener listener = getOnPreparedListener();
                if (listener != null) {
                    listener.onPrepared(player);
                }
            }
        });
    }
}
