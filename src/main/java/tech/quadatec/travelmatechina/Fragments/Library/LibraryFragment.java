/*
 * Shows the downloaded podcast locations of one city, the total downloaded size and a button that
 * removes all of them. On the first resume while online it shows a progress bar and asks
 * CityNetworkManager to fetch the city's locations. The answer comes back as a
 * CityLocationsWereFetched event on EventBus, which is why the fragment registers in onStart and
 * unregisters in onStop. Every other path goes straight to calculateAvailableLocations, which
 * reads local repositories, fills the list or the empty state, and starts the size task. The city
 * must be assigned before the view is created, or be restorable from the saved state under "city".
 */
package tech.quadatec.travelmatechina.Fragments.Library;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tech.quadatec.travelmatechina.Activities.MainActivity;
import tech.quadatec.travelmatechina.Adapters.LibraryLocationsAdapter;
import tech.quadatec.travelmatechina.Events.City.CityLocationsWereFetched;
import tech.quadatec.travelmatechina.Models.City;
import tech.quadatec.travelmatechina.Models.Location;
import tech.quadatec.travelmatechina.Models.LocationItem;
import tech.quadatec.travelmatechina.Models.Podcast;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.LocationRepository;
import tech.quadatec.travelmatechina.Repositories.PodcastRepository;
import tech.quadatec.travelmatechina.Repositories.UserDownloadRepository;
import tech.quadatec.travelmatechina.Services.WasteBurner;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Settings;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Network.CityNetworkManager;

public class LibraryFragment extends Fragment {

    private RecyclerView locationsRecyclerView;
    private LinearLayoutManager recyclerViewLayoutManager;
    private ImageView imgBannerContainer;
    private TextView txtCityName;
    private TextView txtTotalSize;
    private TextView lblEmptyLibrary;
    private ProgressBar locationsFragmentProgressBar;
    private ImageView deleteButton;
    /**
     * Set once the network fetch has reported back and never reset, so later resumes of the same
     * instance rebuild from local data without fetching again.
     */
    private Boolean locationDetailsAlreadyFetched = false;

    /**
     * Public so the caller can set it after newInstance(); onCreateView dereferences it, so it
     * must be non-null by then.
     */
    public City city;
    private LibraryLocationsAdapter locationsAdapter;
    private List<LocationItem> adapterItems;
    private List<Location> locations;
    private List<Podcast> podcasts;
    private List<Integer> socialLocations;

    public static LibraryFragment newInstance() {
        return new LibraryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_library, container, false);

        Support.notifyBugsnag("LibraryFragment", "LibraryFragment loaded");

        lblEmptyLibrary = view.findViewById(R.id.lblEmptyLibrary);
        txtCityName = view.findViewById(R.id.txtCityName);
        txtTotalSize = view.findViewById(R.id.txtTotalSize);
        deleteButton = view.findViewById(R.id.downloadDeleteAllButton);
        locationsFragmentProgressBar = view.findViewById(R.id.locationsFragmentProgressBar);
        imgBannerContainer = view.findViewById(R.id.imgBannerContainer);

        locationsRecyclerView = view.findViewById(R.id.libraryFragmentRecyclerView);
        locationsRecyclerView.setHasFixedSize(true);

        // After recreation the field is empty, so the city stored by onSaveInstanceState is read
        // back; on a fresh instance the value set by the caller is kept.
        if (savedInstanceState != null) {

            this.city = savedInstanceState.getParcelable("city");
        }

        txtCityName.setText(this.city.getName());
        txtCityName.setSelected(true);

        locationsRecyclerView.setNestedScrollingEnabled(false);
        this.recyclerViewLayoutManager = new LinearLayoutManager(MainActivity.mainActivity);
        this.recyclerViewLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        locationsRecyclerView.setLayoutManager(recyclerViewLayoutManager);

        return view;
    }

    /**
     * Builds the list from local data: the user's downloaded podcasts, then this city's locations
     * that have one of those podcasts, then the city's social location ids. A null or empty result
     * at either check switches to the empty state and returns early, skipping the size task and
     * the final progress toggle, since showEmptyLibrary hides the progress bar itself. The flag
     * only decides whether the size task runs, and every caller passes true.
     */
    private void calculateAvailableLocations(Boolean hasWaitingDownloads) {

        UserDownloadRepository userDownloadRepository = new UserDownloadRepository();
        if (userDownloadRepository.hasDownloadedPodcasts(PreferencesManager.getInstance().getUser().getId())) {

            this.podcasts = userDownloadRepository.getDownloadedPodcasts(PreferencesManager.getInstance().getUser().getId(), false, true);

            if (this.podcasts == null || this.podcasts.size() == 0) {

                showEmptyLibrary();
                return;
            }

            LocationRepository locationRepository = new LocationRepository();
            this.locations = locationRepository.getAllLocationsByPodcastSetAndCity(this.podcasts, this.city.getId());
            this.socialLocations = locationRepository.fetchSocialLocationsForCity(this.city.getId());

            if (this.locations == null || this.locations.size() == 0) {

                showEmptyLibrary();
                return;
            }

            // Starts the worker task, which reads the repositories again on its own thread and
            // writes the total into txtTotalSize when done.
            calculateCitySize(hasWaitingDownloads);

            setupDeleteButton();

            PodcastRepository podcastRepository = new PodcastRepository();
            podcastRepository.hasDownloadedAllPodcastsForCity(this.city.getId());

            // One LocationItem per location, in the order the repository returned them; the
            // adapter also receives the podcasts and social ids alongside the items.
            this.adapterItems = new ArrayList<>();
            for (Location location : this.locations) {

                LocationItem locationItem = new LocationItem(Settings.LOCATION_ITEM_TYPE_LOCATION, location, this.socialLocations, false, true, 0.0, 0.0);
                this.adapterItems.add(locationItem);
            }

            this.locationsAdapter = new LibraryLocationsAdapter(this.adapterItems, this.socialLocations, podcasts, Glide.with(this));
            locationsRecyclerView.setAdapter(this.locationsAdapter);
            this.locationsAdapter.notifyDataSetChanged();

        } else {

            showEmptyLibrary();
        }

        // Reached only after a successful fill: hides the spinner shown in onResume and shows the
        // list.
        setProgressBarVisibility(false);
    }

    /**
     * Hides every city-specific view, including the title and delete button, and detaches the
     * adapter so rows from an earlier fill are not left on screen.
     */
    private void showEmptyLibrary() {

        lblEmptyLibrary.setVisibility(View.VISIBLE);

        this.locationsRecyclerView.setVisibility(View.GONE);
        this.locationsRecyclerView.setAdapter(null);
        this.txtCityName.setVisibility(View.GONE);
        this.txtTotalSize.setVisibility(View.GONE);
        this.deleteButton.setVisibility(View.GONE);
        this.locationsFragmentProgressBar.setVisibility(View.GONE);
    }

    /**
     * Runs on each successful fill and replaces the previous listener; the handler reads the
     * locations and podcasts fields when tapped, so it acts on the latest fill.
     */
    private void setupDeleteButton() {

        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Support.notifyBugsnag("User", "tap on remove downloads button");
                new AlertDialog.Builder(MainActivity.mainActivity)
                        .setTitle(getString(R.string.remove_all_podcasts_title))
                        .setMessage(getString(R.string.remove_all_podcasts_message))
                        .setPositiveButton(getString(R.string.remove_all_podcasts_accept), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Support.notifyBugsnag("User", "agree to remove everything");
                                UserDownloadRepository userDownloadRepository = new UserDownloadRepository();

                                List<Podcast> podcasts = new ArrayList<>();
                                // Removes downloads only for this city's locations; downloads
                                // belonging to other cities are untouched.
                                for(Location location: locations) {

                                    userDownloadRepository.removePodcastsForLocationBlind(location.getId());

                                    for (Podcast podcast : LibraryFragment.this.podcasts) {

                                        if (podcast.getLocationId() == location.getId()) {

                                            podcasts.add(podcast);
                                        }
                                    }
                                }

                                // The WasteBurner service is started after the repository
                                // removals, then the list is rebuilt from the repositories so the
                                // screen reflects what was removed.
                                Intent burn = new Intent(MainActivity.mainActivity, WasteBurner.class);
                                MainActivity.mainActivity.startService(burn);

                                calculateAvailableLocations(true);
                            }

                        })
                        .setNegativeButton(getString(R.string.remove_all_podcasts_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });
    }

    /**
     * true shows the spinner in place of the list, false the reverse, so after each call exactly
     * one of the two is visible.
     */
    private void setProgressBarVisibility(Boolean hasWaitingDownloads) {

        if (hasWaitingDownloads) {

            locationsFragmentProgressBar.setVisibility(View.VISIBLE);
            locationsRecyclerView.setVisibility(View.GONE);

        } else {

            locationsFragmentProgressBar.setVisibility(View.GONE);
            locationsRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the task only when the flag is true. The callback is empty, so the total reaches the
     * screen only through the TextView the task updates itself. If getActivity() returns null, the
     * task reports 0 without touching the view.
     */
    private void calculateCitySize(Boolean hasWaitingDownloads) {

        if (hasWaitingDownloads) {

            CityDownloadSizeWorkerTask cityDownloadSizeWorkerTask = new CityDownloadSizeWorkerTask(this.city.getId(), getActivity(), txtTotalSize, new CityDownloadSizeWorkerTask.AsyncResponse() {
                @Override
                public void processFinish(Boolean success, int citySize) {

                }
            });
            cityDownloadSizeWorkerTask.execute();
        }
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
    public void onResume() {

        super.onResume();

        Support.notifyBugsnag("LibraryFragment", "onResume()");

        // The network fetch happens at most once per instance; afterwards resumes use local data
        // directly.
        if (!this.locationDetailsAlreadyFetched) {

            // Offline, the locally stored data is shown at once instead of starting a fetch and
            // waiting for its event.
            if (Support.isConnected()) {

                setProgressBarVisibility(true);

                CityNetworkManager cityNetworkManager = new CityNetworkManager();
                cityNetworkManager.fetchCityLocations(this.city.getId());

            } else {

                calculateAvailableLocations(true);
            }

        } else {

            calculateAvailableLocations(true);
        }
    }

    @Override
    public void onStop() {

        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    /**
     * Stores the city so onCreateView can restore it after the fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putParcelable("city", this.city);
        super.onSaveInstanceState(outState);
    }

    /**
     * EventBus delivers on the posting thread by default, so the view work is posted to the main
     * thread; the flag is set first so a later onResume does not fetch again.
     */
    @Subscribe
    public void onCityLocationsWereFetched(CityLocationsWereFetched event) {

        this.locationDetailsAlreadyFetched = true;
        PodcastRepository podcastRepository = new PodcastRepository();
        podcastRepository.hasDownloadedAllPodcastsForCity(this.city.getId());
        MainActivity.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LibraryFragment.this.calculateAvailableLocations(true);
            }
        });
    }
}
