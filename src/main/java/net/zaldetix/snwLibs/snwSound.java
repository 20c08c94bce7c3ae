/*
 * Streams 16-bit PCM audio to the device output through an AudioTrack that starts playing as soon
 * as it is built, so later writeData calls are played directly.
 */
package net.zaldetix.snwLibs;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

public class snwSound {
	private AudioTrack audioTrack = null;
	private int bufSize = 0;

	/**
	 * A channel value of 2 means stereo and any other value means mono; a zero sampleRate or bps
	 * leaves no track, and the other methods then skip it.
	 */
	public snwSound(int sampleRate, int channel, int bps) {
		if (sampleRate != 0 && bps != 0) {
			int ch = channel == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
			// The minimum buffer size becomes the track's buffer and is exposed through
			// getBufSize.
			bufSize = AudioTrack.getMinBufferSize(sampleRate, ch, AudioFormat.ENCODING_PCM_16BIT);

			if (Build.VERSION.SDK_INT < 26) {
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, ch, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
			}
			else {
				audioTrack = new AudioTrack.Builder()
					.setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build())
					.setAudioFormat(new AudioFormat.Builder()
					.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
					.setSampleRate(sampleRate)
					.setChannelMask(channel == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO)
					.build())
					.setBufferSizeInBytes(bufSize)
					.build();
			}

			audioTrack.play();
		}
	}

	public int getBufSize() {
		return bufSize;
	}

	public void setVolume(float left, float right) {
		if (audioTrack != null) {
			// Uses one gain for both channels, the mean of the two, so 0.2 and 0.8 give 0.5.
			audioTrack.setVolume((left + right) / 2.0f);
		}
	}

	public void stop() {
		if (audioTrack != null) {
			if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				audioTrack.stop();
			}

			// The track is released after stopping, so it cannot be restarted.
			audioTrack.release();
		}
	}

	public void writeData(byte[] data, int size) {
		if (audioTrack != null) {
			audioTrack.write(data, 0, size);
		}
	}
}
