/*
 * Builds a list of per-city statistics on a background thread, reading each city's entry from the
 * Reservoir disk cache under the key "city_stats::<id>". On a cache miss it computes the entry
 * from CityRepository and queues an asynchronous cache write. The list is handed to the delegate
 * on the UI thread in onPostExecute. An exception anywhere in the loop ends it, and whatever was
 * gathered so far is returned.
 */
package tech.quadatec.travelmatechina.Fragments.Location;

import android.os.AsyncTask;

import com.anupcowkur.reservoir.Reservoir;
import com.anupcowkur.reservoir.ReservoirPutCallback;

import java.util.ArrayList;
import java.util.List;

import tech.quadatec.travelmatechina.Activities.MainActivity;
import tech.quadatec.travelmatechina.Models.City;
import tech.quadatec.travelmatechina.Models.CityStats;
import tech.quadatec.travelmatechina.Repositories.CityRepository;

public class CitiesStatsWorkerTask
        extends AsyncTask<Void, List<CityStats>, List<CityStats>> {

    public interface AsyncResponse {
        void processFinish(List<CityStats> result);
    }
    public CitiesStatsWorkerTask.AsyncResponse delegate = null;

    public CitiesStatsWorkerTask(CitiesStatsWorkerTask.AsyncResponse asyncResponse) {
        this.delegate = asyncResponse;
    }

    @Override
    protected List<CityStats> doInBackground(Void... voids) {
        List<City> cities = new CityRepository().getAllCities();
        List<CityStats> data = new ArrayList<>();

        // If init or any cache read throws, the loop stops and data keeps only the cities handled
        // before the failure; it is empty if init itself fails.
        try {
            Reservoir.init(MainActivity.mainActivity.getApplicationContext(), 1024 * 10);
            for (City city : cities) {
                final String key = "city_stats::" + String.valueOf(city.getId());
                if (Reservoir.contains(key)) {
                    data.add(Reservoir.get(key, CityStats.class));
                } else {
                    data.add(fetchStatsFromDB(city.getId()));
                }
            }
        } catch (Exception e) {}

        return data;
    }

    @Override
    protected void onPostExecute(List<CityStats> result) {
        delegate.processFinish(result);
    }

    private CityStats fetchStatsFromDB(int cityId) {
        CityRepository cityRepository = new CityRepository();
        // Both flags are read from the database on every cache miss, so a miss always yields
        // current values.
        final Boolean podcastsPaidAvailable = cityRepository.hasPodcastsByType(cityId, 1);
        final Boolean podcastsTourAvailable = cityRepository.hasPodcastsByType(cityId, 0);
        CityStats data = new CityStats(cityId, podcastsPaidAvailable, podcastsTourAvailable);

        try {
            Reservoir.init(MainActivity.mainActivity.getApplicationContext(), 1024 * 10);
            final String key = "city_stats::" + String.valueOf(cityId);
            // The callbacks ignore the outcome and the method returns data without waiting. A
            // write that fails only means the next run misses the cache again and recomputes.
            Reservoir.putAsync(key, data, new ReservoirPutCallback() {
                public void onSuccess() {}
                public void onFailure(Exception e) {}
            });
        } catch (Exception e) {}

        return data;
    }

}
