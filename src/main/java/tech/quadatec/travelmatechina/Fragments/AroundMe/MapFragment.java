/*
 * Shows the user's position and a list of locations as markers on an AMap map, but only once
 * fine-location permission is held. onCreateView restores saved fields and runs setupMapStuff
 * right away if permission is already granted; otherwise checkPermission shows a dialog or asks
 * through EasyPermissions, and setup runs later from onPermissionsGranted. setupMapStuff creates
 * and styles the map only while map is null, then setupMarkers places one marker per location and
 * fits the camera around them and the user. currentMapType links the options menu to the map type
 * and survives recreation through the saved state.
 */
package tech.quadatec.travelmatechina.Fragments.AroundMe;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapException;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.NaviPara;

import java.io.Serializable;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

import tech.quadatec.travelmatechina.Activities.MainActivity;
import tech.quadatec.travelmatechina.Models.Location;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Support;

public class MapFragment extends Fragment implements EasyPermissions.PermissionCallbacks, AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener {

    /**
     * Created and destroyed with the fragment's view; map is taken from it in setupMapStuff and
     * stays null until permission has been granted.
     */
    private MapView mapView;
    private AMap map;

    /**
     * Filled in by the caller before setup runs, because setupMarkers reads these coordinates, the
     * locations list and the selected id. The locations list must not be null by then.
     */
    public double userLatitude;
    public double userLongitude;
    public List<Location> locations;
    public int selectedLocationId;
    /**
     * Request code given to EasyPermissions.requestPermissions so the result can be matched to
     * this request.
     */
    private final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 33;
    /**
     * Set only once setup has run with permission held; until then map may be null, so
     * onOptionsItemSelected checks this first.
     */
    private boolean hasGPSPermission = false;
    /**
     * 1 means the normal map and 0 means satellite; the menu and setupMapStuff both read it.
     */
    private int currentMapType = 1;

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);

        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
        setHasOptionsMenu(true);

        Support.notifyBugsnag("MapFragment", "MapFragment loaded");

        mapView = view.findViewById(R.id.mapView);
        // The MapView must get onCreate with the bundle before getMap is called in setupMapStuff.
        mapView.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            userLatitude = savedInstanceState.getDouble("userLatitude");
            userLongitude = savedInstanceState.getDouble("userLongitude");
            // Restored before setup so the markers and the map type come back after recreation
            // without the caller supplying them again.
            locations = (List<Location>) savedInstanceState.getSerializable("locations");
            selectedLocationId = savedInstanceState.getInt("selectedLocationId");
            currentMapType = savedInstanceState.getInt("currentMapType");
        }

        // Returns false while a dialog or system request is pending; setup then waits for
        // onPermissionsGranted.
        if (checkPermission()) {
            hasGPSPermission = true;
            setupMapStuff();
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putDouble("userLatitude", userLatitude);
        outState.putDouble("userLongitude", userLongitude);
        // The cast requires the list object to implement Serializable.
        outState.putSerializable("locations", (Serializable) locations);
        outState.putInt("selectedLocationId", selectedLocationId);
        outState.putInt("currentMapType", currentMapType);

        if(mapView != null) {
            mapView.onSaveInstanceState(outState);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resume and pause are forwarded only while permission is held, which matches the cases
        // where the map was set up.
        if(mapView != null && checkPermissionSilently()) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if(mapView != null && checkPermissionSilently()) {
            mapView.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The map belongs to the view: it is released with it, and a new view sets up its own.
        if(mapView != null) {
            mapView.onDestroy();
            // Clearing map lets setupMapStuff fetch and style a fresh map from the next view's
            // MapView.
            map = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.map, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // 0 marks the hybrid (satellite) view
        if(currentMapType == 0) {
            // Only the item that switches to the other type is shown: in satellite mode that is
            // the walk item, otherwise the hybrid item.
            menu.findItem(R.id.mapWalk).setVisible(true);
            menu.findItem(R.id.mapHybrid).setVisible(false);
        } else {
            menu.findItem(R.id.mapWalk).setVisible(false);
            menu.findItem(R.id.mapHybrid).setVisible(true);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(!hasGPSPermission) {
            // Without permission the map may not exist, so the map items fall through to the
            // default handling.
            return super.onOptionsItemSelected(item);
        }

        switch (item.getItemId()) {
            case R.id.mapWalk:
                currentMapType = 1;
                map.setMapType(AMap.MAP_TYPE_NORMAL);
                // Invalidating the menu runs onPrepareOptionsMenu again, which swaps the visible
                // item to match the new type.
                MainActivity.mainActivity.invalidateOptionsMenu();
                return true;
            case R.id.mapHybrid:
                currentMapType = 0;
                map.setMapType(AMap.MAP_TYPE_SATELLITE);
                MainActivity.mainActivity.invalidateOptionsMenu();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions sorts the result and calls onPermissionsGranted or onPermissionsDenied
        // on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        for(String perm: perms) {
            if(perm.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                Support.notifyBugsnag("User", "accepted ACCESS_FINE_LOCATION permission");
                // Storing true makes the next checkPermission skip the explanation dialog and
                // request directly.
                PreferencesManager.getInstance().setAccessFineLocationPermission(true);
                hasGPSPermission = true;
                // Setup is deferred to this point when permission was missing in onCreateView.
                setupMapStuff();
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        for(String perm: perms) {
            if(perm.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                Support.notifyBugsnag("User", "denied ACCESS_FINE_LOCATION permission");
                // Denial stores the same true flag, so a later check also goes straight to the
                // system request instead of showing the dialog again.
                PreferencesManager.getInstance().setAccessFineLocationPermission(true);
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // A tap on a marker whose info window is open closes it and consumes the click; returning
        // false lets the map apply its default handling.
        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
            return true;
        }
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        marker.hideInfoWindow();

        // Asks for navigation to the tapped marker's position by car, avoiding congestion.
        NaviPara naviPara = new NaviPara();
        naviPara.setTargetPoint(marker.getPosition());
        naviPara.setNaviStyle(NaviPara.DRIVING_AVOID_CONGESTION);

        FragmentActivity activity = getActivity();
        if(activity != null) {
            try {
                AMapUtils.openAMapNavi(naviPara, activity);
            } catch (AMapException e) {
                // If opening navigation throws AMapException, getLatestAMapApp is called with the
                // activity instead.
                AMapUtils.getLatestAMapApp(activity);
            }
        }

    }

    /**
     * Returns true only when the permission is already held. Otherwise it starts either the dialog
     * or the request and returns false at once, without waiting for the user.
     */
    private boolean checkPermission() {
        Support.notifyBugsnag("AroundMeFragment", "Asking GPS permission");

        String[] perms =  { Manifest.permission.ACCESS_FINE_LOCATION };
        if(!EasyPermissions.hasPermissions(MainActivity.mainActivity, perms)) {
            // A false stored flag means the explanation dialog comes first; once either dialog
            // button or a permission result has set it to true, the system request is made
            // directly.
            if(!PreferencesManager.getInstance().getAccessFineLocationPermission()) {
                new AlertDialog.Builder(MainActivity.mainActivity)
                        .setTitle(MainActivity.mainActivity.getString(R.string.permission_title))
                        .setMessage(MainActivity.mainActivity.getString(R.string.permission_access_fine_location))
                        .setPositiveButton(MainActivity.mainActivity.getString(R.string.permission_accept_gps), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                EasyPermissions.requestPermissions(MainActivity.mainActivity, MainActivity.mainActivity.getString(R.string.permission_access_fine_location), MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION, perms);
                            }
                        })
                        .setNegativeButton(MainActivity.mainActivity.getString(R.string.permission_deny_gps), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining still sets the flag, so the dialog is not shown again
                                // on later checks.
                                PreferencesManager.getInstance().setAccessFineLocationPermission(true);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            } else {
                EasyPermissions.requestPermissions(MainActivity.mainActivity, MainActivity.mainActivity.getString(R.string.permission_access_fine_location), MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION, perms);
            }

            return false;
        }

        return true;
    }

    /**
     * Performs the same check as checkPermission but shows no dialog, makes no request and sends
     * no report.
     */
    private boolean checkPermissionSilently() {
        String[] perms =  { Manifest.permission.ACCESS_FINE_LOCATION };
        return EasyPermissions.hasPermissions(MainActivity.mainActivity, perms);
    }

    private void setupMapStuff() {
        // This guard keeps a repeated call from fetching and restyling the map again, while
        // markers are still placed on every call.
        if(map == null) {
            map = mapView.getMap();
            // A restored hybrid choice (0) is shown again.
            if(currentMapType == 0) map.setMapType(AMap.MAP_TYPE_SATELLITE);
            UiSettings settings = map.getUiSettings();
            settings.setCompassEnabled(true);
            settings.setMyLocationButtonEnabled(true);
            MyLocationStyle myLocationStyle = new MyLocationStyle();
            myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_SHOW);
            myLocationStyle.showMyLocation(true);
            map.setMyLocationStyle(myLocationStyle);
            map.setMyLocationEnabled(true);
            settings.setZoomControlsEnabled(false);
        }

        setupMarkers();
    }

    private void setupMarkers() {
        map.setOnMarkerClickListener(this);
        map.addOnInfoWindowClickListener(this);

        // The bounds start from the user's point, so the camera always keeps the user in view.
        // With an empty locations list they hold only that point.
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(Support.convertCoordinates(userLatitude, userLongitude));

        for(int i=0; i < locations.size(); i++) {
            Location location = locations.get(i);
            // Each location goes through Support.convertCoordinates, the same conversion applied
            // to the user's point, so markers and bounds use one coordinate form.
            LatLng point = Support.convertCoordinates(location.getLatitude(), location.getLongitude());
            if(location.getId() == selectedLocationId) {
                // Only the location whose id equals selectedLocationId opens its info window at
                // once.
                map.addMarker(new MarkerOptions().position(point).title(location.getName())).showInfoWindow();
            } else {
                map.addMarker(new MarkerOptions().position(point).title(location.getName()));
            }
            builder.include(point);
        }

        // Fits all included points inside the map with 200 pixels of padding, animating the move.
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), 200);
        map.animateCamera(update);
    }

}
