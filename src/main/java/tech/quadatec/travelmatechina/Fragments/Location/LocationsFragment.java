/*
 * Lists the locations of one city and drives a "download everything" button for that city's
 * podcasts. On resume the fragment either asks CityNetworkManager to refresh the city online or
 * rebuilds from local repositories. An online refresh answers with a CityLocationsWereFetched
 * event on the EventBus, which triggers calculateAvailableLocations. That rebuild replaces the
 * adapter and calls setupDownloadButton, which picks the icon and label from the action field and
 * from how much is already downloaded. A download starts FileDownloadService, whose broadcasts are
 * received only between onResume and onPause and are turned into a percentage of
 * totalDownloadableSize. That total is also kept in PreferencesManager, so a recreated fragment
 * keeps the same denominator.
 */
package tech.quadatec.travelmatechina.Fragments.Location;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pub.devrel.easypermissions.EasyPermissions;

import tech.quadatec.travelmatechina.Activities.MainActivity;
import tech.quadatec.travelmatechina.Adapters.Location.LocationsAdapter;
import tech.quadatec.travelmatechina.Events.City.CityLocationsWereFetched;
import tech.quadatec.travelmatechina.Models.City;
import tech.quadatec.travelmatechina.Models.Location;
import tech.quadatec.travelmatechina.Models.LocationItem;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.CityRepository;
import tech.quadatec.travelmatechina.Repositories.LocationRepository;
import tech.quadatec.travelmatechina.Repositories.PodcastRepository;
import tech.quadatec.travelmatechina.Services.FileDownloadService;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Settings;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Localization.LocaleHelper;
import tech.quadatec.travelmatechina.Utils.Network.CityNetworkManager;

/**
 * EasyPermissions calls onPermissionsGranted and onPermissionsDenied here for the storage
 * permission once onRequestPermissionsResult forwards the result.
 */
public class LocationsFragment extends Fragment implements EasyPermissions.PermissionCallbacks {
    private TextView lblEmptyLibrary;
    private ProgressBar locationsFragmentProgressBar;
    private LinearLayoutManager recyclerViewLayoutManager;
    private LocationsAdapter locationsAdapter;
    private RecyclerView locationsRecyclerView;
    /**
     * Null until calculateAvailableLocations first runs; null or empty shows the empty label and
     * blocks the download button.
     */
    private List<Location> locations;
    private List<LocationItem> adapterItems;
    /**
     * Location ids from the repository, fetched again on each rebuild and handed to every
     * LocationItem.
     */
    private List<Integer> socialLocations;
    /**
     * Set by newInstance or restored from saved state; when it is null the fragment cleans up the
     * back stack instead of showing anything.
     */
    public City city;
    private TextView txtDownloadProgressLabel;
    /**
     * Becomes true once the online fetch event arrives; after that, onResume rebuilds from local
     * data instead of fetching again.
     */
    private Boolean locationDetailsAlreadyFetched = false;
    /**
     * Passed to every repository query and LocationItem; it is saved and restored with the
     * instance state.
     */
    public Boolean isSocialFlag = false;
    /**
     * Unlike isSocialFlag this is not saved, so after recreation it is back to true.
     */
    public Boolean skipSocialFlag = true;
    private LinearLayout downloadLayout;
    private ImageView downloadButtonImage;
    private final int ACTION_DOWNLOAD = 0;
    private final int ACTION_DOWNLOADING = 1;
    /**
     * Two-state switch for the download button: ACTION_DOWNLOAD means a tap starts a download,
     * ACTION_DOWNLOADING means a tap cancels one.
     */
    private int action = ACTION_DOWNLOAD;
    private final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Byte total used as the denominator for the progress percentage; zero in PreferencesManager
     * means no total is stored.
     */
    int totalDownloadableSize = 0;
    /**
     * Keeps the completion toast from showing after a cancel; startDownload sets it back to false.
     */
    private Boolean userHitCancel = false;

    /**
     * Handles FileDownloadService broadcasts. A nonzero "result" extra means failure; otherwise
     * "bytes" carries progress and a "message" of "done" marks completion.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Bundle.getInt returns 0 for a missing key, so a broadcast without "result" is
                // treated as progress, not failure.
                int resultCode = bundle.getInt("result");
                if (resultCode != 0) {
                    Support.notifyBugsnag("LocationsFragment", "FileDownloadService notified an error, refresh view");
                    // Clears the stored total so the next startDownload computes it again, then
                    // switches back to ACTION_DOWNLOAD and rebuilds the list and button.
                    PreferencesManager.getInstance().setTotalDownloadableSize(0);
                    action = ACTION_DOWNLOAD;
                    calculateAvailableLocations();
                    Toast.makeText(MainActivity.mainActivity, getString(R.string.download_error), Toast.LENGTH_LONG).show();
                } else {
                    String notifyMessage = "error";
                    try {
                        // The "error" default means a missing message can never equal "done".
                        notifyMessage = bundle.getString("message", "error");
                    } catch (Exception e) {}

                    // update download percentage
                    try {
                        int downloadedBytes = bundle.getInt("bytes");
                        // Example: 2,500,000 of 10,000,000 bytes gives 25.0, shown as "25.00%". A
                        // missing "bytes" key reads as 0, giving "0.00%".
                        double percentage = (100.0 * (double) downloadedBytes) / (double) totalDownloadableSize;
                        if (percentage > 100) {
                            // Clamped so the label never shows more than 100%.
                            percentage = 100;
                        }
                        try {
                            // String.format uses the default locale, so the decimal separator can
                            // be a comma.
                            txtDownloadProgressLabel.setText( String.format("%.2f", percentage)  + "%");
                        } catch (Exception e) {
                            txtDownloadProgressLabel.setText("...");
                        }
                    } catch (Exception e) {
                        txtDownloadProgressLabel.setText("...");
                    }

                    // full city download completed
                    if (notifyMessage.equals("done")) {
                        Support.notifyBugsnag("LocationsFragment", "FileDownloadService completed, refresh view");
                        // Clears the stored total, then rebuilds the view. action is still
                        // ACTION_DOWNLOADING at this point, so setupDownloadButton only leaves the
                        // cancel icon while Support.isDownloading() is true; otherwise it resets
                        // action to ACTION_DOWNLOAD.
                        PreferencesManager.getInstance().setTotalDownloadableSize(0);
                        calculateAvailableLocations();
                        CityNetworkManager cityNetworkManager = new CityNetworkManager();
                        // The refetch ends in a CityLocationsWereFetched event, which rebuilds the
                        // list a second time.
                        cityNetworkManager.fetchCityLocations(city.getId());
                        // no notifica al utente se si è premuto cancel
                        if (userHitCancel == false) {
                            Toast.makeText(MainActivity.mainActivity, getString(R.string.download_all_complete), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    };

    //region <Boilerplate Code />
    public LocationsFragment() {

    }

    /**
     * The city goes into a field rather than fragment arguments, so it survives recreation only
     * through onSaveInstanceState.
     */
    public static LocationsFragment newInstance(City city) {
        LocationsFragment fragment = new LocationsFragment();
        fragment.city = city;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vi = inflater.inflate(R.layout.fragment_locations, container, false);
        Support.notifyBugsnag("LocationsFragment", "LocationsFragment loaded");

        // DOM object mapping
        TextView txtCityName = vi.findViewById(R.id.txtCityName);
        lblEmptyLibrary = vi.findViewById(R.id.lblEmptyLibrary);
        locationsFragmentProgressBar = vi.findViewById(R.id.locationsFragmentProgressBar);
        locationsRecyclerView = vi.findViewById(R.id.libraryFragmentRecyclerView);
        lblEmptyLibrary = vi.findViewById(R.id.lblEmptyLibrary);
        downloadLayout = vi.findViewById(R.id.downloadLayout);
        downloadButtonImage = vi.findViewById(R.id.downloadButtonImage);
        txtDownloadProgressLabel = vi.findViewById(R.id.txtDownloadProgressLabel);

        // Restores exactly the two values written in onSaveInstanceState.
        if (savedInstanceState != null) {
            city = savedInstanceState.getParcelable("city");
            isSocialFlag = savedInstanceState.getBoolean("isSocialFlag");
        }

        // With no city, the back-stack cleanup is posted 500 ms later on this thread's looper. The
        // bare view is returned without a layout manager or adapter.
        if (city == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.mainActivity.cleanupBackStack();
                }
            }, 500);            // <------ 500ms delay here
            return vi;
        }

        txtCityName.setText(city.getName());
        txtCityName.setSelected(true);

        // Recycler view
        locationsRecyclerView.setHasFixedSize(true);
        locationsRecyclerView.setNestedScrollingEnabled(false);
        // The list stays empty here; calculateAvailableLocations, run from onResume or from the
        // fetch event, supplies the adapter.
        recyclerViewLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewLayoutManager.setOrientation(RecyclerView.VERTICAL);
        locationsRecyclerView.setLayoutManager(recyclerViewLayoutManager);

        return vi;
    }
    //endregion

    private void setProgressBarVisibility(Boolean shouldShow) {
        if (shouldShow) {
            locationsFragmentProgressBar.setVisibility(View.VISIBLE);
            locationsRecyclerView.setVisibility(View.GONE);
            lblEmptyLibrary.setVisibility(View.GONE);
        } else {
            locationsFragmentProgressBar.setVisibility(View.GONE);
            if (locations != null && locations.size() > 0) {
                locationsRecyclerView.setVisibility(View.VISIBLE);
                lblEmptyLibrary.setVisibility(View.GONE);
            } else {
                locationsRecyclerView.setVisibility(View.GONE);
                lblEmptyLibrary.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rebuilds the screen from local data for the city, using the app language and both social
     * flags. When locations is null the old adapter stays, but the button is still refreshed and
     * the empty label appears.
     */
    private void calculateAvailableLocations() {
        // fetch locations from repository
        LocationRepository locationRepository = new LocationRepository();
        locations = locationRepository.getAllLocationsByCity(city.getId(), LocaleHelper.getLanguage(MainApplication.getContext()), this.isSocialFlag, this.skipSocialFlag);
        socialLocations = locationRepository.fetchSocialLocationsForCityExcludingDownloads(city.getId());

        if (locations != null) {
            // build LocationItem objects
            adapterItems = new ArrayList<>();
            for (Location location: locations) {
                // Each location becomes one LOCATION-type item that shares the same
                // socialLocations list; the trailing two arguments are always 0 here.
                LocationItem locationItem = new LocationItem(Settings.LOCATION_ITEM_TYPE_LOCATION, location, socialLocations, this.isSocialFlag, this.skipSocialFlag, 0, 0);
                adapterItems.add(locationItem);
            }

            // assign to recycler view
            locationsAdapter = new LocationsAdapter(adapterItems, Glide.with(this));
            // Passing false to swapAdapter keeps the existing item views instead of removing and
            // recycling them.
            locationsRecyclerView.swapAdapter(locationsAdapter, false);
            locationsAdapter.notifyDataSetChanged();
        }

        // Runs on every rebuild, so the button always reflects the latest action and download
        // state.
        setupDownloadButton();
        setProgressBarVisibility(false);
    }

    private void setupDownloadButton() {
        // Three cases. Everything downloaded and not downloading: streaming icon with the city's
        // size as the label. Downloading and the service reports it: red close icon, with the
        // label left to the receiver. Anything else: start label, and action is forced back to
        // ACTION_DOWNLOAD, which clears a leftover downloading state.
        if (isFullyDownloaded() == true && action != ACTION_DOWNLOADING) { // la città ha tutto scaricato
            downloadButtonImage.setImageResource(R.drawable.ic_streaming);
            calculateCitySize();
        } else if (action == ACTION_DOWNLOADING && Support.isDownloading()) {
            downloadButtonImage.setImageResource(R.drawable.ic_close_red);
        } else { // la città non ha tutto scaricato
            downloadButtonImage.setImageResource(R.drawable.ic_streaming);
            txtDownloadProgressLabel.setText(R.string.location_start_download_label);
            action = ACTION_DOWNLOAD;
        }

        // The method runs on every rebuild but the listener is attached only once; it reads the
        // fields at tap time, so it always follows the current action.
        if (downloadLayout.hasOnClickListeners() == false) {
            downloadLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (action == ACTION_DOWNLOAD) {
                        // do nothing if there are no locations
                        if (locations == null || (locations != null && locations.size() == 0)) {
                            Toast.makeText(MainActivity.mainActivity, MainActivity.mainActivity.getString(R.string.location_no_downloadable_files_available), Toast.LENGTH_LONG).show();
                            return;
                        }

                        // do nothing if everything's already downloaded
                        if (isFullyDownloaded() == true) {
                            Toast.makeText(MainActivity.mainActivity, MainActivity.mainActivity.getString(R.string.location_nothing_to_download), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // do nothing if user's connection is missing
                        if (Support.isConnected() == false) {
                            Support.notifyBugsnag("User", "tap on download button but connection missing");
                            Toast.makeText(MainActivity.mainActivity, MainActivity.mainActivity.getString(R.string.missing_network_connectivity), Toast.LENGTH_LONG).show();
                            return;
                        }

                        // permission checks
                        String[] storagePermission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (!EasyPermissions.hasPermissions(MainActivity.mainActivity, storagePermission)) {
                            Support.notifyBugsnag("User", "tap on download but storage permission missing");
                            // Without the permission no download starts here; onPermissionsGranted
                            // offers the download again after a grant.
                            askPermissions();
                        } else {
                            Support.notifyBugsnag("User", "tap on download button");
                            new AlertDialog.Builder(MainActivity.mainActivity)
                                    .setTitle(getString(R.string.download_all_title))
                                    .setPositiveButton(getString(R.string.download_accept), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            Support.notifyBugsnag("User", "agree to download everything");
                                            startDownload();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.download_cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // annulla
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        }

                    } else if (action == ACTION_DOWNLOADING) {
                        Support.notifyBugsnag("User", "tap on cancel download button");
                        // Suppresses the completion toast, resets the podcast download status to
                        // DOWNLOAD_STATUS_NONE through PodcastRepository, and rebuilds in the idle
                        // state.
                        userHitCancel = true;
                        PodcastRepository podcastRepository = new PodcastRepository();
                        podcastRepository.setPodcastDownloadStatusForAll(Settings.DOWNLOAD_STATUS_NONE);
                        action = ACTION_DOWNLOAD;
                        calculateAvailableLocations();
                    }
                }
            });
        }
    }

    /**
     * Returns true unless some location reports podcasts that are not all downloaded, and stops at
     * the first such location. A null or empty list gives true. Example: with three locations
     * where the second is incomplete, it returns false after two queries.
     */
    private Boolean isFullyDownloaded() {
        PodcastRepository podcastRepository = new PodcastRepository();
        Boolean isFullyDownloaded = true;

        if (this.locations != null) {
            for (Location location: this.locations) {
                Boolean isLocationFullyDownloaded = podcastRepository.allPodcastsDownloadedForLocation(location.getId(), this.isSocialFlag, this.skipSocialFlag);
                if (isLocationFullyDownloaded == false) {
                    isFullyDownloaded = false;
                    break;
                }
            }
        }

        return isFullyDownloaded;
    }

    private void calculateCitySize() {
        // With no locations the label falls back to the start-download text instead of a size.
        if (locations == null || (locations != null && locations.size() == 0)) {
            txtDownloadProgressLabel.setText(R.string.location_start_download_label);
            return;
        }

        LocationRepository locationRepository = new LocationRepository();
        // Queries the locations again with MainActivity's language instead of reusing the
        // locations field, then sums their podcast sizes with false as the second argument;
        // startDownload passes true.
        List<Location> allLocations = locationRepository.getAllLocationsByCity(city.getId(), LocaleHelper.getLanguage(MainActivity.mainActivity), this.isSocialFlag, this.skipSocialFlag);
        List<Integer> locationIds = new ArrayList<>();
        for (Location location: allLocations) {
            locationIds.add(location.getId());
        }
        PodcastRepository podcastRepository = new PodcastRepository();
        int totalBytes = podcastRepository.getTotalSizeFromLocationSet(locationIds, false, this.isSocialFlag, this.skipSocialFlag);
        txtDownloadProgressLabel.setText(Support.humanReadableByteCount(totalBytes, true));
    }

    /**
     * Iterates locations directly, so they must be loaded first. Reached from the confirmation
     * dialog in the click handler or from onPermissionsGranted.
     */
    private void startDownload() {
        Support.notifyBugsnag("LocationsFragment", "startDownload()");
        userHitCancel = false;

        List<Integer> locationIds = new ArrayList<>();
        for (Location location: locations) {
            locationIds.add(location.getId());
        }

        // mark city as "downloading"
        CityRepository cityRepository = new CityRepository();
        // The city is marked for download before the size is computed and the service starts.
        cityRepository.markCityForDownload(city.getId(), isSocialFlag, skipSocialFlag);

        // calculate total downloadable size
        if (PreferencesManager.getInstance().getTotalDownloadableSize() == 0) {
            PodcastRepository podcastRepository = new PodcastRepository();
            totalDownloadableSize = podcastRepository.getTotalSizeFromLocationSet(locationIds, true, this.isSocialFlag, this.skipSocialFlag);
            PreferencesManager.getInstance().setTotalDownloadableSize(totalDownloadableSize);
        } else {
            totalDownloadableSize = PreferencesManager.getInstance().getTotalDownloadableSize();
        }

        // The intent carries no extras; markCityForDownload above is the only city-specific step.
        Intent msgIntent = new Intent(MainActivity.mainActivity, FileDownloadService.class);
        MainActivity.mainActivity.startService(msgIntent);
        txtDownloadProgressLabel.setText("0.00%");
        // action must be ACTION_DOWNLOADING before setupDownloadButton runs so it can pick the
        // cancel branch; if Support.isDownloading() is false it falls back to the start state.
        action = ACTION_DOWNLOADING;
        setupDownloadButton();
    }

    /**
     * The PreferencesManager flag decides the path. While it is false, an explanation dialog comes
     * first. Once it is true (set on a dialog denial or by either permission callback), the
     * permission is requested directly.
     */
    private void askPermissions() {
        Support.notifyBugsnag("LocationsFragment", "Asking storage permission");
        String[] storagePermission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!EasyPermissions.hasPermissions(MainActivity.mainActivity, storagePermission)) {
            if (!PreferencesManager.getInstance().getWriteExternalFileStorage()) {
                new AlertDialog.Builder(MainActivity.mainActivity)
                        .setTitle(MainActivity.mainActivity.getString(R.string.permission_title))
                        .setMessage(MainActivity.mainActivity.getString(R.string.permission_write_external_storage))
                        .setPositiveButton(MainActivity.mainActivity.getString(R.string.permission_accept), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The request uses MainActivity.mainActivity as its host with
                                // request code MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE.
                                EasyPermissions.requestPermissions(MainActivity.mainActivity,
                                        MainActivity.mainActivity.getString(R.string.permission_write_external_storage), MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, storagePermission);
                            }
                        })
                        .setNegativeButton(MainActivity.mainActivity.getString(R.string.permission_deny), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // set that the permission has been denied by user
                                PreferencesManager.getInstance().setWriteExternalFileStorage(true);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            } else {
                // if the permission has already been denied once, ask again
                EasyPermissions.requestPermissions(MainActivity.mainActivity,
                        MainActivity.mainActivity.getString(R.string.permission_write_external_storage), MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, storagePermission);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if a subscriber registers twice, and onStart can run again after onStop,
        // so registration is guarded.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume and unregistered in onPause. The action string must match the
        // one the download service broadcasts.
        MainActivity.mainActivity.registerReceiver(receiver, new IntentFilter("tech.quadatec.QuadaTecChina.service.receiver"));

        if (this.city == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.mainActivity.cleanupBackStack();
                }
            }, 500);            // <------ 500ms delay here
        } else {
            // retry fetching city data online
            Support.notifyBugsnag("LocationsFragment", "onResume()");
            // First resume: match action to a running service, clear a stale stored total, then
            // either fetch online with the progress bar showing until the event arrives, or
            // rebuild offline right away.
            if (locationDetailsAlreadyFetched == false) {
                // Both Support.isDownloading() and FileDownloadService.isRunning must be true to
                // treat a download as ongoing.
                if (Support.isDownloading() && FileDownloadService.isRunning) {
                    action = ACTION_DOWNLOADING;

                    if (PreferencesManager.getInstance().getTotalDownloadableSize() != 0) {
                        totalDownloadableSize = PreferencesManager.getInstance().getTotalDownloadableSize();
                    }
                } else {
                    // No download is running, so any stored total is stale and is cleared so the
                    // next start recomputes it.
                    PreferencesManager.getInstance().setTotalDownloadableSize(0);
                }
                if (Support.isConnected() == true) {
                    setProgressBarVisibility(true);
                    CityNetworkManager cityNetworkManager = new CityNetworkManager();
                    cityNetworkManager.fetchCityLocations(city.getId());
                } else {
                    calculateAvailableLocations();
                }
            } else {
                // Later resumes apply the same download-state sync but always rebuild from local
                // data.
                if (Support.isDownloading() && FileDownloadService.isRunning) {
                    action = ACTION_DOWNLOADING;

                    if (PreferencesManager.getInstance().getTotalDownloadableSize() != 0) {
                        totalDownloadableSize = PreferencesManager.getInstance().getTotalDownloadableSize();
                    }
                } else {
                    PreferencesManager.getInstance().setTotalDownloadableSize(0);
                }
                calculateAvailableLocations();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (receiver != null) {
            MainActivity.mainActivity.unregisterReceiver(receiver);
        }
    }

    @Override
    public void onStop() {
        // Unregistering here pairs with the guarded register in onStart, so no events are
        // delivered while the fragment is stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Clears Glide's in-memory cache; getContext() must still return the attached context at
        // this point.
        Glide.get(getContext()).clearMemory();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the city and isSocialFlag are saved; everything else is rebuilt in onResume.
        outState.putParcelable("city", this.city);
        outState.putBoolean("isSocialFlag", this.isSocialFlag);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the raw result into calls to onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    // region EasyPermissions Methods
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        for (String permission: perms) {
            if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // offer to start podcast download
                Support.notifyBugsnag("User", "accepted WRITE_EXTERNAL_STORAGE permission");
                // Marks the preference, then offers the same download confirmation that the button
                // shows.
                PreferencesManager.getInstance().setWriteExternalFileStorage(true);
                new AlertDialog.Builder(MainActivity.mainActivity)
                        .setTitle(getString(R.string.download_all_title))
                        .setPositiveButton(getString(R.string.download_accept), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                startDownload();
                            }
                        })
                        .setNegativeButton(getString(R.string.download_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // annulla
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        for (String permission: perms) {
            if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Support.notifyBugsnag("User", "denied WRITE_EXTERNAL_STORAGE permission");
                // Setting the flag on denial means the next askPermissions skips the explanation
                // dialog and requests directly.
                PreferencesManager.getInstance().setWriteExternalFileStorage(true);
            }
        }
    }
    //endregion

    // region Listen to events coming from the Bus
    @Subscribe
    public void onCityLocationsWereFetched(CityLocationsWereFetched event) {
        // With the default thread mode, EventBus delivers on the posting thread, so the rebuild
        // that touches views is moved to the UI thread.
        locationDetailsAlreadyFetched = true;
        MainActivity.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                calculateAvailableLocations();
            }
        });
    }
    //endregion
}
