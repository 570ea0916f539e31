/*
 * Runs the flash in response to start commands that carry an "extra_flash_type" value. Any type
 * other than 4 first passes settings-gated skip checks (CallListenerService.isInCall, screen
 * state, LevelListenerService.isLowBattery and a time window). Types 1 to 3 then load the matching
 * FlashData timings into the shared FlashController and start it. Type 4 instead starts a
 * microphone thread that reads PCM blocks, runs them through the in-place FFT, averages the
 * spectrum magnitudes and switches the flash on or off with timings taken from that average. The
 * service and the thread share the recording flag and the current AudioRecord, and stopRecording
 * or onDestroy clears them to end the loop.
 */
package com.quaratro.ldsg.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.os.PowerManager;

import com.quaratro.ldsg.FlashCallApplication;
import com.quaratro.ldsg.bean.FlashData;
import com.quaratro.ldsg.config.AppSettings;
import com.quaratro.ldsg.utils.ComplexNumber;
import com.quaratro.ldsg.utils.ConditionChecker;
import com.quaratro.ldsg.flash.FlashController;

import java.util.ArrayList;

public class BaseFlashService extends Service {
    /**
     * Rewritten by the recording thread on every read to the largest power of two that fits the
     * samples read, so 256 holds only until the first read.
     */
    private int fftSize = 256;
    /**
     * Hand-off list of per-read spectra that the recording thread appends to and drains while
     * holding the list's own monitor.
     */
    private ArrayList<int[]> spectrumBuffer = new ArrayList<>();
    private AudioRecord audioRecord;
    /**
     * Declared volatile so the recording thread sees stopRecording's false at its next loop check.
     */
    private volatile boolean recording;

    private FlashController flashController;
    private AppSettings settings;
    private PowerManager powerManager;

    /**
     * When a skip check matches, the method returns before the controller is touched, so a skipped
     * event leaves the controller's earlier timings as they were.
     */
    private void dispatchFlashType(final int type) {
        // Sound-reactive mode goes straight to the microphone path, ahead of every skip check.
        if (type == 4) {
            beginListening();
            return;
        }

        // 满足以下任一条件时不闪光
        if (settings.isSkipDuringCall() && CallListenerService.isInCall){
            return;
        }

        if (settings.isSkipWhenScreenOn() && powerManager.isScreenOn()){
            return;
        }

        if (settings.isLowBatteryModeEnabled() && LevelListenerService.isLowBattery){
            return;
        }

        // The single & and | evaluate both time checks. Flashing is skipped while the current time
        // is after the start and before the end, or, for a window that spans midnight
        // ("22:00" to "07:00"), after the start or before the end.
        if (settings.isTimeLimitEnabled()
                && (settings.getTimeLimitStart().compareTo(settings.getTimeLimitEnd()) <= 0
                ? ConditionChecker.isAfter(settings.getTimeLimitStart())
                &  ConditionChecker.isBefore(settings.getTimeLimitEnd())
                : ConditionChecker.isAfter(settings.getTimeLimitStart())
                |  ConditionChecker.isBefore(settings.getTimeLimitEnd()))){
            return;
        }

        FlashData data;
        // Type 1 sets only the on and off durations, while 2 and 3 also set a repeat count from
        // getTimes(). Any other value returns without flashing.
        switch (type) {
            case 1:
                data = settings.getCallFlashData();
                flashController.setDurations(data.getOnTime(), data.getOffTime());
                break;
            case 2:
                data = settings.getSmsFlashData();
                flashController.setDurations(data.getOnTime(), data.getOffTime());
                flashController.setRepeatCount(data.getTimes());
                break;
            case 3:
                data = settings.getNotifyFlashData();
                flashController.setDurations(data.getOnTime(), data.getOffTime());
                flashController.setRepeatCount(data.getTimes());
                break;
            default:
                return;
        }
        flashController.start();
    }

    private void beginListening() {
        startListening();
    }

    //获取不大于num的最大的2的幂次方,作为当前FFT的size
    private int floorPowerOfTwo(int num) {
        // Doubles temp until it passes num, then steps back one. For num 1000 it walks 1, 2, ...,
        // 1024 and returns 512, num 256 returns 256, and any num below 1 returns 0 because the
        // loop never runs.
        int temp = 1;
        while (temp <= num) {
            temp <<= 1;
        }
        return temp >> 1;
    }

    ///停止录音
    public void stopRecording() {
        // Clearing the flag first lets the loop end at its next check. Nulling the field also
        // makes the thread's record == audioRecord test fail.
        recording = false;
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }

    ///FFT变换
    public void fft(ComplexNumber vector[], int size) {
        // Iterative radix-2 transform done in place on the first size entries of vector. size has
        // to be a power of two, which the caller gets from floorPowerOfTwo.
        ComplexNumber omega, temp;
        omega = new ComplexNumber();

        // 位反转重排
        {
            int i, j, k, n;
            // j holds the bit-reversed form of i and is advanced by a reversed increment: set bits
            // are cleared from the high end until a clear bit is found, and that bit is set. With
            // size 8, i=1 pairs with j=4 and i=3 with j=6. Swapping only when i < j exchanges each
            // pair once, and 0 and size-1 are skipped because each maps to itself.
            j = size / 2;
            for (i = 1, n = size - 2; i <= n; i++) {
                if (i < j) {
                    temp = vector[j];
                    vector[j] = vector[i];
                    vector[i] = temp;
                }
                k = size / 2;
                while (j >= k) {
                    j = j - k;
                    k = k / 2;
                }
                j = j + k;
            }
        }

        // Counts the halvings down to 1, so size 256 gives 8 butterfly stages and sizes 0 and 1
        // give none.
        int log2N = 0;
        {
            int count = size;
            while ((count = count / 2) > 0)
                log2N++;
        }

        // 蝶形运算
        for (int s = 1; s <= log2N; s++) {
            // Each stage merges transforms of length m/2 into length m. For size 256, stage 1 has
            // m=2 and stage 8 has m=256.
            int m = (int) Math.pow(2, s);
            int half_m = m / 2;
            for (int k = 0; k < half_m; k++) {
                // Twiddle factor e^(-2πik/m). The angle step is narrowed to float before it is
                // multiplied by k.
                double theta = (float) (2 * Math.PI / m) * k;
                omega.real = Math.cos(theta);
                omega.imag = -1 * Math.sin(theta);
                // Butterfly on slots t and t+half_m in every block of m. The upper slot gets a -
                // w·b and the lower gets a + w·b, and temp holds w·b so both use the original
                // vector[t+half_m].
                for (int t = k; t < size; t += m) {
                    temp = vector[t + half_m].multiply(omega);
                    vector[t + half_m] = vector[t].subtract(temp);
                    vector[t] = vector[t].add(temp);
                }
            }
        }
    }

    ///开启音频录制线程
    public void startAudioThread() {
        // Stopping and releasing the previous recorder means only the newest one stays open, and
        // the old thread's identity check fails at its next pass.
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }

        //采样频率
        int sampleRateInHZ = 44100;
        //声道，单声道
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        //声音的位深
        int encodingFormat = AudioFormat.ENCODING_PCM_16BIT;
        //音频来源：麦克风
        int audioSource = MediaRecorder.AudioSource.MIC;

        // The platform minimum for 44.1 kHz mono 16-bit input sizes both the recorder and the
        // short array that each read fills.
        int bufferSize = AudioRecord.getMinBufferSize(sampleRateInHZ, channelConfig, encodingFormat);
        audioRecord = new AudioRecord(audioSource, sampleRateInHZ, channelConfig, encodingFormat, bufferSize);
        // Each thread reads only its own recorder and ends once a later start replaces it.
        final AudioRecord record = audioRecord;
        new Thread(new Runnable() {
            int bufferReadResult;

            @Override
            public void run() {
                try {
                    final short[] in = new short[bufferSize];
                    record.startRecording();
                    while (recording && record == audioRecord) {
                        //从麦克风读取音频数据
                        bufferReadResult = record.read(in, 0, bufferSize);

                        //快速傅立叶变换
                        fftSize = floorPowerOfTwo(bufferReadResult);
                        // Only the first fftSize samples of a read are transformed, so a read of
                        // 1000 shorts uses 512 and drops the other 488.
                        short[] trueFftBuffer = new short[fftSize];
                        System.arraycopy(in, 0, trueFftBuffer, 0, fftSize);

                        //计算频谱
                        ComplexNumber[] fftData = new ComplexNumber[fftSize];
                        int[] spectrum = new int[fftSize];
                        for (int i = 0; i < fftSize; i++) {
                            fftData[i] = new ComplexNumber(trueFftBuffer[i]);
                        }
                        //调用快速傅立叶变换
                        fft(fftData, fftSize);
                        for (int i = 0; i < fftSize; i++) {
                            spectrum[i] = fftData[i].magnitude();
                        }

                        ArrayList<int[]> tempBuffer = new ArrayList<>();
                        // The new spectrum is appended, then the list is copied and cleared under
                        // its lock, so the averaging below works on a private copy.
                        synchronized (spectrumBuffer) {
                            spectrumBuffer.add(spectrum);
                            if (spectrumBuffer.size() == 0)
                                continue;
                            tempBuffer = (ArrayList<int[]>) spectrumBuffer.clone();
                            spectrumBuffer.clear();
                        }
                        for (int k = 0; k < tempBuffer.size(); k++) {
                            int[] fftBuff = tempBuffer.get(k);
                            // The flash level is the mean bin magnitude, computed with integer
                            // division.
                            int sum = 0;
                            for (int i = 0; i < fftBuff.length; i++) {
                                sum = sum + fftBuff[i];
                            }
                            sum = sum / fftBuff.length;
                            // onDestroy nulls the controller, so in that case the thread builds
                            // its own from the application context.
                            if (flashController == null) {
                                flashController = new FlashController(getApplicationContext());
                            }
                            // On and off times both follow the distance from 41000. A mean of 9000
                            // gives 32000 / 100 = 320 for each and 40000 gives 10. Because abs is
                            // applied after the division, 50000 gives abs(-90) = 90.
                            flashController.setDurations(Math.abs((41000 - sum) / 100),
                                    Math.abs((41000 - sum) / 100));
                            if (flashController != null) {
                                // Means above 8000 keep the flash running, and anything at or
                                // below that turns it off on this pass.
                                if (sum > 8000) {
                                    flashController.start();
                                } else {
                                    flashController.stopFlashing();
                                }
                            }
                        }
                    }
                    // When the loop ended because recording was cleared, the flash is turned off.
                    // When it ended because a newer recorder replaced this one, the flash is left
                    // to the new thread.
                    if (!recording && flashController != null) {
                        flashController.stopFlashing();
                    }
                } catch (Exception e) {
                    // A failure anywhere in reading or processing ends this thread after switching
                    // the flash off.
                    e.printStackTrace();
                    if (flashController != null) {
                        flashController.stopFlashing();
                    }
                }
            }
        }).start();
    }

    /**
     * The flag is set before the thread starts so the new loop's first check passes.
     */
    public void startListening() {
        //开始
        recording = true;
        //音频录制线程
        startAudioThread();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // dispatchFlashType reads these three fields, and Android runs onCreate before any
        // onStartCommand, so they are set before the first dispatch.
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        flashController = new FlashController(this);
        settings = AppSettings.getInstance(FlashCallApplication.getContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Recording is stopped before the controller is turned off and dropped, so the thread's
        // loop fails its next check.
        stopRecording();
        if (flashController != null) {
            flashController.stopFlashing();
            flashController = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A missing extra yields 0, which goes through the skip checks and then reaches the
            // default branch.
            int type = intent.getIntExtra("extra_flash_type", 0);
            dispatchFlashType(type);
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
