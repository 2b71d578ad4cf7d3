/*
 * Records audio from AudioRecord on a background thread and saves it as raw PCM, as WAV with a
 * header patched at the end, or as MP3 by passing samples to a LameThread encoder. A Builder fills
 * in the settings. start(fileName) calls ftype to pick the directory, file name and format, then
 * initiate to create the AudioRecord and buffers. It then starts a thread that reads audio,
 * reports bytes and loudness to the delegate, and writes through fopen, fwrite and fclose. stop()
 * clears running and inited: the thread finishes and releases the AudioRecord, and the next start
 * initiates again.
 */
package com.lanvatia;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.Message;
import android.util.Log;

import com.lanvatia.lame.LameProxy;
import com.lanvatia.lame.LameThread;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * 自定义录音器
 */
public class Recorder {

    /**
     * Return codes of start(): START when a recording thread was launched, RUNNING when one was
     * already active, UNINITIALIZED when initiation gave up.
     */
    public static final int RECORDER_UNINITIALIZED = 2;
    public static final int RECORDER_START = 0;
    public static final int RECORDER_RUNNING = 1;

    String TAG = "Recorder";
    private String saveDir;
    /** 音频源 */
    private int audioSource = 0;
    /** 录音的采样频  16000Hz */
    private int sampleRateInHz = 16000;
    /** 录音的声道 */
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    /** 录音的格式 */
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /** 录音对象 */
    private AudioRecord audioRecord;
    /** 录音缓存 */
    private byte[] buffer;
    /** 录音缓存 */
    private short[] sBuffer;
    /**
     * Holds bytes for reads into buffer. For reads into sBuffer the same number is used as a count
     * of shorts.
     */
    private int bufferSize;
    /**
     * Set when read rejects the byte buffer. Nothing in this class sets it back to false, so later
     * recordings keep reading shorts.
     */
    private boolean isShortBuffer;
    /** 录音状态 */
    private volatile boolean running;
    /** 录音初始化状态 */
    private volatile boolean inited;
    /** 录音的时间间隔 ms */
    private int interval = 50;
    /** 录音时长 ms */
    private long workTime;
    /** 录音输出文件 pcm wav mp3 */
    private String audioFile;
    /** 输出文件后缀名 默认为pcm */
    private SaveFormat suffixFormat;
    /** 输出格式 */
    private SaveFormat saveFormat;
    private LinkedHashSet<SaveFormat> saveFormatSet;
    /** 数据转换 */
    private ByteOrder byteOrder;
    private String userDir;
    private Thread thread;
    /** lame */
    private LameThread lameThread;
    /**
     * These are passed to LameProxy.init for MP3 output, and lameChannel also multiplies the
     * buffer size in initiate.
     */
    private int lameChannel = 1;
    private int lameQuality = 5;
    private int lameOutBitrate = 32;
    private Context context;

    public interface RecorderDelegate {
        /**
         * 录音开始
         * @param fileName 录音文件名
         */
        void start(String fileName);
        /**
         * 音频数据
         */
        void read(byte[] readData, int offsetInBytes, int lengthInBytes);
        /**
         * 音量
         * @param db 分贝
         * @param maxVolume 最大音量
         */
        void sound(double db, int maxVolume);
        /**
         * 录音结束
         * @param workTime 录音时间 单位ms
         */
        void stop(long workTime);
        /**
         * 异常
         * @param code 错误码
         * @param msg  错误描述
         */
        void error(int code, String msg);
    }
    /**
     * Every callback is invoked from the recording thread started in start(), not from the
     * caller's thread.
     */
    private RecorderDelegate delegate;

    /**
     * ftype chooses one of these per file from the name's extension; saveFormat is only the
     * default when the name gives none.
     */
    public enum SaveFormat {
        PCM, WAV, MP3
    }

    /**
     * Private, so instances come only from Builder.
     */
    private Recorder() {
        Log.d(TAG, "Recorder inited");
    }

    private void setSaveFormat(SaveFormat saveFormat) {
        this.saveFormat = saveFormat;
    }

    /**
     * Adds each given format once, keeping insertion order.
     */
    private void setSaveFormatSet(SaveFormat ... formats) {
        if (saveFormatSet == null) {
            saveFormatSet = new LinkedHashSet<>();
        }
        for (SaveFormat format : formats) {
            saveFormatSet.add(format);
        }
    }

    private void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    private void setSampleRateInHz(int sampleRateInHz) {
        this.sampleRateInHz = sampleRateInHz;
    }

    private void setChannelConfig(int channelConfig) {
        this.channelConfig = channelConfig;
    }

    private void setAudioFormat(int audioFormat) {
        this.audioFormat = audioFormat;
    }

    private void setSaveDirectory(String directory) {
        this.saveDir = directory;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * Cached on first use; b2s decodes bytes in this order.
     */
    private ByteOrder getByteOrder() {
        if (null == byteOrder) {
            byteOrder = ByteOrder.nativeOrder();
        }
        return byteOrder;
    }

    /**
     * 设置录音机代理
     */
    public void setRecorderDelegate(RecorderDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * 录音状态
     * @return true正在录音，false没有在录音
     */
    public boolean isRunning() {
        return running;
    }

    public boolean isInited() {
        return inited;
    }

    /**
     * 录音初始化
     * @throws IllegalArgumentException
     */
    private void initiate(String fileName) throws IllegalArgumentException {
        // Releasing the previous AudioRecord first keeps two recorders from holding the device.
        if (null != audioRecord) {
            release();
        }
        running = false;

        // With the defaults this is 1 * 16000 * 16 * 50 / 1000 / 8 = 1600, since CHANNEL_IN_MONO
        // has the value 16. The larger of this and the platform minimum is used.
        bufferSize = lameChannel * sampleRateInHz * channelConfig * interval / 1000 / 8;
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        bufferSize = Math.max(bufferSize, minBufferSize);

        audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSize);
        // Set without checking the AudioRecord's state, so start's loop ends after one successful
        // pass.
        inited = true;

        // ftype also sets audioFile and suffixFormat, which the recording thread reads later.
        SaveFormat format = ftype(fileName);
        if (SaveFormat.MP3 == format) {
            // 采样数对齐到160的整数倍
            int numberOfSamples = bufferSize / audioFormat;
            int remainder = numberOfSamples % 160;
            if (remainder != 0) {
                numberOfSamples = numberOfSamples + (160 - remainder);
                bufferSize = numberOfSamples * audioFormat;
            }
            try {
                File file = new File(audioFile);
                // The AudioRecord above keeps the earlier size. Only buffer and the LameThread use
                // the aligned one.
                lameThread = new LameThread(file, bufferSize);
                lameThread.start();
                // LameThread receives periodic position callbacks on its own handler every 160
                // frames.
                audioRecord.setRecordPositionUpdateListener(lameThread, lameThread.getHandler());
                audioRecord.setPositionNotificationPeriod(160);
                // Input and output sample rates are the same, so the encoder does no resampling.
                LameProxy.init(sampleRateInHz, lameChannel, sampleRateInHz, lameOutBitrate, lameQuality);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        buffer = new byte[bufferSize];
    }

    public void prepare(Context context, RecorderDelegate delegate) {
        setContext(context);
        setRecorderDelegate(delegate);
    }

    /**
     * 开始
     * @param fileName 输出的文件名称，提供或未提供后置名
     */
    public int start(String fileName) {
        if (isRunning())
            return RECORDER_RUNNING;
        // initiate sets inited when it returns, so the loop normally runs once. An exception from
        // initiate leaves start uncaught.
        int tryInitiate = 3;
        while (!isInited()) {
            initiate(fileName);
            tryInitiate--;
            if (tryInitiate == 0) {
                return RECORDER_UNINITIALIZED;
            }
        }
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                    int tryStartRecord = 3;
                    // startRecording is tried at most three times while the state stays STOPPED.
                    while (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                        audioRecord.startRecording();
                        tryStartRecord--;
                        if (tryStartRecord == 0)
                            break;
                    }
                    if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                        // Returning here calls no delegate method and leaves the file unopened.
                        running = false;
                        return;
                    }

                    // For WAV this writes the 44-byte header. For MP3 the file is truncated and
                    // closed, and data goes to lameThread instead.
                    RandomAccessFile randomAccessFile = fopen(audioFile, suffixFormat);

                    if (null != delegate) delegate.start(audioFile);

                    long startTime = System.currentTimeMillis();
                    while (running) {
                        int size;
                        if (isShortBuffer) {
                            // Reads up to bufferSize shorts, which is twice bufferSize in bytes.
                            size = audioRecord.read(sBuffer, 0, bufferSize);
                        } else {
                            size = audioRecord.read(buffer, 0, bufferSize);
                        }

                        // 字节缓存读取失败时改用short缓存，仍失败则结束录音
                        if (AudioRecord.ERROR_BAD_VALUE == size) {
                            if (!isShortBuffer) {
                                isShortBuffer = true;
                                sBuffer = new short[bufferSize];
                                // Retries the same pass with the short buffer. A second
                                // ERROR_BAD_VALUE ends the loop and the recording.
                                continue;
                            }
                            break;
                        }

                        if (size > 0) {
                            // size counts shorts on the short buffer; the file and delegate take bytes.
                            int length = isShortBuffer ? size * 2 : size;
                            byte[] tempBytes = buffer;
                            if (isShortBuffer) {
                                // s2b converts the whole sBuffer, not only the size shorts read;
                                // length limits what is passed on.
                                tempBytes = s2b(sBuffer, size);
                            }
                            if (null != delegate) delegate.read(tempBytes, 0, length);
                            // For byte reads, b2s decodes the whole buffer, so datas has
                            // bufferSize / 2 entries even when fewer bytes were read.
                            short[] datas = isShortBuffer ? sBuffer : b2s(buffer, size);
                            long v = 0;
                            if (isShortBuffer) {
                                for (int i = 0; i < size; i++) {
                                    v += Math.pow(sBuffer[i], 2);
                                }
                            } else {
                                for (short data : datas) {
                                    v += Math.pow(data, 2);
                                }
                            }
                            // Mean square power in decibels. If every sample is 100, mean is 10000
                            // and db is 40. Silence gives log10(0), which is negative infinity.
                            double mean = v / (double) datas.length;
                            double db = 10 * Math.log10(mean);
                            if (null != delegate) {
                                // Rounds to two decimals with a dot separator, whatever the device
                                // locale.
                                double x = Double.valueOf(String.format(Locale.US, "%.2f", db));
                                delegate.sound(x, 100);
                            }
                            fwrite(randomAccessFile, tempBytes, 0, length, suffixFormat);
                        }
                    }
                    long endTime = System.currentTimeMillis();
                    long elapsed = endTime - startTime;
                    // The AudioRecord is stopped only after the loop, so reading continues until
                    // stop() clears running.
                    audioRecord.stop();

                    if (null != delegate) delegate.stop(elapsed);

                    if (SaveFormat.MP3 == suffixFormat) {
                        // Detaching the listener before PROCESS_STOP keeps position callbacks from
                        // reaching the encoder after it is told to finish.
                        audioRecord.setRecordPositionUpdateListener(null, null);
                        Message.obtain(lameThread.getHandler(), LameThread.PROCESS_STOP).sendToTarget();
                    }
                    // For WAV this patches the header sizes now that the data length is known.
                    fclose(randomAccessFile, suffixFormat);
                    release();
                } catch (Exception e) {
                    // Any exception skips the stop, fclose and release steps above. The delegate
                    // then gets code 0 with the message.
                    Log.e(TAG, e.getMessage(), e);
                    if (null != delegate) delegate.error(0, e.getMessage());
                }
            }
        });
        thread.start();

        // 等待录音开始或录音线程结束
        while (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING && thread.isAlive()) {
            Thread.yield();
        }

        return RECORDER_START;
    }

    /**
     * 停止录音
     */
    public void stop() {
        // running is set by start(), so this ends any recording that start() began. The loop ends
        // when the pending read returns; the recording thread then stops and releases audioRecord
        // itself, so it never uses a released one.
        if (isRunning()) {
            running = false;
            inited = false;
        }
    }

    /**
     * 释放录音
     */
    private void release() {
        // Nulling the field lets initiate and this method run again without releasing twice.
        if (null != audioRecord) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * PCM转WAV
     * @throws IOException
     */
    public void pcm2wav(File pcm, File wav) throws IOException {
        // The header uses this recorder's rate and channel settings.
        RandomAccessFile raf = fopen(wav.getAbsolutePath(), SaveFormat.WAV);
        // Copied in 1024-byte chunks through fwrite, then fclose fills in ChunkSize and
        // Subchunk2Size.
        RandomAccessFile rfi = new RandomAccessFile(pcm, "r");
        byte[] bytes = new byte[1024];
        int read = 0;
        while ((read = rfi.read(bytes)) != -1) {
            fwrite(raf, bytes, 0, read, SaveFormat.WAV);
        }
        rfi.close();
        fclose(raf, SaveFormat.WAV);
    }

    /**
     * WAV转PCM
     * @throws IOException
     */
    public void wav2pcm(File wav, File pcm) throws IOException {
        RandomAccessFile raf = fopen(pcm.getAbsolutePath(), SaveFormat.PCM);
        RandomAccessFile rfi = new RandomAccessFile(wav, "r");
        if (null != rfi && null != raf) {
            // Treats the first 44 bytes as header, the size standWAVStart writes. Everything after
            // it is copied as PCM.
            rfi.seek(44L);
            byte[] bytes = new byte[1024];
            int read = 0;
            while ((read = rfi.read(bytes)) != -1) {
                fwrite(raf, bytes, 0, read, SaveFormat.PCM);
            }
        }
        rfi.close();
        fclose(raf, SaveFormat.PCM);
    }

    private short[] b2s(byte[] buffer, int size) {
        // The size argument is ignored. The result always has buffer.length / 2 shorts, and an odd
        // trailing byte is dropped.
        if (buffer == null || 0 >= buffer.length) return null;
        short[] result = new short[buffer.length / 2];
        ByteBuffer.wrap(buffer)
                .order(getByteOrder())
                .asShortBuffer()
                .get(result);
        return result;
    }

    /**
     * Writes the low byte first, whatever the native order. For example, 0x1234 becomes 0x34,
     * 0x12, and -2 becomes 0xFE, 0xFF.
     */
    private static byte[] s2b(short[] buffer, int size) {
        if (buffer == null || 0 >= buffer.length) return null;
        // The size argument is ignored; every short in the array is converted.
        byte[] result = new byte[buffer.length << 1];
        for(int i = 0; i < buffer.length; i++) {
            result[i << 1] = (byte) (buffer[i] & 0xFF);
            result[(i << 1) + 1] = (byte) ((buffer[i] & 0xFF00) >> 8);
        }
        return result;
    }

    private String randomFile(String template) {
        String keyName = null;
        try {
            long time = System.currentTimeMillis();
            // Hashes the current time in milliseconds, so two calls in the same millisecond yield
            // the same name.
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(String.valueOf(time).getBytes());
            //对生成的16字节数组进行补零操作
            byte[] secretBytes = md.digest();
            StringBuffer buf = new StringBuffer("");
            for (int i = 0; i < secretBytes.length; i++) {
                // Bytes are signed, so negatives are shifted into 0 to 255. Values under 16 get a
                // leading zero, so 10 becomes "0a" and the name always has 32 hex digits.
                int value = secretBytes[i];
                if (value < 0) {
                    value += 256;
                }
                if (value < 16) {
                    buf.append("0");
                }
                buf.append(Integer.toHexString(value)); //md5
            }
            keyName = buf.append(".").append(template).toString();
        } catch (Exception e) {
            e.printStackTrace();
            // The suffix sits inside quotes in the pattern, so the formatter copies it literally
            // after the timestamp.
            keyName = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss.SSS'." + template + "'", Locale.CHINESE).format(new Date());
        }
        return keyName;
    }

    private String fpath() {
        // A mounted external store uses the app's external files directory. Otherwise the app's
        // internal files directory is used.
        if (context != null) {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                //新建文件夹
                File directory = context.getExternalFilesDir(null);
                if (directory != null) {
                    if(!directory.exists()) {
                        directory.mkdirs();
                    }
                    return directory.getAbsolutePath();
                }
            } else {
                //私有文件目录
                return context.getFilesDir().getAbsolutePath();
            }
        }
        // Used when there is no context, and also when storage is mounted but getExternalFilesDir
        // returns null.
        return Environment.getExternalStoragePublicDirectory(null).getAbsolutePath();
    }

    private SaveFormat ftype(String fileName) {
        //初始化文件保存地址
        if (saveDir == null || "".equals(saveDir)) {
            saveDir = fpath();
        } else {
            File file = new File(saveDir);
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    saveDir = fpath();
                }
            }
        }
        //初始化文件名称
        String fileType = null;
        // No name gives a hashed name with saveFormat's suffix, or pcm when saveFormat is null.
        if (fileName == null || "".equals(fileName)) {
            if (null == saveFormat) {
                audioFile = new File(new File(saveDir), randomFile(SaveFormat.PCM.name().toLowerCase())).getAbsolutePath();
                suffixFormat = SaveFormat.PCM;
            } else {
                audioFile = new File(new File(saveDir), randomFile(saveFormat.name().toLowerCase())).getAbsolutePath();
                suffixFormat = saveFormat;
            }
        } else if ((fileType=fileName.replaceFirst(".*\\.", "")) != null && !"".equals(fileType)) {
            // Case-insensitive, so "a.MP3" selects MP3 and the name is kept as given.
            if (fileType.equalsIgnoreCase(SaveFormat.PCM.name())) {
                audioFile = new File(new File(saveDir), fileName).getAbsolutePath();
                suffixFormat = SaveFormat.PCM;
            } else if (fileType.equalsIgnoreCase(SaveFormat.WAV.name())) {
                audioFile = new File(new File(saveDir), fileName).getAbsolutePath();
                suffixFormat = SaveFormat.WAV;
            } else if (fileType.equalsIgnoreCase(SaveFormat.MP3.name())) {
                audioFile = new File(new File(saveDir), fileName).getAbsolutePath();
                suffixFormat = SaveFormat.MP3;
            } else {
                // An unknown suffix is kept, and the default suffix is appended after it, for
                // example "a.txt.pcm".
                if (null == saveFormat) {
                    fileName += "." + SaveFormat.PCM.name().toLowerCase();
                    audioFile = new File(new File(saveDir), fileName).getAbsolutePath();
                    suffixFormat = SaveFormat.PCM;
                } else {
                    fileName += "." + saveFormat.name().toLowerCase();
                    audioFile = new File(new File(saveDir), fileName).getAbsolutePath();
                    suffixFormat = saveFormat;
                }
            }
        }
        return suffixFormat;
    }

    //---------------- file I/O ----------------
    private void standWAVStart(RandomAccessFile raf) throws IOException {
        if (null == raf)
            return;
        // The channel count is the number of channels in the mask, and bitsPerSample follows the
        // encoding. With CHANNEL_IN_MONO, byteRate is 16000 * 1 * 16 / 8 = 32000, blockAlign is 2 and
        // bitsPerSample is 16.
        short channelCount = (short) Integer.bitCount(channelConfig);
        short bitsPerSample = (short) (audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16);//每个采样点的位数
        // With CHANNEL_IN_MONO, byteRate is 16000 * 1 * 16 / 8 = 32000, blockAlign is 2 and
        // bitsPerSample is 16.
        int byteRate = sampleRateInHz * channelCount * bitsPerSample / 8; //（采样率 * 声道数 * 采样位数） / 8
        short blockAlign = (short) (channelCount * bitsPerSample / 8);//一个样本点的字节数目
        // RandomAccessFile writes big-endian, so each number is byte-reversed to get the
        // little-endian order WAV uses. The header totals 44 bytes.
        raf.writeBytes("RIFF");
        // Placeholder at offset 4, patched by standWAVEnd.
        raf.writeInt(0); // ChunkSize  fileLength - 8
        raf.writeBytes("WAVE");
        raf.writeBytes("fmt ");
        raf.writeInt(Integer.reverseBytes(16));// Subchunk1Size  PCM 中为 16
        raf.writeShort(Short.reverseBytes((short) 1));// AudioFormat  PCM 中为 1
        raf.writeShort(Short.reverseBytes(channelCount));// NumChannels
        raf.writeInt(Integer.reverseBytes(sampleRateInHz));// SampleRate
        raf.writeInt(Integer.reverseBytes(byteRate)); // ByteRate  （采样率 * 声道数 * 采样位数） / 8
        raf.writeShort(Short.reverseBytes(blockAlign));// BlockAlign 一个样本点的字节数
        raf.writeShort(Short.reverseBytes(bitsPerSample));// BitsPerSample  每个采样点的位数
        raf.writeBytes("data");
        // Placeholder at offset 40, patched by standWAVEnd.
        raf.writeInt(0);// Subchunk2Size  PCM (fileLength - 44)
    }
    private void standWAVEnd(RandomAccessFile raf) throws IOException {
        if (null == raf)
            return;
        raf.seek(4);
        // For a file of 44 + 32000 bytes, ChunkSize becomes 32036 and Subchunk2Size becomes 32000.
        raf.writeInt(Integer.reverseBytes((int) (raf.length() - 8))); //ChunkSize fileLength - 8
        raf.seek(40);
        raf.writeInt(Integer.reverseBytes((int) (raf.length() - 44)));//Subchunk2Size PCM - 44
    }
    private RandomAccessFile fopen(String file, SaveFormat format) throws IOException {
        File f = new File(file);
        File p = f.getParentFile();
        // A failed mkdirs is only logged. Opening the file below then throws if the directory is
        // still missing.
        if (!p.exists()) {
            boolean mkdirs = p.mkdirs();
            if (!mkdirs) {
                Log.e(TAG, file + " not exist!");
            }
        }
        // Mode "rw" does not truncate, so an older file at this path is emptied first.
        RandomAccessFile raf = new RandomAccessFile(f, "rw");
        raf.setLength(0);
        if (format == SaveFormat.MP3) {
            // The MP3 handle is closed at once and returned closed. fclose later calls close
            // again, which has no effect on a closed stream.
            fclose(raf, format);
        }
        if (format == SaveFormat.WAV) {
            standWAVStart(raf);
        }
        return raf;
    }
    private void fwrite(RandomAccessFile raf, byte[] buffer, int offset, int length, SaveFormat format) throws IOException {
        if (format == SaveFormat.MP3) {
            // Copies the range so b2s converts exactly length / 2 shorts.
            byte[] tmp = new byte[length];
            System.arraycopy(buffer, offset, tmp, 0, length);
            short[] lameBuffer = b2s(tmp, length);
            // Needs the lameThread created by initiate for MP3. Encoding runs on that thread.
            lameThread.addTask(lameBuffer, lameBuffer.length);
        } else {
            if (null != raf) {
                raf.write(buffer, offset, length);
            }
        }
    }
    private void fclose(RandomAccessFile raf, SaveFormat format) throws IOException {
        // Errors from patching or closing are printed, not thrown, so callers carry on.
        try {
            if (format == SaveFormat.WAV) {
                standWAVEnd(raf);
            }
            if (null != raf) {
                raf.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each Builder makes its own Recorder. build() returns that same instance on every call, so
     * later setter calls still change it.
     */
    public static class Builder {
        private Recorder recorder;
        public Builder() {
            // recorder is an instance field, so it is always null at this point, and a new
            // Recorder is made each time.
            synchronized (Builder.class) {
                if (null == recorder) {
                    recorder = new Recorder();
                }
            }
        }

        /**
         * 使用context确定默认的保存目录
         */
        public Builder(Context context) {
            this();
            recorder.setContext(context);
        }

        public Builder setSaveFormat(SaveFormat saveFormat) {
            recorder.setSaveFormat(saveFormat);
            return this;
        }

        public Builder setAudioSource(int source) {
            recorder.setAudioSource(source);
            return this;
        }
        public Builder setSampleRateInHz(int sampleRateInHz) {
            recorder.setSampleRateInHz(sampleRateInHz);
            return this;
        }
        public Builder setChannelConfig(int channelConfig) {
            recorder.setChannelConfig(channelConfig);
            return this;
        }
        public Builder setAudioFormat(int audioFormat) {
            recorder.setAudioFormat(audioFormat);
            return this;
        }
        public Builder setRecorderDelegate(RecorderDelegate delegate) {
            recorder.setRecorderDelegate(delegate);
            return this;
        }
        public Builder setSaveDirectory(String directory) {
            recorder.setSaveDirectory(directory);
            return this;
        }
        public Builder setContext(Context context) {
            recorder.setContext(context);
            return this;
        }
        public Recorder build() {
            return recorder;
        }
        /**
         * Releases the built recorder's AudioRecord if one is held.
         */
        public void release() {
            if (recorder != null) {
                recorder.release();
            }
        }
    }
}
