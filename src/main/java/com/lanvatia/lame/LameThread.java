/*
 * Runs an MP3 encoding worker on its own Looper thread. Callers queue raw PCM blocks with addTask,
 * and each periodic notification from an AudioRecord encodes the oldest queued block through
 * LameProxy and appends the result to the output file. Start the thread first, because getHandler
 * waits until run has created the handler. A PROCESS_STOP message drains the queue, flushes the
 * encoder, closes the file and ends the loop.
 */
package com.lanvatia.lame;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public final class LameThread extends Thread implements AudioRecord.OnRecordPositionUpdateListener {

    static final String TAG = "LameThread";

    public static final int PROCESS_STOP = 1;

    // 7200 + (1.25 * buffer_size) (Maybe we can predict output size ...)
    private byte[] mMp3Buffer;
    private RandomAccessFile mRandomAccessFile;
    private FileOutputStream mFileOutputStream;


    /**
     * Released once by run after lameHandler exists, which lets getHandler wait for it.
     */
    private CountDownLatch handlerLatch = new CountDownLatch(1);

    private LameHandler lameHandler;

    /**
     * Synchronized because blocks are added and removed through separate calls that may come from
     * different threads.
     */
    private List<Block> blocks = Collections.synchronizedList(new ArrayList<Block>());
    private File mAudioFile;

    public LameThread(File audioFile, int bufferSize) throws FileNotFoundException {
        if (audioFile != null) {
            this.mAudioFile = audioFile;
            //初始化文件夹
            File path = audioFile.getParentFile();
            if (!path.exists()) {
                boolean mkdirs = path.mkdirs();
                if (!mkdirs) {
                    throw new FileNotFoundException();
                }
            }
            // RandomAccessFile in "rw" mode does not truncate, so a shorter new recording would
            // otherwise keep the old file's trailing bytes.
            if (audioFile.exists()){
                audioFile.delete();
            }

            //初始化输出流
            mRandomAccessFile = new RandomAccessFile(audioFile, "rw");

            // Sized from the sample count, e.g. bufferSize 4096 gives 4096*2*1.25 = 10240, plus
            // 7200 = 17440 bytes.
            mMp3Buffer = new byte[(int) (7200 + (bufferSize * 2 * 1.25))];
        }
    }

    public Handler getHandler() {
        try {
            // If interrupted, the wait ends early and the handler may still be null.
            handlerLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return lameHandler;
    }

    @Override
    public void run() {

        // The Looper must be prepared before the Handler is built, since the Handler binds to this
        // thread's Looper.
        Looper.prepare();
        lameHandler = new LameHandler(this);
        handlerLatch.countDown();
        // Blocks here until the stop message quits the Looper, after which run returns and the
        // thread ends.
        Looper.loop();
    }

    @Override
    public void onMarkerReached(AudioRecord recorder) {

    }

    @Override
    public void onPeriodicNotification(AudioRecord recorder) {
        encodeBlock();
    }

    /**
     * 从队列取出一块数据并编码
     *
     * @return 取出了数据块时为 1，否则为 0
     */
    private int encodeBlock() {

        if (blocks.size() > 0) {
            // Takes the oldest block first, so the audio is encoded in the order it was queued.
            Block block = blocks.remove(0);
            short[] buffer = block.getData();
            int readSize = block.getSize();
            // The same mono buffer is passed as both the left and the right channel.
            int encodedSize = LameProxy.encode(buffer, buffer, readSize,
                    mMp3Buffer);
            // A result of zero or less writes nothing, but the block still counts as consumed.
            if (encodedSize > 0) {
                try {
                    Log.i(TAG, "encodeBlock->" + encodedSize + "  buffer[" + readSize + "]" +
                            "  mMp3Buffer[" + encodedSize + "]");
                    mRandomAccessFile.write(mMp3Buffer, 0, encodedSize);
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
            return 1;
        }
        return 0;
    }

    /**
     * 释放
     */
    private int flushAndRelease() {
        // Flush places the encoder's remaining buffered frames into mMp3Buffer and returns their
        // byte count.
        final int flushResult = LameProxy.flush(mMp3Buffer);
        Log.d(TAG, "flushAndRelease->" + flushResult+"  "+mAudioFile.length());
        try {
            if (flushResult > 0) {
                mRandomAccessFile.write(mMp3Buffer, 0, flushResult);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (mRandomAccessFile != null) {
                try {
                    mRandomAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Runs in finally, so the native encoder is closed even if the final write fails.
            LameProxy.close();
        }
        return 0;
    }

    public void addTask(short[] rawData, int readSize) {
        // Block copies rawData, so the caller can reuse its array for the next read.
        blocks.add(new Block(rawData, readSize));
    }

    static class LameHandler extends Handler {

        SoftReference<LameThread> lameThread;

        public LameHandler(LameThread lame) {
            super();
            lameThread = new SoftReference<>(lame);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == PROCESS_STOP) {
                LameThread lame = lameThread.get();
                //处理缓冲区中的数据
                while (lame.encodeBlock() > 0) {
                }
                // Cancel any event left in the queue
                removeCallbacksAndMessages(null);
                lame.flushAndRelease();
                getLooper().quit();
            }
            super.handleMessage(msg);
        }
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    private class Block {

        private short[] buffer;
        private int size;

        public Block(short[] buffer, int size) {
            // The copy keeps the block independent of later changes to the caller's array.
            this.buffer = buffer.clone();
            this.size = size;
        }

        public short[] getData() {
            return buffer;
        }

        public int getSize() {
            return size;
        }
    }

}
