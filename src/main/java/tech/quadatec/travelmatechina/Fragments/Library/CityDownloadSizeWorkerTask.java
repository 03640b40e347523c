/*
 * Sums the sizes of the podcasts downloaded for every location of one city on a background thread,
 * shows the formatted total in a TextView, and reports it through the AsyncResponse callback. The
 * activity and the view are held through weak references, so the task does not keep them alive. If
 * the activity is already gone, the callback still fires, with a size of 0. The callback is
 * invoked from doInBackground, so it runs off the UI thread, while the text change is posted back
 * with runOnUiThread.
 */
package tech.quadatec.travelmatechina.Fragments.Library;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

import tech.quadatec.travelmatechina.Models.Location;
import tech.quadatec.travelmatechina.Models.Podcast;
import tech.quadatec.travelmatechina.Repositories.LocationRepository;
import tech.quadatec.travelmatechina.Repositories.PodcastRepository;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Localization.LocaleHelper;

public class CityDownloadSizeWorkerTask extends AsyncTask<Void, Void, Void> {

    private int cityId = 0;
    private final WeakReference<Activity> activity;
    private final WeakReference<TextView> sizeTextView;

    CityDownloadSizeWorkerTask(int cityId, Activity ctx, TextView sizeTextView, AsyncResponse delegate) {

        this.cityId = cityId;
        this.activity = new WeakReference<>(ctx);
        this.sizeTextView = new WeakReference<>(sizeTextView);
        this.delegate = delegate;
    }

    @Override
    protected Void doInBackground(Void... args) {

        // success is never set to false, so callers always receive true; problems only show up as
        // a smaller total.
        Boolean success = true;
        Integer citySize = 0;

        Activity activity = this.activity.get();
        if (activity == null) {

            this.delegate.processFinish(success, citySize);
            return null;
        }

        LocationRepository locationRepository = new LocationRepository();
        List<Location> locations = locationRepository.getAllLocationsByCity(cityId, LocaleHelper.getLanguage(activity),false, true);

        PodcastRepository podcastRepository = new PodcastRepository();
        for(Location location : locations) {

            List<Podcast> downloadedPodcasts = podcastRepository.fetchDownloadedPodcastsForLocation(location.getId());

            for(Podcast podcast : downloadedPodcasts) {

                Integer size = 0;
                // Any exception during conversion leaves size at 0, so one unreadable entry is
                // skipped instead of aborting the whole sum: for three podcasts of 1000,
                // unconvertible and 500, the total is 1500.
                try {

                    size = Integer.valueOf(podcast.getPodcastSize());
                } catch(Exception e) {

                }
                citySize += size;
            }
        }

        TextView txtSize = this.sizeTextView.get();
        if (txtSize != null) {

            String sizeString = Support.humanReadableByteCount(citySize, true);
            // setText must run on the UI thread while this method runs on the worker thread; the
            // string is built here so the Runnable only touches the view.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    txtSize.setText(sizeString);
                }
            });
        }

        this.delegate.processFinish(success, citySize);
        return null;
    }

    /**
     * Assigned in the constructor and called on the worker thread in both exit paths of
     * doInBackground.
     */
    public AsyncResponse delegate = null;

    public interface AsyncResponse {
        void processFinish(Boolean success, int citySize);
    }
}
