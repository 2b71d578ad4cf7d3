/*
 * Runs Recorder end to end by hand. It installs the input as the microphone and records one file
 * per entry in the names property, each lasting as long as the input. It then converts the input
 * to WAV and back to PCM. Last, it calls Callback.run with the activator set to make a
 * ManagedCallback, which prints the engine result.
 */
package example;

import android.media.AudioRecord;

import com.lanvatia.Recorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import calvavel.Callback;
import mono.android.TypeManager;

/**
 * The SDK's example, on Robolectric as the Android host: records a raw 16-bit little-endian mono PCM
 * file fed to the microphone in real time, converts it, and plays the speech engine's callback.
 * <pre>mvn -q test -Dtest=RecordExample -Dinput=voice.raw -Ddir=out [-Dnames=a.pcm,b.wav,c.mp3,,take]
 *     [-Dformat=WAV] [-Dresult='{"overall":90}']</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class RecordExample {

    /**
     * The microphone: gives each new AudioRecord the samples of a PCM file from their start, paced at
     * the record's rate, then silence.
     */
    public static final class Microphone
            implements ShadowAudioRecord.AudioRecordSource, ShadowAudioRecord.AudioRecordSourceProvider {
        /**
         * The caller's array itself, read from position onward.
         */
        private final byte[] samples;
        private AudioRecord record;
        /**
         * Offset of the next sample byte to give; it goes back to 0 for each new AudioRecord.
         */
        private int position;
        /** Everything the microphone gave the current AudioRecord, in order. */
        public ByteArrayOutputStream given;

        public Microphone(byte[] samples) {
            this.samples = samples;
        }

        @Override
        public synchronized ShadowAudioRecord.AudioRecordSource get(AudioRecord audioRecord) {
            // Only a new AudioRecord restarts the samples and starts a new given buffer. Repeated
            // calls for the same record keep its place.
            if (audioRecord != record) {
                record = audioRecord;
                position = 0;
                given = new ByteArrayOutputStream();
            }
            return this;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
            // Clamped to what remains and never negative. For example, with 48000 bytes, position
            // 40000 and size 16000, n is 8000, and the other 8000 bytes are zeroed.
            int n = Math.max(0, Math.min(size, samples.length - position));
            System.arraycopy(samples, position, data, offset, n);
            Arrays.fill(data, offset + n, offset + size, (byte) 0);
            position += n;
            // Logs the full requested size, silence included, so given matches what the record
            // received.
            given.write(data, offset, size);
            try {
                // Sleeps as long as the bytes last in real time at 2 bytes per sample. For
                // example, 3200 bytes at 16000 Hz takes 100 ms.
                Thread.sleep(size * 1000L / (record.getSampleRate() * 2));
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the calling thread can still see it.
                Thread.currentThread().interrupt();
            }
            // Always reports the whole request as read; past the end of the samples, this is
            // silence.
            return size;
        }
    }

    /** Plays the app's managed code: the managed peer of calvavel.Callback. */
    public static final class ManagedCallback {
        public int run(byte[] id, int type, byte[] data, int size) {
            System.out.println("engine result " + new String(id, StandardCharsets.UTF_8) + " type " + type
                    + ": " + new String(data, 0, size, StandardCharsets.UTF_8));
            // The value returned is the data length, which the example prints as run's answer.
            return size;
        }
    }

    @Test
    public void run() throws Exception {
        // The input property must name the raw PCM file.
        byte[] input = Files.readAllBytes(new File(System.getProperty("input")).toPath());
        ShadowAudioRecord.setSourceProvider(new Microphone(input));
        String dir = new File(System.getProperty("dir", "out")).getAbsolutePath();
        Recorder.Builder builder = new Recorder.Builder(RuntimeEnvironment.getApplication()).setSaveDirectory(dir);
        // When set, format must be the exact name of a SaveFormat constant.
        if (System.getProperty("format") != null) {
            builder.setSaveFormat(Recorder.SaveFormat.valueOf(System.getProperty("format")));
        }
        Recorder recorder = builder.build();
        // Uses one-element arrays so the anonymous delegate can write to them; the latch is
        // replaced for each recording.
        String[] file = new String[1];
        CountDownLatch[] stopped = new CountDownLatch[1];
        recorder.setRecorderDelegate(new Recorder.RecorderDelegate() {
            public void start(String fileName) {
                file[0] = fileName;
                System.out.println("start " + fileName);
            }

            public void read(byte[] readData, int offsetInBytes, int lengthInBytes) {
            }

            public void sound(double db, int maxVolume) {
                System.out.println("sound " + db + " dB of " + maxVolume);
            }

            public void stop(long workTime) {
                System.out.println("stop after " + workTime + " ms");
                // Both stop and error release the latch, so the loop below goes on even when a
                // recording fails.
                stopped[0].countDown();
            }

            public void error(int code, String msg) {
                System.out.println("error " + code + ": " + msg);
                stopped[0].countDown();
            }
        });
        // A limit of -1 keeps trailing empty names. For example, "a.pcm,," gives a.pcm and two
        // empty names.
        for (String name : System.getProperty("names", "take.pcm,take.wav,take.mp3").split(",", -1)) {
            stopped[0] = new CountDownLatch(1);
            recorder.start(name);
            // Waits for the input's duration at 32000 bytes per second. For example, a 64000-byte
            // input gives 2000 ms.
            Thread.sleep(input.length * 1000L / 32000);
            recorder.stop();
            stopped[0].await();
            // The recording thread closes the file, and LameThread finishes an MP3, after delegate.stop.
            Thread.sleep(500);
            // file[0] holds the name that the start callback reported for this recording.
            System.out.println(file[0] + ": " + new File(file[0]).length() + " bytes");
        }

        File pcm = new File(dir, "converted.pcm");
        File wav = new File(dir, "converted.wav");
        // Converts the original input file, not one of the recordings.
        recorder.pcm2wav(new File(System.getProperty("input")), wav);
        recorder.wav2pcm(wav, pcm);
        System.out.println(wav + ": " + wav.length() + " bytes");
        System.out.println(pcm + ": " + pcm.length() + " bytes");

        // Every activation gets a fresh ManagedCallback as its peer.
        TypeManager.activator = (type, args) -> new ManagedCallback();
        byte[] result = System.getProperty("result", "{\"overall\":90}").getBytes(StandardCharsets.UTF_8);
        int answer = new Callback().run("take".getBytes(StandardCharsets.UTF_8), 1, result, result.length);
        System.out.println("run returned " + answer);
    }
}
