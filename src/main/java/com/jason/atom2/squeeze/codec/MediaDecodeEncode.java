package com.jason.atom2.squeeze.codec;

import android.media.MediaFormat;
import android.util.Log;

import com.jason.atom2.filter.Rotation;
import com.jason.atom2.squeeze.Code;
import com.jason.common.model.atom2.Atom2AlbumItem;

import java.util.ArrayList;

/**
 * Squeezes one clip: its video is decoded into an EglCodecOutputSurface, drawn into the input
 * Surface of a smaller H.264 encoder, and muxed with the source's audio, which is copied as it is.
 * The output sits beside the source with "-squeeze" inserted at the first '-' of the file name.
 */
public class MediaDecodeEncode extends DecodeEncodeCore {

    private static final String TAG = "MediaDecodeEncode";
    private static final int DEFAULT_FRAME_RATE = 30;
    private static final int I_FRAME_INTERVAL = 1;
    /**
     * Audio reads in a row that bring no new sample before the audio track counts as ended.
     */
    private static final int MAX_AUDIO_STALL = 100;

    private final String outputPath;
    private final EncodeConfig encodeConfig;
    private final MediaDecoder mediaDecoder;
    private final Rotation rotation;
    private MediaEncoder mediaEncoder;
    private EglCodecOutputSurface codecSurface;
    private MediaEncoder.EncoderListner encoderListner;
    private Thread decodeThread;

    private volatile boolean isVideoEnd;
    private volatile boolean isAudioEnd;
    private long videoTimeUs;
    private long audioTimeUs;
    private Exception frameError;

    public MediaDecodeEncode(Atom2AlbumItem albumItem) throws Exception {
        super(albumItem);
        String srcPath = albumItem.getFilePath();
        outputPath = createOutputPath(srcPath);

        mediaDecoder = new MediaDecoder(srcPath);
        decoderList = new ArrayList<>();
        decoderList.add(mediaDecoder);
        currentDecoderIndex = 0;
        getTotalMs();

        VideoDecodeCore videoCore = mediaDecoder.videoCore;
        int degrees = videoCore.getRotation();
        rotation = toRotation(degrees);
        // The frame is drawn upright, so a portrait source swaps width and height.
        int width = videoCore.getWidth();
        int height = videoCore.getHeight();
        if (degrees == 90 || degrees == 270) {
            width = videoCore.getHeight();
            height = videoCore.getWidth();
        }
        int frameRate = videoCore.getFrameRate() > 0 ? videoCore.getFrameRate() : DEFAULT_FRAME_RATE;
        // One bit per pixel per second, as CodeEncoderUtils uses for 1080p; never above the source.
        int bitRate = width * height;
        if (videoCore.getBitRate() > 0 && videoCore.getBitRate() < bitRate) {
            bitRate = videoCore.getBitRate();
        }

        int audioChannel = 0;
        int audioSampleRate = 0;
        int audioBitRate = 0;
        AudioDecodeCore audioCore = mediaDecoder.audioCore;
        if (audioCore != null) {
            MediaFormat audioFormat = audioCore.getAudioFormat();
            audioSampleRate = audioCore.getSampleRate();
            if (audioFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                audioChannel = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }
            if (audioFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
                audioBitRate = audioFormat.getInteger(MediaFormat.KEY_BIT_RATE);
            }
        }
        encodeConfig = new EncodeConfig(outputPath, width, height, I_FRAME_INTERVAL, frameRate, bitRate,
                audioChannel, audioSampleRate, audioBitRate);
        Log.d(TAG, "MediaDecodeEncode: " + srcPath + " -> " + outputPath + " , totalMs = " + totalMs
                + " , " + width + "x" + height + " , bitRate = " + bitRate);
    }

    /**
     * Same name rule as SqueezeUtils: "/dir/VID-123.mp4" gives "/dir/VID-squeeze-123.mp4".
     */
    private static String createOutputPath(String srcPath) {
        String directory = srcPath.substring(0, srcPath.lastIndexOf("/"));
        String name = srcPath.substring(srcPath.lastIndexOf("/"));
        int splitIndex = name.indexOf("-") < 0 ? name.lastIndexOf(".") : name.indexOf("-");
        return directory + name.substring(0, splitIndex) + Code.SQUEEZE + name.substring(splitIndex);
    }

    private static Rotation toRotation(int degrees) {
        switch (degrees) {
            case 90:
                return Rotation.ROTATION_90;
            case 180:
                return Rotation.ROTATION_180;
            case 270:
                return Rotation.ROTATION_270;
            default:
                return Rotation.NORMAL;
        }
    }

    public void setEncoderListner(MediaEncoder.EncoderListner encoderListner) {
        this.encoderListner = encoderListner;
    }

    /**
     * Runs the whole squeeze on its own thread; the listener hears of each written frame and of
     * the end (completed or error). A second call does nothing.
     */
    public void startDecode() {
        if (decodeThread != null) {
            return;
        }
        decodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                decodeEncode();
            }
        }, TAG);
        decodeThread.start();
    }

    private void decodeEncode() {
        boolean isCompleted = false;
        try {
            AudioDecodeCore audioCore = mediaDecoder.audioCore;
            boolean withAudio = audioCore != null && audioStatus != AUDIO_STATUS_MUTE;
            mediaEncoder = new MediaEncoder(encodeConfig, withAudio ? audioCore.getAudioFormat() : null);
            mediaEncoder.setEncoderListner(encoderListner);

            // The EGL contexts are made on this thread, which then draws every frame.
            codecSurface = new EglCodecOutputSurface(null, mediaEncoder.getInputSurface(),
                    encodeConfig.videoWidht, encodeConfig.videoHeight, rotation);
            codecSurface.makeEncodeSurfaceCurrent();

            VideoDecodeCore videoCore = mediaDecoder.videoCore;
            videoCore.setDecoderListner(videoListner);
            videoCore.prepare(codecSurface.getmOutputSurface());
            isVideoEnd = false;
            isAudioEnd = !withAudio;
            if (withAudio) {
                audioCore.setDecoderListner(audioListner);
            }

            // Audio is read up to the time of the last video frame, so both tracks reach the
            // muxer interleaved.
            int audioStall = 0;
            while (!isVideoEnd || !isAudioEnd) {
                if (frameError != null) {
                    throw frameError;
                }
                if (!isVideoEnd) {
                    videoCore.decodeFrame();
                }
                if (!isAudioEnd && (isVideoEnd || audioTimeUs <= videoTimeUs)) {
                    long lastAudioTimeUs = audioTimeUs;
                    audioCore.extractFrame(true, true, false);
                    if (audioTimeUs != lastAudioTimeUs) {
                        audioStall = 0;
                    } else if (!isAudioEnd && ++audioStall > MAX_AUDIO_STALL) {
                        Log.w(TAG, "decodeEncode: audio stalled at " + audioTimeUs);
                        audioListner.onDecodeCompleted();
                    }
                }
            }
            if (frameError != null) {
                throw frameError;
            }
            mediaEncoder.stop();
            isCompleted = true;
        } catch (Exception e) {
            Log.e(TAG, "decodeEncode: " + e.getMessage());
            e.printStackTrace();
        }
        release();
        if (encoderListner != null) {
            if (isCompleted) {
                encoderListner.onEncodeCompleted();
            } else {
                encoderListner.onFrameError();
            }
        }
    }

    private final DecodeCore.DecoderListner videoListner = new DecodeCore.DecoderListner() {

        /**
         * The frame is already on its way to the SurfaceTexture: wait for it, draw it into the
         * encoder's Surface with the source time, and take out what the encoder has ready.
         */
        @Override
        public int onFrameDecoded(CodecData data) {
            codecSurface.awaitImg();
            codecSurface.onDraw();
            codecSurface.setTimesEglSurfaceTimestamp(data.timestamp * 1000L);
            codecSurface.swapBuffers();
            mediaEncoder.encodeVideo(false);
            videoTimeUs = data.timestamp;
            return 0;
        }

        @Override
        public void onDecodeCompleted() {
            mediaEncoder.encodeVideo(true);
            isVideoEnd = true;
        }

        @Override
        public void onVideoTargetFrameRateChanged(int rate) {
        }

        @Override
        public void onLastSec(int sec) {
        }
    };

    private final DecodeCore.DecoderListner audioListner = new DecodeCore.DecoderListner() {

        @Override
        public int onFrameDecoded(CodecData data) {
            try {
                mediaEncoder.encodeAudio(data);
                audioTimeUs = data.timestamp;
            } catch (Exception e) {
                frameError = e;
                isAudioEnd = true;
            }
            return 0;
        }

        @Override
        public void onDecodeCompleted() {
            if (isAudioEnd) {
                return;
            }
            isAudioEnd = true;
            try {
                mediaEncoder.encodeAudio(null);
            } catch (Exception e) {
                frameError = e;
            }
        }

        @Override
        public void onVideoTargetFrameRateChanged(int rate) {
        }

        @Override
        public void onLastSec(int sec) {
        }
    };

    private void release() {
        if (codecSurface != null) {
            codecSurface.release();
            codecSurface = null;
        }
        mediaDecoder.release();
        if (mediaEncoder != null) {
            mediaEncoder.release();
            mediaEncoder = null;
        }
    }
}
