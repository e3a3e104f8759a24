/*
 * Transcodes a media file with Android MediaCodec codecs running in asynchronous callback mode.
 * Video samples go from a MediaExtractor into a decoder that renders to an OutputSurface, and each
 * frame is redrawn into the encoder's InputSurface. Decoded audio buffers are copied into the
 * input buffers of an audio encoder. Encoded output goes to a MediaMuxer when bufferSize is at
 * most 0, and to a TFFMuxer through writeSampleStream otherwise. Output is queued until the
 * encoders have reported their formats and codec-config buffers, at which point setupMuxer and
 * addTrack start the muxer and drain the queues. transcode() blocks in awaitEncode until the done
 * flags are set by end of stream, transcodeStop or onError, then release() frees every resource.
 */
package com.dw.mediacodec;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.RequiresApi;

import com.dw.ffwrapper.TBufferInfo;
import com.dw.ffwrapper.TVideoSplitter;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class TMCWrapper {

    /**
     * The video decoder raises an exception with this message when end of stream arrives too
     * early, and transcode maps it to ERROR_FRAME_ERROR by comparing errorMsg against it.
     */
    public static final String ERROR_MSG_FRAME_ERROR = "video frame count not correct";

    public static final String TAG = "lnxTMCWrapper";

    /**
     * Levels for logdw: LOG_LEVEL_ERROR is logged in every case, while LOG_LEVEL_DEBUG and
     * LOG_LEVEL_INFO are logged only when debug is true.
     */
    public static final int LOG_LEVEL_ERROR = -1;
    public static final int LOG_LEVEL_DEBUG = 0;
    public static final int LOG_LEVEL_INFO = 1;

    /**
     * Result codes that transcode sets on TransCodeResult when a setup step fails; each code names
     * the step, and the method returns right after setting it.
     */
    public static final int ERROR_CREATE_VIDEO_EXTRACTOR = -1;
    public static final int ERROR_GET_VIDEO_MEDIA_FORMAT = -2;
    public static final int ERROR_CLIP_PARAM_VIDEO = -3;
    public static final int ERROR_FIND_VIDEO_DECODER = -4;
    public static final int ERROR_FIND_VIDEO_ENCODER = -5;
    public static final int ERROR_CREATE_AUDIO_EXTRACTOR = -6;
    public static final int ERROR_GET_AUDIO_MEDIA_FORMAT = -7;
    public static final int ERROR_FIND_AUDIO_DECODER = -8;
    public static final int ERROR_FIND_AUDIO_ENCODER = -9;
    public static final int ERROR_CLIP_PARAM_AUDIO = -10;

    /**
     * Codes for failures after setup: ERROR_FRAME_ERROR when errorMsg equals
     * ERROR_MSG_FRAME_ERROR, and ERROR_ENCODING for any other recorded error.
     */
    public static final int ERROR_ENCODING = -11;
    public static final int ERROR_FRAME_ERROR = -101;

    /**
     * These flags are static, so every TMCWrapper instance shares them. mVideoReadDone stops the
     * video input callback once end of stream has been queued. The two encoder-done flags are the
     * condition that awaitEncode waits on.
     */
    public static boolean mVideoReadDone;
    public static boolean mVideoEncoderDone;
    public static boolean mAudioEncoderDone;
    /**
     * Set once end of stream has been queued to the audio decoder; later audio input callbacks
     * then return without queuing their buffer.
     */
    public boolean mAudioReadDone = false;
    /**
     * mMuxing becomes true in setupMuxer and isMuxerTrackAdded becomes true in addTrack. Until
     * both are true, muxVideo and muxAudio queue encoder output instead of writing it.
     */
    public boolean mMuxing = false;
    public boolean isMuxerTrackAdded = false;

    /**
     * The four codecs created by transcode; release() stops them and sets them to null.
     */
    public MediaCodec mVideoDecoder = null;
    public MediaCodec mVideoEncoder = null;
    public MediaCodec mAudioDecoder = null;
    public MediaCodec mAudioEncoder = null;

    /**
     * mOutputSurface receives the decoded video frames, and mInputSurface wraps the encoder's
     * input surface, onto which those frames are drawn.
     */
    public InputSurface mInputSurface = null;
    public OutputSurface mOutputSurface = null;
    public MediaExtractor mVideoExtractor = null;
    public MediaExtractor mAudioExtractor = null;

    /**
     * The index lists and BufferInfo lists are filled and polled in step, so entries at the same
     * position belong to the same codec buffer. The queues are created lazily, and release()
     * clears them and sets them to null.
     */
    public LinkedList<Integer> mVideoEncoderOutputIndexs;
    public LinkedList<MediaCodec.BufferInfo> mVideoEncoderOutputBufferInfos;
    public LinkedList<Integer> mAudioDecoderOutputIndexs;
    public LinkedList<MediaCodec.BufferInfo> mAudioDecoderOutputBufferInfos;
    public LinkedList<Integer> mAudioEncoderInputIndexs;
    public LinkedList<Integer> mAudioEncoderOutputIndexs;
    public LinkedList<MediaCodec.BufferInfo> mAudioEncoderOutputBufferInfos;

    /**
     * Each encoder's output format, stored when the encoder reports it; setupMuxer reads them to
     * add MediaMuxer tracks.
     */
    public AtomicReference<MediaFormat> mEncoderVideoFormat = new AtomicReference<>();
    public AtomicReference<MediaFormat> mEncoderAudioFormat = new AtomicReference<>();

    /**
     * Track descriptors used only with TFFMuxer; transcode builds them, and addTrack fills them
     * with the codec-config buffer and sends them with flag 2.
     */
    public TBufferInfo mVideoInfo = null;
    public TBufferInfo mAudioInfo = null;
    public MediaMuxer mMuxer = null;

    /**
     * Track indexes returned by MediaMuxer.addTrack; they stay at -1 on the TFFMuxer path.
     */
    public int mOutputVideoTrack = -1;
    public int mOutputAudioTrack = -1;

    public long videoSampleTime = 0;
    public long audioSampleTime = 0;
    public long videoPst = 0;
    public long audioPst = 0;

    /**
     * The video decoder's callbacks run on mVideoDecoderHandlerThread. The encoders and the audio
     * decoder deliver their callbacks on mCallbackHandlerThread.
     */
    public HandlerThread mVideoDecoderHandlerThread = null;
    public HandlerThread mCallbackHandlerThread = null;
    /**
     * Receives progress and block notifications from doCallback, which calls it without a null
     * check, so it must be set before transcode runs.
     */
    public TVideoSplitter.TVideoSplitterCallback sblkCallback;

    // transcode param
    public volatile boolean isCancel = false;
    /**
     * Destination for both muxers; it must be set before transcode and is also the base of the
     * block file names in doCallback.
     */
    public String outFilePath;
    /**
     * A value above 0 selects TFFMuxer in transcode and is passed to tffMuxer.open as its buffer
     * size.
     */
    public Integer bufferSize = 0;
    public boolean debug = false;

    /**
     * Chooses between writeSampleStream to TFFMuxer and MediaMuxer.writeSampleData in muxVideo,
     * muxAudio and addTrack.
     */
    public boolean useFfMuxer = false;
    public TFFMuxer tffMuxer;

    /**
     * Each flag is set when its encoder emits a codec-config buffer. Whichever track arrives
     * second, or the only track present, calls addTrack.
     */
    public AtomicBoolean addVideoTrack = new AtomicBoolean(false);
    public AtomicBoolean addAudioTrack = new AtomicBoolean(false);
    /**
     * Index and info of each encoder's codec-config buffer, held unreleased until addTrack()
     * releases it, after writing it when TFFMuxer is used.
     */
    public int videoTrackIndex = 0, audioTrackIndex = 0;
    public MediaCodec.BufferInfo videoTrackInfo = null;
    public MediaCodec.BufferInfo audioTrackInfo = null;
    /**
     * Set by onError or by an exception in transcode; transcode reads it at the end to choose the
     * result code.
     */
    public AtomicBoolean transCodeError = new AtomicBoolean(false);
    /**
     * Stays exactly ERROR_MSG_FRAME_ERROR for early end of stream; for a CodecException it carries
     * the error code and flags.
     */
    public String errorMsg;
    /**
     * Largest presentation time seen in video decoder output, in microseconds; it is compared with
     * half the clip length to detect early end of stream.
     */
    public long currentPts;
    /**
     * Clip length in milliseconds. It must be set before transcode. A value of 0 disables the
     * clip-end cut and the early end-of-stream check, and it is also the total reported in
     * progress callbacks.
     */
    public Integer currentLength;
    /**
     * First sample time read after a seek, in microseconds; it is subtracted from later sample
     * times so that the clip starts near zero. It is captured only when startMs is above 0.
     */
    public long firstPtsVideo = 0;
    public long firstPtsAudio = 0;
    /**
     * Created in transcode from the two HandlerThreads, and passed to setCallback so that codec
     * callbacks run on those threads.
     */
    public Handler callbackHandler, videoDecoderHandler;
    /**
     * decodeVideoThreadLock serialises the video decoder callbacks against the video teardown in
     * release(). callbackThreadLock does the same for the encoder and audio callbacks, the shared
     * queues and the muxer.
     */
    public final Object decodeVideoThreadLock = new Object();
    public final Object callbackThreadLock = new Object();
    /**
     * Passed to tffMuxer.open when the FFmpeg-backed muxer is opened.
     */
    public String creationTime;
    /**
     * Must be set before transcode. They decide which pipelines are built, and whether each
     * encoder waits for the other track's format and config buffer before the muxer starts.
     */
    public boolean hasVideo;
    public boolean hasAudio;
    /**
     * Used in muxVideo on the TFFMuxer path: frameIndex numbers the written video frames, and
     * lastkeyFrame holds the number of the last frame flagged as a key frame.
     */
    public int lastkeyFrame = 0;
    public AtomicInteger frameIndex = new AtomicInteger(0);
    /**
     * Milliseconds that awaitNewImage waits for each decoded frame; transcode uses 1000 when given
     * 0 or less.
     */
    public int timeOut;

    /**
     * Picks a decoder through MediaCodecUtil.getCodecName and returns null if no name is found or
     * creation throws. The callback is registered on videoDecoderHandler, so that handler must
     * exist first. The decoder is configured with the given surface, so its output frames are
     * rendered there instead of being read as buffers. If configure or start fails, the codec is
     * released and the exception is rethrown.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private MediaCodec createVideoDecoder(MediaFormat format, long startMs, long length, Surface surface) throws IOException {
        String codecName = MediaCodecUtil.getCodecName(format, false);
        if (TextUtils.isEmpty(codecName)) {
            return null;
        }

        MediaCodec decoder = null;
        try {
            decoder = MediaCodec.createByCodecName(codecName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        decoder.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
                // Fills one decoder input buffer with one extractor sample. The loop repeats only
                // while readSampleData returns a negative size, so that each buffer is queued with
                // data or with end of stream.
                if (isCancel) {
                    return;
                }

                try {
                    synchronized (decodeVideoThreadLock) {
                        ByteBuffer inputBuffer = mediaCodec.getInputBuffer(index);
                        if (inputBuffer == null) {
                            return;
                        }

                        int chunkSize;
                        // keep reading until a sample was read into the buffer
                        do {
                            // Once end of stream has been queued, buffers offered later are left
                            // unqueued.
                            if (mVideoReadDone) {
                                break;
                            }

                            if (isCancel) {
                                return;
                            }

                            // Returns -1 at the end of the track, which sends the loop down the
                            // end-of-stream path below.
                            chunkSize = mVideoExtractor.readSampleData(inputBuffer, 0);

                            if (isCancel) {
                                return;
                            }

                            long presentationTimeUs = mVideoExtractor.getSampleTime();
                            // Example: startMs is 2000 and the seek lands on a sync sample at
                            // 1,966,000 µs. firstPtsVideo becomes 1,966,000, and that sample is
                            // queued at time 0.
                            if (startMs > 0 && firstPtsVideo == 0) {
                                firstPtsVideo = presentationTimeUs;
                            }
                            if (isCancel) {
                                return;
                            }
                            // The clip end is in microseconds: startMs 2000 and length 5000 give a
                            // limit of 7,000,000 µs. The first sample past the limit queues end of
                            // stream instead of its data.
                            if (length != 0 && presentationTimeUs > ((startMs + length) * 1000)) {
                                mediaCodec.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                mVideoReadDone = true;
                            } else if (chunkSize >= 0) {
                                mediaCodec.queueInputBuffer(index, 0, chunkSize, presentationTimeUs - firstPtsVideo, mVideoExtractor.getSampleFlags());
                            }
                            if (isCancel) {
                                return;
                            }

                            // End of stream is queued here only when no sample was read and the
                            // extractor cannot advance. After a successful read, chunkSize is
                            // non-negative and the loop ends with that sample queued.
                            if (!mVideoExtractor.advance() && chunkSize < 0) {
                                logdw(LOG_LEVEL_DEBUG, "Video extractor: EOS");
                                if (isCancel) {
                                    return;
                                }
                                mediaCodec.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                mVideoReadDone = true;
                            }
                        } while (chunkSize < 0);
                    }
                } catch (Exception e) {
                    // Errors are reported only while the run is not cancelled, so a failure caused
                    // by the teardown after a stop does not overwrite the recorded result.
                    e.printStackTrace();
                    if (!isCancel) {
                        TMCWrapper.this.onError(e);
                    }
                }

            }

            @Override
            public void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo bufferInfo) {
                try {
                    // Keeps the maximum presentation time, because output buffers might not arrive
                    // in rising order.
                    if (bufferInfo.presentationTimeUs > currentPts) {
                        currentPts = bufferInfo.presentationTimeUs;
                    }
                    // Example: length 10000 ms gives a threshold of 5,000,000 µs, so end of stream
                    // with currentPts at 3,000,000 is reported as a frame-count error. With length
                    // 0 the threshold is 0.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 && currentPts < ((length * 1000) / 2)) {
                        TMCWrapper.this.onError(new Exception(ERROR_MSG_FRAME_ERROR));
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (isCancel) {
                    return;
                }
                try {
                    synchronized (decodeVideoThreadLock) {

                        // Config buffers carry no frame, so they are released without rendering.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            mediaCodec.releaseOutputBuffer(index, false);
                            return;
                        }

                        // Releasing with render set to true sends the frame to the OutputSurface,
                        // and only non-empty buffers are rendered.
                        boolean doRender = (bufferInfo.size != 0);
                        if (isCancel) {
                            return;
                        }
                        mediaCodec.releaseOutputBuffer(index, doRender);
                        if (doRender) {
                            // Binds the encoder surface's EGL context and waits up to timeOut ms
                            // for the decoded frame. It then draws the frame, stamps it in
                            // nanoseconds (µs × 1000), and swaps buffers to submit it to the
                            // encoder. The context is released again after each frame.
                            mInputSurface.makeCurrent();
                            mOutputSurface.awaitNewImage(TMCWrapper.this.timeOut);
                            mOutputSurface.drawImage();
                            mInputSurface.setPresentationTime(bufferInfo.presentationTimeUs * 1000);
                            mInputSurface.swapBuffers();
                            mInputSurface.releaseEGLContext();
                        }

                        if (isCancel) {
                            return;
                        }

                        // The encoder takes its input from a surface, so end of stream reaches it
                        // through signalEndOfInputStream rather than through a flagged buffer.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            logdw(LOG_LEVEL_DEBUG, "video decoder: EOS");
                            mVideoEncoder.signalEndOfInputStream();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (!isCancel) {
                        TMCWrapper.this.onError(e);
                    }
                }
            }

            @Override
            public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
                // Codec errors end the whole transcode through the outer onError.
                logdw(LOG_LEVEL_ERROR, "video decode error: " + e);
                TMCWrapper.this.onError(e);
            }

            @Override
            public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {

            }
        }, videoDecoderHandler);

        try {
            decoder.configure(format, surface, null, 0);
            decoder.start();
        } catch (RuntimeException e) {
            decoder.release();
            throw e;
        }

        return decoder;
    }

    /**
     * Creates the encoder named by MediaCodecUtil.getCodecName, or returns null if there is no
     * name; exceptions from createByCodecName propagate to transcode. createInputSurface must run
     * between configure and start, and the surface is handed back through surfaceReference.
     * Callbacks run on callbackHandler under callbackThreadLock.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private MediaCodec createVideoEncoder(MediaFormat format,
                                          AtomicReference<Surface> surfaceReference) throws IOException {

        logdw(LOG_LEVEL_INFO, "codec name: " + MediaCodecUtil.getCodecName(format, true));
        String codecName = MediaCodecUtil.getCodecName(format, true);
        if (TextUtils.isEmpty(codecName)) {
            return null;
        }

        final MediaCodec encoder = MediaCodec.createByCodecName(codecName);

        encoder.setCallback(new MediaCodec.Callback() {
            @Override
            public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
                logdw(LOG_LEVEL_ERROR, "video encoder error: " + e);
                TMCWrapper.this.onError(e);
            }

            // Left empty because frames arrive through the input surface, so no input buffers are
            // filled by hand.
            @Override
            public void onInputBufferAvailable(MediaCodec mediaCodec, int i) {

            }

            @Override
            public void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo bufferInfo) {
                if (isCancel) {
                    return;
                }

                try {
                    synchronized (callbackThreadLock) {
                        // The config buffer stays unreleased and its index and info are
                        // remembered. addTrack is called here only if audio is absent or its
                        // config buffer has already arrived; otherwise the audio callback calls
                        // it.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            videoTrackIndex = index;
                            videoTrackInfo = bufferInfo;
                            addVideoTrack.set(true);
                            if (hasAudio && !addAudioTrack.get()) {
                                return;
                            }
                            if (isCancel) {
                                return;
                            }
                            Log.e(TAG, "addTrack: addVideoTrack");
                            addTrack();
                            return;
                        }
                        if (isCancel) {
                            return;
                        }
                        // Ordinary frames go to muxVideo, which queues them until setupMuxer and
                        // addTrack have both run.
                        muxVideo(index, bufferInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (isCancel) {
                        return;
                    }
                    TMCWrapper.this.onError(e);
                }
            }

            @Override
            public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {

                logdw(LOG_LEVEL_DEBUG, "video encoder: output format changed: " + mediaFormat);
                try {
                    // A second format change is only logged; the stored format is replaced, but
                    // tracks that were already added stay as they were.
                    if (mOutputVideoTrack >= 0) {
                        logdw(LOG_LEVEL_ERROR, "video encoder change its output format again");
                    }
                    mEncoderVideoFormat.set(mediaFormat);
                    // The muxer needs both formats. Whichever encoder reports its format second
                    // calls setupMuxer, and so does the video encoder alone when there is no
                    // audio.
                    if (hasAudio && mEncoderAudioFormat.get() == null) {
                        return;
                    }
                    logdw(LOG_LEVEL_DEBUG, "video encoder: output format changed: setupMuxer" + Thread.currentThread().getName());
                    if (isCancel) {
                        return;
                    }
                    setupMuxer();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (isCancel) {
                        return;
                    }
                    TMCWrapper.this.onError(e);
                }
            }
        }, callbackHandler);

        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            // createInputSurface is valid only after configure and before start.
            surfaceReference.set(encoder.createInputSurface());
            encoder.start();
        } catch (RuntimeException e) {
            encoder.release();
            throw e;
        }

        return encoder;
    }

    /**
     * Mirrors createVideoDecoder without a surface, so decoded PCM arrives in output buffers.
     * Those buffers are queued for encodeAudio rather than rendered. Its callbacks run on
     * callbackHandler under callbackThreadLock, the same lock that the audio encoder uses.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private MediaCodec createAudioDecoder(MediaFormat format, long startMs, long length) throws IOException {
        String codecName = MediaCodecUtil.getCodecName(format, false);
        if (TextUtils.isEmpty(codecName)) {
            return null;
        }

        MediaCodec decoder = null;
        try {
            decoder = MediaCodec.createByCodecName(codecName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        if (decoder == null) {
            return null;
        }

        decoder.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
                // Fills one decoder input buffer per call with the same rules as the video path.
                // Here the clip-end check comes before the advance, and the advance is skipped
                // once the cut has been queued.
                if (isCancel) {
                    return;
                }
                try {
                    synchronized (callbackThreadLock) {
                        ByteBuffer inputBuffer = mediaCodec.getInputBuffer(index);
                        if (inputBuffer != null) {
                            int chunkSize;
                            // keep reading until a sample was read into the buffer
                            do {
                                if (mAudioReadDone) {
                                    break;
                                }
                                if (isCancel) {
                                    return;
                                }
                                chunkSize = mAudioExtractor.readSampleData(inputBuffer, 0);
                                if (isCancel) {
                                    return;
                                }
                                long presentationTimeUs = mAudioExtractor.getSampleTime();
                                // Example: a seek that lands at 1,990,000 µs for startMs 2000
                                // shifts every later audio sample back by that amount.
                                if (startMs > 0 && firstPtsAudio == 0) {
                                    firstPtsAudio = presentationTimeUs;
                                }
                                // Example: startMs 0 and length 3000 cut the track at the first
                                // sample later than 3,000,000 µs.
                                if (length != 0 && presentationTimeUs > ((startMs + length) * 1000)) {
                                    if (isCancel) {
                                        return;
                                    }
                                    mediaCodec.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    mAudioReadDone = true;
                                } else {
                                    if (isCancel) {
                                        return;
                                    }
                                    if (chunkSize >= 0) {
                                        mediaCodec.queueInputBuffer(index, 0, chunkSize, presentationTimeUs - firstPtsAudio, mAudioExtractor.getSampleFlags());
                                    }
                                    if (isCancel) {
                                        return;
                                    }
                                    // End of stream is queued only when no sample was read and the
                                    // extractor cannot advance further. A failure to queue it is
                                    // logged without ending the run.
                                    if (!mAudioExtractor.advance() && chunkSize < 0) {
                                        logdw(LOG_LEVEL_DEBUG, "audio extractor: EOS");
                                        if (isCancel) {
                                            return;
                                        }
                                        try {
                                            mediaCodec.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                            mAudioReadDone = true;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Log.e(TAG, "onInputBufferAvailable:MediaCodec.BUFFER_FLAG_END_OF_STREAM" + e.getMessage());
                                        }
                                    }
                                }
                            } while (chunkSize < 0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (isCancel) {
                        return;
                    }
                    TMCWrapper.this.onError(e);
                }
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo bufferInfo) {
                if (isCancel) {
                    return;
                }
                try {
                    synchronized (callbackThreadLock) {
                        // Codec-config output from the decoder holds no PCM, so it is released
                        // without being handed to the encoder.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            logdw(LOG_LEVEL_DEBUG, "audio decoder: codec config buffer");
                            mediaCodec.releaseOutputBuffer(index, false);
                            return;
                        }
                        if (isCancel) {
                            return;
                        }
                        // The lists are created lazily. The index and the info are appended
                        // together so that encodeAudio can poll them as a pair.
                        if (mAudioDecoderOutputIndexs == null) {
                            mAudioDecoderOutputIndexs = new LinkedList<>();
                        }
                        if (mAudioDecoderOutputBufferInfos == null) {
                            mAudioDecoderOutputBufferInfos = new LinkedList<>();
                        }
                        if (mAudioEncoderInputIndexs == null) {
                            mAudioEncoderInputIndexs = new LinkedList<>();
                        }
                        mAudioDecoderOutputIndexs.add(index);
                        mAudioDecoderOutputBufferInfos.add(bufferInfo);
                        if (isCancel) {
                            return;
                        }
                        // Tries to pair this output with a free encoder input buffer; if none is
                        // free, it waits in the queue for the next encoder input callback.
                        encodeAudio();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if (isCancel) {
                        return;
                    }
                    TMCWrapper.this.onError(e);
                }
            }

            @Override
            public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
                logdw(LOG_LEVEL_ERROR, "audio decoder error: " + e);
                TMCWrapper.this.onError(e);
            }

            @Override
            public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {

            }
        }, callbackHandler);

        try {
            decoder.configure(format, null, null, 0);
            decoder.start();
        } catch (RuntimeException e) {
            decoder.release();
            throw e;
        }

        return decoder;
    }

    /**
     * Creates and starts an audio encoder. Its input callback records free input buffers, and its
     * output callback mirrors the video encoder: it keeps the config buffer, waits for the other
     * track, then calls addTrack or muxAudio. Returns null if there is no codec name, and releases
     * the codec and rethrows if configure or start fails.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private MediaCodec createAudioEncoder(MediaFormat format) throws IOException {

        String codecName = MediaCodecUtil.getCodecName(format, true);
        if (TextUtils.isEmpty(codecName)) {
            return null;
        }

        MediaCodec encoder = MediaCodec.createByCodecName(codecName);
        encoder.setCallback(new MediaCodec.Callback() {

            @Override
            public void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
                if (isCancel) {
                    return;
                }
                // Free input indexes are queued, and encodeAudio fills them when decoded audio
                // becomes available.
                if (mAudioEncoderInputIndexs == null) {
                    mAudioEncoderInputIndexs = new LinkedList<>();
                }
                try {
                    if (isCancel) {
                        return;
                    }
                    mAudioEncoderInputIndexs.add(index);
                    synchronized (callbackThreadLock) {
                        if (isCancel) {
                            return;
                        }
                        encodeAudio();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (isCancel) {
                        return;
                    }
                    TMCWrapper.this.onError(e);
                }
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo bufferInfo) {
                if (isCancel) {
                    return;
                }
                try {
                    synchronized (callbackThreadLock) {
                        // The config buffer is kept unreleased until addTrack. If video is present
                        // and its config buffer has not arrived yet, the video encoder callback
                        // triggers addTrack instead.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            audioTrackIndex = index;
                            audioTrackInfo = bufferInfo;
                            addAudioTrack.set(true);
                            if (hasVideo && !addVideoTrack.get()) {
                                return;
                            }
                            if (isCancel) {
                                return;
                            }
                            Log.e(TAG, "addTrack: addAudioTrack");
                            addTrack();
                            return;
                        }
                        if (isCancel) {
                            return;
                        }
                        // Ordinary encoded audio goes to muxAudio, which queues it until the muxer
                        // is ready.
                        muxAudio(index, bufferInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (isCancel) {
                        return;
                    }
                    TMCWrapper.this.onError(e);
                }
            }

            @Override
            public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
                Log.e(TAG, "audio encoder error: " + e);
                TMCWrapper.this.onError(e);
            }

            @Override
            public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
                Log.d(TAG, "audio encoder: output format changed: " + mediaFormat);
                try {
                    // The format is stored first. setupMuxer runs only when the video format is
                    // already known, or when there is no video track.
                    mEncoderAudioFormat.set(mediaFormat);
                    if (hasVideo && mEncoderVideoFormat.get() == null) {
                        return;
                    }
                    Log.d(TAG, "audio encoder: output format changed: setupMuxer2");
                    if (isCancel) {
                        return;
                    }
                    setupMuxer();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (isCancel) {
                        return;
                    }
                    TMCWrapper.this.onError(e);
                }
            }

        }, callbackHandler);
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
        } catch (RuntimeException e) {
            encoder.release();
            throw e;
        }

        return encoder;
    }

    /**
     * Copies one decoded audio buffer into one free encoder input buffer. It returns without
     * change when either queue is missing or empty, or when a codec is null. It is called from
     * both the decoder output and the encoder input callbacks, so whichever side becomes ready
     * second performs the copy. Each call moves at most one pair.
     */
    private void encodeAudio() {
        if (mAudioDecoderOutputIndexs == null) {
            return;
        }
        if (mAudioEncoderInputIndexs == null) {
            return;
        }
        if (mAudioDecoderOutputIndexs.size() == 0) {
            return;
        }
        if (mAudioEncoderInputIndexs.size() == 0) {
            return;
        }
        if (mAudioEncoder == null) {
            return;
        }
        if (mAudioDecoder == null) {
            return;
        }
        // Polls the oldest decoder output together with its info, and the oldest free encoder
        // input, so outputs are encoded in decode order.
        final int decoderIndex = mAudioDecoderOutputIndexs.poll();
        final MediaCodec.BufferInfo decoderInfo = mAudioDecoderOutputBufferInfos.poll();
        final int encodeIndex = mAudioEncoderInputIndexs.poll();
        if (isCancel) {
            return;
        }
        final ByteBuffer inputBuffer = mAudioEncoder.getInputBuffer(encodeIndex);
        if (decoderInfo != null) {
            final int chunkSize = decoderInfo.size;
            if (chunkSize >= 0) {
                if (isCancel) {
                    return;
                }
                // duplicate() shares the bytes but has its own position and limit, so narrowing
                // the view below leaves the codec's buffer unchanged.
                final ByteBuffer decodeOutputBuffer = mAudioDecoder.getOutputBuffer(decoderIndex).duplicate();
                if (decodeOutputBuffer != null && inputBuffer != null) {
                    int limit = inputBuffer.limit();
                    // Example: a decoded chunk of 8192 bytes against an encoder input limit of
                    // 4096 fails the run instead of being truncated.
                    if (chunkSize > limit) {
                        onError(new Exception("size --" + chunkSize + "limit" + limit));
                    } else {
                        ((Buffer) decodeOutputBuffer).position(decoderInfo.offset);
                        ((Buffer) decodeOutputBuffer).limit(decoderInfo.offset + chunkSize);
                        ((Buffer) inputBuffer).position(0);
                        // The positions set above limit the copy to the decoder's valid bytes,
                        // from offset to offset + size, written from the start of the encoder
                        // input.
                        inputBuffer.put(decodeOutputBuffer);
                        // Passing the decoder's flags on means its end-of-stream flag reaches the
                        // encoder on the same buffer.
                        mAudioEncoder.queueInputBuffer(encodeIndex, 0, chunkSize, decoderInfo.presentationTimeUs, decoderInfo.flags);
                    }
                }
            }

            if (isCancel) {
                return;
            }
            // The decoder buffer is returned once its data has been handled, so the decoder can
            // reuse it.
            mAudioDecoder.releaseOutputBuffer(decoderIndex, false);
            if ((decoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                logdw(LOG_LEVEL_DEBUG, "audio decoder: EOS");
            }
        }
    }

    /**
     * Errors are logged in every case. Debug and info messages appear only when debug is set, and
     * any other level is dropped.
     */
    private void logdw(int level, String msg) {

        if (level == LOG_LEVEL_ERROR) {
            Log.e(TAG, msg);
            return;
        }

        if (!debug) {
            return;
        }

        switch (level) {

            case LOG_LEVEL_DEBUG:
                Log.d(TAG, msg);

                break;
            case LOG_LEVEL_INFO:
                Log.i(TAG, msg);

                break;
        }
    }

    /**
     * Writes one encoded video buffer, or queues its index and info when the muxer is not started
     * or the tracks are not yet added. A queued buffer is not released, so the codec still owns it
     * until addTrack drains the queue. On end of stream it marks video done and wakes awaitEncode.
     */
    private void muxVideo(int index, MediaCodec.BufferInfo bufferInfo) {

        if (!mMuxing || !isMuxerTrackAdded) {
            Log.e(TAG, "muxVideo: return" + mMuxing + "--" + isMuxerTrackAdded);
            if (mVideoEncoderOutputIndexs == null) {
                mVideoEncoderOutputIndexs = new LinkedList<>();
            }
            if (mVideoEncoderOutputBufferInfos == null) {
                mVideoEncoderOutputBufferInfos = new LinkedList<>();
            }
            mVideoEncoderOutputIndexs.add(index);
            mVideoEncoderOutputBufferInfos.add(bufferInfo);
            return;
        }

        if (isCancel) {
            return;
        }

        // Fetched before the size check; a zero-size buffer, such as a bare end-of-stream marker,
        // is released without being written.
        ByteBuffer encodedData = mVideoEncoder.getOutputBuffer(index);
        if (bufferInfo.size != 0) {
            if (encodedData != null) {
                if (!useFfMuxer) {
                    if (isCancel) {
                        return;
                    }
                    mMuxer.writeSampleData(mOutputVideoTrack, encodedData, bufferInfo);
                } else {
                    final TBufferInfo info = new TBufferInfo();
                    info.hasVideo = true;
                    info.mBuffer = encodedData;
                    info.bufferSize = bufferInfo.size;

                    info.stamp = bufferInfo.presentationTimeUs;

                    // The count increases once per written video frame on the TFFMuxer path,
                    // starting from 0.
                    int frameNo = frameIndex.getAndIncrement();
                    // Flag 1 marks key frames and 8 marks other frames in the TBufferInfo handed
                    // to TFFMuxer.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                        info.flag = 1;
                        lastkeyFrame = frameNo;
                    } else {
                        // 非编码关键帧按照帧数间隔来添加, 与上一个关键帧的间隔需大于5
                        if (Math.abs(lastkeyFrame - frameNo) > 5) {
                            // Example: outFrame 30, lastkeyFrame 0, frame 30: the gap is 30, which
                            // is above 5, and 30 % 30 is 0, so the frame gets flag 1 and
                            // lastkeyFrame becomes 30. Frame 31 then gets flag 8. When outFrame is
                            // 0, these frames get flag 8.
                            if (MediaCodecUtil.outFrame != 0) {
                                if (frameNo % MediaCodecUtil.outFrame == 0) {
                                    info.flag = 1;
                                    lastkeyFrame = frameNo;
                                }
                            } else {
                                info.flag = 8;
                            }
                        } else {
                            info.flag = 8;
                        }
                    }
                    if (isCancel) {
                        return;
                    }
                    writeSampleStream(info);
                    try {
                        // Converts the frame time from microseconds to milliseconds and reports it
                        // as progress state 0; only the TFFMuxer path reports progress here.
                        long progress = bufferInfo.presentationTimeUs / 1000;
                        doCallback(1, (int) (progress), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }

        if (isCancel) {
            return;
        }

        // Returns the buffer to the encoder after it has been written, or right away when it is
        // empty.
        mVideoEncoder.releaseOutputBuffer(index, false);
        // Sets the done flag under this object's monitor so that awaitEncode sees it. The finish
        // callback is sent once the other track is also done, and notifyAll wakes the waiting
        // transcode thread.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            logdw(LOG_LEVEL_DEBUG, "video encoder: EOS");
            synchronized (this) {
                mVideoEncoderDone = true;
                if (mAudioEncoderDone) {
                    doCallback(1, 0, 1);
                }
                this.notifyAll();
                Log.e(TAG, "lnxmuxVideo: notifyAll1");
            }
        }
    }

    /**
     * Mirrors muxVideo for audio: it queues until the muxer is ready, writes through MediaMuxer or
     * TFFMuxer, and marks audio done on end of stream. Audio flags come only from the codec's
     * key-frame flag, and no progress is reported.
     */
    private void muxAudio(int index, MediaCodec.BufferInfo bufferInfo) {
        if (isCancel) {
            return;
        }
        // The buffer is held unreleased in the queue until addTrack drains it through this method
        // again.
        if (!mMuxing || !isMuxerTrackAdded) {
            if (mAudioEncoderOutputIndexs == null) {
                mAudioEncoderOutputIndexs = new LinkedList<>();
            }

            if (mAudioEncoderOutputBufferInfos == null) {
                mAudioEncoderOutputBufferInfos = new LinkedList<>();
            }
            mAudioEncoderOutputIndexs.add(index);
            mAudioEncoderOutputBufferInfos.add(bufferInfo);
            return;
        }

        if (isCancel) {
            return;
        }

        ByteBuffer encodedData = mAudioEncoder.getOutputBuffer(index);

        if (bufferInfo.size != 0) {
            if (encodedData != null) {
                if (!useFfMuxer) {
                    if (isCancel) {
                        return;
                    }
                    mMuxer.writeSampleData(mOutputAudioTrack, encodedData, bufferInfo);
                } else {
                    final TBufferInfo info = new TBufferInfo();
                    info.hasAudio = true;
                    info.mBuffer = encodedData;
                    info.bufferSize = bufferInfo.size;
                    info.stamp = bufferInfo.presentationTimeUs;
                    // Flag 1 for buffers the encoder marks as key frames and 8 for all others.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                        info.flag = 1;
                        Log.e(TAG, "lnxmuxAudio: keyframe -- " + outFilePath);
                    } else {
                        info.flag = 8;
                    }
                    if (isCancel) {
                        return;
                    }
                    writeSampleStream(info);
                }

            }
        }

        if (isCancel) {
            return;
        }

        mAudioEncoder.releaseOutputBuffer(index, false);
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            logdw(LOG_LEVEL_DEBUG, "audio encoder: EOS");
            // Completion is reported once both tracks are done; awaitEncode is woken in either
            // case.
            synchronized (this) {
                mAudioEncoderDone = true;
                if (mVideoEncoderDone) {
                    doCallback(1, 0, 1);
                }
                this.notifyAll();
                Log.e(TAG, "lnxmuxVideo: notifyAll2");
            }
        }
    }

    /**
     * Runs once the config buffers that are needed have arrived. With TFFMuxer it sends each
     * config buffer with flag 2, which writeSampleStream routes to tffMuxer.addTrack. With
     * MediaMuxer the tracks were already added in setupMuxer, so the config buffers are only
     * released. It then sets isMuxerTrackAdded and drains the queued video and audio output
     * through muxVideo and muxAudio.
     */
    private void addTrack() {
        if (isCancel) {
            return;
        }
        if (useFfMuxer) {

            if (mVideoEncoder != null) {
                ByteBuffer encodedData = mVideoEncoder.getOutputBuffer(videoTrackIndex);
                if (encodedData != null) {
                    // mVideoInfo was built by transcode on the TFFMuxer path and already holds the
                    // codec and size. The config bytes and flag 2 are added here.
                    mVideoInfo.mBuffer = encodedData;
                    mVideoInfo.bufferSize = videoTrackInfo.size;
                    mVideoInfo.flag = 2;
                    if (isCancel) {
                        return;
                    }
                    writeSampleStream(mVideoInfo);
                }
                if (isCancel) {
                    return;
                }
                mVideoEncoder.releaseOutputBuffer(videoTrackIndex, false);
            }

            if (mAudioEncoder != null) {
                final ByteBuffer encodedData = mAudioEncoder.getOutputBuffer(audioTrackIndex);
                if (encodedData != null) {
                    mAudioInfo.mBuffer = encodedData;
                    mAudioInfo.bufferSize = audioTrackInfo.size;
                    mAudioInfo.flag = 2;
                    if (isCancel) {
                        return;
                    }
                    writeSampleStream(mAudioInfo);
                }
                if (isCancel) {
                    return;
                }
                mAudioEncoder.releaseOutputBuffer(audioTrackIndex, false);
            }
            isMuxerTrackAdded = true;
        } else {
            if (mVideoEncoder != null) {
                mVideoEncoder.releaseOutputBuffer(videoTrackIndex, false);
            }
            if (mAudioEncoder != null) {
                mAudioEncoder.releaseOutputBuffer(audioTrackIndex, false);
            }
            isMuxerTrackAdded = true;
        }
        // Polls infos and indexes in step, so each queued buffer is written in arrival order
        // before newer output.
        if (mVideoEncoderOutputBufferInfos != null) {
            for (; ; ) {
                final MediaCodec.BufferInfo bufferInfo = mVideoEncoderOutputBufferInfos.poll();
                if (bufferInfo == null) {
                    break;
                }
                if (mVideoEncoderOutputIndexs != null) {
                    final Integer bufferIndex = mVideoEncoderOutputIndexs.poll();
                    if (bufferIndex != null) {
                        if (isCancel) {
                            return;
                        }
                        Log.e(TAG, "addTrack: muxVideo cache");
                        muxVideo(bufferIndex, bufferInfo);
                    }
                }
            }
        }

        if (mAudioEncoderOutputBufferInfos != null) {
            for (; ; ) {
                final MediaCodec.BufferInfo bufferInfo = mAudioEncoderOutputBufferInfos.poll();
                if (bufferInfo == null) {
                    break;
                }
                if (mAudioEncoderOutputIndexs != null) {
                    final Integer bufferIndex = mAudioEncoderOutputIndexs.poll();
                    if (bufferIndex != null) {
                        if (isCancel) {
                            return;
                        }
                        muxAudio(bufferIndex, bufferInfo);
                    }
                }
            }
        }
    }

    /**
     * Starts the muxer once. MediaMuxer needs every addTrack call before start, so both available
     * formats are added first. TFFMuxer is opened instead, and a non-zero result ends the run
     * through onError. mMuxing is set after either branch, and the output queues are made sure to
     * exist.
     */
    private void setupMuxer() {
        if (isCancel) {
            return;
        }
        if (!mMuxing) {
            if (!useFfMuxer) {
                if (mEncoderVideoFormat != null && mEncoderVideoFormat.get() != null) {
                    mOutputVideoTrack = mMuxer.addTrack(mEncoderVideoFormat.get());
                }

                if (mEncoderAudioFormat != null && mEncoderAudioFormat.get() != null) {
                    mOutputAudioTrack = mMuxer.addTrack(mEncoderAudioFormat.get());
                }

                logdw(LOG_LEVEL_INFO, "muxer: starting");
                if (isCancel) {
                    return;
                }
                mMuxer.start();
            } else {
                if (isCancel) {
                    return;
                }
                int muxerIndex = openMuxer();
                logdw(LOG_LEVEL_INFO, "openMuxer" + muxerIndex);
                if (muxerIndex != 0) {
                    onError(new Exception("openMuxer result ==" + muxerIndex));
                }
            }

            mMuxing = true;
            if (mAudioEncoderOutputBufferInfos == null) {
                mAudioEncoderOutputBufferInfos = new LinkedList<>();
            }
            if (mVideoEncoderOutputBufferInfos == null) {
                mVideoEncoderOutputBufferInfos = new LinkedList<>();
            }
        }
    }

    /**
     * Blocks the transcode thread on this object's monitor until both encoder-done flags are set.
     * The flags are set by the end-of-stream handling in muxVideo and muxAudio, or by
     * transcodeStop. An interrupt is ignored, and the loop checks the flags again.
     */
    private void awaitEncode() {

        synchronized (this) {
            while (!mVideoEncoderDone || !mAudioEncoderDone) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Runs one transcode and blocks until it ends. startTime and currentLength are in
     * milliseconds; bitrate, frameRate, audioRate and the target size shape the encoder formats.
     * outFilePath, hasVideo, hasAudio and currentLength must be set before the call. The result
     * code is 0 on success, a setup code when a step fails, or an encoding code when an error is
     * recorded later.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public TransCodeResult transcode(String path, Integer bufferSize, Integer startTime, Integer bitrate, Integer frameRate,
                                     Integer audioRate, Integer transWidth, Integer transHeight, int timeOut, boolean isDebug) {
        // Resets the state left by an earlier run, because the same instance, and the static
        // flags, can be reused.
        currentPts = 0;
        firstPtsVideo = 0;
        firstPtsAudio = 0;
        MediaCodecUtil.outFrame = 0;
        // Example: timeOut 0 or -5 becomes 1000 ms for each frame wait; 2000 stays 2000.
        if (timeOut <= 0) {
            this.timeOut = 1000;
        } else {
            this.timeOut = timeOut;
        }

        Log.i(TAG, "lnxtranscode: start" + path + "-start-" + startTime + "-len-" + currentLength);
        debug = isDebug;
        this.bufferSize = bufferSize;
        // All the done flags are cleared here. The flag for an absent track is set to true again
        // below, so that awaitEncode waits only for the tracks that exist.
        isCancel = false;
        mVideoReadDone = false;
        mAudioReadDone = false;
        mVideoEncoderDone = false;
        mAudioEncoderDone = false;
        mMuxing = false;
        transCodeError.set(false);
        TransCodeResult transCodeResult = new TransCodeResult();
        try {
            logdw(LOG_LEVEL_INFO, "MediaCodec transcodr start!!!");

            // bufferSize at most 0 writes MP4 through MediaMuxer. A larger bufferSize creates a
            // TFFMuxer, whose callbacks are forwarded to doCallback.
            if (bufferSize <= 0) {
                mMuxer = new MediaMuxer(outFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } else {
                useFfMuxer = true;
                tffMuxer = new TFFMuxer();
                tffMuxer.setCallback(new TFFMuxer.onMuxerCallback() {
                    @Override
                    public void onFFCallback(int callbackType, int progress, int state) {
                        doCallback(callbackType, progress, state);
                    }
                });
                // The video track descriptor for TFFMuxer takes its width and height from the
                // requested output size.
                mVideoInfo = new TBufferInfo();
                mVideoInfo.hasVideo = true;
                mVideoInfo.mVideoCodec = 1;
                mVideoInfo.mVideoWidth = transWidth;
                mVideoInfo.mVideoHeight = transHeight;
            }
            // One thread runs the video decoder callbacks and another runs everything else, so the
            // blocking frame wait does not hold up audio or muxing.
            mVideoDecoderHandlerThread = new HandlerThread("decoder-thread" + System.currentTimeMillis());
            mVideoDecoderHandlerThread.start();
            videoDecoderHandler = new Handler(mVideoDecoderHandlerThread.getLooper());

            mCallbackHandlerThread = new HandlerThread("callback-thread" + System.currentTimeMillis());
            mCallbackHandlerThread.start();
            callbackHandler = new Handler(mCallbackHandlerThread.getLooper());

            // Video setup order matters: the encoder and its input surface come first, then the
            // EGL surfaces, then the seek, and last the decoder, which needs the OutputSurface. On
            // each failure a specific code is set, the run is stopped and resources are released
            // before returning.
            if (hasVideo) {
                mVideoExtractor = MediaCodecUtil.createExtractor(path);
                if (mVideoExtractor == null) {
                    transCodeResult.setErrorCode(ERROR_CREATE_VIDEO_EXTRACTOR);
                    transcodeStop(false);
                    release();
                    return transCodeResult;
                }
                MediaFormat inputVideoFormat = MediaCodecUtil.getMediaFromat(mVideoExtractor, true, true);
                if (inputVideoFormat == null) {
                    transCodeResult.setErrorCode(ERROR_GET_VIDEO_MEDIA_FORMAT);
                    transcodeStop(false);
                    release();
                    return transCodeResult;
                }
                // Rejects a start and length that MediaCodecUtil.checkClip does not accept for
                // this format.
                if (!MediaCodecUtil.checkClip(inputVideoFormat, startTime, currentLength)) {
                    logdw(LOG_LEVEL_ERROR, "clip video error");
                    transCodeResult.setErrorCode(ERROR_CLIP_PARAM_VIDEO);
                    transcodeStop(false);
                    release();
                    return transCodeResult;
                }
                MediaFormat videoEncoderFormat = MediaCodecUtil.createVideoOutputFormat(inputVideoFormat,
                        frameRate, bitrate, transWidth, transHeight);

                final AtomicReference<Surface> surfaceAtomicReference = new AtomicReference<>();
                mVideoEncoder = createVideoEncoder(videoEncoderFormat, surfaceAtomicReference);
                if (mVideoEncoder == null) {
                    transCodeResult.setErrorCode(ERROR_FIND_VIDEO_ENCODER);
                    transcodeStop(false);
                    release();
                    return transCodeResult;
                }
                // The encoder surface's EGL context is made current while OutputSurface is
                // constructed, and released after the decoder has started.
                mInputSurface = new InputSurface(surfaceAtomicReference.get());
                mInputSurface.makeCurrent();
                mOutputSurface = new OutputSurface();

                if (startTime > 0) {
                    // seekTo takes microseconds, so startTime * 1000L is computed in long.
                    // SEEK_TO_CLOSEST_SYNC can land on a sync sample before startTime.
                    mVideoExtractor.seekTo(startTime * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                }

                // Once the decoder is started, its callbacks begin on the video thread, using
                // startTime and currentLength for the seek offset and the clip end.
                mVideoDecoder = createVideoDecoder(inputVideoFormat, startTime, currentLength, mOutputSurface.getSurface());
                if (mVideoDecoder == null) {
                    transCodeResult.setErrorCode(ERROR_FIND_VIDEO_DECODER);
                    transcodeStop(false);
                    release();
                    return transCodeResult;
                }
                // Unbinds the context from this thread; the decoder output callback binds it again
                // for each frame.
                mInputSurface.releaseEGLContext();

            } else {
                // Without video, its done flag is set at once, so only the audio end of stream
                // ends the wait.
                mVideoEncoderDone = true;
            }

            // Audio setup follows the same early-return pattern. The encoder is created before the
            // decoder, so free encoder input buffers can already be queued when decoded audio
            // first arrives.
            if (hasAudio) {

                mAudioExtractor = MediaCodecUtil.createExtractor(path);

                if (mAudioExtractor == null) {
                    transCodeResult.setErrorCode(ERROR_CREATE_AUDIO_EXTRACTOR);
                    transcodeStop(false);
                    release();
                    return transCodeResult;
                }
                MediaFormat inputAudioFormat = MediaCodecUtil.getMediaFromat(mAudioExtractor, false, true);
                if (inputAudioFormat == null) {
                    transCodeResult.setErrorCode(ERROR_GET_AUDIO_MEDIA_FORMAT);
                    transcodeStop(false);
                    release();
                    return transCodeResult;
                }
                if (!MediaCodecUtil.checkClip(inputAudioFormat, startTime, currentLength)) {
                    logdw(LOG_LEVEL_ERROR, "clip audio error");
                    transCodeResult.setErrorCode(ERROR_CLIP_PARAM_AUDIO);
                    transcodeStop(false);
                    release();
                    return transCodeResult;
                }

                // The output keeps the source sample rate and channel count, and its bitrate is
                // audioRate.
                final MediaFormat audioEncoderFormat = MediaCodecUtil.createAudioOutputFormat(inputAudioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                        audioRate, inputAudioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));

                // On the TFFMuxer path, the audio track descriptor is filled from the same values
                // as the encoder format.
                if (useFfMuxer) {
                    mAudioInfo = new TBufferInfo();
                    mAudioInfo.hasAudio = true;
                    mAudioInfo.mAudioBitrate = audioRate;
                    mAudioInfo.mAudioChannel = inputAudioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    mAudioInfo.mAudioSampleRate = inputAudioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    mAudioInfo.mAudioCodec = 1;
                }
                if (startTime > 0) {
                    mAudioExtractor.seekTo(startTime * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                }

                mAudioEncoder = createAudioEncoder(audioEncoderFormat);
                if (mAudioEncoder == null) {
                    transCodeResult.setErrorCode(ERROR_FIND_AUDIO_ENCODER);
                    transcodeStop(false);
                    release();
                    return transCodeResult;
                }
                mAudioDecoder = createAudioDecoder(inputAudioFormat, startTime, currentLength);
                if (mAudioDecoder == null) {
                    transCodeResult.setErrorCode(ERROR_FIND_AUDIO_DECODER);
                    transcodeStop(false);
                    release();
                    return transCodeResult;
                }
            } else {
                mAudioEncoderDone = true;
            }
            // A callback may already have failed during setup; the wait is then skipped, because
            // onError has already set both done flags.
            if (transCodeError.get()) {
                Log.e(TAG, "lnxtranscode: awaitEncode start error true");
            } else {
                awaitEncode();
            }
            Log.e(TAG, "lnxtranscode: awaitEncode end" + path);
        } catch (Exception e) {
            logdw(LOG_LEVEL_ERROR, "mediacodec transcoder error: " + e);
            Log.e(TAG, "lnxtranscode: Exception" + path);
            errorMsg = "mediacodec transcoder error" + e.getMessage();
            transCodeError.set(true);

        } finally {
            Log.d(TAG, "releasing extractor, decoder, encoder and muxer");
            // Resources are released on every path out of the try, including the early returns,
            // which have already called release once.
            release();
            Log.e(TAG, "lnxtranscode: releaseall end");
        }
        // A frame-count error is told apart from other failures only by the exact errorMsg text.
        if (transCodeError.get()) {
            if (TextUtils.equals(errorMsg, ERROR_MSG_FRAME_ERROR)) {
                transCodeResult.setErrorCode(ERROR_FRAME_ERROR);
            } else {
                transCodeResult.setErrorCode(ERROR_ENCODING);
            }
            transCodeResult.setErrorMsg(errorMsg);
            return transCodeResult;
        }
        transCodeResult.setErrorCode(0);
        return transCodeResult;
    }

    /**
     * Sets isCancel first, so that callbacks return at their next check. It then forces both done
     * flags and wakes awaitEncode, which lets transcode go on to release. With interrupt set to
     * true, it also reports progress state 2. It returns 0.
     */
    public int transcodeStop(boolean interrupt) {
        isCancel = true;
        Log.i(TAG, "stop MediaCodec transcode callback" + interrupt);
        synchronized (this) {
            Log.i(TAG, "Set video and audio status to done, and wait the other threads");
            mVideoEncoderDone = true;
            mAudioEncoderDone = true;
            this.notifyAll();
        }
        if (interrupt) {
            try {
                doCallback(1, 0, 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Only the first error counts: after it, or after a stop, isCancel is set and later errors
     * return at once. A CodecException records its code and recoverable and transient flags on API
     * 23 or later. The frame-error message is kept exact so that transcode can recognise it. The
     * run is then stopped without an interrupt callback.
     */
    private void onError(Exception e) {
        if (isCancel) {
            return;
        }
        isCancel = true;
        transCodeError.set(true);
        if (e != null) {
            if (e instanceof MediaCodec.CodecException) {
                if (Build.VERSION.SDK_INT >= 23) {
                    try {
                        errorMsg = "errorCode-" + ((MediaCodec.CodecException) e).getErrorCode() +
                                "-recoverable-" + ((MediaCodec.CodecException) e).isRecoverable() +
                                "-aTransient-" + ((MediaCodec.CodecException) e).isTransient() +
                                "-msg-" + e.getMessage();
                    } catch (Exception e2) {
                        errorMsg = e.getMessage() + "CodecException";
                    }
                }
            } else {
                errorMsg = TextUtils.equals(e.getMessage(), ERROR_MSG_FRAME_ERROR)
                        ? ERROR_MSG_FRAME_ERROR : e.getMessage() + "not CodecException";
            }
            Log.e(TAG, "lnxonError: " + e.getMessage());
        }
        transcodeStop(false);
    }

    /**
     * Tears down in two groups. The video extractor, video decoder and surfaces are released under
     * decodeVideoThreadLock, so a running video decoder callback finishes first. The audio
     * objects, the encoders and the muxers are released under callbackThreadLock. Each release has
     * its own try block, so one failure does not skip the rest. The handlers and threads are then
     * stopped and every field is cleared for the next run.
     */
    private void release() {
        MediaCodecUtil.outFrame = 0;
        synchronized (decodeVideoThreadLock) {
            try {
                if (mVideoExtractor != null) {
                    mVideoExtractor.release();
                }
            } catch (Exception e) {
                Log.e(TAG, "release videoExtractor error: ", e);
            }

            try {
                if (mVideoDecoder != null) {
                    mVideoDecoder.stop();
                    mVideoDecoder.release();
                }
            } catch (Exception e) {
                Log.e(TAG, "release videoDecoder error: ", e);
            }

            try {
                if (mOutputSurface != null) {
                    mOutputSurface.release();
                }
            } catch (Exception e) {
                Log.e(TAG, "release outputSurface error: ", e);
            }

            try {
                if (mInputSurface != null) {
                    mInputSurface.release();
                }
            } catch (Exception e) {
                Log.e(TAG, "release inputSurface error: ", e);
            }
        }

        synchronized (callbackThreadLock) {

            try {
                if (mAudioExtractor != null) {
                    mAudioExtractor.release();
                }
            } catch (Exception e) {
                Log.e(TAG, "release audioExtractor error: ", e);
            }

            try {
                if (mVideoEncoder != null) {
                    mVideoEncoder.stop();
                    mVideoEncoder.release();
                }
            } catch (Exception e) {
                Log.e(TAG, "release videoEncoder error: ", e);
            }

            try {
                if (mAudioDecoder != null) {
                    mAudioDecoder.stop();
                    mAudioDecoder.release();
                }
            } catch (Exception e) {
                Log.e(TAG, "release audioDecoder error: ", e);
            }

            try {
                if (mAudioEncoder != null) {
                    mAudioEncoder.stop();
                    mAudioEncoder.release();
                }
            } catch (Exception e) {
                Log.e(TAG, "release audioEncoder error: ", e);
            }

            try {
                if (mMuxer != null) {
                    mMuxer.stop();
                    mMuxer.release();
                }
            } catch (Exception e) {
                Log.e(TAG, "release mediaMuxer error: ", e);
            }
            try {
                // Called for both muxer types; any exception, including one from a TFFMuxer that
                // was never created, is caught and logged.
                int result = closeMuxer();
                logdw(LOG_LEVEL_INFO, "release ffmpeg muxer" + result);
            } catch (Exception e) {
                Log.e(TAG, "release ffmpeg muxer error: ", e);
            }

        }
        // Removes all pending messages before the threads quit, so queued callbacks do not run
        // against resources that have already been released.
        if (videoDecoderHandler != null) {
            videoDecoderHandler.removeCallbacksAndMessages(null);
            videoDecoderHandler = null;
        }
        if (callbackHandler != null) {
            callbackHandler.removeCallbacksAndMessages(null);
            callbackHandler = null;
        }

        if (mVideoDecoderHandlerThread != null) {
            mVideoDecoderHandlerThread.quitSafely();
        }
        if (mCallbackHandlerThread != null) {
            mCallbackHandlerThread.quitSafely();
        }

        // The queues are set to null and rebuilt lazily by the callbacks of the next run.
        if (mVideoEncoderOutputIndexs != null) {
            mVideoEncoderOutputIndexs.clear();
            mVideoEncoderOutputIndexs = null;
        }

        if (mVideoEncoderOutputBufferInfos != null) {
            mVideoEncoderOutputBufferInfos.clear();
            mVideoEncoderOutputBufferInfos = null;
        }

        if (mAudioDecoderOutputIndexs != null) {
            mAudioDecoderOutputIndexs.clear();
            mAudioDecoderOutputIndexs = null;
        }

        if (mAudioEncoderInputIndexs != null) {
            mAudioEncoderInputIndexs.clear();
            mAudioEncoderInputIndexs = null;
        }

        if (mAudioEncoderOutputIndexs != null) {
            mAudioEncoderOutputIndexs.clear();
            mAudioEncoderOutputIndexs = null;
        }
        if (mAudioEncoderOutputBufferInfos != null) {
            mAudioEncoderOutputBufferInfos.clear();
            mAudioEncoderOutputBufferInfos = null;
        }

        mVideoExtractor = null;
        mAudioExtractor = null;
        mOutputSurface = null;
        mInputSurface = null;
        mVideoDecoder = null;
        mAudioDecoder = null;
        mVideoEncoder = null;
        mAudioEncoder = null;
        mEncoderAudioFormat.set(null);
        mEncoderVideoFormat.set(null);
        mVideoInfo = null;
        mAudioInfo = null;
        mMuxer = null;
        mVideoDecoderHandlerThread = null;
        mCallbackHandlerThread = null;

    }

    /**
     * For type 1, state 0 reports progress in milliseconds as code 3, state 1 reports completion
     * as code 4, and state 2 reports a stop as code 6. For the other case, a block file name is
     * built from outFilePath and param1, and the block is reported with param2 1 marking the last
     * one. Example: outFilePath "clip" and param1 3 give "clip_out_3.blk".
     */
    public void doCallback(int sblkFuncNo, int param1, int param2) {
        String outblkname;
        switch (sblkFuncNo) {
            case 1:
                if (param2 == 0) {
                    sblkCallback.onProgress(0, 3, param1, currentLength);
                } else if (param2 == 1) {
                    sblkCallback.onProgress(0, 4, currentLength, currentLength);
                } else if (param2 == 2) {
                    sblkCallback.onProgress(0, 6, currentLength, currentLength);
                }
                break;
            case 0x66CCFF:
                if (isCancel) {
                    return;
                }
                outblkname = String.format("%s_out_%d.blk", outFilePath, param1);
                if (param2 == 0) {
                    sblkCallback.onOneBlockReady(outblkname, param1, false);
                } else if (param2 == 1) {
                    sblkCallback.onOneBlockReady(outblkname, param1, true);
                }
        }
    }

    /**
     * Opens the TFFMuxer only if it is not open yet, and returns 0 when it already is; any other
     * return value is the result of tffMuxer.open.
     */
    public int openMuxer() {
        int ret = 0;
        if (!tffMuxer.isOpen()) {
            Log.i("TFFMuxer", "open native muxer buffersize: " + bufferSize);
            ret = tffMuxer.open(outFilePath, creationTime, "QBB_HW", bufferSize);
        }
        return ret;
    }

    public int closeMuxer() {
        return tffMuxer.close();
    }

    /**
     * Returns -1 without writing when there is no TFFMuxer, when it is not open, or when the run
     * is cancelled. Otherwise it returns the result of tffMuxer.addTrack or tffMuxer.writeStream.
     */
    public int writeSampleStream(TBufferInfo info) {

        if (tffMuxer == null) {
            return -1;
        }
        if (!tffMuxer.isOpen()) {
            Log.e("lnxTFFMuxer", "write stream error, open ffmpeg muxer first!!!" + outFilePath);
            return -1;
        }
        if (isCancel) {
            return -1;
        }
        // flag 2 carries the track (codec config) info
        if (info.flag == 2) {
            return tffMuxer.addTrack(info);
        }
        return tffMuxer.writeStream(info);
    }

    /**
     * Splits ary into consecutive byte[] chunks of subSize, with a shorter last chunk, returned as
     * an Object array. An empty array gives no chunks, and a subSize of 0 throws
     * ArithmeticException.
     */
    public static Object[] splitAry(byte[] ary, int subSize) {
        // Rounds the chunk count up: 10 bytes with subSize 4 give 10 / 4 + 1 = 3 chunks, of sizes
        // 4, 4 and 2.
        int count = ary.length % subSize == 0 ? ary.length / subSize : ary.length / subSize + 1;

        List<List<Byte>> subAryList = new ArrayList<List<Byte>>();

        for (int i = 0; i < count; i++) {
            int index = i * subSize;
            List<Byte> list = new ArrayList<Byte>();
            int j = 0;
            while (j < subSize && index < ary.length) {
                list.add(ary[index++]);
                j++;
            }
            subAryList.add(list);
        }

        Object[] subAry = new Object[subAryList.size()];
        for (int i = 0; i < subAryList.size(); i++) {
            List<Byte> subList = subAryList.get(i);
            byte[] subAryItem = new byte[subList.size()];
            for (int j = 0; j < subList.size(); j++) {
                subAryItem[j] = subList.get(j).byteValue();
            }
            subAry[i] = subAryItem;
        }
        return subAry;
    }

    /**
     * Sends the source's video format and the decoder names chosen for two formats read from the
     * file to sblkCallback. Does nothing without a callback, an extractor or a format. The
     * extractor is released before a normal return.
     */
    public void checkDecoderParam(String path) {
        if (sblkCallback == null) {
            return;
        }
        // The extractor is stored in mVideoExtractor, so this method must not run while a
        // transcode is using that field.
        mVideoExtractor = MediaCodecUtil.createExtractor(path);
        if (mVideoExtractor == null) {
            return;
        }

        // The same extractor is queried twice with different flags, and each format is resolved to
        // a decoder name below.
        MediaFormat inputVideoFormat = MediaCodecUtil.getMediaFromat(mVideoExtractor, true, false);
        MediaFormat defaultVideoFormat = MediaCodecUtil.getMediaFromat(mVideoExtractor, false, false);

        if (inputVideoFormat == null) {
            mVideoExtractor.release();
            mVideoExtractor = null;
            return;
        }
        int rotation = 0, colorStandard = 0, colorTransfer = 0, colorRange = 0;
        String videoType = "mimeType:";
        String mimeType = inputVideoFormat.getString(MediaFormat.KEY_MIME);
        int videoProfile = inputVideoFormat.getInteger(MediaFormat.KEY_PROFILE);
        int videoWidth = inputVideoFormat.getInteger(MediaFormat.KEY_WIDTH);
        int videoHeight = inputVideoFormat.getInteger(MediaFormat.KEY_HEIGHT);
        inputVideoFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        // Below API 24 only the mime type, profile and size are reported. From API 24 on, rotation
        // and the color keys are added, each defaulting to 0 when absent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            videoType += (mimeType + "videoProfile:" + videoProfile + "width:" + videoWidth + "height:" + videoHeight);

        } else {
            if (inputVideoFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                rotation = inputVideoFormat.getInteger(MediaFormat.KEY_ROTATION);
            }
            if (inputVideoFormat.containsKey(MediaFormat.KEY_COLOR_STANDARD)) {
                colorStandard = inputVideoFormat.getInteger(MediaFormat.KEY_COLOR_STANDARD);
            }
            if (inputVideoFormat.containsKey(MediaFormat.KEY_COLOR_TRANSFER)) {
                colorTransfer = inputVideoFormat.getInteger(MediaFormat.KEY_COLOR_TRANSFER);
            }
            if (inputVideoFormat.containsKey(MediaFormat.KEY_COLOR_RANGE)) {
                colorRange = inputVideoFormat.getInteger(MediaFormat.KEY_COLOR_RANGE);
            }

            videoType += (mimeType + "videoProfile:" + videoProfile + "width:" + videoWidth + "height:" +
                    videoHeight + "rotation:" + rotation + "colorStandard:" + colorStandard + "colorTransfer:" + colorTransfer + "colorRange:" + colorRange);

        }

        // Either name can come back empty if MediaCodecUtil finds no decoder for that format.
        String curCodecName = MediaCodecUtil.getCodecName(inputVideoFormat, false);

        String defaultCodecName = MediaCodecUtil.getCodecName(defaultVideoFormat, false);

        sblkCallback.onDecoderMsg(videoType, curCodecName, defaultCodecName);
        // The extractor is released and the field cleared after the message has been sent.
        mVideoExtractor.release();
        mVideoExtractor = null;

    }
}
