/*
 * Robolectric tests for Recorder against a fake microphone, which feeds 48000 seeded random bytes
 * through ShadowAudioRecord. Each test builds a recorder whose delegate logs its callbacks into
 * events. It then stops the recorder and joins its worker threads by reflection. Finally it
 * compares the saved files with exactly what the microphone gave. MP3 output is checked by
 * decoding it with an external lame command and counting samples.
 */
package com.lanvatia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.lanvatia.Recorder.SaveFormat;

import example.RecordExample.Microphone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * 48000 bytes is 24000 16-bit samples, which the microphone paces out over 1.5 s at 16000 Hz
     * mono.
     */
    private final byte[] samples = new byte[48000];
    private final Microphone microphone = new Microphone(samples);
    /**
     * A thread-safe list, so the test thread can read it while other threads add to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void feedMicrophone() {
        // The Microphone holds this same array, so filling it here still feeds it. Seed 7 gives
        // the same bytes on every run.
        new Random(7).nextBytes(samples);
        ShadowAudioRecord.setSourceProvider(microphone);
    }

    private Recorder.Builder builder() {
        return new Recorder.Builder(RuntimeEnvironment.getApplication())
                .setSaveDirectory(folder.getRoot().getAbsolutePath())
                .setRecorderDelegate(new Recorder.RecorderDelegate() {
                    // finish parses this entry back into the recorded file's path.
                    public void start(String fileName) {
                        events.add("start " + fileName);
                    }

                    public void read(byte[] readData, int offsetInBytes, int lengthInBytes) {
                        events.add("read");
                    }

                    public void sound(double db, int maxVolume) {
                        // Only maxVolume is logged; one test expects the entry "sound 100".
                        events.add("sound " + maxVolume);
                    }

                    public void stop(long workTime) {
                        events.add("stop");
                    }

                    public void error(int code, String msg) {
                        events.add("error " + msg);
                    }
                });
    }

    /**
     * Clearing first makes events.get(0) in finish this recording's start entry. With millis 0,
     * stop follows start at once.
     */
    private File record(Recorder recorder, String name, long millis) throws Exception {
        events.clear();
        assertEquals(Recorder.RECORDER_START, recorder.start(name));
        Thread.sleep(millis);
        return finish(recorder);
    }

    /** Stops and waits until the recording thread and LameThread are done; gives the recorded file. */
    private File finish(Recorder recorder) throws Exception {
        // Stops first and then joins, so the files are read only after the threads that write them
        // have ended.
        recorder.stop();
        join(recorder);
        assertTrue(events.toString(), events.contains("stop"));
        // Cuts the "start " prefix. For example, "start /tmp/x/take.pcm" gives /tmp/x/take.pcm.
        return new File(events.get(0).substring("start ".length()));
    }

    private static void join(Recorder recorder) throws Exception {
        // Reads the private fields thread and lameThread by reflection. A field that is null is
        // skipped.
        for (String field : new String[] {"thread", "lameThread"}) {
            Field f = Recorder.class.getDeclaredField(field);
            f.setAccessible(true);
            Thread thread = (Thread) f.get(recorder);
            if (thread != null) {
                // Waits at most 10 s, then fails if the thread is still running.
                thread.join(10000);
                assertFalse(thread.isAlive());
            }
        }
    }

    /** Checks the header sizes, rate and data of a WAV file; gives its bytes for further header checks. */
    private static ByteBuffer assertWav(File wav, byte[] data) throws Exception {
        // WAV header fields are little-endian.
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The file must be a 44-byte header followed by exactly the data.
        assertEquals(44 + data.length, bytes.limit());
        assertEquals("RIFF", new String(bytes.array(), 0, 4));
        // The RIFF size is the file length minus 8. For example, 1000 data bytes give 1036.
        assertEquals(36 + data.length, bytes.getInt(4));
        // Offset 24 holds the sample rate, 16000 Hz with the builder's defaults.
        assertEquals(16000, bytes.getInt(24));
        // Offset 40 holds the data chunk size.
        assertEquals(data.length, bytes.getInt(40));
        assertArrayEquals(data, Arrays.copyOfRange(bytes.array(), 44, bytes.limit()));
        return bytes;
    }

    private static int decodedSamples(File mp3) throws Exception {
        File wav = new File(mp3.getPath() + ".wav");
        // Requires lame on the PATH. The decoded WAV is written next to the MP3.
        Process lame = new ProcessBuilder("lame", "--quiet", "--decode", mp3.getPath(), wav.getPath())
                .inheritIO().start();
        assertEquals(0, lame.waitFor());
        // Takes away a 44-byte header and divides by 2 bytes per sample. For example, a 96044-byte
        // file gives 48000 samples.
        return (int) (wav.length() - 44) / 2;
    }

    @Test
    public void recordsPcmAndAnswersRunningWhileRecording() throws Exception {
        Recorder recorder = builder().build();
        assertEquals(Recorder.RECORDER_START, recorder.start("take.pcm"));
        // A second start while recording answers RECORDER_RUNNING and leaves the file as take.pcm,
        // which is checked below.
        assertEquals(Recorder.RECORDER_RUNNING, recorder.start("other.pcm"));
        Thread.sleep(600);
        File pcm = finish(recorder);
        assertEquals(new File(folder.getRoot(), "take.pcm"), pcm);
        // The PCM file must equal, byte for byte, everything the microphone gave this recording,
        // silence included.
        assertArrayEquals(microphone.given.toByteArray(), Files.readAllBytes(pcm.toPath()));
        assertTrue(events.toString(), events.containsAll(List.of("read", "sound 100")));
    }

    @Test
    public void recordsWavWithPatchedHeader() throws Exception {
        File wav = record(builder().build(), "take.wav", 600);
        assertWav(wav, microphone.given.toByteArray());
        // In stereo, the byte rate is 16000 × 2 channels × 2 bytes = 64000, and the block align is
        // 2 × 2 = 4.
        wav = record(builder().setChannelConfig(AudioFormat.CHANNEL_IN_STEREO).build(), "stereo.wav", 300);
        ByteBuffer header = assertWav(wav, microphone.given.toByteArray());
        assertEquals(2, header.getShort(22));
        assertEquals(64000, header.getInt(28));
        assertEquals(4, header.getShort(32));
        assertEquals(16, header.getShort(34));
    }

    @Test
    public void recordsMp3ThatDecodesToTheRecordedLength() throws Exception {
        // An unrelated MP3 in the save directory must still exist after the recording.
        File other = folder.newFile("xxx.mp3");
        File mp3 = record(builder().build(), "take.mp3", 900);
        // Bytes divided by 2 gives 16-bit samples.
        int recorded = microphone.given.size() / 2;
        // The tolerance is 1600 samples, one tenth of a second at 16000 Hz.
        assertEquals(recorded, decodedSamples(mp3), 1600);
        assertTrue(other.exists());
    }

    @Test
    public void recordsMp3At44100Hz() throws Exception {
        File mp3 = record(builder().setSampleRateInHz(44100).build(), "take.mp3", 600);
        assertFalse(events.toString(), events.stream().anyMatch(e -> e.startsWith("error")));
        // 4410 samples is one tenth of a second at 44100 Hz, the same margin as at 16000 Hz.
        assertEquals(microphone.given.size() / 2, decodedSamples(mp3), 4410);
    }

    @Test
    public void namesFiles() throws Exception {
        // A null directory puts files in the app's files directory, and a null name gets 32 hex
        // digits plus the format's extension.
        Recorder plain = builder().setSaveDirectory(null).build();
        File random = record(plain, null, 0);
        assertEquals(RuntimeEnvironment.getApplication().getFilesDir(), random.getParentFile());
        assertTrue(random.getName(), random.getName().matches("[0-9a-f]{32}\\.pcm"));
        // A name with another extension keeps it and gains the format's: take.ogg becomes
        // take.ogg.pcm.
        assertEquals("take.ogg.pcm", record(plain, "take.ogg", 0).getName());
        Recorder wav = builder().setSaveFormat(SaveFormat.WAV).build();
        // An empty name is treated like null and gets a random name, here with .wav.
        assertTrue(record(wav, "", 0).getName().matches("[0-9a-f]{32}\\.wav"));
        assertEquals("take.ogg.wav", record(wav, "take.ogg", 0).getName());
    }

    @Test
    public void stopRightAfterStartEndsTheRecording() throws Exception {
        Recorder recorder = builder().build();
        // Alternates PCM and MP3 five times on one recorder, stopping each time right after start.
        // record fails if a stop event or a thread end is missing.
        for (int i = 0; i < 5; i++) {
            record(recorder, i % 2 == 0 ? "quick.pcm" : "quick.mp3", 0);
        }
    }

    @Test
    public void recordsFromAMicrophoneThatOnlyGivesShorts() throws Exception {
        // Byte reads always fail, so data can reach the recorder only through short reads.
        ShadowAudioRecord.AudioRecordSource shorts = new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                return AudioRecord.ERROR_BAD_VALUE;
            }

            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                byte[] bytes = new byte[size * 2];
                // Reads 2 × size bytes from the shared microphone, so given still holds every byte
                // in order.
                microphone.readInByteArray(bytes, 0, bytes.length, isBlocking);
                ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(data, offset, size);
                return size;
            }
        };
        // Calling microphone.get resets its position and its given buffer for each new
        // AudioRecord, and then the short-only source is used.
        ShadowAudioRecord.setSourceProvider(record -> {
            microphone.get(record);
            return shorts;
        });
        File pcm = record(builder().build(), "take.pcm", 600);
        assertArrayEquals(microphone.given.toByteArray(), Files.readAllBytes(pcm.toPath()));
        File mp3 = record(builder().build(), "take.mp3", 600);
        assertFalse(events.toString(), events.stream().anyMatch(e -> e.startsWith("error")));
        assertEquals(microphone.given.size() / 2, decodedSamples(mp3), 1600);
    }

    @Test
    public void failureInTheRecordingThreadReachesTheDelegate() throws Exception {
        // A directory takes the name the recording wants to write, so the file cannot be opened as
        // a file.
        assertTrue(new File(folder.getRoot(), "busy.pcm").mkdir());
        Recorder recorder = builder().build();
        recorder.start("busy.pcm");
        // The return value of start is not checked; after the threads end, an error entry must
        // have been logged.
        join(recorder);
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("error")));
    }

    @Test
    public void convertsPcmToWavAfterRecordingWav() throws Exception {
        Recorder recorder = builder().build();
        // The conversion runs on a recorder that has already finished a WAV recording.
        record(recorder, "take.wav", 0);
        File pcm = folder.newFile("in.pcm");
        Files.write(pcm.toPath(), samples);
        File wav = new File(folder.getRoot(), "out.wav");
        // pcm2wav writes the 44-byte header and then the PCM bytes.
        recorder.pcm2wav(pcm, wav);
        assertWav(wav, samples);
        // The source PCM must be left unchanged.
        assertArrayEquals(samples, Files.readAllBytes(pcm.toPath()));
    }

    @Test
    public void convertsWavToPcmAfterRecordingWav() throws Exception {
        Recorder recorder = builder().build();
        File wav = record(recorder, "take.wav", 300);
        File pcm = new File(folder.getRoot(), "out.pcm");
        // wav2pcm drops the header, so what is left must equal the microphone's bytes.
        recorder.wav2pcm(wav, pcm);
        assertArrayEquals(microphone.given.toByteArray(), Files.readAllBytes(pcm.toPath()));
    }

    @Test
    public void recordingOntoALongerFileLeavesOnlyTheNewData() throws Exception {
        File old = new File(folder.getRoot(), "take.wav");
        // 200000 bytes is longer than the recording will be, so any leftover tail would make
        // assertWav's length check fail.
        Files.write(old.toPath(), new byte[200000]);
        assertWav(record(builder().build(), "take.wav", 300), microphone.given.toByteArray());
    }
}
