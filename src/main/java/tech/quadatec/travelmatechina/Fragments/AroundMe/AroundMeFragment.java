/*
 * Shows places within a user-chosen radius of the device's current position, sorted nearest first,
 * and lets a tapped place open on a map. On start the fragment checks the fine-location
 * permission, confirms the device has GPS hardware and that the provider is on, and then asks the
 * base location class for updates. Each accepted location fix, and each change of the distance
 * picker, reruns setupView. setupView fetches candidates from LocationRepository, keeps those
 * within the radius by Haversine distance, sorts them and rebuilds the RecyclerView. The preloader
 * and the error, empty-result and hint labels are switched by small helpers so that only the state
 * that applies is visible, and the collapsing app bar animates the header texts as it scrolls.
 */
package tech.quadatec.travelmatechina.Fragments.AroundMe;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.travijuu.numberpicker.library.Enums.ActionEnum;
import com.travijuu.numberpicker.library.Interface.ValueChangedListener;
import com.travijuu.numberpicker.library.NumberPicker;
import com.yayandroid.locationmanager.base.LocationBaseFragment;
import com.yayandroid.locationmanager.configuration.DefaultProviderConfiguration;
import com.yayandroid.locationmanager.configuration.LocationConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pub.devrel.easypermissions.EasyPermissions;

import tech.quadatec.travelmatechina.Activities.MainActivity;
import tech.quadatec.travelmatechina.Adapters.Location.LocationsAdapter;
import tech.quadatec.travelmatechina.Events.AroundMe.MapRequestedEvent;
import tech.quadatec.travelmatechina.Items.DistanceLocation;
import tech.quadatec.travelmatechina.Libraries.Haversine;
import tech.quadatec.travelmatechina.Models.Location;
import tech.quadatec.travelmatechina.Models.LocationItem;
import tech.quadatec.travelmatechina.Models.Shop;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.LocationRepository;
import tech.quadatec.travelmatechina.Repositories.ShopRepository;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Settings;
import tech.quadatec.travelmatechina.Utils.Application.Support;

public class AroundMeFragment extends LocationBaseFragment implements AppBarLayout.OnOffsetChangedListener, EasyPermissions.PermissionCallbacks
{
    private RecyclerView locationsRecyclerView;
    private ProgressBar aroundMeFragmentPreloader;
    private Toolbar toolbar;
    /**
     * Total scroll range of the app bar in pixels, read lazily on the first offset callback
     * because the layout is not measured earlier.
     */
    private int maxParallaxScrollSize;
    private static final int PERCENTAGE_TO_SHOW_IMAGE = 20;
    private boolean isHeaderImageHidden;
    private TextView txtCustomerName, lblGpsUnableToGetCoordinates, lblGpsNotSupported, lblLocationsZeroResults, lblAroundMeHint, lblGpsConnectionError;
    private TextView txtDescriptionHeader, txtDescriptionContent;
    /**
     * Ensures the shop name is placed on the toolbar's vertical centre only once, on the first
     * offset callback.
     */
    private boolean didPositionCustomerName = false;
    private boolean needsMilesConversion = false;
    private int shopId;
    private boolean hasGPSPermission = false;
    private final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 11;
    /**
     * Uses elapsedRealtime, so the throttle in onLocationChanged is not affected by wall-clock
     * changes.
     */
    private long lastGPSRefreshTime = SystemClock.elapsedRealtime();
    private static final int MIN_DELAY_BETWEEN_GPS_REFRESHES = 5000;
    /**
     * Lets the first fix through even when it arrives within MIN_DELAY_BETWEEN_GPS_REFRESHES of
     * fragment creation, since lastGPSRefreshTime starts at construction time.
     */
    private boolean didReceiveLocationAtLeastOnce = false;
    private LinearLayoutManager recyclerViewLayoutManager;
    private LocationsAdapter locationsAdapter;
    private NumberPicker pickerDistance;
    /**
     * Radius in the user's display unit (km or mi), not converted; its default matches the
     * picker's starting value of 10.
     */
    private int requestedDistance = 10;
    private double currentLatitude = 0, currentLongitude = 0;
    /**
     * True while setupView rebuilds the list; picker changes arriving in that window are ignored.
     */
    private boolean isRefreshing = false;
    /**
     * The sorted result of the last setupView, also handed to MapFragment by reference.
     */
    private List<Location> locations;
    private List<LocationItem> adapterItems;
    /**
     * Zero means the logo's resting Y has not been captured yet; it is recorded the first time the
     * header collapses.
     */
    private float originalLogoPosition;

    public static AroundMeFragment newInstance()
    {
        return new AroundMeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_around_me, container, false);

        Support.notifyBugsnag("AroundMeFragment", "AroundMeFragment loaded");

        toolbar = view.findViewById(R.id.aroundMeFragmentToolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainActivity.mainActivity.onBackPressed();
            }
        });

        txtCustomerName = view.findViewById(R.id.txtCustomerName);
        txtDescriptionHeader = view.findViewById(R.id.txtDescriptionHeader);
        txtDescriptionContent = view.findViewById(R.id.txtDescriptionContent);
        aroundMeFragmentPreloader = view.findViewById(R.id.aroundMeFragmentPreloader);
        locationsRecyclerView = view.findViewById(R.id.aroundMeFragmentRecyclerView);
        pickerDistance = view.findViewById(R.id.pickerDistance);
        lblGpsUnableToGetCoordinates = view.findViewById(R.id.lblGpsUnableToGetCoordinates);
        lblGpsNotSupported = view.findViewById(R.id.lblGpsNotSupported);
        lblGpsConnectionError = view.findViewById(R.id.lblGpsConnectionError);
        lblLocationsZeroResults = view.findViewById(R.id.lblLocationsZeroResults);
        lblAroundMeHint = view.findViewById(R.id.lblAroundMeHint);

        // Update Shop info in the UI
        ShopRepository shopRepository = new ShopRepository();
        // Falls back to shop 1 when no user is logged in.
        shopId = 1;
        if(PreferencesManager.getInstance().isLoggedIn())
        {
            shopId = PreferencesManager.getInstance().getCurrentShopId();
        }
        Shop shop = shopRepository.findShopById(shopId);
        // The name is only replaced when a shop is found and its name is non-empty, otherwise the
        // layout's text stays.
        if(shop != null && !shop.getName().equals(""))
        {
            txtCustomerName.setText(shop.getName());
        }

        // Determine how to show the distance (km or mi)
        needsMilesConversion = PreferencesManager.getInstance().getUser().getUnit().equals("mi");

        // Apply listeners
        final AppBarLayout appbarLayout = view.findViewById(R.id.aroundMeFragmentAppBarLayout);
        // The fragment itself receives offset callbacks, which drive onOffsetChanged.
        appbarLayout.addOnOffsetChangedListener(this);

        // Set locations around me distance labels
        if(needsMilesConversion)
        {
            txtDescriptionContent.setText(getString(R.string.around_me_distance_mi));
        }
        else
        {
            txtDescriptionContent.setText(getString(R.string.around_me_distance_km));
        }

        // Setup the distance picker
        pickerDistance.setMax(50);
        // The picker starts at 10, the same value requestedDistance starts with, so the first list
        // matches what the picker shows.
        pickerDistance.setValue(10);
        pickerDistance.setValueChangedListener(new ValueChangedListener()
        {
            @Override
            public void valueChanged(int value, ActionEnum action)
            {
                // A change is applied only when no rebuild is running and permission was granted;
                // without a fix the search would run from latitude and longitude 0.
                if(!isRefreshing && hasGPSPermission)
                {
                    requestedDistance = value;
                    setupView();
                }
            }
        });

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Called here and again in onStop, so each start is paired with one stop.
        MainActivity.mainActivity.toggleMainToolbarVisibility();

        // Check permission to use GPS
        boolean permissionGranted = checkPermission();
        // When permission is missing, checkPermission has already shown a dialog or a system
        // request; the granted path then continues in onPermissionsGranted.
        if(permissionGranted)
        {
            hasGPSPermission = true;
            boolean isGPSSupported = configureGPSStuff();
            if(isGPSSupported)
            {
                startGettingLocationUpdates();
            }
        }
        else
        {
            toggleUnableToGetCoordinates(true);
            toggleAroundMePreloader(false);
        }

        // Subscribe to the event
        if(!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop()
    {
        MainActivity.mainActivity.toggleMainToolbarVisibility();

        // Unsubscribe to the event bus
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
    {
        if(maxParallaxScrollSize == 0)
        {
            maxParallaxScrollSize = appBarLayout.getTotalScrollRange();
        }

        // Integer percentage of the collapse; for example a range of 300 px and an offset of -60
        // gives 60*100/300 = 20, which reaches the threshold.
        int currentScrollPercentage = (Math.abs(verticalOffset)) * 100 / maxParallaxScrollSize;
        int toolbarHeight = toolbar.getHeight();
        // Y that centres the shop name inside the toolbar; a 56 px toolbar and a 20 px label give
        // 18.
        int logoToolbarY = (toolbarHeight - txtCustomerName.getHeight()) / 2;

        // Set the initial logo title Y position (initialized at runtime to fit the corresponding device)
        if(!didPositionCustomerName)
        {
            txtCustomerName.setY(logoToolbarY);
            didPositionCustomerName = true;
        }

        // isHeaderImageHidden makes the hide animation start once per crossing instead of on every
        // scroll callback.
        if(currentScrollPercentage >= PERCENTAGE_TO_SHOW_IMAGE)
        {
            if(!isHeaderImageHidden)
            {
                isHeaderImageHidden = true;
                ViewCompat.animate(txtDescriptionHeader).scaleY(0).scaleX(0).start();
                ViewCompat.animate(txtDescriptionContent).scaleY(0).scaleX(0).start();

                // Save the original logo position so we don't need to hardcode a position value
                if(originalLogoPosition == 0)
                {
                    originalLogoPosition = txtCustomerName.getY();
                }
                // Moves the name down by the scroll range so it stays centred in the toolbar while
                // the app bar slides up.
                ViewCompat.animate(txtCustomerName).y(maxParallaxScrollSize + logoToolbarY).start();
            }
        }

        // The reverse crossing restores scale and returns the name to the Y captured when it was
        // first hidden.
        if(currentScrollPercentage < PERCENTAGE_TO_SHOW_IMAGE)
        {
            if(isHeaderImageHidden)
            {
                isHeaderImageHidden = false;
                ViewCompat.animate(txtDescriptionHeader).scaleY(1).scaleX(1).start();
                ViewCompat.animate(txtDescriptionContent).scaleY(1).scaleX(1).start();
                ViewCompat.animate(txtCustomerName).y(originalLogoPosition).start();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the raw result to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms)
    {
        // Repeats the granted branch of onStart for ACCESS_FINE_LOCATION so updates start without
        // waiting for another start.
        for(String permission : perms)
        {
            if(permission.equals(Manifest.permission.ACCESS_FINE_LOCATION))
            {
                Support.notifyBugsnag("User", "accepted ACCESS_FINE_LOCATION permission");

                PreferencesManager.getInstance().setAccessFineLocationPermission(true);

                hasGPSPermission = true;
                boolean isGPSSupported = configureGPSStuff();
                if(isGPSSupported)
                {
                    startGettingLocationUpdates();
                }
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms)
    {
        for(String permission : perms)
        {
            if(permission.equals(Manifest.permission.ACCESS_FINE_LOCATION))
            {
                Support.notifyBugsnag("User", "denied ACCESS_FINE_LOCATION permission");

                // Stores the same true value as a grant, so the next checkPermission skips the
                // explanatory dialog and goes straight to the system request.
                PreferencesManager.getInstance().setAccessFineLocationPermission(true);
            }
        }
    }

    @Override
    public LocationConfiguration getLocationConfiguration()
    {
        // The base location class reads this configuration; keepTracking keeps updates coming
        // after the first fix, and the interval matches the throttle in onLocationChanged.
        return new LocationConfiguration.Builder()
                .useDefaultProviders(new DefaultProviderConfiguration.Builder()
                        .requiredTimeInterval(MIN_DELAY_BETWEEN_GPS_REFRESHES) //  After this amount of ms have passed refresh location
                        .build())
                .keepTracking(true)
                .build();
    }

    @Override
    public void onLocationChanged(android.location.Location location)
    {
        // Drops fixes that arrive less than 5000 ms after the last accepted one, except the very
        // first; for example a fix 3000 ms after an accepted one is ignored.
        if(SystemClock.elapsedRealtime() - lastGPSRefreshTime < MIN_DELAY_BETWEEN_GPS_REFRESHES && didReceiveLocationAtLeastOnce)
        {
            return;
        }

        lastGPSRefreshTime = SystemClock.elapsedRealtime();
        didReceiveLocationAtLeastOnce = true;

        currentLatitude = location.getLatitude();
        currentLongitude = location.getLongitude();

        // Each accepted fix rebuilds the whole list from the new coordinates.
        setupView();
    }

    @Override
    public void onLocationFailed(int type)
    {
        // Swaps the coordinates label for the connection error and hides the preloader; a later
        // successful setupView hides it again.
        toggleGpsErrorLabel(true);
    }

    @Override
    public void onProcessTypeChanged(int processType){}

    @Subscribe
    public void onMapRequestedEvent(MapRequestedEvent event)
    {
        // The map opens with the current coordinates and list, centred on the location id carried
        // by the event.
        loadMapFragment(event.getSelectedLocationid());
    }

    //region Private Methods

    private boolean checkPermission()
    {
        // Check if the user has granted us access to the device GPS
        Support.notifyBugsnag("AroundMeFragment", "Asking GPS permission");

        String[] gpsPermission = {Manifest.permission.ACCESS_FINE_LOCATION};

        // Returns false whenever the permission is missing, even though a request is started; the
        // outcome arrives asynchronously through the permission callbacks.
        if(!EasyPermissions.hasPermissions(MainActivity.mainActivity, gpsPermission))
        {
            // Ask for permission
            // Ask to the user if we were not hable to use GPS coordinates
            boolean userDidAcceptPermissionPreviously = PreferencesManager.getInstance().getAccessFineLocationPermission();
            // The first time, an in-app dialog explains the request before the system prompt; once
            // the stored flag is true the system prompt is shown directly.
            if(!userDidAcceptPermissionPreviously)
            {
                // Native Dialog
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.mainActivity);
                alertDialog.setTitle(MainActivity.mainActivity.getString(R.string.permission_title));
                alertDialog.setMessage(MainActivity.mainActivity.getString(R.string.permission_access_fine_location));
                alertDialog.setPositiveButton(MainActivity.mainActivity.getString(R.string.permission_accept_gps), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        EasyPermissions.requestPermissions(MainActivity.mainActivity, MainActivity.mainActivity.getString(R.string.permission_access_fine_location), MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION, gpsPermission);
                    }
                });
                alertDialog.setNegativeButton(MainActivity.mainActivity.getString(R.string.permission_deny_gps), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Declining also sets the stored flag, so the explanatory dialog is shown
                        // at most once before the direct system request takes over.
                        PreferencesManager.getInstance().setAccessFineLocationPermission(true);
                    }
                });
                alertDialog.setIcon(android.R.drawable.ic_dialog_info);
                alertDialog.show();
            }
            else
            {
                // Native Permission modal, asking for the same previous permissions but having the "Don't ask me again" checkbox on it
                EasyPermissions.requestPermissions(MainActivity.mainActivity, MainActivity.mainActivity.getString(R.string.permission_access_fine_location), MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION, gpsPermission);
            }

            return false;
        }

        return true;
    }

    private boolean configureGPSStuff()
    {
        // Detect if user's phone can use GPS or not
        FragmentActivity activity = getActivity();
        // Checks for GPS hardware, not whether it is switched on; a detached fragment counts as
        // unsupported.
        boolean gpsAvailable = activity != null && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
        if(gpsAvailable)
        {
            return true;
        }
        else
        {
            // Hide the "Preloader"
            toggleAroundMePreloader(false);
            // Show the message
            lblGpsUnableToGetCoordinates.setVisibility(View.GONE);
            // The unsupported label replaces the coordinates label; no location request is made
            // afterwards.
            lblGpsNotSupported.setVisibility(View.VISIBLE);

            return false;
        }
    }

    private void showGPSActivationAlert()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mainActivity);
        // Not cancelable, so the user must choose; returning from the system location settings
        // restarts the fragment, and onStart runs the check again.
        builder.setMessage(getString(R.string.gps_off_modal_alert)).setCancelable(false).setPositiveButton(getString(R.string.gps_off_modal_alert_yes), new DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialog, final int id)
            {
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        }).setNegativeButton(getString(R.string.gps_off_modal_alert_no), new DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialog, final int id)
            {
                dialog.cancel();
                // Declining leaves the coordinates label visible and the preloader hidden, since
                // no updates were requested.
                toggleUnableToGetCoordinates(true);
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void startGettingLocationUpdates()
    {
        FragmentActivity activity = getActivity();
        if(activity != null)
        {
            // Detect if device has GPS Turned On or not
            LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            if(manager != null)
            {
                // With the GPS provider off, updates are not requested; only the activation alert
                // is shown.
                if(!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                {
                    // Ask the user to turn on the GPS
                    showGPSActivationAlert();
                }
                else
                {
                    // GPS is availabled and turned on by the user
                    if(lblGpsUnableToGetCoordinates.getVisibility() == View.VISIBLE)
                    {
                        toggleUnableToGetCoordinates(false);
                        // Show the preloader again because we are going to get position
                        toggleAroundMePreloader(true);
                    }

                    // Asks the base class for location, which then reports to onLocationChanged or
                    // onLocationFailed.
                    getLocation();
                }
            }
        }
    }

    private void setupView()
    {
        // Bails out once detached, because getString, getResources and Glide.with(this) below need
        // an attached fragment.
        if(getActivity() == null)
        {
            return;
        }

        isRefreshing = true;

        int distance = requestedDistance;
        if(needsMilesConversion)
        {
            // The repository query and the Haversine check work in kilometres, so a miles radius
            // is converted first, e.g. 10 mi becomes roughly 16.
            distance = Support.convertMiToKm(distance);
        }

        LocationRepository repository = new LocationRepository();

        // Candidates come from an estimated area around the position; the loop below keeps only
        // those whose exact distance is within the radius.
        List<Location> matchedLocations = repository.getAroundMeLocations(Support.estimateAroundMeArea(currentLatitude, currentLongitude, distance));

        List<Location> preLocations = new ArrayList<>();
        List<DistanceLocation> preDistanceLocations = new ArrayList<>();
        int index = 0;
        for(Location location : matchedLocations)
        {
            double distanceTo = Haversine.distance(currentLatitude, currentLongitude, location.getLatitude(), location.getLongitude());
            if(distanceTo <= distance)
            {
                preLocations.add(location);
                // index counts only kept places, so each pair's position always points at its
                // place in preLocations; for A at 3 km, B at 12 km (dropped) and C at 1 km the
                // pairs are (3,0) and (1,1).
                preDistanceLocations.add(new DistanceLocation(distanceTo, index));
                index++;
            }
        }

        // Sort locations by distance ASC
        Collections.sort(preDistanceLocations, new Comparator<DistanceLocation>()
        {
            @Override
            public int compare(DistanceLocation first, DistanceLocation second)
            {
                // Ascending by distance; in the example the sorted pairs are (1,1),(3,0), which
                // yields the list [C, A] below.
                return Double.compare(first.getDistance(), second.getDistance());
            }
        });

        locations = new ArrayList<>();
        for (DistanceLocation distanceLocation : preDistanceLocations)
        {
            // Rebuilds the places in sorted order by looking up each pair's position in
            // preLocations.
            locations.add(preLocations.get(distanceLocation.getPosition()));
        }

        // Setup the RecyclerView
        if(locations.size() > 0)
        {
            locationsRecyclerView.setHasFixedSize(true);
            locationsRecyclerView.setNestedScrollingEnabled(false);
            // A new layout manager and adapter are created on every rebuild rather than updating
            // the existing adapter.
            recyclerViewLayoutManager = new LinearLayoutManager(MainActivity.mainActivity);
            recyclerViewLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            locationsRecyclerView.setLayoutManager(recyclerViewLayoutManager);

            adapterItems = new ArrayList<>();
            for (Location location : locations)
            {
                // Each item carries the current coordinates so the adapter can show distance from
                // the user.
                adapterItems.add(new LocationItem(Settings.LOCATION_ITEM_TYPE_AROUND_ME, location, null, false, true, currentLatitude, currentLongitude));
            }

            locationsAdapter = new LocationsAdapter(adapterItems, Glide.with(this));
            locationsRecyclerView.setAdapter(locationsAdapter);

            toggleAroundMePreloader(false);
            // Coordinates arrived, so an earlier GPS error no longer stands.
            toggleGpsErrorLabel(false);
            toggleUnableToGetCoordinates(false);
            toggleZeroResultVisibility(false);

            locationsAdapter.notifyDataSetChanged();
        }
        else
        {
            // Removes the previous list so stale results are not shown beside the empty-result
            // message.
            if(locationsAdapter != null)
            {
                locationsRecyclerView.setAdapter(null);
            }

            // Show 0 results found
            if(needsMilesConversion)
            {
                // The message uses requestedDistance in the user's unit, not the converted
                // kilometre value used for the search.
                lblLocationsZeroResults.setText(String.format(getResources().getString(R.string.locations_zero_results_mi), requestedDistance));
            }
            else
            {
                lblLocationsZeroResults.setText(String.format(getResources().getString(R.string.locations_zero_results_km), requestedDistance));
            }

            // Preloaders management
            toggleAroundMePreloader(false);
            toggleGpsErrorLabel(false);
            toggleUnableToGetCoordinates(false);
            toggleZeroResultVisibility(true);
        }

        // Reset only at the end, so picker changes made during the rebuild are ignored.
        isRefreshing = false;
    }

    private void loadMapFragment(int selectedLocationId)
    {
        MapFragment mapFragment = new MapFragment();
        mapFragment.userLatitude = currentLatitude;
        mapFragment.userLongitude = currentLongitude;
        // MapFragment receives the same list object, so it sees the result of the last setupView.
        mapFragment.locations = locations;
        mapFragment.selectedLocationId = selectedLocationId;

        MainActivity.mainActivity.loadFragment(mapFragment, true, "MapFragment");
    }

    private void toggleUnableToGetCoordinates(boolean show)
    {
        if(show)
        {
            lblGpsUnableToGetCoordinates.setVisibility(View.VISIBLE);
            // Showing the coordinates error also hides the preloader, so a spinner never sits
            // under the error.
            toggleAroundMePreloader(false);
        }
        else
        {
            lblGpsUnableToGetCoordinates.setVisibility(View.GONE);
        }
    }

    private void toggleGpsErrorLabel(Boolean show)
    {
        if(show)
        {
            // The connection error replaces the coordinates label instead of appearing beside it.
            lblGpsUnableToGetCoordinates.setVisibility(View.GONE);
            lblGpsConnectionError.setVisibility(View.VISIBLE);
            toggleAroundMePreloader(false);
        }
        else
        {
            lblGpsConnectionError.setVisibility(View.GONE);
        }
    }

    private void toggleAroundMePreloader(boolean show)
    {
        if(show)
        {
            aroundMeFragmentPreloader.setVisibility(View.VISIBLE);
        }
        else
        {
            aroundMeFragmentPreloader.setVisibility(View.GONE);
        }
    }

    private void toggleZeroResultVisibility(Boolean show)
    {
        if(show)
        {
            lblLocationsZeroResults.setVisibility(View.VISIBLE);
            // The hint is shown and hidden together with the empty-result label.
            lblAroundMeHint.setVisibility(View.VISIBLE);
        }
        else
        {
            lblLocationsZeroResults.setVisibility(View.GONE);
            lblAroundMeHint.setVisibility(View.GONE);
        }
    }

    //endregion
}
