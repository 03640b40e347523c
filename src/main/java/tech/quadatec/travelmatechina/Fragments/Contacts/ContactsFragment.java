/*
 * Shows the current shop's contact details, or a message instead of them. The shop id comes from
 * PreferencesManager: the current shop id when logged in, otherwise 1. The shop is then loaded
 * through ShopRepository. If no shop is found, or the id is 1, only the error label is shown.
 * Otherwise the call button and social icons are shown, each one only when its field is filled,
 * along with the texts and a map with one marker and gestures turned off. The MapView is created
 * only in that last case, so every lifecycle override checks it for null before forwarding.
 */
package tech.quadatec.travelmatechina.Fragments.Contacts;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;

import tech.quadatec.travelmatechina.Libraries.HorizontalOvalButton.HorizontalOvalButton;
import tech.quadatec.travelmatechina.Models.Shop;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.ShopRepository;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Support;

public class ContactsFragment extends Fragment {

    /**
     * Assigned only in the full-contact branch of onCreateView; in the other two branches it stays
     * null.
     */
    private AMap map;
    private MapView mapView;
    /**
     * Kept as a field because the click listeners and setupMarkers read it after onCreateView has
     * returned.
     */
    private Shop shop;

    /**
     * Passes no arguments; the fragment works out which shop to show from the preferences.
     */
    public static ContactsFragment newInstance() {
        return new ContactsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);

        /* UI */
        TextView errorLabel = view.findViewById(R.id.txtErrorLabel);
        LinearLayout mainContentLayout = view.findViewById(R.id.mainContentLayout);
        HorizontalOvalButton callCustomerButton = view.findViewById(R.id.callCustomerButton);
        ImageView tripadvisorIcon = view.findViewById(R.id.tripadvisorIcon);
        ImageView facebookIcon = view.findViewById(R.id.facebookIcon);
        ImageView instagramIcon = view.findViewById(R.id.instagramIcon);
        ImageView linkedinIcon = view.findViewById(R.id.linkedinIcon);
        TextView customerName = view.findViewById(R.id.txtCustomerName);
        TextView customerAddress = view.findViewById(R.id.txtCustomerAddress);
        TextView customerContacts = view.findViewById(R.id.txtCustomerContacts);
        TextView customerEmail = view.findViewById(R.id.txtCustomerEmail);
        TextView customerWebsite = view.findViewById(R.id.txtCustomerWebsite);

        ShopRepository shopRepository = new ShopRepository();

        // Shop 1 is the demo shop shown when not logged in.
        int customerId = PreferencesManager.getInstance().isLoggedIn() ?
                PreferencesManager.getInstance().getCurrentShopId() : 1;

        shop = shopRepository.findShopById(customerId);

        // There are three outcomes. A missing shop shows the label with its layout text. Id 1
        // swaps in the demo hint even though the shop loaded. For example, a logged-out user gets
        // id 1, reaches the second branch and never sees the map.
        if (shop == null) {
            errorLabel.setVisibility(View.VISIBLE);
            mainContentLayout.setVisibility(View.GONE);
        } else if (customerId == 1) {
            errorLabel.setText(getString(R.string.demo_customer_contacts_hint));
            errorLabel.setVisibility(View.VISIBLE);
            mainContentLayout.setVisibility(View.GONE);
        } else {

            // Call button.
            if (shop.getTelephone() != null && !shop.getTelephone().equals("")) {
                callCustomerButton.setVisibility(View.VISIBLE);
                callCustomerButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Support.openDialer(shop.getTelephone());
                    }
                });
            }

            // Tripadvisor icon.
            if (shop.getUrlTripadvisor() != null && !shop.getUrlTripadvisor().equals("")) {
                tripadvisorIcon.setVisibility(View.VISIBLE);
                tripadvisorIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Support.launchBrowserActivity(shop.getUrlTripadvisor());
                    }
                });
            }

            // Facebook icon.
            if (shop.getUrlFacebook() != null && !shop.getUrlFacebook().equals("")) {
                facebookIcon.setVisibility(View.VISIBLE);
                facebookIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The second argument is the Facebook app's package name, handed to
                        // Support together with the URL.
                        Support.launchExternalAppIntent(shop.getUrlFacebook(),
                                "com.facebook.katana");
                    }
                });
            }

            // Instagram icon.
            if (shop.getUrlInstagram() != null && !shop.getUrlInstagram().equals("")) {
                instagramIcon.setVisibility(View.VISIBLE);
                instagramIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Support.launchExternalAppIntent(shop.getUrlInstagram(),
                                "com.instagram.android");
                    }
                });
            }

            // Linkedin icon.
            if (shop.getUrlLinkedin() != null && !shop.getUrlLinkedin().equals("")) {
                linkedinIcon.setVisibility(View.VISIBLE);
                linkedinIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Support.launchBrowserActivity(shop.getUrlLinkedin());
                    }
                });
            }

            /* Map */
            mapView = view.findViewById(R.id.mapView);
            // AMap's MapView must be given onCreate with the saved state before getMap is called.
            // This is why onResume, onPause and onDestroyView forward to it as well.
            mapView.onCreate(savedInstanceState);

            // Gets the AMap from the MapView.
            map = mapView.getMap();

            // Set markers and camera position for the map.
            setupMarkers();

            // Disable all map touch events / gestures.
            UiSettings uiSettings = map.getUiSettings();
            // Turning all gestures off makes the map a static picture of the location.
            uiSettings.setAllGesturesEnabled(false);

            // Texts.
            customerName.setText(shop.getName());
            customerAddress.setText(shop.getFormattedAddress());
            customerContacts.setText(shop.getFormattedContacts());

            // Only set non-empty fields.
            if (!shop.getEmail().equals(""))
                customerEmail.setText(shop.getEmail());
            if (!shop.getWebsite().equals("")) {
                customerWebsite.setText(shop.getWebsite());
                // Only the website text is linkified. The email text is set as plain text.
                Linkify.addLinks(customerWebsite, Linkify.WEB_URLS);
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null whenever the shop is missing or is id 1, because the map was never created in those
        // cases.
        if (mapView != null)
            mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null)
            mapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map is released with the view it belongs to.
        if (mapView != null) {
            // Clearing the field after destroying the map keeps later lifecycle calls away from
            // the released map until onCreateView builds a new one.
            mapView.onDestroy();
            mapView = null;
        }
    }

    /**
     * Needs both shop and map to be non-null, so it is called only from the full-contact branch,
     * after getMap.
     */
    private void setupMarkers() {

        Support.notifyBugsnag("ContactsFragment", "setupMarkers()");

        // Create a LatLng object for the customer location.
        LatLng customerLatLng = Support.convertCoordinates(shop.getLatitude(), shop.getLongitude());

        // Set a marker in the position.
        map.addMarker(new MarkerOptions().position(customerLatLng));

        // Set the camera position.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(customerLatLng)             // Sets the center of the map.
                .zoom(17f)                          // Sets the zoom (higher = more zoomed in).
                .bearing(0f)                        // Sets the orientation of the camera to north.
                .build();
        // Animates from the map's starting position to the shop, ending at zoom 17 facing north.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }
}
