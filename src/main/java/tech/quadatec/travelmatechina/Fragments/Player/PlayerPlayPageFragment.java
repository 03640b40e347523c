/*
 * Shows the player page for one podcast and drives its playback. onCreateView resolves the source
 * (a downloaded file from UserDownloadRepository, or the podcast URL with spaces encoded) and
 * loads the cover image. It then calls checkPlayerPermission, which always ends in
 * setupPlayerView; for downloads, setupPlayerView starts ReaperThread, which writes
 * Reaper.decrypt's result into the static filePath, and ReaperHandler then reveals the play
 * button. Play taps go either to PlaybackService (started and bound, then steered by broadcasts)
 * or, when Support.needsVintageMode() is true, to LegacyPlaybackService through MediaBrowserCompat
 * and MediaControllerCompat. A runnable started in onAttach polls once a second, and sticky
 * MediaPlayback events on EventBus update the button, buffer, duration and position until
 * onDestroy tears everything down.
 */
package tech.quadatec.travelmatechina.Fragments.Player;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

import tech.quadatec.travelmatechina.Events.MediaPlayback;
import tech.quadatec.travelmatechina.Models.Location;
import tech.quadatec.travelmatechina.Models.Podcast;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.UserDownloadRepository;
import tech.quadatec.travelmatechina.Services.LegacyPlaybackService;
import tech.quadatec.travelmatechina.Services.PlaybackService;
import tech.quadatec.travelmatechina.Services.WasteBurner;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Reaper;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Debugging.Logger;

/**
 * Implements EasyPermissions.PermissionCallbacks so that results forwarded from
 * onRequestPermissionsResult reach onPermissionsGranted and onPermissionsDenied.
 */
public class PlayerPlayPageFragment extends Fragment implements EasyPermissions.PermissionCallbacks {

    /**
     * Action strings for the broadcasts this page sends while bound to PlaybackService.
     * performNonLegacyPlayWithBinder sends PLAY_NEW_AUDIO, RESUME_PLAYBACK or PAUSE_PLAYBACK;
     * seekAudio sends SEEK_AUDIO with a "seek" extra.
     */
    public static final String PLAY_NEW_AUDIO = "tech.quadatec.QuadaTecChina.PlayNewAudio";
    public static final String RESUME_PLAYBACK = "tech.quadatec.QuadaTecChina.ResumePlayback";
    public static final String PAUSE_PLAYBACK = "tech.quadatec.QuadaTecChina.PausePlayback";
    public static final String SEEK_AUDIO = "tech.quadatec.QuadaTecChina.SeekAudio";

    private TextView txtPodcastTitle, txtCurrentPodcastTime, txtPodcastDuration, txtMissingPlayerPermission;
    private ImageView playButton;

    private Podcast podcast;
    private Location location;
    /**
     * True plays the podcast URL over the network; false plays the downloaded copy, which must be
     * decrypted first.
     */
    private Boolean shouldStream = false;
    /**
     * Set only once storage permission is granted. setupPlayerView wires the player controls only
     * when it is true, and playAudio refuses to play without it.
     */
    private Boolean hasPermission = false;
    /**
     * Source location resolved in onCreateView. It is static so the static ReaperThread can read
     * it, which also means every instance shares it. An empty value makes a play tap report an
     * error.
     */
    private static String podcastPath = "";

    /**
     * Request codes handed to EasyPermissions, one per permission this page asks for.
     */
    private final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;
    private final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 2;

    /**
     * Set when the download record is missing or the URL can't be read. It skips decryption and
     * streaming setup, and a play tap then shows an error and starts WasteBurner.
     */
    private Boolean podcastNotFound = false;

    /**
     * True between onServiceConnected and an unbind. It decides whether a play tap starts and
     * binds the service or sends a broadcast to it.
     */
    private boolean serviceBound = false;
    private PlaybackService.LocalBinder binder;
    private PlaybackService player;

    /**
     * isStopped starts true and is mirrored from the binder by the poll. isSeeking, when true,
     * stops the poll from overwriting the seekbar position.
     */
    private Boolean isPlaying = false;
    private Boolean isStopped = true;
    private Boolean isSeeking = false;

    private String locationName = "QuadaTec";
    /**
     * Both start false because field initializers run in order and isSeeking is already false.
     * didPlayAtLeastOnce lets the poll switch the UI to playing only once. After updateBuffer sets
     * isBuffering, updateSeekTime rewrites the duration label on every tick.
     */
    private Boolean isBuffering = isSeeking, didPlayAtLeastOnce = isSeeking;
    /**
     * -1 means no buffer report has arrived yet; updateBuffer uses this to ignore a first report
     * of 100.
     */
    private int currentBufferingPercentage = -1;

    /**
     * Path actually handed to the player: the decrypted output for downloads, or the encoded URL
     * when streaming. It is static so ReaperThread can assign it.
     */
    private static String filePath = "";
    /**
     * Static so ReaperThread can post to it; setupPlayerView replaces it on each run.
     */
    private static ReaperHandler handler;
    private Thread reaperThread;
    private ProgressBar decryptionProgressBar;
    private SeekBar podcastBufferedSeekBar;
    /**
     * Created with the no-argument constructor, so it is tied to the looper of the thread that
     * constructs the fragment, and seekbarRunnable runs there.
     */
    private Handler seekbarHandler = new Handler();

    /**
     * Duration in milliseconds from legacy "duration" events. It starts at 1 until reported, and
     * serves as the seekbar max and the upper bound for legacy seeks.
     */
    private int legacyDuration = 1;
    private MediaBrowserCompat mMediaBrowserCompat;
    private MediaControllerCompat mMediaControllerCompat;
    /**
     * Local two-value toggle used only in legacy mode, separate from PlaybackStateCompat's
     * constants. mCurrentState defaults to 0, which is STATE_PAUSED, so the first tap starts
     * playback.
     */
    private static final int STATE_PAUSED = 0;
    private static final int STATE_PLAYING = 1;
    private int mCurrentState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Starts the poll 1 ms after attach. It reschedules itself every second until onDestroy
        // removes the callbacks; in non-legacy mode, ticks do nothing until a binder exists.
        seekbarHandler.postDelayed(seekbarRunnable, 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_player_play_page, container, false);

        Support.notifyBugsnag("PlayerPlayPageFragment", "PlayerPlayPageFragment loaded");

        txtPodcastTitle = rootView.findViewById(R.id.txtPodcastTitle);
        ImageView podcastImage = rootView.findViewById(R.id.podcastImage);
        ProgressBar cityImageProgressBar = rootView.findViewById(R.id.cityImageProgressBar);
        txtCurrentPodcastTime = rootView.findViewById(R.id.txtCurrentPodcastTime);
        txtPodcastDuration = rootView.findViewById(R.id.txtPodcastDuration);
        txtMissingPlayerPermission = rootView.findViewById(R.id.txtMissingPlayerPermission);
        playButton = rootView.findViewById(R.id.playButton);
        decryptionProgressBar = rootView.findViewById(R.id.decryptionProgressBar);

        podcastBufferedSeekBar = rootView.findViewById(R.id.podcastBufferedSeekBar);
        // Placeholder max until the real duration is known; the poll and updateBuffer later set
        // the max to the duration in milliseconds.
        podcastBufferedSeekBar.setMax(100);

        // The podcast, how it plays and its location are restored after recreation.
        if (savedInstanceState != null) {
            podcast = savedInstanceState.getParcelable("podcast");
            shouldStream = savedInstanceState.getBoolean("shouldStream");
            location = savedInstanceState.getParcelable("location");
        }

        // Downloads are looked up for the current user, and a missing record marks the podcast not
        // found. When streaming, spaces are encoded, so "a b.mp3" becomes "a%20b.mp3"; any
        // exception, such as a null URL, also marks it not found.
        if (!shouldStream) {
            UserDownloadRepository userDownloadRepository = new UserDownloadRepository();
            if (userDownloadRepository.checkExistence(PreferencesManager.getInstance().getUser().getId(), podcast)) {
                podcastPath = userDownloadRepository.getPodcastPath(podcast.getId());
            } else {
                podcastNotFound = true;
            }
        } else {
            try {
                podcastPath = podcast.getPodcastUrl().replace(" ", "%20");
            } catch (Exception e) {
                podcastNotFound = true;
            }
        }

        // Without a location, the default "QuadaTec" is sent as the playback title.
        if (location != null) {
            locationName = location.getName();
        }

        txtPodcastTitle.setText(podcast.getName());
        // A TextView's marquee only scrolls while it is selected; updateScrollingTextState
        // switches between marquee and end ellipsis.
        txtPodcastTitle.setSelected(true);

        try {
            // Cover image: center-cropped to 800x450 and cached on disk in all forms, with a 10%
            // thumbnail shown first. The listener returns false so Glide still sets the bitmap; it
            // hides the spinner on success and leaves it showing on failure.
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .override(800, 450)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);

            Glide.with(this)
                    .asBitmap()
                    .load(podcast.getImageUrl())
                    .apply(options)
                    .thumbnail(0.1f)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            cityImageProgressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(podcastImage);
        } catch (Exception ignored) {
        }

        try {
            // The model's length string fills the label early; on an exception the label keeps its
            // layout value.
            txtPodcastDuration.setText(podcast.getPodcastLength());
        } catch (Exception ignored) {
        }

        // The permission check always finishes by calling setupPlayerView, so the controls are
        // wired here and again after each later check.
        this.checkPlayerPermission();

        // Legacy mode connects to LegacyPlaybackService, passing the activity intent's extras as
        // root hints; the controller is only created in the connection callback.
        if (Support.needsVintageMode()) {
            mMediaBrowserCompat = new MediaBrowserCompat(getContext(), new ComponentName(getContext(), LegacyPlaybackService.class), mMediaBrowserCompatConnectionCallback, getActivity().getIntent().getExtras());
            mMediaBrowserCompat.connect();
        }

        return rootView;
    }

    /**
     * Factory of this class.
     */
    public static PlayerPlayPageFragment newInstance(Podcast podcast, Boolean shouldStream, Location location) {
        // The values are set directly on fields rather than in fragment arguments, so
        // onSaveInstanceState and onCreateView are what carry them across recreation.
        PlayerPlayPageFragment playerPlayPageFragment = new PlayerPlayPageFragment();
        playerPlayPageFragment.podcast = podcast;
        playerPlayPageFragment.shouldStream = shouldStream;
        playerPlayPageFragment.location = location;

        return playerPlayPageFragment;
    }

    /**
     * With permission, a found download shows the spinner while ReaperThread runs, and the button
     * appears when ReaperHandler gets the message. A stream shows the button at once and uses
     * podcastPath as filePath. Without permission, tapping the warning text reruns the check.
     */
    private void setupPlayerView() {
        if (hasPermission) {
            txtMissingPlayerPermission.setVisibility(View.GONE);

            if (!podcastNotFound) {
                if (!shouldStream) {
                    decryptionProgressBar.setVisibility(View.VISIBLE);

                    // Each run builds a new handler and thread, so every call to
                    // checkPlayerPermission that reaches this point starts another decryption.
                    handler = new ReaperHandler(decryptionProgressBar, playButton);
                    reaperThread = new ReaperThread();
                    reaperThread.start();
                } else {
                    playButton.setVisibility(View.VISIBLE);
                    filePath = podcastPath;
                }
            }

            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Streaming needs a connection; without one the tap shows a toast and does
                    // nothing else.
                    if (shouldStream && !Support.isConnected()) {
                        Toast.makeText(getContext(), getString(R.string.missing_network_connectivity), Toast.LENGTH_LONG).show();
                        return;
                    }

                    Support.notifyBugsnag("User", "tap on play button");

                    // Checks run in order: no source shows an error and starts WasteBurner;
                    // stopped with an empty filePath (decryption not finished or empty) shows only
                    // an error; otherwise playAudio toggles playback.
                    if (podcastNotFound || podcastPath.equals("")) {
                        Toast.makeText(getContext(), getString(R.string.player_error), Toast.LENGTH_LONG).show();

                        fireTheWasteBurner();
                    } else if (isStopped && filePath.equals("")) {
                        Toast.makeText(getContext(), getString(R.string.player_error), Toast.LENGTH_LONG).show();
                    } else {
                        playAudio(filePath);
                    }
                }
            });

            // A seek is sent only when the thumb is released. Once the max has been set from the
            // player, progress is a position in milliseconds; onProgressChanged only warns when
            // permission is missing.
            podcastBufferedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!hasPermission) {
                        Toast.makeText(getContext(), getString(R.string.missing_player_permissions), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    seekAudio(seekBar.getProgress());
                }
            });
        } else {
            txtMissingPlayerPermission.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkPlayerPermission();
                }
            });
        }
    }

    /**
     * If storage permission is missing and its preference flag is false, an explanation dialog
     * comes first: Accept requests the permission, and Deny sets the flag, so later checks request
     * directly without the dialog.
     */
    private void checkPlayerPermission() {
        String[] permission = {Manifest.permission.READ_EXTERNAL_STORAGE};

        if (!EasyPermissions.hasPermissions(getContext(), permission)) {
            Support.notifyBugsnag("PlayerPlayPageFragment", "Asking storage permission");

            if (!PreferencesManager.getInstance().getReadExternalFileStorage()) {
                new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.permission_title))
                        .setMessage(getString(R.string.permission_read_external_storage))
                        .setPositiveButton(getString(R.string.permission_accept), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                EasyPermissions.requestPermissions(
                                        getActivity(),
                                        getString(R.string.permission_read_external_storage),
                                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE,
                                        permission
                                );
                            }
                        })
                        .setNegativeButton(getString(R.string.permission_deny), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                PreferencesManager.getInstance().setReadExternalFileStorage(true);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            } else {
                EasyPermissions.requestPermissions(
                        getActivity(),
                        getString(R.string.permission_read_external_storage),
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE,
                        permission
                );
            }
        } else {
            // Storage permission is present, so phone state is asked next. Its dialog appears only
            // while its own flag is false, and "deny always" sets that flag so it is never shown
            // again.
            hasPermission = true;

            String[] phoneStatePermission = {Manifest.permission.READ_PHONE_STATE};

            if (!EasyPermissions.hasPermissions(getActivity(), phoneStatePermission)) {
                Support.notifyBugsnag("PlayerPlayPageFragment", "Asking phone state permission");

                if (!PreferencesManager.getInstance().getPhoneStatePermission()) {
                    new AlertDialog.Builder(getContext())
                            .setTitle(getString(R.string.permission_title))
                            .setMessage(getString(R.string.permission_read_phone_state))
                            .setPositiveButton(getString(R.string.permission_accept), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    EasyPermissions.requestPermissions(
                                            getActivity(),
                                            getString(R.string.permission_read_phone_state),
                                            MY_PERMISSIONS_REQUEST_READ_PHONE_STATE,
                                            phoneStatePermission
                                    );
                                }
                            })
                            .setNegativeButton(getString(R.string.permission_deny_always), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    PreferencesManager.getInstance().setPhoneStatePermission(true);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            }
        }

        this.setupPlayerView();
    }

    /**
     * Non-legacy seeks are broadcast only while bound and not stopped. Legacy seeks send the
     * custom "seek_to" command and are dropped past legacyDuration; with no duration reported yet
     * (still 1), any seek beyond 1 ms is ignored.
     */
    private void seekAudio(int seekPosition) {
        if (!Support.needsVintageMode()) {
            if (serviceBound && !isStopped) {
                Intent broadcastIntent = new Intent(SEEK_AUDIO);

                broadcastIntent.putExtra("seek", seekPosition);

                getContext().sendBroadcast(broadcastIntent);
            }
        } else {
            if (seekPosition <= legacyDuration) {
                Bundle params = new Bundle();
                params.putInt("seek_position", seekPosition);
                mMediaControllerCompat.sendCommand("seek_to", params, null);
            }
        }
    }

    /**
     * In non-legacy mode, the first tap starts and binds the service and later taps broadcast.
     * Legacy mode toggles mCurrentState, and it always plays filePath rather than audioPath.
     */
    private void playAudio(String audioPath) {
        Support.notifyBugsnag("PlayerPlayPageFragment", "playAudio()");

        if (hasPermission) {
            if (!Support.needsVintageMode()) {
                if (!serviceBound) {
                    performNonLegacyPlay(audioPath);
                } else {
                    performNonLegacyPlayWithBinder(audioPath);
                }
            } else {
                if (mCurrentState == STATE_PAUSED) {
                    // A session that reports paused simply resumes. With no playback state, or any
                    // other state, filePath is loaded through playFromMediaId with title and
                    // content extras, then played, with the buffering hint shown.
                    if (MediaControllerCompat.getMediaController(getActivity()).getPlaybackState() != null) {
                        if (MediaControllerCompat.getMediaController(getActivity()).getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED) {
                            MediaControllerCompat.getMediaController(getActivity()).getTransportControls().play();
                        } else {
                            Bundle params = new Bundle();
                            params.putString("title", locationName);
                            params.putString("content", podcast.getName());

                            performBufferingHint(true);

                            MediaControllerCompat.getMediaController(getActivity()).getTransportControls().playFromMediaId(filePath, params);
                            MediaControllerCompat.getMediaController(getActivity()).getTransportControls().play();
                        }
                    } else {
                        Bundle params = new Bundle();
                        params.putString("title", locationName);
                        params.putString("content", podcast.getName());

                        performBufferingHint(true);

                        MediaControllerCompat.getMediaController(getActivity()).getTransportControls().playFromMediaId(filePath, params);
                        MediaControllerCompat.getMediaController(getActivity()).getTransportControls().play();
                    }

                    // The state flips locally before the session confirms;
                    // mMediaControllerCompatCallback overwrites it when the session reports
                    // PLAYING or PAUSED.
                    mCurrentState = STATE_PLAYING;
                    this.setupPlayerButton();
                } else if (mCurrentState == STATE_PLAYING) {
                    // Pause is sent only if the session is really playing, but the local state
                    // becomes paused either way.
                    if (MediaControllerCompat.getMediaController(getActivity()).getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                        MediaControllerCompat.getMediaController(getActivity()).getTransportControls().pause();
                    }

                    mCurrentState = STATE_PAUSED;
                    this.setupPlayerButton();
                }
            }
        } else {
            Toast.makeText(getContext(), getString(R.string.missing_player_permissions), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * startService keeps the service running apart from the binding, and BIND_AUTO_CREATE binds to
     * it. The binder arrives asynchronously in serviceConnection, so serviceBound stays false
     * until then, and a second tap in that window repeats the start and bind.
     */
    private void performNonLegacyPlay(String audioPath) {
        performBufferingHint(true);

        Intent playerIntent = new Intent(getContext(), PlaybackService.class);

        playerIntent.putExtra("media", audioPath);
        playerIntent.putExtra("title", locationName);
        playerIntent.putExtra("content", podcast.getName());
        getContext().startService(playerIntent);

        getContext().bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The binder's state picks the action: paused resumes, stopped plays new audio with the
     * buffering hint, and anything else pauses. The same media, title and content extras ride
     * along in every case.
     */
    private void performNonLegacyPlayWithBinder(String audioPath) {
        Intent broadcastIntent;

        if (binder.isPaused()) {
            broadcastIntent = new Intent(RESUME_PLAYBACK);
        } else if (binder.isStopped()) {
            broadcastIntent = new Intent(PLAY_NEW_AUDIO);
            performBufferingHint(true);
        } else {
            broadcastIntent = new Intent(PAUSE_PLAYBACK);
        }

        broadcastIntent.putExtra("media", audioPath);
        broadcastIntent.putExtra("title", locationName);
        broadcastIntent.putExtra("content", podcast.getName());
        getContext().sendBroadcast(broadcastIntent);
    }

    /**
     * Caches the binder and service for playback control and the poll. A disconnect clears
     * serviceBound but leaves binder set, so the poll keeps reading it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (PlaybackService.LocalBinder) service;
            player = binder.getService();
            serviceBound = true;

            Logger.debug("PlayerPlayPageFragment: PlaybackService bound to the activity.");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * The first tick where the binder reports not stopped, while the page is still stopped and has
     * never played, switches the UI to playing. This covers a missed "play" event. Binder
     * exceptions during this check are swallowed.
     */
    private Runnable seekbarRunnable = new Runnable() {
        @Override
        public void run() {
            if (!Support.needsVintageMode()) {
                if (binder != null) {
                    try {
                        if (isStopped && !binder.isStopped() && !didPlayAtLeastOnce) {
                            didPlayAtLeastOnce = true;

                            playButton.setImageResource(R.drawable.player_pause_button);
                            isPlaying = true;
                            isStopped = false;

                            performBufferingHint(false);
                            updateScrollingTextState(false);
                        }

                        isStopped = binder.isStopped();
                    } catch (Exception ignored) {
                    }

                    // While not stopped, the seekbar max and progress come straight from the
                    // binder in milliseconds, unless the user is seeking.
                    if (!isStopped) {
                        if (!isSeeking) {
                            podcastBufferedSeekBar.setMax(binder.getPodcastDuration());
                            podcastBufferedSeekBar.setProgress(binder.getCurrentPosition());
                        }

                        // For example, 125400 ms becomes 125 s, which updateSeekTime shows as
                        // "02:05".
                        long seekTimeSeconds = TimeUnit.MILLISECONDS.toSeconds(binder.getCurrentPosition());

                        updateSeekTime(seekTimeSeconds);
                    }
                }
            } else {
                // Legacy mode asks the session for its position; the answer comes back as a
                // "position" event.
                if (mMediaControllerCompat != null && !isSeeking) {
                    mMediaControllerCompat.sendCommand("fetch_position", null, null);
                }
            }

            // Reschedules unconditionally, so polling continues until onDestroy removes it.
            seekbarHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Flags buffering, then ignores a 100% report when it is the first report. Buffered position
     * is duration times percentage divided by 100 in integer math: for example, 180000 ms at 40%
     * gives 72000. Exceptions, such as a null binder, are only printed.
     */
    private void updateBuffer(int percentage) {
        isBuffering = true;

        if (percentage == 100 && currentBufferingPercentage == -1) {
            return;
        }

        currentBufferingPercentage = percentage;

        try {
            int duration;

            if (Support.needsVintageMode()) {
                duration = legacyDuration;
            } else {
                duration = binder.getPodcastDuration();
            }

            int bufferProgress = (duration * percentage / 100);

            podcastBufferedSeekBar.setMax(duration);
            podcastBufferedSeekBar.setSecondaryProgress(bufferProgress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateSeekTime(long seekTime) {
        if (!Support.needsVintageMode()) {
            // Here the caller passes seconds, shown as two-digit minutes and seconds with minutes
            // not wrapped at 60: 3725 s gives "62:05". The duration label is recomputed when it is
            // empty or once buffering has been seen.
            txtCurrentPodcastTime.setText(String.format("%1$02d", seekTime / 60) + ":" + String.format("%1$02d", seekTime % 60));

            if (txtPodcastDuration.getText().equals("") || isBuffering) {
                long fileDuration = TimeUnit.MILLISECONDS.toSeconds(binder.getPodcastDuration());

                txtPodcastDuration.setText(String.format("%1$02d", fileDuration / 60) + ":" + String.format("%1$02d", fileDuration % 60));
            }
        } else {
            if (txtPodcastDuration.getText().equals("") || isBuffering) {
                // In legacy mode, both legacyDuration and the incoming position are milliseconds
                // and are converted to seconds before formatting.
                long fileDuration = TimeUnit.MILLISECONDS.toSeconds(legacyDuration);

                txtPodcastDuration.setText(String.format("%1$02d", fileDuration / 60) + ":" + String.format("%1$02d", fileDuration % 60));
            }

            seekTime = TimeUnit.MILLISECONDS.toSeconds(seekTime);

            txtCurrentPodcastTime.setText(String.format("%1$02d", seekTime / 60) + ":" + String.format("%1$02d", seekTime % 60));
        }
    }

    /**
     * The flags pick an icon first, but when a binder exists its live isPlaying overrides them.
     * Legacy mode uses only mCurrentState; when playing and stopped are both true, the flags leave
     * the icon as it was.
     */
    private void setupPlayerButton() {
        if (!Support.needsVintageMode()) {
            if (isPlaying && !isStopped) {
                playButton.setImageResource(R.drawable.player_pause_button);
            }

            if (!isPlaying && !isStopped) {
                playButton.setImageResource(R.drawable.player_play_button);
            }

            if (!isPlaying && isStopped) {
                playButton.setImageResource(R.drawable.player_play_button);
            }

            if (binder != null) {
                if (binder.isPlaying()) {
                    playButton.setImageResource(R.drawable.player_pause_button);
                } else {
                    playButton.setImageResource(R.drawable.player_play_button);
                }
            }
        } else {
            if (mCurrentState == STATE_PLAYING) {
                playButton.setImageResource(R.drawable.player_pause_button);
            } else {
                playButton.setImageResource(R.drawable.player_play_button);
            }
        }
    }

    /**
     * The decryption spinner doubles as the buffering indicator; it and the play button are never
     * both visible.
     */
    private void performBufferingHint(Boolean isBuffering) {
        if (isBuffering) {
            decryptionProgressBar.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
        } else {
            decryptionProgressBar.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The title scrolls as a marquee while paused or stopped and is cut with an end ellipsis while
     * playing.
     */
    private void updateScrollingTextState(Boolean scrollText) {
        if (scrollText) {
            txtPodcastTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        } else {
            txtPodcastTitle.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    /**
     * Started on a missing source, after a critical playback error, and on destroy.
     */
    private void fireTheWasteBurner() {
        Support.notifyBugsnag("PlayerPlayPageFragment", "fireTheWasteBurner()");

        Intent wasteBurnerIntent = new Intent(getContext(), WasteBurner.class);
        getContext().startService(wasteBurnerIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions matches the results and calls back into onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        for (String perm : perms) {
            // Storage granted: record it and rerun the check, which moves on to phone state and
            // rewires the controls.
            if (perm.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Support.notifyBugsnag("User", "accepted READ_EXTERNAL_STORAGE permission");

                hasPermission = true;
                PreferencesManager.getInstance().setReadExternalFileStorage(true);

                checkPlayerPermission();
            } else if (perm.equals(Manifest.permission.READ_PHONE_STATE)) {
                Support.notifyBugsnag("User", "accepted READ_PHONE_STATE permission");

                PreferencesManager.getInstance().setPhoneStatePermission(true);
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        for (String perm : perms) {
            // Denial sets the same flags as a grant, so the explanation dialogs are not shown
            // again and later checks request directly.
            if (perm.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Support.notifyBugsnag("User", "denied READ_EXTERNAL_STORAGE permission");

                PreferencesManager.getInstance().setReadExternalFileStorage(true);
            } else if (perm.equals(Manifest.permission.READ_PHONE_STATE)) {
                Support.notifyBugsnag("User", "denied READ_PHONE_STATE permission");

                PreferencesManager.getInstance().setPhoneStatePermission(true);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the bound flag along with the values newInstance set, which are not kept in
        // fragment arguments.
        savedInstanceState.putBoolean("ServiceState", serviceBound);
        savedInstanceState.putParcelable("podcast", podcast);
        savedInstanceState.putBoolean("shouldStream", shouldStream);
        savedInstanceState.putParcelable("location", location);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // A restored true is dropped when no binder exists, which is the case in a freshly
            // recreated fragment. With no saved state, the resulting NullPointerException is
            // ignored.
            serviceBound = savedInstanceState.getBoolean("ServiceState");

            if (serviceBound) {
                if (binder == null) {
                    serviceBound = false;
                }
            }
        } catch (NullPointerException ignored) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Guarded because onStart can run again while still registered. Because the subscription
        // is sticky, the last MediaPlayback event is delivered on registration, so the UI catches
        // up before setupPlayerButton runs.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        setupPlayerButton();
    }

    @Override
    public void onStop() {
        // Events stop reaching the page while it is stopped; onStart registers again.
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Teardown order: unbind and stop the service, pause and disconnect the legacy session
        // (ignoring any exception), stop polling, interrupt decryption, then start WasteBurner.
        if (serviceBound) {
            getContext().unbindService(serviceConnection);
            player.stopSelf();
        }

        if (Support.needsVintageMode()) {
            try {
                if (MediaControllerCompat.getMediaController(getActivity()).getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                    MediaControllerCompat.getMediaController(getActivity()).getTransportControls().pause();
                }

                mMediaBrowserCompat.disconnect();
            } catch (Exception ignored) {
            }
        }

        seekbarHandler.removeCallbacksAndMessages(null);

        if (reaperThread != null && !reaperThread.isInterrupted()) {
            reaperThread.interrupt();
            reaperThread = null;
        }

        fireTheWasteBurner();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMediaPlaybackEvent(MediaPlayback event) {
        // Runs on the main thread. "play" sets didPlayAtLeastOnce and then falls through to
        // "resume" to share its UI update; "stop" and "finish" share the reset.
        switch (event.getStatus()) {
            case "play":
                Support.notifyBugsnag("PlayerPlayPageFragment", "onMediaPlaybackEvent() - play");

                didPlayAtLeastOnce = true;
            case "resume":
                Support.notifyBugsnag("PlayerPlayPageFragment", "onMediaPlaybackEvent() - resume");

                playButton.setImageResource(R.drawable.player_pause_button);
                isPlaying = true;
                isStopped = false;

                performBufferingHint(false);
                updateScrollingTextState(false);
                break;
            case "pause":
                Support.notifyBugsnag("PlayerPlayPageFragment", "onMediaPlaybackEvent() - pause");

                isPlaying = false;
                isStopped = false;
                playButton.setImageResource(R.drawable.player_play_button);

                updateScrollingTextState(true);
                break;
            case "stop":
            case "finish":
                Support.notifyBugsnag("PlayerPlayPageFragment", "onMediaPlaybackEvent() - finish");

                isPlaying = false;
                isStopped = true;
                mCurrentState = STATE_PAUSED;
                playButton.setImageResource(R.drawable.player_play_button);

                updateScrollingTextState(true);

                if (event.hasTriggeredCriticalError()) {
                    Support.notifyBugsnag("PlayerPlayPageFragment", "onMediaPlaybackEvent() - finish / error occurred");

                    // The teardown waits 1000 ms on the main thread before unbinding, stopping the
                    // service and showing the error. A page closed meanwhile has torn down already,
                    // and legacy mode has no bound service.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A null context means the fragment is no longer attached, so nothing
                            // is touched.
                            if (getContext() == null) return;

                            if (serviceBound) {
                                getContext().unbindService(serviceConnection);
                                player.stopSelf();
                                serviceBound = false;
                            }

                            Toast.makeText(getContext(), getString(R.string.player_error), Toast.LENGTH_LONG).show();

                            fireTheWasteBurner();
                        }
                    }, 1000);
                }

                // Stop and finish rewind the progress and the time label, whether or not an error
                // occurred.
                podcastBufferedSeekBar.setProgress(0);
                txtCurrentPodcastTime.setText("00:00");
                break;
            case "buffer":
                updateBuffer(event.getBufferPercentage());
                break;
            case "duration":
                // Legacy duration in milliseconds; it bounds seeks and sets the seekbar max for
                // later "position" events.
                legacyDuration = event.getDuration();
                break;
            case "position":
                updateSeekTime(event.getPosition());

                // The position arrives in milliseconds and is used as-is for the seekbar, whose
                // max is legacyDuration.
                podcastBufferedSeekBar.setMax(legacyDuration);
                podcastBufferedSeekBar.setProgress(event.getPosition());
                break;
        }
    }

    /**
     * Builds the controller from the session token, registers the state callback, installs it on
     * the activity and re-reads it from there. It then calls playFromMediaId with the current
     * filePath and no extras; a RemoteException leaves the controller unset.
     */
    private MediaBrowserCompat.ConnectionCallback mMediaBrowserCompatConnectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            super.onConnected();

            try {
                mMediaControllerCompat = new MediaControllerCompat(getContext(), mMediaBrowserCompat.getSessionToken());
                mMediaControllerCompat.registerCallback(mMediaControllerCompatCallback);
                MediaControllerCompat.setMediaController(getActivity(), mMediaControllerCompat);
                mMediaControllerCompat = MediaControllerCompat.getMediaController(getActivity());

                MediaControllerCompat.getMediaController(getActivity())
                        .getTransportControls()
                        .playFromMediaId(filePath, null);
            } catch (RemoteException ignored) {
            }
        }
    };

    /**
     * Only PLAYING and PAUSED update mCurrentState; every other session state leaves the last
     * value in place.
     */
    private MediaControllerCompat.Callback mMediaControllerCompatCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(final PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);

            if (state == null) {
                return;
            }

            switch (state.getState()) {
                case PlaybackStateCompat.STATE_PLAYING:
                    mCurrentState = STATE_PLAYING;
                    break;
                case PlaybackStateCompat.STATE_PAUSED:
                    mCurrentState = STATE_PAUSED;
                    break;
            }
        }
    };

    /**
     * Decrypts the downloaded podcast in the background and notifies the handler when done.
     */
    private static class ReaperThread extends Thread {
        /**
         * filePath is assigned before the empty message 0 is sent; the message carries no data,
         * and the play tap reads filePath itself.
         */
        public void run() {
            Support.notifyBugsnag("PlayerPlayPageFragment", "ReaperThread -> run()");

            filePath = Reaper.decrypt(podcastPath);
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Holds the views through weak references because the handler sits in a static field and would
     * otherwise keep a destroyed page's views alive. It is created in setupPlayerView with the
     * no-argument constructor, so it handles messages on that thread's looper.
     */
    static class ReaperHandler extends Handler {
        private final WeakReference<ProgressBar> decryptionProgressBar;
        private final WeakReference<ImageView> playButton;

        ReaperHandler(ProgressBar decryptionProgressBar, ImageView playButton) {
            this.decryptionProgressBar = new WeakReference<>(decryptionProgressBar);
            this.playButton = new WeakReference<>(playButton);
        }


        @Override
        public void handleMessage(Message msg) {
            // Either view may already be collected; each one that is still present is updated on
            // its own.
            ProgressBar decryptionProgressBarReference = decryptionProgressBar.get();
            ImageView playButtonReference = playButton.get();

            if (decryptionProgressBarReference != null) {
                decryptionProgressBarReference.setVisibility(View.GONE);
            }

            if (playButtonReference != null) {
                playButtonReference.setVisibility(View.VISIBLE);
            }
        }
    }
}
