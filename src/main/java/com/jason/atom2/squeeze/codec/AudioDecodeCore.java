/*
 * Reads the compressed samples of the first audio track in a file with MediaExtractor and passes
 * each one to the listener as a CodecData. A MediaCodec decoder for the track's MIME type is also
 * created and started, and reset flushes it, while doOutput reads from the extractor alone. The
 * constructor runs init with a zero start and end, and on any failure it frees what was opened
 * before rethrowing. Callers then pull one sample per extractFrame call until the extractor runs
 * dry. They call reset to rewind to startMs, or release to free the output track, the codec and
 * the extractor.
 */
package com.jason.atom2.squeeze.codec;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

public class AudioDecodeCore extends DecodeCore {

	private static final String TAG = "AudioDecodeCore";

	private int bufferSize;

	private AudioTrack audioTrack;

	private ByteBuffer byteBuffer;

	private int sampleRate;
	/**
	 * Last count returned by the listener's onFrameDecoded; doOutput returns it again when the
	 * track ends or a read throws.
	 */
	private int mixDataCount;

	public AudioDecodeCore(String file) throws Exception {
		try {
			init(file, 0L, 0L);
		} catch (Exception e) {
			// The decoder is released here without stop, so release() finds it null and skips its
			// own stop and release of it.
			if (decoder != null) {
				decoder.release();
				decoder = null;
			}
			release();
			throw e;
		}
	}

	@Override
	protected void init(String file, long startMs, long endMs)
			throws Exception {
		super.init(file, startMs, endMs);
		// Picks the first track whose MIME starts with "audio/" and selects only that one; any
		// later tracks are ignored.
		int trackCount = extractor.getTrackCount();
		for (int index = 0; index < trackCount; index++) {
			MediaFormat format = extractor.getTrackFormat(index);

			mime = format.getString(MediaFormat.KEY_MIME);
			if (mime.startsWith("audio/")) {
				trackIndex = index;
				mFormat = format;
				extractor.selectTrack(trackIndex);
				break;
			}
		}

		if (mFormat == null)
			throw new NullPointerException("can't find audio track");

		sampleRate = mFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		// KEY_DURATION is in microseconds, so dividing by 1000 gives milliseconds, e.g. 3,500,000
		// becomes 3500.
		durationMs = mFormat.getLong(MediaFormat.KEY_DURATION) / 1000L;
		// A negative end means play to the track's end and is replaced by the duration; the
		// constructor passes 0, so this branch is skipped for it.
		if (endMs < 0) {
			if (durationMs > 0)
				this.endMs = durationMs;
			else
				throw new NullPointerException("audio track duration < 0");
		}

		if (sampleRate < 1)
			sampleRate = 44100;

		// Starting size is four times the platform minimum for 16-bit stereo PCM at this rate,
		// e.g. a minimum of 4000 bytes gives 16000.
		bufferSize = AudioTrack.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT)
				* 4;

		// When the format carries KEY_MAX_INPUT_SIZE, that value replaces the one above; when the
		// key is absent getInteger throws, the trace is printed and the computed size is kept.
		try {
			bufferSize = mFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Last fallback of 5120 bytes if the chosen size is zero.
		if (bufferSize == 0)
			bufferSize = 1024 * 5;

		byteBuffer = ByteBuffer.allocate(bufferSize);
		decoder = MediaCodec.createDecoderByType(mime);
		decoder.configure(mFormat, null, null, 0);
		decoder.start();

		// The buffer arrays are taken after start(), because the codec provides them only once it
		// is running.
		inputBufs = decoder.getInputBuffers();
		outputBufs = decoder.getOutputBuffers();

		// seekTo, seekToPre, onStartChanged and onEndChanged return early until this flag is set.
		inited = true;
	}

	private byte[] data;

	public MediaFormat getAudioFormat() {
		return mFormat;
	}

	/**
	 * Reads one sample. When output is true a listener must be set; the bytes are wrapped with the
	 * extractor's sample time, flags and track index, and the method returns the listener's count.
	 * When output is false the sample is skipped. Once the extractor returns no data, decodeDone
	 * is set and the last count is returned; the next call logs, reports onDecodeCompleted and
	 * returns 0.
	 */
	private int doOutput(boolean output, boolean dropNodecode) {
		try {
			if (decoder == null || decodeDone) {
				Log.w(TAG, "audio decode decode done");
				if (decoderListner != null)
					decoderListner.onDecodeCompleted();

				return 0;
			}

			int sampleSize = extractor.readSampleData(byteBuffer, 0);
			if (sampleSize > 0) {
				MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

				info.set(0, sampleSize, extractor.getSampleTime(), 0);
				// Rewinds to the start so that get copies exactly the sampleSize bytes written at
				// offset 0.
				byteBuffer.position(0);

				data = new byte[sampleSize];
				byteBuffer.get(data);

				if (output) {
					CodecData codecData = new CodecData(data,
							extractor.getSampleTime(), trackIndex,
							extractor.getSampleFlags(), data.length, 0L);
					mixDataCount = decoderListner.onFrameDecoded(codecData);
				}

				// Advancing only after the sample is handed on means a throw above leaves the same
				// sample to be read again on the next call.
				extractor.advance();
			} else {
				decodeDone = true;
				return mixDataCount;
			}

		} catch (Exception e) {
			Log.e(TAG, "do output decode exception");
			e.printStackTrace();
		}

		return mixDataCount;

	}

	public int extractFrame(boolean goon, boolean output,
			boolean dropNodecodeCache) {
		return doOutput(output, dropNodecodeCache);
	}

	/**
	 * Unlike DecodeCore.reset this does not check inited, so a live decoder is required; seekTo
	 * still checks inited itself.
	 */
	@Override
	public void reset() {
		decodeDone = false;
		decoder.flush();
		seekTo(startMs);

		if (audioTrack != null)
			audioTrack.flush();
	}

	/**
	 * Frees the output track, the codec and the extractor in that order and nulls each, so a
	 * second call skips them. Clearing inited also makes later seekTo calls return early. Any
	 * exception is logged and swallowed.
	 */
	public void release() {
		try {
			if (audioTrack != null) {
				audioTrack.release();
				audioTrack = null;
			}

			if (decoder != null) {
				decoder.stop();
				decoder.release();
				decoder = null;
			}

			if (extractor != null) {
				extractor.release();
				extractor = null;
			}

			this.inited = false;
			this.decodeDone = false;
			Log.i(TAG, "release audio decoder completed......");

		} catch (Exception e) {
			Log.e(TAG, "release audio decoder exception");
			e.printStackTrace();
		}
	}

	public int getSampleRate() {
		return sampleRate;
	}
}
