/*
 * Runs one MediaPlayer along a fixed path: playMedia resets it and prepares it asynchronously, and
 * onPrepared starts it, posts "play" and shows the notification. onCompletion or onError then mark
 * it stopped, cancel the notification and post "finish". The isStopped and isPaused flags are the
 * shared state: the broadcast receiver acts on them and the bound LocalBinder reports them.
 * onCreate registers the receiver before any command arrives, and onDestroy unregisters it and
 * releases the player.
 */
package tech.quadatec.travelmatechina.Services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.greenrobot.eventbus.EventBus;

import tech.quadatec.travelmatechina.Events.MediaPlayback;
import tech.quadatec.travelmatechina.Fragments.Player.PlayerPlayPageFragment;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Utils.Application.Support;

/**
 * Plays one podcast (a file path or a stream URL, extra "media") for PlayerPlayPageFragment, which
 * starts and binds it. It follows the fragment's PlayNewAudio, ResumePlayback, PausePlayback and
 * SeekAudio broadcasts and reports each change as a sticky MediaPlayback event. A notification
 * shows the "title" and "content" extras while it plays.
 */
public class PlaybackService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

    private static final String CHANNEL_ID = "playback";
    /**
     * NOTIFICATION_ID 2 differs from the 1 that FileDownloadService uses, so the download
     * notification and this one do not replace each other.
     */
    private static final int NOTIFICATION_ID = 2;

    /**
     * One binder serves every client; it reads this service's fields live, so the values it
     * returns change as playback does.
     */
    private final IBinder binder = new LocalBinder();
    private MediaPlayer mediaPlayer;
    /**
     * Kept from the intent because the notification is built later, in onPrepared.
     */
    private String title, content;
    /**
     * Stopped: nothing started yet, still preparing, finished or failed. The player is only asked
     * for its duration and position while not stopped.
     */
    private boolean isStopped = true;
    /**
     * Set only when PAUSE_PLAYBACK paused a playing player; RESUME_PLAYBACK acts on nothing else,
     * so a finished podcast needs PLAY_NEW_AUDIO to play again.
     */
    private boolean isPaused = false;

    /**
     * What the bound fragment reads; times are in milliseconds.
     */
    public class LocalBinder extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }

        public boolean isPaused() {
            return isPaused;
        }

        public boolean isStopped() {
            return isStopped;
        }

        public boolean isPlaying() {
            // isStopped is checked first, which also keeps mediaPlayer from being touched while it
            // is still null before the first playMedia.
            return !isStopped && mediaPlayer.isPlaying();
        }

        public int getPodcastDuration() {
            // Reports 0 while stopped, for example between PLAY_NEW_AUDIO and onPrepared.
            return isStopped ? 0 : mediaPlayer.getDuration();
        }

        public int getCurrentPosition() {
            return isStopped ? 0 : mediaPlayer.getCurrentPosition();
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case PlayerPlayPageFragment.PLAY_NEW_AUDIO:
                    playMedia(intent);
                    break;
                case PlayerPlayPageFragment.RESUME_PLAYBACK:
                    if (isPaused) {
                        mediaPlayer.start();
                        isPaused = false;
                        EventBus.getDefault().postSticky(new MediaPlayback("resume"));
                    }
                    break;
                case PlayerPlayPageFragment.PAUSE_PLAYBACK:
                    // The isStopped check comes first, so isPlaying is never asked of a null or
                    // unprepared player.
                    if (!isStopped && mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        isPaused = true;
                        EventBus.getDefault().postSticky(new MediaPlayback("pause"));
                    }
                    break;
                case PlayerPlayPageFragment.SEEK_AUDIO:
                    // Takes the position in milliseconds from the "seek" extra; a missing extra
                    // seeks to 0, and the command is ignored while stopped.
                    if (!isStopped) mediaPlayer.seekTo(intent.getIntExtra("seek", 0));
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter filter = new IntentFilter();
        filter.addAction(PlayerPlayPageFragment.PLAY_NEW_AUDIO);
        filter.addAction(PlayerPlayPageFragment.RESUME_PLAYBACK);
        filter.addAction(PlayerPlayPageFragment.PAUSE_PLAYBACK);
        filter.addAction(PlayerPlayPageFragment.SEEK_AUDIO);
        registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        playMedia(intent);

        // With START_NOT_STICKY, a podcast is not replayed if the system kills the service, and
        // onStartCommand never gets a null intent from a restart.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Loads the media of the intent's extras and starts it once prepared.
     */
    private void playMedia(Intent intent) {
        Support.notifyBugsnag("PlaybackService", "playMedia()");

        title = intent.getStringExtra("title");
        content = intent.getStringExtra("content");
        // isPaused is cleared too, so RESUME_PLAYBACK cannot start the new source before
        // onPrepared does.
        isStopped = true;
        isPaused = false;

        // The player is built on the first call and reused afterwards; reset puts it back to idle,
        // the only state in which setDataSource is accepted.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
        } else {
            mediaPlayer.reset();
        }

        // A failing setDataSource or prepareAsync goes through onError, so the fragment gets the
        // same critical "finish" as for a playback error.
        try {
            mediaPlayer.setDataSource(intent.getStringExtra("media"));
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        // isStopped becomes false only here, after start, so the binder and the receiver never act
        // on an unprepared player.
        isStopped = false;
        EventBus.getDefault().postSticky(new MediaPlayback("play"));

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.playback_notification_channel))
                .build());
        notificationManager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(content)
                .setOngoing(true)
                .build());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        isStopped = true;
        isPaused = false;
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
        EventBus.getDefault().postSticky(new MediaPlayback("finish"));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Support.notifyBugsnag("PlaybackService", "onError() - " + what + "/" + extra);

        isStopped = true;
        isPaused = false;
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
        // The true flag marks the error as critical; per LegacyPlaybackService, that makes the
        // fragment unbind this service, unlike the plain "finish" of onCompletion.
        EventBus.getDefault().postSticky(new MediaPlayback("finish", true));

        // Handled here, so the player does not call onCompletion as well.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Each postSticky of a MediaPlayback replaces the previous sticky one, so while a stream
        // buffers, a late subscriber may see "buffer" instead of "play".
        MediaPlayback event = new MediaPlayback("buffer");
        event.setBufferPercentage(percent);
        EventBus.getDefault().postSticky(event);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);

        // The player is null if no media was ever loaded.
        if (mediaPlayer != null) mediaPlayer.release();

        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
        // Replaces the last sticky event, so a player screen opened later does not show this
        // service's playback as still going.
        EventBus.getDefault().postSticky(new MediaPlayback("stop"));

        super.onDestroy();
    }
}
