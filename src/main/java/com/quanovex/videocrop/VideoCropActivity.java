/*
 * Shows a video in a preview box sized to a target aspect ratio, lets the user pick a time range
 * and a visible region, then builds an FFmpeg command line from intent extras and runs it with
 * FFmpegKit. The output path goes back through the activity result. onCreate reads dimensions,
 * ratio and mode from the launching intent and picks the horizontal scroll container for landscape
 * sources or the vertical one otherwise. It then lays the views out through fillMode or cropMode,
 * and a main-thread handler polls ClippingRangeView every 10 ms. The croping flag is shared state:
 * once encoding starts it blocks scrolling, mode switches, repeat submits and resumed playback,
 * and only a failed encode clears it.
 */
package com.quanovex.videocrop;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.LogCallback;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Statistics;
import com.arthenica.ffmpegkit.StatisticsCallback;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoCropActivity extends AppCompatActivity implements View.OnClickListener {
    private TextureView mTextureView;
    /**
     * Preview surface that sits inside the horizontal scroll container; it replaces mTextureView
     * when the source is landscape.
     */
    private TextureView mTextureView2;
    private ScrollView scrollView;
    private HorizontalScrollView horizontalscrollView;
    /**
     * video_view2 is the surface handed to videoSliceSeekBar and is laid out with the same params
     * as the preview; video_view3 takes its place for landscape sources.
     */
    private TextureView video_view2,video_view3;
    private MediaPlayer mediaPlayer;
    private ClippingRangeView clippingRangeView;
    private int displayWidth,displayHeight;
    private String uri,ratio="1/1";
    private int originalWidth,originalHeight;
    /**
     * Source width divided by height; >1 selects the landscape branches, <1 the portrait ones, and
     * exactly 1 the square ones. If both size extras are missing, 0/0f is NaN, every comparison is
     * false and the square branches run.
     */
    private float videoScale=0;
    /**
     * True from the moment an encode is launched; it only goes back to false in the failure
     * callback.
     */
    private boolean croping;
    private VideoSliceSeekBar videoSliceSeekBar;
    private TextView durationText;
    private CircularProgressView progressView;
    /**
     * 0 means fill mode (scale the whole frame and pad it to the output size), 1 means crop mode
     * (scale, then cut out the scrolled region).
     */
    private int modeType=0;
    private Handler handler;
    private Runnable updateProgressRunnable;
    /**
     * Set in cropVideo before the duration check, so an attempt rejected as too long still starts
     * a new 1000 ms window.
     */
    private long lastClickTime = 0;
    private static final long CLICK_DELAY = 1000; // 最小点击间隔 1000ms
    /**
     * Built by cropVideo on the UI thread and read by the background thread that starts FFmpegKit;
     * it is reassigned on every submit.
     */
    private String command="";
    /**
     * Wires up the views, applies the intent options and starts preview playback and polling; the
     * order of the landscape swap, the listener setup and the layout call matters, as noted below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // A fully transparent status bar lets the layout-fullscreen content show beneath it.
        getWindow().setStatusBarColor(Color.parseColor("#00000000"));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

        setContentView(R.layout.activity_video_crop);
        mTextureView = findViewById(R.id.video_view);
        mTextureView2 = findViewById(R.id.video_view4);
        scrollView=findViewById(R.id.scrollView);
        horizontalscrollView=findViewById(R.id.horizontalscrollView);
        videoSliceSeekBar=findViewById(R.id.videoSliceSeekBar);
        video_view2 = findViewById(R.id.video_view2);
        video_view3 = findViewById(R.id.video_view3);
        durationText=findViewById(R.id.durationText);
        progressView = findViewById(R.id.progressView);
        clippingRangeView=findViewById(R.id.clippingRangeView);

        // Missing extras default to 0; every later size calculation divides by one of these two
        // values.
        originalHeight=getIntent().getIntExtra("originalHeight",0);
        originalWidth=getIntent().getIntExtra("originalWidth",0);
        clippingRangeView.setCropFrameColor(getIntent().getStringExtra("setCropFrameColor"));

        // Example: a 1920x1080 source gives 1.777..., so the landscape branches are used;
        // 1080x1920 gives 0.5625 (portrait).
        videoScale = (float)originalWidth/originalHeight;


        // This replaces the field default "1/1" with the extra, which may be absent; cropMode
        // later turns an empty ratio into "9/16".
        ratio=getIntent().getStringExtra("ratio");
        resolution=getIntent().getStringExtra("resolution");

        // For landscape sources the fields are pointed at the views inside the horizontal
        // container. This has to happen before the surface listener, the click listener and the
        // layout call below, so that all of them act on the visible pair.
        if (videoScale>1){
            horizontalscrollView.setVisibility(View.VISIBLE);
            mTextureView = mTextureView2;
            video_view2 = video_view3;
        }else{
            scrollView.setVisibility(View.VISIBLE);
        }

         // Created before the surface listener is registered so that onSurfaceTextureAvailable
         // always has a player to attach.
         mediaPlayer = new MediaPlayer();

        //视频画面监听
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
                Surface surface = new Surface(surfaceTexture);
                mediaPlayer.setSurface(surface);
            }
            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });
        // Tapping the preview toggles play and pause, but it does nothing while an encode is
        // running.
        mTextureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!croping) {
                    if(mediaPlayer.isPlaying()){
                        mediaPlayer.pause();
                    }else{
                        mediaPlayer.start();
                    }
                }
            }
        });

        // 获取屏幕的宽和高
        Display display = this.getWindowManager().getDefaultDisplay();
        displayWidth = display.getWidth();
        displayHeight=display.getHeight();

        // The source is loaded and prepared synchronously on the UI thread. An IOException is only
        // printed, which leaves the player unprepared.
        uri = getIntent().getStringExtra("url");
        Uri uri1 = Uri.parse(uri);
        try {
            mediaPlayer.setDataSource(VideoCropActivity.this, uri1);
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        //视频准备就绪时显示时长并开始播放
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                if(TextUtils.isEmpty(durationText.getText())){
                    DecimalFormat decimalFormat = new DecimalFormat("#.##"); // 保留两位小数
                    // The "#.##" pattern drops trailing zeros; for example, 15000 ms gives "15s"
                    // and 15500 ms gives "15.5s".
                    String formattedNumber = decimalFormat.format(mediaPlayer.getDuration()/1000f);
                    durationText.setText(formattedNumber + "s");
                }
                clippingRangeView.setMediaPlayer(mediaPlayer,durationText);
                mediaPlayer.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
            }
        });

        // ClippingRangeView reads its own options from the intent; the seek bar gets the source
        // path and the surface chosen above.
        clippingRangeView.setIntentData(getIntent());
        videoSliceSeekBar.setVideoPath(uri,video_view2);

        // INVISIBLE keeps the button's space in the layout, so the other controls do not shift.
        if(!getIntent().getBooleanExtra("showModeButton",true)){
            findViewById(R.id.tabMode).setVisibility(View.INVISIBLE);
        }

        // A "scale" mode in any letter case starts in crop mode. Any other non-empty value starts
        // in fill mode, and a missing value also gives fill mode but leaves the button icon as the
        // layout set it.
        String mode = getIntent().getStringExtra("mode");
        if(TextUtils.isEmpty(mode)){
            fillMode();
        }else{
            ImageView tabMode = findViewById(R.id.tabMode);
            if(mode.toLowerCase().equals("scale")){
                tabMode.setImageDrawable(getResources().getDrawable(R.drawable.cut_ratio));
                modeType=1;
                cropMode();
            }else{
                tabMode.setImageDrawable(getResources().getDrawable(R.drawable.cut_normal));
                modeType=0;
                fillMode();
            }
        }


        // 初始化 Handler 和 Runnable
        handler = new Handler(Looper.getMainLooper());
        // The runnable reposts itself every 10 ms on the main looper until onDestroy removes it,
        // keeping the clip range view in step with playback.
        updateProgressRunnable = new Runnable() {
            @Override
            public void run() {
                // 在这里更新播放进度的逻辑
                updateProgress(); // 更新进度的方法
                // 每隔 10 毫秒再次执行
                handler.postDelayed(this, 10);
            }
        };
        // 启动定时更新
        handler.post(updateProgressRunnable);


        // Returning true while encoding consumes every touch so the region cannot be scrolled;
        // returning false lets the ScrollView scroll normally.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return croping;
            }
        });

        // Same rule as the vertical container, applied to the landscape layout.
        horizontalscrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return croping;
            }
        });


        findViewById(R.id.tabMode).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.check).setOnClickListener(this);
    }

    /**
     * Intent extra that is only tested for emptiness in crop mode; when empty, cropVideo derives
     * one output dimension from the ratio.
     */
    private String resolution;

    /**
     * Called every 10 ms from updateProgressRunnable on the main thread.
     */
    private void updateProgress() {
        // 获取当前播放进度并更新裁剪区域
        clippingRangeView.updateProgress();
    }


    //填充模式
    private void fillMode() {
        // Fill mode sizes the container from the ratio and fits the whole frame inside it, so
        // nothing needs scrolling. Example: a 1080 px wide display, a 1920x1080 source and ratio
        // "1/1" give a 1080x1080 container holding a 1080x607 centred preview.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layoutParams.width = displayWidth;
        // The preview's existing params object is changed and applied again; the same instance is
        // also set on video_view2, so both views always share these values.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTextureView.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);


        // Container height is displayWidth multiplied by the ratio's height over width; for
        // example, "9/16" on a 1080 px display gives (int)(1080*1.7777778) = 1920, and "4/3" gives
        // 810.
        if(ratio.equals("1/1")){
            //屏幕宽带1:1
            layoutParams.height = displayWidth;
        }else if(ratio.equals("3/4")){
            //屏幕宽带3:4
            layoutParams.height = (int)(displayWidth*1.3333334f);
        }else if(ratio.equals("9/16")){
            //屏幕宽带9:16
            layoutParams.height = (int)(displayWidth*1.7777778f);
        }else if(ratio.equals("4/3")){
            //屏幕宽带4:3
            layoutParams.height = (int)(displayWidth*0.75f);
        }else if(ratio.equals("16/9")){
            //屏幕宽带16:9
            layoutParams.height = (int)(displayWidth*0.5625f);
        }else{
            //原比例或者自定义比例模式
            layoutParams.height = (int)(originalHeight/(float)originalWidth*displayWidth);
        }

        // Landscape: the preview spans the display width and takes its height from the source
        // aspect. Portrait: the preview takes the container height and its width from the source
        // aspect.
        if (videoScale>1){
            horizontalscrollView.setLayoutParams(layoutParams);
            lp.height = (int)(originalHeight/(float)originalWidth*displayWidth);
            lp.width = displayWidth;
        }else{
            scrollView.setLayoutParams(layoutParams);
            lp.height = layoutParams.height;
            lp.width = (int)((originalWidth/(float)originalHeight)*layoutParams.height);
        }

        mTextureView.setLayoutParams(lp);
        video_view2.setLayoutParams(lp);
    }


    @Override
    public void onClick(View v) {
        // Cancel returns the same result code 10023 as a successful crop, with an empty outpath,
        // so the caller tells the two apart by that extra.
        if(v.getId()==R.id.cancel){
            //取消裁剪
            Intent intent = new Intent();
            intent.putExtra("outpath","");
            setResult(10023,intent);
            finish();
        }else if(v.getId()==R.id.tabMode){
            //切换模式
            if(croping){
                return;
            }
            ImageView tabMode = (ImageView) v;
            if(modeType==0){
                //切换到裁剪模式
                tabMode.setImageDrawable(getResources().getDrawable(R.drawable.cut_ratio));
                modeType=1;
                cropMode();
            }else{
                //切换到填充模式
                tabMode.setImageDrawable(getResources().getDrawable(R.drawable.cut_normal));
                modeType=0;
                fillMode();
            }
        }else if(v.getId()==R.id.check){
            // A second submit during an encode is dropped before the debounce or any command
            // building runs.
            if(croping){
                return;
            }
            //裁剪视频
            cropVideo(v);

        }
    }

    //==============裁剪视频
    private void cropVideo(View v){
        // Any submit within CLICK_DELAY (1000 ms) of the last one that passed this check is
        // ignored.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime < CLICK_DELAY) {
            // 如果距离上次点击时间小于设定的阈值，忽略这次点击
            return;
        }

        //开始时间，结束时间 取值毫秒
        long startTime = clippingRangeView.getStartTime();
        long endTime = clippingRangeView.getEndTime();
        long duration=endTime - startTime;

        // maxtime is in seconds, and 0 turns the limit off.
        long maxtime = getIntent().getIntExtra("maxtime",0);

        String maxTimeTip=getIntent().getStringExtra("maxTimeTip");

        // Without a custom tip, a default message that includes maxtime is used.
        if(TextUtils.isEmpty(maxTimeTip)){
            maxTimeTip="裁剪视频时间最大不能超过"+maxtime+"秒";
        }
        lastClickTime = currentTime;
        // One second of slack is allowed; for example, with maxtime 15 only durations over 16000
        // ms are rejected.
        if(duration > (maxtime*1000+1000) && maxtime>0){
            Toast.makeText(VideoCropActivity.this,maxTimeTip,Toast.LENGTH_SHORT).show();
            return;
        }
        // Preview playback is paused before encoding starts, and onResume keeps it paused for as
        // long as croping is set.
        mediaPlayer.pause();

        //取得输出的高度和宽度
        int outHeight = getIntent().getIntExtra("outHeight",0);
        int outWidth = getIntent().getIntExtra("outWidth",0);
        int framerate = getIntent().getIntExtra("framerate",25);
        int gop = getIntent().getIntExtra("gop",5);
        int codecs = getIntent().getIntExtra("codecs",0);
        int crf = getIntent().getIntExtra("crf",23);
        String quality = getIntent().getStringExtra("quality");

        String outVideoPath=getIntent().getStringExtra("outVideoPath");

        // codecs 1 selects libx264 and codecs 2 selects libx265; any other value leaves encoder
        // empty, which selects the h264_mediacodec branches below.
        String encoder="";
        if(codecs == 1){
            // h264
            encoder="libx264";
        }else if(codecs == 2){
            encoder="libx265";
        }
        // Quality names map to x264/x265 CRF values, where lower means higher quality: ld 28, sd
        // and any unknown value 23, hd 18, ssd 15.
        int qualityCrf;
        switch (quality) {
            case "ld":
                qualityCrf = 28;
                break;
            case "hd":
                qualityCrf = 18;
                break;
            case "ssd":
                qualityCrf = 15;
                break;
            case "sd":
            default:
                qualityCrf = 23;
                break;
        }
        // 传入的 crf 不在有效范围内时按画质取值
        if(crf<=0 || crf>=100){
            crf=qualityCrf;
        }

        // In fill mode one side is scaled to the output size and -1 lets FFmpeg keep the aspect;
        // the result is then padded with black, centred, to outWidth x outHeight. Example:
        // 1920x1080 into 720x1280 scales to 720x405 and pads about 437 rows above and below.
        // Square sources are scaled straight to both output dimensions.
        if(modeType==0){// 适应模式
            int scaleWidth=-1,scaleHeight=-1;
            if (videoScale>1){
                scaleWidth=outWidth;
                scaleHeight=-1;
            }else if (videoScale<1 ){
                scaleWidth=-1;
                scaleHeight=outHeight;
            }else{
                scaleWidth=outWidth;
                scaleHeight=outHeight;
            }



            // With no software encoder, the hardware h264_mediacodec encoder is used, so quality
            // is controlled only by bitrate and no crf is passed.
            if(TextUtils.isEmpty(encoder)){
                // 使用硬件编码
                String bitrate=getIntent().getStringExtra("bitrate");
                // A bitrate extra is used as given with a "-b:v " prefix (for example "3000k"
                // becomes "-b:v 3000k"). Otherwise the quality picks one, and an unknown quality
                // adds no bitrate flag at all.
                if(TextUtils.isEmpty(bitrate)){
                    switch (quality) {
                        case "ld":
                            bitrate = "-b:v 1200k";
                            break;
                        case "sd":
                            bitrate = "-b:v 2500k";
                            break;
                        case "hd":
                            bitrate="-b:v 4000k";
                            break;
                        case "ssd":
                            bitrate="-b:v 8000k";
                            break;
                        default:
                            bitrate = "";
                            break;
                    }
                }else{
                    bitrate="-b:v "+bitrate;
                }
                // 使用 String.format 进行格式化
                command = String.format(
                        "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d, pad=%d:%d:(ow-iw)/2:(oh-ih)/2:black\" -r %d -g %d -c:v h264_mediacodec %s -c:a copy -y %s",
                        uri, startTime / 1000f, duration / 1000f,
                        scaleWidth,scaleHeight,
                        outWidth, outHeight,
                        framerate, gop, bitrate,outVideoPath
                );

            }else{
                String bitrate=getIntent().getStringExtra("bitrate");
                if(TextUtils.isEmpty(bitrate)){
                    // Without a bitrate the software encoders use constant-quality crf; for HEVC
                    // the track is also tagged hvc1.
                    if(encoder.equals("libx265")){
                        command = String.format(
                                "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d, pad=%d:%d:(ow-iw)/2:(oh-ih)/2:black\" -r %d -g %d -c:v %s -crf %d -tag:v hvc1 -c:a copy -y %s",
                                uri, startTime / 1000f, duration / 1000f,
                                scaleWidth,scaleHeight,
                                outWidth, outHeight,
                                framerate, gop, encoder, crf,outVideoPath
                        );
                    }else{
                        command = String.format(
                                "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d, pad=%d:%d:(ow-iw)/2:(oh-ih)/2:black\" -r %d -g %d -c:v %s -crf %d -c:a copy -y %s",
                                uri, startTime / 1000f, duration / 1000f,
                                scaleWidth,scaleHeight,
                                outWidth, outHeight,
                                framerate, gop, encoder, crf,outVideoPath
                        );
                    }
                }else{
                    // A supplied bitrate replaces crf for the software encoders.
                    bitrate="-b:v "+bitrate;

                    if(encoder.equals("libx265")){
                        command = String.format(
                                "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d, pad=%d:%d:(ow-iw)/2:(oh-ih)/2:black\" -r %d -g %d -c:v %s %s -tag:v hvc1 -c:a copy -y %s",
                                uri, startTime / 1000f, duration / 1000f,
                                scaleWidth,scaleHeight,
                                outWidth, outHeight,
                                framerate, gop, encoder,bitrate,outVideoPath
                        );
                    }else{
                        command = String.format(
                                "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d, pad=%d:%d:(ow-iw)/2:(oh-ih)/2:black\" -r %d -g %d -c:v %s %s -c:a copy -y %s",
                                uri, startTime / 1000f, duration / 1000f,
                                scaleWidth,scaleHeight,
                                outWidth, outHeight,
                                framerate, gop, encoder,bitrate,outVideoPath
                        );
                    }
                }

            }

        }else{  // 裁剪模式
            // In crop mode the side that does not scroll is scaled to the output size. Landscape
            // fixes the height and takes x from the horizontal scroll, portrait fixes the width
            // and takes y from the vertical scroll, and square scales to both sizes with a zero
            // offset.
            int scaleWidth=-1,scaleHeight=-1;
            int x=0,y=0;
            if (videoScale>1){
                x = horizontalscrollView.getScrollX();
                scaleWidth=-1;
                scaleHeight=outHeight;
            }else if (videoScale<1 ){
                y = scrollView.getScrollY();
                scaleWidth=outWidth;
                scaleHeight=-1;
            }else{
                scaleWidth=outWidth;
                scaleHeight=outHeight;
            }

            // 未指定分辨率时按裁剪比例计算输出尺寸
            if(TextUtils.isEmpty(resolution) && !TextUtils.isEmpty(ratio)){
                String[] parts = ratio.split("/");
                float ratioWidth = Float.parseFloat(parts[0]);
                float ratioHeight = Float.parseFloat(parts[1]);
                if (videoScale<1){
                    outHeight=(int)(outWidth/(ratioWidth/ratioHeight));
                }else if (videoScale>1){
                    outWidth=(int)(outHeight*(ratioWidth/ratioHeight));
                }else{
                    outHeight=outWidth;
                }
            }

            // 将滚动偏移换算为缩放后视频中的坐标
            if(scaleHeight>0){
                x=(int)((scaleHeight/(float)mTextureView.getHeight())*x);
            }
            if(scaleWidth>0){
                y=(int)((scaleWidth/(float)mTextureView.getWidth())*y);
            }


            // Same encoder and bitrate choice as in fill mode, but crop=w:h:x:y cuts an outWidth x
            // outHeight window at the mapped offset instead of padding.
            if(TextUtils.isEmpty(encoder)){
                String bitrate=getIntent().getStringExtra("bitrate");
                if(TextUtils.isEmpty(bitrate)){
                    switch (quality) {
                        case "ld":
                            bitrate = "-b:v 1200k";
                            break;
                        case "sd":
                            bitrate = "-b:v 2500k";
                            break;
                        case "hd":
                            bitrate="-b:v 4000k";
                            break;
                        case "ssd":
                            bitrate="-b:v 8000k";
                            break;
                        default:
                            bitrate = "";
                            break;
                    }
                }else{
                    bitrate="-b:v "+bitrate;
                }
                // 使用硬件编码
                command = String.format(
                        "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d,crop=%d:%d:%d:%d\" -r %d -g %d -c:v h264_mediacodec %s -c:a copy -y %s",
                        uri, startTime / 1000f, duration / 1000f,
                        scaleWidth,scaleHeight, outWidth, outHeight, x, y,
                        framerate, gop,bitrate,outVideoPath
                );

            }else{
                String bitrate=getIntent().getStringExtra("bitrate");
                if(TextUtils.isEmpty(bitrate)){
                    if(encoder.equals("libx265")){
                        command = String.format(
                                "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d,crop=%d:%d:%d:%d\" -r %d -g %d -c:v %s -crf %d -tag:v hvc1 -c:a copy -y %s",
                                uri, startTime / 1000f, duration / 1000f,
                                scaleWidth,scaleHeight, outWidth, outHeight, x, y,
                                framerate, gop, encoder, crf, outVideoPath
                        );
                    }else{
                        command = String.format(
                                "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d,crop=%d:%d:%d:%d\" -r %d -g %d -c:v %s -crf %d -c:a copy -y %s",
                                uri, startTime / 1000f, duration / 1000f,
                                scaleWidth,scaleHeight, outWidth, outHeight, x, y,
                                framerate, gop, encoder, crf, outVideoPath
                        );
                    }
                }else{
                    bitrate="-b:v "+bitrate;

                    if(encoder.equals("libx265")){
                        command = String.format(
                                "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d,crop=%d:%d:%d:%d\" -r %d -g %d -c:v %s %s -tag:v hvc1 -c:a copy -y %s",
                                uri, startTime / 1000f, duration / 1000f,
                                scaleWidth,scaleHeight, outWidth, outHeight, x, y,
                                framerate, gop, encoder,bitrate,outVideoPath
                        );
                    }else{
                        command = String.format(
                                "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d,crop=%d:%d:%d:%d\" -r %d -g %d -c:v %s %s -c:a copy -y %s",
                                uri, startTime / 1000f, duration / 1000f,
                                scaleWidth,scaleHeight, outWidth, outHeight, x, y,
                                framerate, gop, encoder,bitrate,outVideoPath
                        );
                    }
                }

            }

        }

        // The UI is locked before the encode starts: 5% progress is shown, croping is set and the
        // range view is disabled, so no second submit or edit can slip in.
        progressView.setVisibility(View.VISIBLE);
        progressView.setProgress(5);
        croping = true;
        clippingRangeView.setDisable(true);

        // outHeight and outWidth may have been reassigned above, so final copies are made for the
        // anonymous callbacks.
        int finalOutHeight = outHeight;
        int finalOutWidth = outWidth;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // FFmpegKit's callbacks may run off the UI thread, so every view change inside
                // them is posted with runOnUiThread.
                FFmpegKit.executeAsync(command, new FFmpegSessionCompleteCallback() {
                           @Override
                           public void apply(FFmpegSession session) {
                               // On success the activity returns outpath, duration in ms and the
                               // output dimensions with code 10023, then finishes. croping is not
                               // cleared here, so onDestroy still calls FFmpegKit.cancel().
                               if (session.getReturnCode().getValue() == ReturnCode.SUCCESS){
                                   runOnUiThread(new Runnable() {
                                       @Override
                                       public void run() {
                                           progressView.setProgress(100);
                                       }
                                   });
                                   //成功
                                   Intent intent = new Intent();
                                   intent.putExtra("outpath",outVideoPath);
                                   intent.putExtra("duration",duration);
                                   intent.putExtra("outHeight",finalOutHeight);
                                   intent.putExtra("outWidth",finalOutWidth);
                                   setResult(10023,intent);
                                   finish();
                               }else {

                                   // On failure the user sees a toast, the progress view is
                                   // hidden, croping is cleared and the range view is enabled
                                   // again so another attempt can be made.
                                   runOnUiThread(new Runnable() {
                                       @Override
                                       public void run() {
                                           Toast.makeText(VideoCropActivity.this,"裁剪视频出错了~",Toast.LENGTH_SHORT).show();
                                           //错误
                                           progressView.setVisibility(View.GONE);
                                           croping = false;
                                           clippingRangeView.setDisable(false);
                                       }
                                   });
                               }
                           }
                       }, new LogCallback() {
                           // Every FFmpeg log line goes to reportProgress along with the clip
                           // duration, so the bar can track the encode position.
                           @Override
                           public void apply(Log log) {
                               // 执行进度监听
                               reportProgress(log.getMessage(), duration);
                           }
                       }, new StatisticsCallback() {
                           @Override
                           public void apply(Statistics statistics) {
                           }
                       }
                );
            }
        }).start();
    }



    //裁剪模式
    private void cropMode() {
        // Crop mode sizes the container from the ratio but lets the preview overflow it along one
        // axis, so the user scrolls to choose the region. Example: a 1080 px display, a 1920x1080
        // source and ratio "1/1" give a 1080x1080 container holding a 1920x1080 preview that
        // scrolls horizontally.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layoutParams.width = displayWidth;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTextureView.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        //设置裁剪比例 或者默认9:16

        if(TextUtils.isEmpty(ratio)){
            ratio="9/16";
        }

        if(ratio.equals("1/1")){
            //屏幕宽带1:1
            layoutParams.height = displayWidth;
        }else if(ratio.equals("3/4")){
            //屏幕宽带3:4
            layoutParams.height = (int)(displayWidth*1.3333334f);
        }else if(ratio.equals("9/16")){
            //屏幕宽带9:16
            layoutParams.height = (int)(displayWidth*1.7777778f);
        }else if(ratio.equals("4/3")){
            //屏幕宽带4:3
            layoutParams.height = (int)(displayWidth*0.75f);
        }else if(ratio.equals("16/9")){
            //屏幕宽带16:9
            layoutParams.height = (int)(displayWidth*0.5625f);
        }else{
            //原比例或者自定义比例模式
            layoutParams.height = (int)(originalHeight/(float)originalWidth*displayWidth);
        }

        // Landscape: the preview takes the container height and its width from the source aspect.
        // Portrait: it spans the display width and takes its height from the source aspect.
        if (videoScale>1){
            horizontalscrollView.setLayoutParams(layoutParams);
            lp.height = layoutParams.height;
            lp.width = (int)(originalWidth/(float)originalHeight*layoutParams.height);
        }else{
            scrollView.setLayoutParams(layoutParams);
            lp.height = (int)(originalHeight/(float)originalWidth*displayWidth);
            lp.width = displayWidth;
        }

        mTextureView.setLayoutParams(lp);
        video_view2.setLayoutParams(lp);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //切回前台，继续播放
        if (!croping){
            mediaPlayer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //切后台
        mediaPlayer.pause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (croping){
            FFmpegKit.cancel();
        }
        // Stop the Runnable
        handler.removeCallbacks(updateProgressRunnable);
        mediaPlayer.pause();
        mediaPlayer.release();
        videoSliceSeekBar.onDestroy();
    }

    @Override
    public void onBackPressed() {
        //不执行任何操作
    }

    /**
     * Only FFmpeg progress lines are used: they must contain "frame=", contain "time=" after the
     * first character and have no "N/A". Progress is time*1000/(total+1000)*100, capped at 100;
     * for example, time=00:00:05.50 with total 10000 gives 5500/11000*100 = 50. The extra 1000
     * also prevents division by zero when total is 0.
     */
    private void reportProgress(String out, long total) {
        if (out.indexOf("frame=")>=0 && out.indexOf("time=")>0 && out.indexOf("N/A")<0){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    double currentTime = convertTimeToSeconds(extractTime(out));
                    int progress = (int) (currentTime * 1000 / (total+1000) * 100);
                    progress=progress>100?100:progress;

                    progressView.setProgress(progress);
                }
            });
        }

    }



    /**
     * Returns the digits, colons and dots that follow the first "time=", or null when there is no
     * match.
     */
    private static String extractTime(String inputString) {
        String regex = "time=([0-9:.]+)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(inputString);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }


    /**
     * Expects exactly hours:minutes:seconds, with fractional seconds allowed; "00:01:02.50" gives
     * 0 + 60 + 2.5 = 62.5.
     */
    private static double convertTimeToSeconds(String timeString) {
        String[] parts = timeString.split(":");
        int hours = Integer.parseInt(parts[0]);
        int minutes = Integer.parseInt(parts[1]);
        double seconds = Double.parseDouble(parts[2]);
        return (hours * 3600) + (minutes * 60) + seconds;
    }

}
