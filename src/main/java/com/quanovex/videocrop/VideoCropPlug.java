package com.quanovex.videocrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.Size;

import com.alibaba.fastjson.JSONObject;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.FFprobeSession;
import com.arthenica.ffmpegkit.FFprobeSessionCompleteCallback;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.LogCallback;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Statistics;
import com.arthenica.ffmpegkit.StatisticsCallback;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoCropPlug extends WXModule {

    /**
     * Request code handed to startActivityForResult; onActivityResult ignores every result that
     * does not carry it.
     */
    private final int CROP_REQUEST_CODE = 10012;//裁剪code
    /**
     * Callback of the most recent openCrop or videoToZip call; the activity result, the FFmpeg
     * completion handlers and reportProgress all answer through it, so a later call redirects any
     * still-pending messages to the new caller.
     */
    private JSCallback _jsCallback;
    /**
     * Taken from the latest openCrop or videoToZip options and read only when a result is
     * delivered, so whichever call stored it last decides whether the output goes to the album.
     */
    private boolean saveToAlbum;
    /**
     * True from just before videoToZip starts FFmpeg until its completion handler runs; while set,
     * videoToZip rejects new work, and cancel() only reaches FFmpegKit while it is set.
     */
    private boolean croping = false;
    /**
     * Keeps deleteCache to one cleanup thread at a time; the worker thread clears it when the loop
     * ends.
     */
    private boolean isdelete = false;
    /**
     * Shared by FFprobe and FFmpeg, so a running raw probe also blocks a raw FFmpeg command and
     * the other way round; a blocked call returns without invoking any callback.
     */
    private boolean executing = false;

    /**
     * Checks the source path, measures the video, works out the output size and passes everything
     * to VideoCropActivity; the caller hears nothing more until onActivityResult answers through
     * the stored _jsCallback. A missing url answers code -1 and a missing file code -2, both with
     * invoke.
     */
    @JSMethod(uiThread = true)
    public void openCrop(JSONObject options, JSCallback jsCallback) {
        _jsCallback = jsCallback;
        String url = options.getString("url");// 视频文件路径
        JSONObject data = new JSONObject();

        if (TextUtils.isEmpty(url)) {
            data.put("code", "-1");
            data.put("msg", "url视频路径不能为空");
            jsCallback.invoke(data);
            return;
        } else {
            url = url.replace("file://", "");
            if (!fileIsExists(url)) {
                data.put("code", "-2");
                data.put("msg", "视频文件不存在");
                jsCallback.invoke(data);
                return;
            }
        }

        String resolution = options.getString("resolution");//输出分辨率 360p 480p 540p 720p 1080p
        if (!TextUtils.isEmpty(resolution)) {
            // Lower-cased so values such as "720P" match the lower-case cases in setResolution.
            resolution = resolution.toLowerCase();
        }

        String resolutionMax = options.getString("resolutionMax");//最大分辨率，不超过原视频宽度时生效
        if (!TextUtils.isEmpty(resolutionMax)) {
            resolutionMax = resolutionMax.toLowerCase();
        }

        String mode = options.getString("mode");//裁剪模式，ratio 为空时固定为 fill
        if (!TextUtils.isEmpty(mode)) {
            mode = mode.toLowerCase();
        }
        String quality = options.getString("quality");// ssd hd sd ld
        if (!TextUtils.isEmpty(quality)) {
            quality = quality.toLowerCase();
        } else {
            // Normalised to an empty string so the activity always gets a non-null quality extra.
            quality = "";
        }
        String ratio = options.getString("ratio");//输出视频的比例 1/1 4/3 16/9 3/4 9/16
        // getIntValue yields 0 for an absent key, so every numeric option here defaults to 0; only
        // mintime is given a replacement below.
        int mintime = options.getIntValue("mintime");//最小时间限制
        int maxtime = options.getIntValue("maxtime");//最大时间限制
        int codecs = options.getIntValue("codecs");//视频编码 1:libx264 2:libx265
        int gop = options.getIntValue("gop");//keyint 关键帧间隔
        int fps = options.getIntValue("fps");//fps 帧率
        int crf = options.getIntValue("crf");//输出视频压缩crf
        String maxTimeTip = options.getString("maxTimeTip");//超出时间提示
        String saveDirectory = options.getString("saveDirectory");//外部保存文件夹路径
        String setCropFrameColor = options.getString("setCropFrameColor");//剪切框颜色
        // getBooleanValue is false when the key is absent, so album saving happens only on
        // request.
        saveToAlbum = options.getBooleanValue("saveToAlbum");//是否保存到相册

        String bitrate = options.getString("bitrate");//比特率

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(url);
        // Metadata comes back as strings and is parsed straight to int.
        int originalHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        int originalWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        try {
            retriever.release();
        } catch (IOException e) {

        }
        // For a 90 or 270 degree rotation tag the stored width and height are swapped, so all
        // later sizing uses the picture as displayed. Example: a 1920x1080 file tagged 90 becomes
        // 1080 wide and 1920 high.
        if ("90".equals(rotation) || "270".equals(rotation)) {
            int height = originalHeight;
            originalHeight = originalWidth;
            originalWidth = height;
        }

        // Null ratio and resolution become empty strings because setResolution switches on them,
        // and a switch on a null String throws.
        if (TextUtils.isEmpty(ratio)) {
            ratio = "";
        }
        if (TextUtils.isEmpty(resolution)) {
            resolution = "";
        }

        // An explicit resolution wins; otherwise resolutionMax applies only when its number does
        // not exceed the source width; otherwise the source size is kept unchanged.
        Size outSize;
        if (!TextUtils.isEmpty(resolution)) {
            outSize = setResolution(resolution, ratio);
            // Height 0 means setResolution had no entry for this ratio, which includes an empty
            // ratio. The height is then derived from the source aspect and rounded up to an even
            // value, as 4:2:0 encoders need. Example: 1920x1080 at 720p gives 1080/1920*720 = 405,
            // which is odd, so 406, for 720x406.
            if (outSize.getHeight() == 0) {
                int outHeight = (int) (originalHeight / (float) originalWidth * outSize.getWidth());
                if (outHeight % 2 != 0) {
                    outHeight = outHeight + 1;
                }
                outSize = new Size(outSize.getWidth(), outHeight);
            }
        } else {
            if (!TextUtils.isEmpty(resolutionMax)) {
                // Drops the p to get the number, so "720p" gives 720. The preset is used only when
                // 720 is no more than the source width, so a 640-wide source keeps its own size
                // instead of being upscaled.
                int outputSize = Integer.parseInt(resolutionMax.replace("p", ""));
                if (outputSize <= originalWidth) {
                    outSize = setResolution(resolutionMax, ratio);
                    if (outSize.getHeight() == 0) {
                        int outHeight = (int) (originalHeight / (float) originalWidth * outSize.getWidth());
                        if (outHeight % 2 != 0) {
                            outHeight = outHeight + 1;
                        }
                        outSize = new Size(outSize.getWidth(), outHeight);
                    }
                } else {
                    outSize = new Size(originalWidth, originalHeight);
                }
            } else {
                outSize = new Size(originalWidth, originalHeight);
            }
        }

        // With no ratio the crop is forced to fill and the mode toggle hidden; with a ratio,
        // showModeButton passes through whatever the caller supplied.
        if (TextUtils.isEmpty(ratio)) {
            options.put("showModeButton", false);
            mode = "fill";
        }
        // A zero, negative or absent minimum falls back to 2000.
        if (mintime <= 0) {
            mintime = 2000;
        }

        // Every computed value travels as an extra; onActivityResult later reads outpath,
        // outHeight, outWidth and duration back from the activity's result intent.
        Intent intent = new Intent(mWXSDKInstance.getContext(), VideoCropActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("originalHeight", originalHeight);
        intent.putExtra("originalWidth", originalWidth);
        intent.putExtra("mintime", mintime);
        intent.putExtra("maxtime", maxtime);
        intent.putExtra("maxTimeTip", maxTimeTip);
        intent.putExtra("framerate", fps);
        intent.putExtra("quality", quality);
        intent.putExtra("showModeButton", options.getBoolean("showModeButton"));
        intent.putExtra("mode", mode);
        intent.putExtra("resolution", resolution);
        intent.putExtra("ratio", ratio);
        intent.putExtra("outHeight", outSize.getHeight());
        intent.putExtra("outWidth", outSize.getWidth());
        intent.putExtra("codecs", codecs);
        intent.putExtra("gop", gop);
        intent.putExtra("crf", crf);
        intent.putExtra("saveDirectory", saveDirectory);
        intent.putExtra("resolutionMax", resolutionMax);
        // A fresh timestamped path is built now, so its cropVideo folder exists before the
        // activity starts.
        intent.putExtra("outVideoPath", getOutVideoPath(saveDirectory));
        intent.putExtra("bitrate", bitrate);
        // A default frame colour is supplied when the caller gives none.
        intent.putExtra("setCropFrameColor", TextUtils.isEmpty(setCropFrameColor) ? "#e63c5b" : setCropFrameColor);
        ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, CROP_REQUEST_CODE);

    }

    /**
     * Acts only on this module's request code together with result code 10023; any other result
     * code produces no callback at all.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CROP_REQUEST_CODE && resultCode == 10023) {
            String outPath = data.getStringExtra("outpath");
            int outHeight = data.getIntExtra("outHeight", 0);
            int outWidth = data.getIntExtra("outWidth", 0);
            long duration = data.getLongExtra("duration", 0);
            // An empty outpath with the accepted result code is reported as a user cancel, code 1.
            if (!TextUtils.isEmpty(outPath)) {
                // The cover path swaps only a trailing mp4 for jpg, so /x/123.mp4 becomes
                // /x/123.jpg.
                String pathImg = outPath.replaceAll("mp4$", "jpg");
                try {
                    // Grabs the sync frame nearest 200 ms as the cover. A null frame or a failed
                    // write leaves no jpg, and the image field is then sent as an empty string.
                    Bitmap bitmap = getVideoFrame(outPath, 200);
                    if (null != bitmap) {
                        File file = new File(pathImg);
                        FileOutputStream out = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        out.close();
                    }

                } catch (IOException e) {

                }
                File file = new File(outPath);
                JSONObject data2 = new JSONObject();
                data2.put("code", 0);
                data2.put("msg", "裁剪视频成功");
                data2.put("image", new File(pathImg).exists() ? pathImg : "");
                data2.put("mp4", outPath);
                data2.put("size", file.length());
                data2.put("height", outHeight);
                data2.put("width", outWidth);
                // Duration arrives in milliseconds and is reported in whole seconds by integer
                // division, so 5999 becomes 5.
                data2.put("duration", duration / 1000);
                _jsCallback.invoke(data2);
                // Album saving runs after the callback has already been invoked.
                if (saveToAlbum) {
                    String path = outPath.replace("file://", "");
                    SaveUtils.saveVideoToAlbum(mWXSDKInstance.getContext(), path);
                }
            } else {
                JSONObject data2 = new JSONObject();
                data2.put("code", 1);
                data2.put("msg", "用户取消操作");
                _jsCallback.invoke(data2);
            }
        }
    }

    /**
     * Returns the sync frame closest to timeMs, or null when the source cannot be read.
     * getFrameAtTime takes microseconds, hence timeMs * 1000. The retriever is released in
     * finally, so it is freed on both paths.
     */
    public static Bitmap getVideoFrame(String videoPath, long timeMs) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            bitmap = retriever.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {

            }
        }
        return bitmap;
    }

    /**
     * FFmpegKit.cancel() without a session id stops every running FFmpeg session, including one
     * started through FFmpeg(); it is only called while a videoToZip run is marked active. The
     * cancelled run then sees return code 255, which its completion handler answers as a cancel.
     */
    @JSMethod(uiThread = false)
    public void cancel() {
        if (croping) {
            FFmpegKit.cancel();
        }
    }

    /**
     * Transcodes without the interactive activity. It uses the same sizing as openCrop, then one
     * of two filter chains and one of several encoder layouts, run on FFmpegKit with progress
     * messages. Only one run at a time: a call while croping answers code -4 and keeps the
     * caller's callback alive.
     */
    @JSMethod(uiThread = false)
    public void videoToZip(JSONObject jsonObject, JSCallback jsCallback) {

        if (croping) {
            JSONObject data2 = new JSONObject();
            data2.put("code", "-4");
            data2.put("msg", "视频正在处理中,请稍等或取消后再操作");
            jsCallback.invokeAndKeepAlive(data2);
            return;
        }

        // Stored only after the busy check, so a rejected call does not take over the running
        // job's callback.
        _jsCallback = jsCallback;
        String url = jsonObject.getString("url");// 视频文件路径

        JSONObject data = new JSONObject();
        if (TextUtils.isEmpty(url)) {
            data.put("code", "-1");
            data.put("msg", "url视频路径不能为空");
            jsCallback.invoke(data);
            return;
        } else {
            url = url.replace("file://", "");
            if (!fileIsExists(url)) {
                data.put("code", "-2");
                data.put("msg", "视频文件不存在");
                jsCallback.invoke(data);
                return;
            }
        }

        String resolution = jsonObject.getString("resolution");//输出分辨率 360p 480p 540p 720p 1080p
        if (!TextUtils.isEmpty(resolution)) {
            resolution = resolution.toLowerCase();
        }

        String resolutionMax = jsonObject.getString("resolutionMax");//最大分辨率，不超过原视频宽度时生效
        if (!TextUtils.isEmpty(resolutionMax)) {
            resolutionMax = resolutionMax.toLowerCase();
        }

        String mode = jsonObject.getString("mode");//scale 按 cropRect 坐标裁剪，其他按比例填充黑边
        if (!TextUtils.isEmpty(mode)) {
            mode = mode.toLowerCase();
        }
        String quality = jsonObject.getString("quality");// ssd hd sd ld
        if (!TextUtils.isEmpty(quality)) {
            quality = quality.toLowerCase();
        } else {
            quality = "";
        }
        String ratio = jsonObject.getString("ratio");//输出视频的比例 1/1 4/3 16/9 3/4 9/16
        // Null becomes empty so the quality switches and setResolution's ratio switch never switch
        // on null.
        if (TextUtils.isEmpty(ratio)) {
            ratio = "";
        }
        if (TextUtils.isEmpty(resolution)) {
            resolution = "";
        }

        // Both are milliseconds, divided by 1000 for -ss and -t. Absent values are 0, which
        // selects the full-length path below.
        int startTime = jsonObject.getIntValue("startTime");//开始时间
        int endTime = jsonObject.getIntValue("endTime");//结束时间
        int codecs = jsonObject.getIntValue("codecs");//视频编码 1:libx264 2:libx265
        int gop = jsonObject.getIntValue("gop");//keyint 关键帧间隔
        int fps = jsonObject.getIntValue("fps");//fps 帧率
        int crf = jsonObject.getIntValue("crf");//输出视频压缩crf
        // Used only in scale mode; when absent, the crop keeps the computed output size at offset
        // 0,0.
        JSONObject cropRect = jsonObject.getJSONObject("cropRect");//剪切坐标
        String saveDirectory = jsonObject.getString("saveDirectory");//外部保存文件夹路径
        saveToAlbum = jsonObject.getBooleanValue("saveToAlbum");//是否保存到相册

        String bitrate = jsonObject.getString("bitrate");//比特率

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(url);
        int originalHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        int originalWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        // Duration in milliseconds; it drives progress and the reported duration unless a time
        // range trims it.
        int duration = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        try {
            retriever.release();
        } catch (IOException e) {

        }
        if ("90".equals(rotation) || "270".equals(rotation)) {
            int height = originalHeight;
            originalHeight = originalWidth;
            originalWidth = height;
        }
        // Aspect of the displayed picture after the rotation swap: above 1 is landscape, below 1
        // portrait, exactly 1 square. The cast to float keeps the fraction, and the value picks
        // which side the scale filter pins.
        float rate = (float) originalWidth / originalHeight;
        Size outSize; //根据传入的视频横竖向的分辨率设置对应的比例输出
        if (!TextUtils.isEmpty(resolution)) {
            outSize = setResolution(resolution, ratio);
            if (outSize.getHeight() == 0) {
                int outHeight = (int) (originalHeight / (float) originalWidth * outSize.getWidth());
                if (outHeight % 2 != 0) {
                    outHeight = outHeight + 1;
                }
                outSize = new Size(outSize.getWidth(), outHeight);
            }
        } else {
            if (!TextUtils.isEmpty(resolutionMax)) {
                int outputSize = Integer.parseInt(resolutionMax.replace("p", ""));
                if (outputSize <= originalWidth) {
                    outSize = setResolution(resolutionMax, ratio);
                    if (outSize.getHeight() == 0) {
                        int outHeight = (int) (originalHeight / (float) originalWidth * outSize.getWidth());
                        if (outHeight % 2 != 0) {
                            outHeight = outHeight + 1;
                        }
                        outSize = new Size(outSize.getWidth(), outHeight);
                    }
                } else {
                    outSize = new Size(originalWidth, originalHeight);
                }
            } else {
                outSize = new Size(originalWidth, originalHeight);
            }
        }

        List<String> arguments = new ArrayList<>();
        String codec = "";
        // Any codecs value other than 1 or 2 leaves codec empty, which selects the h264_mediacodec
        // hardware path.
        if (codecs == 1) {
            codec = "libx264";
        } else if (codecs == 2) {
            codec = "libx265";
        }
        // CRF is emitted only for software encoders without an explicit bitrate. Lower CRF means
        // higher quality, so the presets run from ld 28 (smallest files) to ssd 15 (largest).
        int defaultCrf = 23;
        switch (quality) {
            case "ld":
                defaultCrf = 28;
                break;
            case "sd":
                defaultCrf = 23;
                break;
            case "hd":
                defaultCrf = 18;
                break;
            case "ssd":
                defaultCrf = 15;
                break;
            default:
                defaultCrf = 23;
                break;
        }
        // An explicit crf from 1 to 99 overrides the preset; 0 (absent) or an out-of-range value
        // keeps the preset.
        if (crf > 0 && crf < 100) {
            defaultCrf = crf;
        }

        // Only mode "scale" crops to cropRect; any other or missing mode scales and pads with
        // black bars.
        boolean isScale = false;
        if (!TextUtils.isEmpty(mode) && mode.equals("scale")) {
            isScale = true;
        }
        // Generated once and shared by the argument list and the completion handlers, so the
        // result names the same file FFmpeg wrote.
        String outVideoPath = getOutVideoPath(saveDirectory);
        if (!isScale) {  //按比例缩放后居中填充黑边
            int width = outSize.getWidth();
            int height = outSize.getHeight();

            int scaleWidth;
            int scaleHeight;

            // The long side is pinned to the target, and -1 lets FFmpeg derive the other side
            // keeping the aspect. pad then centres the picture on a black width x height canvas.
            // Example: 1920x1080 into 720x406 gives scale=720:-1, about 720x405, and pad fills out
            // to 720x406.
            if (rate > 1) { //横屏视频
                scaleWidth = width;
                scaleHeight = -1;
            } else if (rate < 1) { //竖屏视频
                scaleWidth = -1;
                scaleHeight = height;
            } else {
                scaleWidth = width;
                scaleHeight = height;
            }
            String filter = String.format("scale=%d:%d, pad=%d:%d:(ow-iw)/2:(oh-ih)/2:black", scaleWidth, scaleHeight, width, height);
            // A negative start or a zero or missing end means no trimming: the whole file is
            // encoded and duration stays the source length.
            if (startTime < 0 || endTime <= 0) {

                // With no codec the hardware h264_mediacodec encoder is used, steered by bitrate
                // rather than CRF. The bitrate falls back to a quality preset.
                if (TextUtils.isEmpty(codec)) {
                    if (TextUtils.isEmpty(bitrate)) {
                        // There is no default case, so an unknown or empty quality leaves bitrate
                        // null, and addBitrate then adds no -b:v.
                        switch (quality) {
                            case "sd":
                                bitrate = "2500k";
                                break;
                            case "ld":
                                bitrate = "1200k";
                                break;
                            case "hd":
                                bitrate = "4000k";
                                break;
                            case "ssd":
                                bitrate = "8000k";
                                break;
                        }
                    }
                    Collections.addAll(arguments, "-i", url, "-vf", filter,
                            "-r", String.valueOf(fps), "-g", String.valueOf(gop), "-c:v", "h264_mediacodec");
                    addBitrate(arguments, bitrate);
                    Collections.addAll(arguments, "-c:a", "copy", "-y", outVideoPath);
                } else if (TextUtils.isEmpty(bitrate)) {
                    // HEVC output is tagged hvc1, the MP4 sample entry Apple players expect for
                    // H.265.
                    if (codec.equals("libx265")) {
                        //添加-tag:v hvc1 转码
                        Collections.addAll(arguments, "-i", url, "-vf", filter,
                                "-r", String.valueOf(fps), "-g", String.valueOf(gop), "-c:v", codec,
                                "-crf", String.valueOf(defaultCrf), "-tag:v", "hvc1", "-c:a", "copy", "-y", outVideoPath);
                    } else {
                        Collections.addAll(arguments, "-i", url, "-vf", filter,
                                "-r", String.valueOf(fps), "-g", String.valueOf(gop), "-c:v", codec,
                                "-crf", String.valueOf(defaultCrf), "-c:a", "copy", "-y", outVideoPath);
                    }
                } else {
                    // With an explicit bitrate, -b:v takes the place of -crf.
                    if (codec.equals("libx265")) {
                        //添加-tag:v hvc1 转码
                        Collections.addAll(arguments, "-i", url, "-vf", filter,
                                "-r", String.valueOf(fps), "-g", String.valueOf(gop), "-c:v", codec,
                                "-b:v", bitrate, "-tag:v", "hvc1", "-c:a", "copy", "-y", outVideoPath);
                    } else {
                        Collections.addAll(arguments, "-i", url, "-vf", filter,
                                "-r", String.valueOf(fps), "-g", String.valueOf(gop), "-c:v", codec,
                                "-b:v", bitrate, "-c:a", "copy", "-y", outVideoPath);
                    }
                }

            } else {//裁剪时间段

                if (TextUtils.isEmpty(codec)) {
                    if (TextUtils.isEmpty(bitrate)) {
                        switch (quality) {
                            case "sd":
                                bitrate = "2500k";
                                break;
                            case "ld":
                                bitrate = "1200k";
                                break;
                            case "hd":
                                bitrate = "4000k";
                                break;
                            case "ssd":
                                bitrate = "8000k";
                                break;
                        }
                    }
                    // Trim length in milliseconds; -ss and -t take seconds, so 1500 is written as
                    // "1.500000". Because -ss follows -i, FFmpeg decodes from the start and
                    // discards frames up to the start point, which gives a frame-accurate cut at
                    // the cost of decoding the skipped part.
                    int time = endTime - startTime;
                    // 精确到毫秒
                    Collections.addAll(arguments, "-i", url,
                            "-ss", String.format("%f", startTime / 1000f), "-t", String.format("%f", time / 1000f),
                            "-vf", filter, "-r", String.valueOf(fps), "-g", String.valueOf(gop), "-c:v", "h264_mediacodec");
                    addBitrate(arguments, bitrate);
                    Collections.addAll(arguments, "-c:a", "copy", "-y", outVideoPath);

                } else if (TextUtils.isEmpty(bitrate)) {
                    if (codec.equals("libx265")) {
                        //添加-tag:v hvc1 转码
                        Collections.addAll(arguments, "-i", url,
                                "-ss", String.format("%f", startTime / 1000f), "-t", String.format("%f", (endTime - startTime) / 1000f),
                                "-vf", filter, "-r", String.valueOf(fps), "-g", String.valueOf(gop), "-c:v", codec,
                                "-crf", String.valueOf(defaultCrf), "-tag:v", "hvc1", "-c:a", "copy", "-y", outVideoPath);
                    } else {
                        // 精确到毫秒
                        Collections.addAll(arguments, "-i", url,
                                "-ss", String.format("%f", startTime / 1000f), "-t", String.format("%f", (endTime - startTime) / 1000f),
                                "-vf", filter, "-r", String.valueOf(fps), "-g", String.valueOf(gop), "-c:v", codec,
                                "-crf", String.valueOf(defaultCrf), "-c:a", "copy", "-y", outVideoPath);
                    }

                } else {
                    if (codec.equals("libx265")) {
                        //添加-tag:v hvc1 转码
                        Collections.addAll(arguments, "-i", url,
                                "-ss", String.format("%f", startTime / 1000f), "-t", String.format("%f", (endTime - startTime) / 1000f),
                                "-vf", filter, "-r", String.valueOf(fps), "-g", String.valueOf(gop), "-c:v", codec,
                                "-b:v", bitrate, "-tag:v", "hvc1", "-c:a", "copy", "-y", outVideoPath);
                    } else {
                        // 精确到毫秒
                        Collections.addAll(arguments, "-i", url,
                                "-ss", String.format("%f", startTime / 1000f), "-t", String.format("%f", (endTime - startTime) / 1000f),
                                "-vf", filter, "-r", String.valueOf(fps), "-g", String.valueOf(gop), "-c:v", codec,
                                "-b:v", bitrate, "-c:a", "copy", "-y", outVideoPath);
                    }

                }
                // Progress and the reported duration then use the trimmed length instead of the
                // source length.
                duration = endTime - startTime;
            }


        } else { //传入cropRect 根据坐标裁剪
            // Scale mode pins the short side, the opposite of the pad path, so the scaled picture
            // covers the target box. crop then cuts width x height at offsetX, offsetY from that
            // scaled frame. Example: 1920x1080 into 720x406 gives scale=-1:406, about 722x406, and
            // cropRect must be given in that scaled space.
            int width = outSize.getWidth();
            int height = outSize.getHeight();
            int scaleWidth;
            int scaleHeight;
            if (rate > 1) { //横屏视频
                scaleHeight = height;
                scaleWidth = -1;
            } else if (rate < 1) { //竖屏视频
                scaleWidth = width;
                scaleHeight = -1;
            } else {
                scaleWidth = width;
                scaleHeight = height;
            }
            //根据坐标计算裁剪值 宽高 坐标
            int offsetX = 0;
            int offsetY = 0;
            // getInteger returns an Integer that is unboxed into an int, so all four keys must be
            // present whenever cropRect is given.
            if (cropRect != null) {
                offsetX = cropRect.getInteger("offsetX");
                offsetY = cropRect.getInteger("offsetY");
                width = cropRect.getInteger("width");
                height = cropRect.getInteger("height");
            }

            // Computed before the branch, but only the trimming path uses it.
            int time = endTime - startTime;
            String filter = String.format("scale=%d:%d,crop=%d:%d:%d:%d", scaleWidth, scaleHeight, width, height, offsetX, offsetY);
            if (startTime < 0 || endTime <= 0) {

                if (TextUtils.isEmpty(codec)) {
                    if (TextUtils.isEmpty(bitrate)) {
                        switch (quality) {
                            case "sd":
                                bitrate = "2500k";
                                break;
                            case "ld":
                                bitrate = "1200k";
                                break;
                            case "hd":
                                bitrate = "4000k";
                                break;
                            case "ssd":
                                bitrate = "8000k";
                                break;
                        }
                    }
                    Collections.addAll(arguments, "-i", url, "-vf", filter,
                            "-r", String.valueOf(fps), "-g", String.valueOf(gop), "-c:v", "h264_mediacodec");
                    addBitrate(arguments, bitrate);
                    Collections.addAll(arguments, "-c:a", "copy", "-y", outVideoPath);

                } else if (TextUtils.isEmpty(bitrate)) {
                    if (codec.equals("libx265")) {
                        //添加-tag:v hvc1 转码
                        Collections.addAll(arguments, "-i", url, "-vf", filter,
                                "-r", String.valueOf(fps), "-g", String.valueOf(gop), "-c:v", codec,
                                "-crf", String.valueOf(defaultCrf), "-tag:v", "hvc1", "-c:a", "copy", "-y", outVideoPath);
                    } else {
                        Collections.addAll(arguments, "-i", url, "-vf", filter,
                                "-r", String.valueOf(fps), "-g", String.valueOf(gop), "-c:v", codec,
                                "-crf", String.valueOf(defaultCrf), "-c:a", "copy", "-y", outVideoPath);
                    }

                } else {
                    if (codec.equals("libx265")) {
                        //添加-tag:v hvc1 转码
                        Collections.addAll(arguments, "-i", url, "-vf", filter,
                                "-r", String.valueOf(fps), "-g", String.valueOf(gop), "-c:v", codec,
                                "-b:v", bitrate, "-tag:v", "hvc1", "-c:a", "copy", "-y", outVideoPath);
                    } else {
                        Collections.addAll(arguments, "-i", url, "-vf", filter,
                                "-r", String.valueOf(fps), "-g", String.valueOf(gop), "-c:v", codec,
                                "-b:v", bitrate, "-c:a", "copy", "-y", outVideoPath);
                    }
                }
            } else {//裁剪时间段


                if (TextUtils.isEmpty(codec)) {
                    if (TextUtils.isEmpty(bitrate)) {
                        switch (quality) {
                            case "sd":
                                bitrate = "2500k";
                                break;
                            case "ld":
                                bitrate = "1200k";
                                break;
                            case "hd":
                                bitrate = "4000k";
                                break;
                            case "ssd":
                                bitrate = "8000k";
                                break;
                        }
                    }
                    Collections.addAll(arguments, "-i", url,
                            "-ss", String.format("%f", startTime / 1000f), "-t", String.format("%f", time / 1000f),
                            "-vf", filter, "-r", String.valueOf(fps), "-g", String.valueOf(gop), "-c:v", "h264_mediacodec");
                    addBitrate(arguments, bitrate);
                    Collections.addAll(arguments, "-c:a", "copy", "-y", outVideoPath);

                } else if (TextUtils.isEmpty(bitrate)) {
                    if (codec.equals("libx265")) {
                        //添加-tag:v hvc1 转码
                        Collections.addAll(arguments, "-i", url,
                                "-ss", String.format("%f", startTime / 1000f), "-t", String.format("%f", time / 1000f),
                                "-vf", filter, "-r", String.valueOf(fps), "-g", String.valueOf(gop), "-c:v", codec,
                                "-crf", String.valueOf(defaultCrf), "-tag:v", "hvc1", "-c:a", "copy", "-y", outVideoPath);
                    } else {
                        Collections.addAll(arguments, "-i", url,
                                "-ss", String.format("%f", startTime / 1000f), "-t", String.format("%f", time / 1000f),
                                "-vf", filter, "-r", String.valueOf(fps), "-g", String.valueOf(gop), "-c:v", codec,
                                "-crf", String.valueOf(defaultCrf), "-c:a", "copy", "-y", outVideoPath);
                    }

                } else {
                    if (codec.equals("libx265")) {
                        //添加-tag:v hvc1 转码
                        Collections.addAll(arguments, "-i", url,
                                "-ss", String.format("%f", startTime / 1000f), "-t", String.format("%f", time / 1000f),
                                "-vf", filter, "-r", String.valueOf(fps), "-g", String.valueOf(gop), "-c:v", codec,
                                "-b:v", bitrate, "-tag:v", "hvc1", "-c:a", "copy", "-y", outVideoPath);
                    } else {
                        Collections.addAll(arguments, "-i", url,
                                "-ss", String.format("%f", startTime / 1000f), "-t", String.format("%f", time / 1000f),
                                "-vf", filter, "-r", String.valueOf(fps), "-g", String.valueOf(gop), "-c:v", codec,
                                "-b:v", bitrate, "-c:a", "copy", "-y", outVideoPath);
                    }
                }

                // As in the pad path, the trimmed length replaces the source length for progress
                // and the result.
                duration = time;
            }
        }


        // Set before the thread starts, so a videoToZip call arriving meanwhile is already
        // rejected.
        croping = true;
        // Copied into effectively final locals so the anonymous callbacks can capture them.
        String[] finalArguments = arguments.toArray(new String[0]);
        int durationTime = duration;
        // A new thread passes the arguments to FFmpegKit's asynchronous runner; the callbacks
        // below run on FFmpegKit's threads, not the calling one.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FFmpegKit.executeWithArgumentsAsync(finalArguments, new FFmpegSessionCompleteCallback() {
                    @Override
                    public void apply(FFmpegSession session) {
                        // On success a final 100% progress is sent with keepalive, and
                        // sendResultWithCover then delivers the closing result once cover
                        // extraction ends.
                        if (session.getReturnCode().getValue() == ReturnCode.SUCCESS) {

                            JSONObject data2 = new JSONObject();
                            data2.put("code", 1);
                            data2.put("progress", 100);
                            data2.put("msg", "视频处理进度百分比");
                            _jsCallback.invokeAndKeepAlive(data2);

                            sendResultWithCover(outVideoPath, durationTime);

                        } else if (session.getReturnCode().getValue() == 255) {
                            JSONObject data2 = new JSONObject();
                            data2.put("code", 2);
                            data2.put("msg", "取消成功");
                            if (_jsCallback != null) {
                                _jsCallback.invokeAndKeepAlive(data2);
                            }
                        } else {
                            JSONObject data2 = new JSONObject();
                            data2.put("code", -3);
                            data2.put("errorCode", session.getReturnCode().getValue());
                            data2.put("msg", "视频处理错误");
                            if (_jsCallback != null) {
                                _jsCallback.invokeAndKeepAlive(data2);
                            }
                        }
                        // Cleared once this handler has sent its messages; on success the cover
                        // extraction started by sendResultWithCover is still running at this
                        // point.
                        croping = false;
                    }
                }, new LogCallback() {
                    @Override
                    public void apply(Log log) {
                        // Each FFmpeg log line is passed on; reportProgress picks out the status
                        // lines and ignores the rest.
                        reportProgress(log.getMessage(), durationTime);
                    }
                }, new StatisticsCallback() {
                    @Override
                    public void apply(Statistics statistics) {
                    }
                });
            }
        }).start();
    }

    /**
     * Appends -b:v only for a non-empty value, so the hardware path runs without a bitrate flag
     * when neither a bitrate nor a known quality was given.
     */
    private static void addBitrate(List<String> arguments, String bitrate) {
        if (!TextUtils.isEmpty(bitrate)) {
            arguments.add("-b:v");
            arguments.add(bitrate);
        }
    }

    /**
     * Runs a second FFmpeg session that writes one frame, 0.2 s into the output, as a jpg beside
     * it. It then closes the exchange with invoke. The result goes out whether or not the cover
     * succeeded, with image empty on failure, and unlike the openCrop result it carries no width
     * or height.
     */
    private void sendResultWithCover(String outVideoPath, int duration) {
        String pathImg = outVideoPath.replaceAll("mp4$", "jpg");
        FFmpegKit.executeWithArgumentsAsync(new String[]{"-i", outVideoPath, "-ss", "0.2", "-vframes", "1", "-y", pathImg}, new FFmpegSessionCompleteCallback() {
            @Override
            public void apply(FFmpegSession session) {
                File file = new File(outVideoPath);
                JSONObject data2 = new JSONObject();
                data2.put("code", 0);
                data2.put("msg", "视频处理完成");
                data2.put("image", session.getReturnCode().getValue() == ReturnCode.SUCCESS ? pathImg : "");
                data2.put("mp4", outVideoPath);
                // Size in bytes of the written output.
                data2.put("size", file.length());
                // duration is in milliseconds, reported in whole seconds by integer division.
                data2.put("duration", duration / 1000);
                _jsCallback.invoke(data2);
                if (saveToAlbum) {
                    String path = outVideoPath.replace("file://", "");
                    SaveUtils.saveVideoToAlbum(mWXSDKInstance.getContext(), path);
                }
            }
        });
    }

    /**
     * 根据命令行返回的数据获取视频处理进度并回调
     *
     * @param data 命令行返回
     * @param videoTime 视频时长(毫秒)
     */
    private void reportProgress(String data, long videoTime) {
        // Only status lines with frame=, a time= after the start and no N/A are used. Example:
        // time=00:00:05.00 against a videoTime of 10000 gives 5 / 10 * 100 = 50.
        if (data.indexOf("frame=") >= 0 && data.indexOf("time=") > 0 && data.indexOf("N/A") < 0) {
            JSONObject data2;
            double seconds;
            int percentage;

            String timepiece = extractTime(data);
            seconds = convertTimeToSeconds(timepiece);
            double totalTime = videoTime * 1.0 / 1000;
            percentage = (int) (seconds / totalTime * 100);
            // Capped at 100 so an encoded time past the expected length never reports more.
            if (percentage > 100) {
                percentage = 100;
            }

            data2 = new JSONObject();
            data2.put("code", 1);
            data2.put("progress", percentage);
            data2.put("msg", "视频处理进度百分比");
            // Checked because the handler may fire after the callback field has been replaced.
            if (_jsCallback != null) {
                _jsCallback.invokeAndKeepAlive(data2);
            }
        }
    }

    /**
     * Captures the digits, colons and dots after the first time=, so "frame=30 ...
     * time=00:00:01.20 bitrate=..." gives "00:00:01.20"; returns null when there is no match.
     */
    private static String extractTime(String input) {
        String timeRegex = "time=([0-9:.]+)";
        Pattern pattern = Pattern.compile(timeRegex);
        Matcher matcher = pattern.matcher(input);

        if (matcher.find()) {
            // 返回捕获的时间字符串
            return matcher.group(1);
        } else {
            return null;
        }
    }

    /**
     * Expects three colon-separated parts with an optional fraction on the seconds. Example:
     * "01:02:03.50" gives 3600 + 120 + 3.5 = 3723.5.
     */
    private static double convertTimeToSeconds(String time) {
        // 将时间分割为小时、分钟和秒
        String[] hms = time.split(":");
        int hours = Integer.parseInt(hms[0]);
        int minutes = Integer.parseInt(hms[1]);
        double seconds = Double.parseDouble(hms[2]);

        // 计算总秒数
        return hours * 3600 + minutes * 60 + seconds;
    }

    /**
     * Returns <dir>/cropVideo/<current millis>.mp4 and creates missing folders one level at a time
     * with mkdir, so the parent of saveDirectory must already exist. Example: "/sdcard/out/" loses
     * its trailing slash and becomes "/sdcard/out/cropVideo/<millis>.mp4".
     */
    private String getOutVideoPath(String saveDirectory) {
        String dstDir = "";
        if (TextUtils.isEmpty(saveDirectory)) {
            // The default location is the app's external cache, the same folder deleteCache
            // empties.
            dstDir = mWXSDKInstance.getContext().getExternalCacheDir().getAbsolutePath() + "/cropVideo/";
            File dst = new File(dstDir);
            if (!dst.exists()) {
                dst.mkdir();
            }
        } else {
            // A single trailing slash is dropped so the "/cropVideo/" join does not produce a
            // double slash.
            if (saveDirectory.lastIndexOf("/") == saveDirectory.length() - 1) {
                saveDirectory = saveDirectory.substring(0, saveDirectory.lastIndexOf("/"));
            }

            File dst2 = new File(saveDirectory);
            if (!dst2.exists()) {
                dst2.mkdir();
            }
            dstDir = saveDirectory + "/cropVideo/";

            File dst = new File(dstDir);
            if (!dst.exists()) {
                dst.mkdir();
            }
        }
        // The .mp4 ending is what onActivityResult and sendResultWithCover rewrite to jpg for the
        // cover.
        return dstDir + System.currentTimeMillis() + ".mp4";
    }

    /**
     * Any exception while checking is reported as a missing file.
     */
    public boolean fileIsExists(String strFile) {
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Maps a preset and a width/height ratio string to a fixed size. The width equals the preset
     * number and the height follows the ratio, so 720p with 9/16 gives 720x1280 and with 4/3 gives
     * 720x540. An unlisted ratio, including an empty one, leaves height 0, which callers replace
     * with a source-aspect height.
     */
    private Size setResolution(String resolution, String ratio) {
        int width = 0;
        int height = 0;
        // An empty resolution gives 0x0.
        if (TextUtils.isEmpty(resolution)) {
            return new Size(width, height);
        }
        switch (resolution) {
            case "360p":
                width = 360;
                switch (ratio) {
                    case "4/3":
                        height = 270;
                        break;
                    case "16/9":
                        height = 204;
                        break;
                    case "1/1":
                        height = 360;
                        break;
                    case "3/4":
                        height = 480;
                        break;
                    case "9/16":
                        height = 640;
                        break;
                }
                break;
            case "480p":
                width = 480;
                switch (ratio) {
                    case "4/3":
                        height = 360;
                        break;
                    case "16/9":
                        height = 270;
                        break;
                    case "1/1":
                        height = 480;
                        break;
                    case "3/4":
                        height = 640;
                        break;
                    case "9/16":
                        height = 854;
                        break;
                }
                break;
            case "540p":
                width = 540;
                switch (ratio) {
                    case "4/3":
                        height = 406;
                        break;
                    case "16/9":
                        height = 304;
                        break;
                    case "1/1":
                        height = 540;
                        break;
                    case "3/4":
                        height = 720;
                        break;
                    case "9/16":
                        height = 960;
                        break;
                }
                break;
            case "720p":
                width = 720;
                switch (ratio) {
                    case "4/3":
                        height = 540;
                        break;
                    case "16/9":
                        height = 406;
                        break;
                    case "1/1":
                        height = 720;
                        break;
                    case "3/4":
                        height = 960;
                        break;
                    case "9/16":
                        height = 1280;
                        break;
                }
                break;
            case "1080p":
                width = 1080;
                switch (ratio) {
                    case "4/3":
                        height = 810;
                        break;
                    case "16/9":
                        height = 608;
                        break;
                    case "1/1":
                        height = 1080;
                        break;
                    case "3/4":
                        height = 1440;
                        break;
                    case "9/16":
                        height = 1920;
                        break;
                }
                break;
        }
        return new Size(width, height);
    }

    /**
     * Deletes only plain files directly inside the default external-cache cropVideo folder;
     * subfolders and outputs under a custom saveDirectory are left. It returns at once, and a call
     * during a running cleanup is ignored.
     */
    @JSMethod(uiThread = false)
    public void deleteCache() {
        if (isdelete) {
            return;
        }
        isdelete = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = mWXSDKInstance.getContext().getExternalCacheDir().getAbsolutePath() + "/cropVideo/";
                File root = new File(path);
                if (root.isDirectory()) {
                    File[] files = root.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].isFile()) {
                            files[i].delete();
                        }
                    }
                }
                // Reset only after the loop, so cleanups never overlap.
                isdelete = false;
            }
        }).start();
    }

    /**
     * Reports the displayed width and height (swapped for 90/270 rotation), the duration in
     * milliseconds, a clock string and a readable file size. Only a missing file is answered as an
     * error, code -2, and the url key must be present.
     */
    @JSMethod(uiThread = false)
    public void getVideoInfo(JSONObject jsonObject, JSCallback jsonCallback) {
        String url = jsonObject.getString("url");
        url = url.replace("file://", "");
        if (!fileIsExists(url)) {
            JSONObject data = new JSONObject();
            data.put("code", "-2");
            data.put("msg", "视频文件不存在");
            jsonCallback.invoke(data);
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(url);
        int originalHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        int originalWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int duration = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        try {
            retriever.release();
        } catch (IOException e) {

        }
        if ("90".equals(rotation) || "270".equals(rotation)) {
            int height = originalHeight;
            originalHeight = originalWidth;
            originalWidth = height;
        }
        String fileSize = getFileSize(url);
        JSONObject data = new JSONObject();
        data.put("height", originalHeight);
        data.put("width", originalWidth);
        data.put("duration", duration);
        data.put("formatDuration", formatDuration(duration));
        data.put("fileSize", fileSize);
        jsonCallback.invoke(data);
    }

    /**
     * Truncates to whole seconds and drops the hour field when it is zero. Example: 3725000 ms
     * gives 3725 s, which is 1 h 2 min 5 s, "01:02:05"; 65000 ms gives "01:05".
     */
    private String formatDuration(long durationInMilliseconds) {
        long durationInSeconds = durationInMilliseconds / 1000;
        long hours = durationInSeconds / 3600;
        long minutes = (durationInSeconds % 3600) / 60;
        long seconds = durationInSeconds % 60;

        if (hours > 0) {
            // 如果视频时长包含小时数，按照 HH:mm:ss 的格式显示
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            // 如果视频时长只包含分钟和秒，按照 mm:ss 的格式显示
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    /**
     * Picks the largest unit of at least 1, with steps of 1024 and up to two decimals. Example:
     * 1536 bytes gives "1.5 KB", 1048576 gives "1 MB", 500 gives "500 B". A missing file, an empty
     * file or any error gives "0 B".
     */
    private String getFileSize(String filePath) {
        try {
            File file = new File(filePath);
            if (file.exists()) {
                long fileSizeInBytes = file.length();

                if (fileSizeInBytes > 0) {
                    DecimalFormat decimalFormat = new DecimalFormat("#.##");
                    double fileSizeInKB = (double) fileSizeInBytes / 1024;
                    double fileSizeInMB = fileSizeInKB / 1024;
                    double fileSizeInGB = fileSizeInMB / 1024;

                    if (fileSizeInGB >= 1) {
                        return decimalFormat.format(fileSizeInGB) + " GB";
                    } else if (fileSizeInMB >= 1) {
                        return decimalFormat.format(fileSizeInMB) + " MB";
                    } else if (fileSizeInKB >= 1) {
                        return decimalFormat.format(fileSizeInKB) + " KB";
                    } else {
                        return fileSizeInBytes + " B";
                    }
                } else {
                    return "0 B";
                }
            } else {
                return "0 B";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "0 B";
        }
    }

    /**
     * Runs a free-form ffprobe command string. Every log line goes to the callback, then a
     * plain-text OK or ERROR string, all through invokeAndKeepAlive on the same callback.
     */
    @JSMethod(uiThread = false)
    public void FFprobe(JSONObject info, JSCallback jsCallback) {
        String command = info.getString("command");
        if (TextUtils.isEmpty(command)) {
            jsCallback.invokeAndKeepAlive("FFprobe 命令不能为空，请填写FFprobe 相关执行命令");
            return;
        }
        // Strips a leading ffprobe after optional whitespace, then a leading FFprobe, so "ffprobe
        // -i a.mp4" becomes "-i a.mp4"; other casings are passed through unchanged.
        command = command.replaceFirst("^\\s*ffprobe", "").trim();
        command = command.replaceFirst("^FFprobe", "").trim();
        // The empty-command check answers first; after that, a call while either raw command runs
        // returns silently.
        if (executing) {
            return;
        }
        executing = true;

        String finalCommand = command;
        new Thread(new Runnable() {
            @Override
            public void run() {
                FFprobeKit.executeAsync(finalCommand, new FFprobeSessionCompleteCallback() {
                    @Override
                    public void apply(FFprobeSession ffprobeSession) {
                        if (ffprobeSession.getReturnCode().getValue() == ReturnCode.SUCCESS) {
                            jsCallback.invokeAndKeepAlive("执行完成:OK");
                        } else {
                            jsCallback.invokeAndKeepAlive("执行错误:ERROR");
                        }
                        executing = false;
                    }
                }, new LogCallback() {
                    @Override
                    public void apply(Log log) {
                        jsCallback.invokeAndKeepAlive(log.getMessage());
                    }
                });
            }
        }).start();
    }

    /**
     * Runs a free-form FFmpeg command. Log lines go to onMessage, and the final status goes to
     * jsCallback as code 0 for success, 1 for return code 255 (cancel) and -1 for any other
     * failure. Unlike FFprobe, FFmpegKit's async call is made directly on the calling thread.
     */
    @JSMethod(uiThread = false)
    public void FFmpeg(JSONObject info, JSCallback onMessage, JSCallback jsCallback) {
        String command = info.getString("command");
        if (TextUtils.isEmpty(command)) {
            onMessage.invokeAndKeepAlive("FFmpeg 命令不能为空，请填写FFmpeg 相关执行命令");
            return;
        }
        // Strips a leading FFmpeg after optional whitespace, then a leading ffmpeg, so either
        // prefix may be supplied.
        command = command.replaceFirst("^\\s*FFmpeg", "").trim();
        command = command.replaceFirst("^ffmpeg", "").trim();
        if (executing) {
            return;
        }
        executing = true;

        FFmpegKit.executeAsync(command, new FFmpegSessionCompleteCallback() {
                    @Override
                    public void apply(FFmpegSession ffmpegSession) {

                        if (ffmpegSession.getReturnCode().getValue() == ReturnCode.SUCCESS) {
                            JSONObject data2 = new JSONObject();
                            data2.put("code", 0);
                            data2.put("msg", "任务执行完成");
                            jsCallback.invokeAndKeepAlive(data2);
                        } else if (ffmpegSession.getReturnCode().getValue() == 255) {
                            JSONObject data2 = new JSONObject();
                            data2.put("code", 1);
                            data2.put("msg", "任务取消");
                            jsCallback.invokeAndKeepAlive(data2);
                        } else {
                            JSONObject data2 = new JSONObject();
                            data2.put("code", -1);
                            data2.put("msg", "任务出错");
                            jsCallback.invokeAndKeepAlive(data2);
                        }
                        // Cleared in the completion handler, so ffmpegCancel or a finished run
                        // re-enables both raw command methods.
                        executing = false;
                    }
                },
                new LogCallback() {
                    @Override
                    public void apply(Log log) {
                        onMessage.invokeAndKeepAlive(log.getMessage());
                    }
                }, new StatisticsCallback() {
                    @Override
                    public void apply(Statistics statistics) {
                    }
                });
    }

    /**
     * Clears executing at once and cancels every running FFmpeg session, which also stops a
     * videoToZip transcode; that run's own completion handler then reports the cancel through
     * _jsCallback.
     */
    @JSMethod(uiThread = false)
    public void ffmpegCancel() {
        executing = false;
        FFmpegKit.cancel();
    }

}
