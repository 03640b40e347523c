/*
 * Lists the cities for which the user has downloaded podcasts, found through the chain downloaded
 * podcasts, then their locations, then those locations' cities, all read from local repositories.
 * fetchData fills the three lists. When any stage yields nothing, it switches to an empty-library
 * message and returns false. onCreateView sets up the list only on success. While started, the
 * fragment listens on EventBus for CityWasDeletedEvent, refetches and replaces the adapter with
 * one built from the new lists.
 */
package tech.quadatec.travelmatechina.Fragments.Library;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tech.quadatec.travelmatechina.Activities.MainActivity;
import tech.quadatec.travelmatechina.Adapters.CitiesAdapter;
import tech.quadatec.travelmatechina.Events.City.CityWasDeletedEvent;
import tech.quadatec.travelmatechina.Models.City;
import tech.quadatec.travelmatechina.Models.Location;
import tech.quadatec.travelmatechina.Models.Podcast;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.CityRepository;
import tech.quadatec.travelmatechina.Repositories.LocationRepository;
import tech.quadatec.travelmatechina.Repositories.UserDownloadRepository;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Support;

public class LibraryPickerFragment extends Fragment {

    private RecyclerView citiesRecyclerView;
    private LinearLayoutManager recyclerViewLayoutManager;
    private ImageView imgBannerContainer;
    private TextView lblEmptyLibrary;

    /**
     * Package-visible lists filled by fetchData and handed together to CitiesAdapter.
     */
    List<City> cities;
    List<Location> locations;
    List<Podcast> podcasts;

    public static LibraryPickerFragment newInstance() {
        return new LibraryPickerFragment();
    }

    private CitiesAdapter citiesAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_library_picker, container, false);

        Support.notifyBugsnag("LibraryPickerFragment", "LibraryPickerFragment loaded");

        this.citiesRecyclerView = view.findViewById(R.id.libraryPickerFragmentRecyclerView);
        this.lblEmptyLibrary = view.findViewById(R.id.lblEmptyLibrary);
        this.imgBannerContainer = view.findViewById(R.id.imgBannerContainer);

        // Data is read before the list is configured; on failure no layout manager or adapter is
        // set and the view returns showing only the empty message.
        boolean success = fetchData();

        if (success) {
            citiesRecyclerView.setHasFixedSize(true);

            recyclerViewLayoutManager = new LinearLayoutManager(MainActivity.mainActivity);
            recyclerViewLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

            citiesRecyclerView.setLayoutManager(recyclerViewLayoutManager);

            citiesAdapter = new CitiesAdapter(cities, locations, podcasts, Glide.with(this));
            citiesRecyclerView.setAdapter(citiesAdapter);
            citiesAdapter.notifyDataSetChanged();
        }

        return view;
    }

    /**
     * Each stage depends on the previous one: the downloaded podcasts select the locations, and
     * those locations select the cities. A null or empty list at any stage means nothing can be
     * shown. For example, downloads whose locations are not stored locally give an empty location
     * list and the empty message, even though downloads exist. Returns true only when all three
     * lists are non-empty.
     */
    private Boolean fetchData() {

        Support.notifyBugsnag("LibraryPickerFragment", "fetchData()");

        UserDownloadRepository userDownloadRepository = new UserDownloadRepository();
        if (userDownloadRepository.hasDownloadedPodcasts(PreferencesManager.getInstance().getUser().getId())) {

            this.podcasts = userDownloadRepository.getDownloadedPodcasts(PreferencesManager.getInstance().getUser().getId(), false, true);

            if (this.podcasts == null || this.podcasts.size() == 0) {

                showEmptyLibrary();
                return false;
            }

            LocationRepository locationRepository = new LocationRepository();
            this.locations = locationRepository.getAllLocationsByPodcastSet(this.podcasts);

            if (this.locations == null || this.locations.size() == 0) {

                showEmptyLibrary();
                return false;
            }

            CityRepository cityRepository = new CityRepository();
            this.cities = cityRepository.getAllCitiesByLocationSet(this.locations);

            if (this.cities == null || this.cities.size() == 0) {

                showEmptyLibrary();
                return false;
            }
        } else {

            showEmptyLibrary();
            return false;
        }

        return true;
    }

    /**
     * Shows the message in place of the list without detaching the current adapter.
     */
    private void showEmptyLibrary() {

        this.lblEmptyLibrary.setVisibility(View.VISIBLE);

        this.citiesRecyclerView.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // EventBus throws when the same subscriber is registered twice, so registration is
        // guarded.
        if (!EventBus.getDefault().isRegistered(this)) {

            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {

        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Delivered only between onStart and onStop. A fresh adapter replaces the old one rather than
     * updating it, so the rows match the lists just fetched. If the refetch finds nothing, the old
     * adapter stays attached but the list is hidden by showEmptyLibrary.
     */
    @Subscribe
    public void onCityWasDeletedEvent(CityWasDeletedEvent event) {

        Support.notifyBugsnag("LibraryPickerFragment", "onCityWasDeletedEvent()");

        boolean success = fetchData();
        if (success) {

            citiesAdapter = new CitiesAdapter(cities, locations, podcasts, Glide.with(this));
            citiesRecyclerView.setAdapter(citiesAdapter);
            citiesAdapter.notifyDataSetChanged();
        }
    }
}
