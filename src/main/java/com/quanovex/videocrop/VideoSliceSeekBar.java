package com.quanovex.videocrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

import java.io.IOException;

/**
 * 剪切范围下方的视频帧条：按时长均匀取帧并排显示
 */
public class VideoSliceSeekBar extends View {
    private static final int FRAME_COUNT = 10;
    private final Bitmap[] frames = new Bitmap[FRAME_COUNT];
    private Thread loadThread;
    private volatile boolean destroyed;

    public VideoSliceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 在后台读取视频帧，并把第一帧画到播放画面下方的 TextureView 上
     */
    public void setVideoPath(String path, TextureView view) {
        loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    for (int i = 0; i < FRAME_COUNT && !destroyed; i++) {
                        Bitmap frame = retriever.getFrameAtTime(duration * 1000 * i / FRAME_COUNT, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        if (frame == null) {
                            continue;
                        }
                        frames[i] = frame;
                        if (i == 0) {
                            showFirstFrame(view, frame);
                        }
                        postInvalidate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        retriever.release();
                    } catch (IOException e) {
                    }
                }
            }
        });
        loadThread.start();
    }

    private void showFirstFrame(TextureView view, Bitmap frame) {
        view.post(new Runnable() {
            @Override
            public void run() {
                if (view.isAvailable()) {
                    drawFrame(view, frame);
                    return;
                }
                view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                        drawFrame(view, frame);
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                        return true;
                    }

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                    }
                });
            }
        });
    }

    private void drawFrame(TextureView view, Bitmap frame) {
        if (destroyed) {
            return;
        }
        Canvas canvas = view.lockCanvas();
        if (canvas != null) {
            canvas.drawBitmap(frame, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            view.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() < FRAME_COUNT || getHeight() == 0) {
            return;
        }
        for (int i = 0; i < FRAME_COUNT; i++) {
            Bitmap frame = frames[i];
            if (frame == null || frame.isRecycled()) {
                continue;
            }
            int left = i * getWidth() / FRAME_COUNT;
            int right = (i + 1) * getWidth() / FRAME_COUNT;
            // 缩放成格子大小后保存，之后直接绘制
            if (frame.getWidth() != right - left || frame.getHeight() != getHeight()) {
                frame = Bitmap.createScaledBitmap(frame, right - left, getHeight(), true);
                frames[i] = frame;
            }
            canvas.drawBitmap(frame, left, 0, null);
        }
    }

    /**
     * 停止读取，释放取帧器和帧图片
     */
    public void onDestroy() {
        destroyed = true;
        if (loadThread != null) {
            try {
                loadThread.join();
            } catch (InterruptedException e) {
            }
        }
        for (int i = 0; i < FRAME_COUNT; i++) {
            if (frames[i] != null) {
                frames[i].recycle();
                frames[i] = null;
            }
        }
    }
}
