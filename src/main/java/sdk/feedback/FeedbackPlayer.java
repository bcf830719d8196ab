/*
 * Plays short sounds and vibrations for four feedback kinds. The first scheduleFeedback builds a
 * SoundPool, loads every registered sound resource and pairs each sample id with a ResultFuture,
 * which the load listener completes. A sound that has already loaded plays on the caller's thread.
 * Otherwise a single background thread waits up to one second for the load, and a newer request
 * interrupts an older wait. Vibration needs no loading and uses each kind's fixed pattern.
 */
package sdk.feedback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class FeedbackPlayer {

    /**
     * Load-completion futures keyed by SoundPool sample id; getSoundPool fills this map and
     * release empties it.
     */
    private final SparseArray<FeedbackPlayer.ResultFuture> completions;
    private final Context context;
    private final Object lock = new Object();
    /**
     * Resource id per FeedbackType ordinal; a missing entry reads as 0, which getSoundPool treats
     * as no sound for that kind.
     */
    private final SparseIntArray soundResIds = new SparseIntArray(FeedbackType.values().length);
    /**
     * Sample id per FeedbackType ordinal, valid only for the current pool; an unloaded kind reads
     * as 0.
     */
    final SparseIntArray soundIds = new SparseIntArray(FeedbackType.values().length);
    private SoundPool soundPool;
    private Vibrator vibrator;
    private ExecutorService executor = null;
    /**
     * Last wait submitted by scheduleFeedback, kept so a newer request can interrupt it.
     */
    private Future<?> pendingTask;

    FeedbackPlayer(Context context) {
        this(context.getApplicationContext(), new SparseArray<FeedbackPlayer.ResultFuture>());
    }

    FeedbackPlayer(Context context, SparseArray<FeedbackPlayer.ResultFuture> completions) {
        this.context = context;
        this.completions = completions;
    }

    private ExecutorService getExecutor() {
        if (executor != null) {
            return executor;
        } else {
            executor = Executors.newSingleThreadExecutor();
            return executor;
        }
    }

    private Vibrator getVibrator() {
        if (vibrator != null) {
            return vibrator;
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            throw new IllegalStateException("can't get VIBRATOR_SERVICE");
        }
        this.vibrator = vibrator;
        return vibrator;
    }

    void setStartSoundRes(int resId) {
        soundResIds.put(FeedbackType.START.ordinal(), resId);
    }

    void setSuccessSoundRes(int resId) {
        soundResIds.put(FeedbackType.SUCCESS.ordinal(), resId);
    }

    void setFailureSoundRes(int resId) {
        soundResIds.put(FeedbackType.FAILURE.ordinal(), resId);
    }

    void setCancelSoundRes(int resId) {
        soundResIds.put(FeedbackType.CANCEL.ordinal(), resId);
    }

    /**
     * SoundPool reports status 0 for a successful load; any other status completes the future with
     * false, so neither play path plays that sound.
     */
    private void onSoundLoaded(SoundPool soundPool, int sampleId, int status) {
        ResultFuture complete = completions.get(sampleId);
        if (complete != null) {
            complete.complete(status == 0);
        }
    }

    /**
     * Runs on the executor thread. If the load has not finished within timeout ms, get returns
     * false. If a newer schedule or release interrupts the wait, it ends silently. In both cases
     * nothing plays.
     */
    private void awaitAndPlay(FeedbackPlayer.ResultFuture complete, final long timeout, final int sampleId) {
        try {
            if (!complete.get(timeout, TimeUnit.MILLISECONDS)) {
                return;
            }
        } catch (InterruptedException ignored) {
            return;
        }
        // Holding lock stops release from freeing the pool between the null check and play; a null
        // pool means release has already run.
        synchronized (lock) {
            if (soundPool != null) {
                float volume = getVolume();
                soundPool.play(sampleId, volume, volume, 0, 0, 1.0f);
            }
        }
    }

    /**
     * Plays at the current volume ratio with priority 0, no loop and normal rate; scheduleFeedback
     * passes a sample id here.
     */
    private void playSound(int resId) {
        float volume = getVolume();
        getSoundPool().play(resId, volume, volume, 0, 0, 1.0f);
    }

    /**
     * Called only once the future is done, so get returns at once instead of blocking.
     */
    private void playWhenReady(FeedbackPlayer.ResultFuture complete, int resId) {
        try {
            if (complete.get()) {
                playSound(resId);
            }
        } catch (InterruptedException e) {
            // ignore
        }
    }

    @SuppressLint("MissingPermission")
    private void vibrate(long milliseconds) {
        if (milliseconds == 0) {
            return;
        }
        Vibrator vibrator = getVibrator();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.cancel();
            VibrationEffect effect = VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE);
            vibrator.vibrate(effect);
        } else {
            // noinspection deprecation
            vibrator.cancel();
            // noinspection deprecation
            vibrator.vibrate(milliseconds);
        }
    }

    @SuppressLint("MissingPermission")
    private void vibratePattern(FeedbackType feedbackType) {
        long[] pattern = feedbackType.getPattern();
        if (pattern.length == 0) {
            return;
        }
        // A pattern with one entry is a single buzz of that length; for example, START vibrates
        // for 30 ms.
        if (pattern.length == 1) {
            vibrate(pattern[0]);
            return;
        }
        Vibrator vibrator = getVibrator();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.cancel();
            // -1: play the pattern once, no repeat
            VibrationEffect effect = VibrationEffect.createWaveform(pattern, -1);
            vibrator.vibrate(effect);
        } else {
            // noinspection deprecation
            vibrator.cancel();
            // noinspection deprecation
            vibrator.vibrate(pattern, -1);
        }
    }

    /**
     * With one stream, the pool plays at most one feedback sound at a time.
     */
    SoundPool createSoundPool() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .build();
        return new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(1)
                .build();
    }

    /**
     * The pool is created once, so sound resources set after this point are not loaded until
     * release discards the pool.
     */
    SoundPool getSoundPool() {
        if (soundPool != null) {
            return soundPool;
        }
        soundPool = createSoundPool();
        soundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> onSoundLoaded(soundPool, sampleId,
                status));
        for (FeedbackType feedbackType : FeedbackType.values()) {
            // Kinds whose resource id is 0 are skipped and get neither a sample id nor a future.
            if (soundResIds.get(feedbackType.ordinal()) != 0) {
                int id = soundPool.load(context, soundResIds.get(feedbackType.ordinal()), 1);
                soundIds.put(feedbackType.ordinal(), id);
                completions.put(id, new FeedbackPlayer.ResultFuture());
            }
        }
        return soundPool;
    }

    /**
     * Music volume as a fraction of its maximum; for example, level 6 of 15 gives 0.4. Without an
     * AudioManager, sounds play at full volume 1.0.
     */
    float getVolume() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return 1.0f;
        }
        float max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / max;
    }

    void scheduleFeedback(FeedbackType feedbackType) {
        // Make sure the sound pool exists and its sounds are loading
        getSoundPool();

        // Interrupts an earlier wait that is still running, so an older sound cannot play after
        // this request.
        if (pendingTask != null && !pendingTask.isDone()) {
            pendingTask.cancel(true);
        }
        // For an unconfigured kind, soundIds gives 0, no future is stored under that id, and the
        // method returns.
        int sampleId = soundIds.get(feedbackType.ordinal());
        ResultFuture completion = completions.get(sampleId);
        if (completion == null) {
            // no sound registered for this type
            return;
        }
        // A finished load plays at once, or not at all if it failed; an unfinished one is waited
        // on in the background for up to 1000 ms, so the caller is not blocked.
        if (completion.isDone()) {
            playWhenReady(completion, sampleId);
        } else {
            pendingTask = submitAwait(sampleId, completion, 1000L);
        }
    }

    void playStart() {
        scheduleFeedback(FeedbackType.START);
    }

    void playSuccess() {
        scheduleFeedback(FeedbackType.SUCCESS);
    }

    void playFailure() {
        scheduleFeedback(FeedbackType.FAILURE);
    }

    void playCancel() {
        scheduleFeedback(FeedbackType.CANCEL);
    }

    void vibrateStart() {
        vibratePattern(FeedbackType.START);
    }

    void vibrateSuccess() {
        vibratePattern(FeedbackType.SUCCESS);
    }

    void vibrateFailure() {
        vibratePattern(FeedbackType.FAILURE);
    }

    void vibrateCancel() {
        vibratePattern(FeedbackType.CANCEL);
    }

    /**
     * shutdownNow interrupts a waiting task, which then returns without playing. Resource ids are
     * kept, so a later play builds a new pool and reloads them.
     */
    void release() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        synchronized (lock) {
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
                completions.clear();
                soundIds.clear();
            }
        }
    }

    Future<?> submitAwait(final int sampleId, final FeedbackPlayer.ResultFuture complete, final long timeout) {
        return getExecutor().submit(() -> awaitAndPlay(complete, timeout, sampleId));
    }

    /**
     * One-shot boolean result set by complete. Cancellation is refused, so a wait ends only by
     * completion, timeout or interrupt.
     */
    static class ResultFuture implements Future<Boolean> {
        private boolean done;
        private boolean result;

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public synchronized Boolean get() throws InterruptedException {
            while (!done) {
                wait();
            }
            return result;
        }

        @Override
        public synchronized Boolean get(long timeout, TimeUnit unit) throws InterruptedException {
            if (!done) {
                wait(unit.toMillis(timeout));
            }
            return result;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        public synchronized void complete(boolean result_) {
            result = result_;
            done = true;
            notifyAll();
        }

        @Override
        public synchronized boolean isDone() {
            return done;
        }
    }

    /**
     * Vibration timings in milliseconds; the ordinal is the key into soundResIds and soundIds. In
     * longer patterns, values alternate off and on, starting with off: FAILURE waits 0, buzzes 30,
     * pauses 60, then buzzes 30.
     */
    enum FeedbackType {
        START(new long[]{30}),
        CANCEL(new long[]{30}),
        FAILURE(new long[]{0, 30, 60, 30}),
        SUCCESS(new long[]{30});

        private final long[] pattern;

        FeedbackType(long[] pattern) {
            this.pattern = pattern;
        }

        long[] getPattern() {
            return pattern;
        }
    }
}
