package app.camera;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Kind 11: AudioEncoder's record loop. While the encoder runs, PCM read from the microphone fills
 * the codec's input buffers, stamped with the time of the samples read so far, and the codec is
 * drained; then the stream is ended and drained to its end.
 */
public final class AudioRecordTask implements Runnable {
    public final int kind;
    public final AudioEncoder audio;

    public AudioRecordTask(int kind, AudioEncoder audio) {
        this.kind = kind;
        this.audio = audio;
    }

    @Override
    public void run() {
        if (kind != 11) return;
        MediaCodec codec = audio.mediaCodec;
        AudioRecord record = audio.audioRecord;
        int bytesPerFrame = record.getChannelCount()
                * (record.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2);
        long framesRead = 0;
        try {
            while (audio.running) {
                int index = codec.dequeueInputBuffer(10000L);
                if (index >= 0) {
                    ByteBuffer buffer = codec.getInputBuffer(index);
                    buffer.clear();
                    int read = Math.max(0, record.read(buffer, buffer.remaining()));
                    long presentationTimeUs = framesRead * 1_000_000L / record.getSampleRate();
                    codec.queueInputBuffer(index, 0, read, presentationTimeUs, 0);
                    framesRead += read / bytesPerFrame;
                }
                audio.drainEncoder(codec);
            }
            int index = codec.dequeueInputBuffer(10000L);
            if (index >= 0) {
                long presentationTimeUs = framesRead * 1_000_000L / record.getSampleRate();
                codec.queueInputBuffer(index, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            audio.drainEncoder(codec);
        } catch (Exception e) {
            Log.e("AudioEncoder", "Audio record loop failed", e);
        }
    }
}
