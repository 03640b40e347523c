package tech.quadatec.travelmatechina.Services;

import android.app.IntentService;
import android.content.Intent;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import tech.quadatec.travelmatechina.Models.Podcast;
import tech.quadatec.travelmatechina.Models.UserDownload;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.PodcastRepository;
import tech.quadatec.travelmatechina.Repositories.UserDownloadRepository;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Reaper;
import tech.quadatec.travelmatechina.Utils.Application.Settings;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Localization.LocaleHelper;
import tech.quadatec.travelmatechina.Utils.Network.UserNetworkManager;

/**
 * Downloads the podcasts marked for download (status 1) one after the other and stores each as a
 * download of the current user. It reports through the broadcast
 * "tech.quadatec.QuadaTecChina.service.receiver": "result" (0, or 1 on an error, which ends the
 * run), "bytes" (downloaded so far in this run) and, once nothing is left, "message" "done". The
 * screens cancel by setting the statuses back to 0, which ends the loop after the current file.
 */
public class FileDownloadService extends IntentService {

    public static boolean isRunning = false;

    private static final String BROADCAST_ACTION = "tech.quadatec.QuadaTecChina.service.receiver";
    private static final String CHANNEL_ID = "downloads";
    private static final int NOTIFICATION_ID = 1;

    private OkHttpClient client = new OkHttpClient();
    private int downloadedBytes;
    private long lastBroadcastTime;

    public FileDownloadService() {
        super("FileDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Support.notifyBugsnag("FileDownloadService", "onHandleIntent()");
        isRunning = true;
        downloadedBytes = 0;
        showNotification();

        PodcastRepository podcastRepository = new PodcastRepository();
        Podcast podcast;
        int result = 0;

        while ((podcast = podcastRepository.getNextDownloadablePodcast()) != null) {
            try {
                download(podcast);
                podcastRepository.setPodcastDownloadStatus(podcast, Settings.DOWNLOAD_STATUS_NONE);
                new UserNetworkManager().notifySuccessfulDownload(podcast.getId(), LocaleHelper.getLanguage(this));
                broadcast(0, null);
            } catch (Exception e) {
                Support.notifyBugsnag("FileDownloadService", "onHandleIntent() - download failed");
                e.printStackTrace();
                // The remaining marks are dropped too, so the screens no longer show a download.
                Support.resetDownloads();
                result = 1;
                break;
            }
        }

        isRunning = false;
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
        broadcast(result, (result == 0) ? "done" : null);
    }

    /**
     * Fetches the podcast into the cache folder, has Reaper move it into the podcast folder and
     * records the download.
     */
    private void download(Podcast podcast) throws IOException {
        String fileName = podcast.getFormattedFileName();
        File downloadedFile = new File(getCacheDir(), fileName);
        Request request = new Request.Builder().url(podcast.getPodcastUrl().replace(" ", "%20")).build();

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) throw new IOException("FileDownloadService: got " + response.code() + " for podcast " + podcast.getId());

            try (InputStream inputStream = response.body().byteStream(); OutputStream outputStream = new FileOutputStream(downloadedFile)) {
                byte[] buffer = new byte[8192];
                int count;

                while ((count = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, count);
                    downloadedBytes += count;

                    // Progress goes out at most once a second: each broadcast makes the screens
                    // query the database again.
                    if (System.currentTimeMillis() - lastBroadcastTime >= 1000) broadcast(0, null);
                }
            }
        }

        if (!Reaper.encrypt(downloadedFile.getAbsolutePath(), fileName)) throw new IOException("FileDownloadService: could not store podcast " + podcast.getId());

        new UserDownloadRepository().createUserDownload(new UserDownload(PreferencesManager.getInstance().getUser().getId(), podcast.getId(), fileName, podcast.getLang(), podcast.getIsSocial(), podcast.getPodcastLastModified()));
    }

    private void broadcast(int result, String message) {
        lastBroadcastTime = System.currentTimeMillis();

        Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra("result", result);
        intent.putExtra("bytes", downloadedBytes);
        if (message != null) intent.putExtra("message", message);
        sendBroadcast(intent);
    }

    private void showNotification() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.download_notification_channel))
                .build());
        notificationManager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.download_notification_title))
                .setContentText(getString(R.string.download_notification_text))
                .setProgress(0, 0, true)
                .setOngoing(true)
                .build());
    }
}
