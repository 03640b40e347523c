package tech.quadatec.travelmatechina.Services;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import tech.quadatec.travelmatechina.Events.MediaPlayback;
import tech.quadatec.travelmatechina.Utils.Application.Support;

/**
 * The player on old devices (Support.needsVintageMode): a media browser service whose session
 * PlayerPlayPageFragment controls. playFromMediaId loads a file path or stream URL, play starts it
 * once prepared, and the commands "seek_to" (extra "seek_position") and "fetch_position" move and
 * report the position. It posts MediaPlayback "duration" when prepared, "position" on request, and
 * "play", "resume", "pause" and "finish" for the fragment's button.
 */
public class LegacyPlaybackService extends MediaBrowserServiceCompat implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private MediaSessionCompat mediaSession;
    private MediaPlayer mediaPlayer;
    private boolean isPrepared = false;
    private boolean playWhenPrepared = false;

    private MediaSessionCompat.Callback callback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Support.notifyBugsnag("LegacyPlaybackService", "onPlayFromMediaId()");

            isPrepared = false;
            playWhenPrepared = false;
            mediaPlayer.reset();

            // The fragment asks for its media once on connecting, without extras.
            if (extras != null) {
                mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, extras.getString("title"))
                        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, extras.getString("content"))
                        .build());
            }

            // The path is still empty while the fragment decrypts the file; it asks again on play.
            try {
                mediaPlayer.setDataSource(mediaId);
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }

        @Override
        public void onPlay() {
            if (isPrepared) {
                startPlayback("resume");
            } else {
                playWhenPrepared = true;
            }
        }

        @Override
        public void onPause() {
            if (isPrepared && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                setPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                EventBus.getDefault().postSticky(new MediaPlayback("pause"));
            }
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            if (!isPrepared) return;

            if (command.equals("seek_to")) {
                mediaPlayer.seekTo(extras.getInt("seek_position"));
            } else if (command.equals("fetch_position")) {
                MediaPlayback event = new MediaPlayback("position");
                event.setPosition(mediaPlayer.getCurrentPosition());
                EventBus.getDefault().postSticky(event);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        mediaSession = new MediaSessionCompat(this, "LegacyPlaybackService");
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(callback);
        setSessionToken(mediaSession.getSessionToken());
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(new ArrayList<>());
    }

    private void startPlayback(String status) {
        mediaPlayer.start();
        setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
        EventBus.getDefault().postSticky(new MediaPlayback(status));
    }

    /**
     * A null state tells the fragment that nothing is loaded, so its next play loads the media
     * again.
     */
    private void setPlaybackState(Integer state) {
        mediaSession.setPlaybackState((state == null) ? null : new PlaybackStateCompat.Builder()
                .setState(state, mediaPlayer.getCurrentPosition(), 1f)
                .build());
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        isPrepared = true;

        MediaPlayback event = new MediaPlayback("duration");
        event.setDuration(mp.getDuration());
        EventBus.getDefault().postSticky(event);

        if (playWhenPrepared) startPlayback("play");
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        isPrepared = false;
        setPlaybackState(null);
        EventBus.getDefault().postSticky(new MediaPlayback("finish"));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Support.notifyBugsnag("LegacyPlaybackService", "onError() - " + what + "/" + extra);

        isPrepared = false;
        setPlaybackState(null);
        // No critical error: that makes the fragment unbind PlaybackService, which is not bound here.
        EventBus.getDefault().postSticky(new MediaPlayback("finish"));

        return true;
    }

    @Override
    public void onDestroy() {
        mediaSession.release();
        mediaPlayer.release();
        EventBus.getDefault().postSticky(new MediaPlayback("stop"));

        super.onDestroy();
    }
}
