package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

import com.telnolin.android.internal.utils.Log;

import java.io.IOException;

/**
 * Plays the alarm in a loop on the alarm stream. One alarm plays at a time; a new start replaces
 * it. The alarm volume in use before the first start is restored on stop.
 */
public final class AlarmController {

    public static final Object lock = new Object();
    public static MediaPlayer player;
    /** Alarm volume before the alarm started; -1 while none plays. */
    public static int previousVolume = -1;

    /**
     * Plays the device's default alarm sound at the given alarm volume level.
     */
    public static void startWithLevel(Context context, int level) {
        synchronized (lock) {
            final MediaPlayer mediaPlayer = newPlayer(context, level);
            try {
                mediaPlayer.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                play(mediaPlayer);
            } catch (Exception e) {
                fail(context, mediaPlayer, e);
            }
        }
    }

    /**
     * Plays a sound from the app's assets (e.g. "mp3/alarm.mp3") at full alarm volume.
     */
    public static void startWithSound(Context context, String assetPath) {
        synchronized (lock) {
            final MediaPlayer mediaPlayer = newPlayer(context, maxVolume(context));
            try (AssetFileDescriptor file = context.getAssets().openFd(assetPath)) {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                play(mediaPlayer);
            } catch (Exception e) {
                fail(context, mediaPlayer, e);
            }
        }
    }

    public static void startDefault(Context context) {
        startWithLevel(context, maxVolume(context));
    }

    public static void stop(Context context) {
        synchronized (lock) {
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
            if (previousVolume >= 0) {
                audio(context).setStreamVolume(AudioManager.STREAM_ALARM, previousVolume, 0);
                previousVolume = -1;
            }
        }
    }

    public static AudioManager audio(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static int maxVolume(Context context) {
        return audio(context).getStreamMaxVolume(AudioManager.STREAM_ALARM);
    }

    /** Stops a playing alarm and sets the alarm volume; called under lock. */
    public static MediaPlayer newPlayer(Context context, int volume) {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        final AudioManager audioManager = audio(context);
        if (previousVolume < 0) {
            previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        }
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0);
        final MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        mediaPlayer.setLooping(true);
        return mediaPlayer;
    }

    public static void play(MediaPlayer mediaPlayer) throws IOException {
        mediaPlayer.prepare();
        mediaPlayer.start();
        player = mediaPlayer;
    }

    public static void fail(Context context, MediaPlayer mediaPlayer, Exception e) {
        Log.e("Could not play the alarm", e);
        mediaPlayer.release();
        stop(context);
    }
}
