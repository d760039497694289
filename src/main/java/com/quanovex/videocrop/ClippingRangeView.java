package com.quanovex.videocrop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;

/**
 * 视频时间范围选择：拖动左右两端选择要保留的片段，宽度对应视频总时长
 */
public class ClippingRangeView extends View {
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint linePaint = new Paint();
    private final float density;
    private MediaPlayer mediaPlayer;
    private TextView durationText;
    private long duration;
    private long startTime;
    private long endTime;
    private long mintime = 2000;
    private boolean disable;
    private boolean dragStart;//true 拖动开始端，false 拖动结束端

    public ClippingRangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        framePaint.setColor(Color.parseColor("#e63c5b"));
        shadePaint.setColor(Color.parseColor("#99000000"));
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(2 * density);
    }

    public void setCropFrameColor(String color) {
        framePaint.setColor(Color.parseColor(color));
        invalidate();
    }

    public void setIntentData(Intent intent) {
        mintime = intent.getIntExtra("mintime", 2000);
    }

    /**
     * 播放器准备就绪后调用，选择范围为整个视频
     */
    public void setMediaPlayer(MediaPlayer mediaPlayer, TextView durationText) {
        this.mediaPlayer = mediaPlayer;
        this.durationText = durationText;
        mediaPlayer.setLooping(true);
        duration = mediaPlayer.getDuration();
        startTime = 0;
        endTime = duration;
        invalidate();
    }

    /**
     * 刷新播放进度，播放超出选择范围时回到开始位置
     */
    public void updateProgress() {
        if (mediaPlayer == null) {
            return;
        }
        int position = mediaPlayer.getCurrentPosition();
        if (mediaPlayer.isPlaying() && (position >= endTime || position < startTime)) {
            mediaPlayer.seekTo((int) startTime);
        }
        invalidate();
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (disable || mediaPlayer == null || duration <= 0 || getWidth() <= 0) {
            return true;
        }
        long time = (long) (Math.max(0, Math.min(event.getX(), getWidth())) / getWidth() * duration);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragStart = Math.abs(time - startTime) < Math.abs(time - endTime);
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragStart) {
                    startTime = Math.max(0, Math.min(time, endTime - mintime));
                } else {
                    endTime = Math.min(duration, Math.max(time, startTime + mintime));
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                mediaPlayer.seekTo((int) startTime);
                DecimalFormat decimalFormat = new DecimalFormat("#.##"); // 保留两位小数
                durationText.setText(decimalFormat.format((endTime - startTime) / 1000f) + "s");
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (duration <= 0) {
            return;
        }
        float width = getWidth();
        float height = getHeight();
        float left = width * startTime / duration;
        float right = width * endTime / duration;
        float handle = 12 * density;
        float border = 3 * density;
        // 范围外变暗
        canvas.drawRect(0, 0, left, height, shadePaint);
        canvas.drawRect(right, 0, width, height, shadePaint);
        // 剪切框：两端把手和上下边框
        canvas.drawRect(left, 0, left + handle, height, framePaint);
        canvas.drawRect(right - handle, 0, right, height, framePaint);
        canvas.drawRect(left, 0, right, border, framePaint);
        canvas.drawRect(left, height - border, right, height, framePaint);
        // 播放位置
        float x = width * mediaPlayer.getCurrentPosition() / duration;
        canvas.drawLine(x, 0, x, height, linePaint);
    }
}
