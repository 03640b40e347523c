/*
 * Lists locations in two layouts chosen by each item's type. An around-me row shows the distance
 * from the user's current position and a map button; a plain row can show a tickets link. Every
 * tap ends in MainActivity loading a LocationDetailsFragment, except the around-me map button,
 * which posts a MapRequestedEvent on the default EventBus. A single alreadyClickedSomething flag,
 * shared by all rows, lets that event go out once, and opening details from an around-me row also
 * sets it. Helpers total a location's podcast sizes through a Reservoir cache and test whether all
 * its podcasts are social.
 */
package tech.quadatec.travelmatechina.Adapters.Location;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.anupcowkur.reservoir.Reservoir;
import com.anupcowkur.reservoir.ReservoirPutCallback;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import tech.quadatec.travelmatechina.Activities.MainActivity;
import tech.quadatec.travelmatechina.Events.AroundMe.MapRequestedEvent;
import tech.quadatec.travelmatechina.Fragments.Location.LocationDetailsFragment;
import tech.quadatec.travelmatechina.Libraries.Haversine;
import tech.quadatec.travelmatechina.Models.Location;
import tech.quadatec.travelmatechina.Models.LocationItem;
import tech.quadatec.travelmatechina.Models.Podcast;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.PodcastRepository;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Settings;
import tech.quadatec.travelmatechina.Utils.Application.Support;

public class LocationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference. Each item carries the location plus the data its row type needs, such as
     * current coordinates or social flags.
     */
    private List<LocationItem> items;
    private RequestManager glide;
    /**
     * Shared by every row and never cleared in this class. After the first map request or
     * around-me details load, later map taps do nothing.
     */
    Boolean alreadyClickedSomething = false;

    public LocationsAdapter(List<LocationItem> items, RequestManager glide){
        this.items = items;
        this.glide = glide;
    }
    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Row types come from the items, so holders are reused between rows of the same type, and
     * binding must reset anything it toggles.
     */
    @Override
    public int getItemViewType(int position) {
        return this.items.get(position).getType();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // 2 = around-me location, 1 = plain location
        switch (viewType){
            case Settings.LOCATION_ITEM_TYPE_AROUND_ME:
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.location_item_around_me, parent, false);
                viewHolder = new LocationItemAroundMe(v);
                break;
            case Settings.LOCATION_ITEM_TYPE_LOCATION:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.location_item_location, parent, false);
                viewHolder = new LocationItemLocation(v);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Around-me rows measure from the coordinates stored on the item, not from a live
        // position.
        if (holder instanceof LocationItemAroundMe) {
            final Location location = this.items.get(position).getLocation();
            final double currentLatitude = this.items.get(position).getCurrentLatitude();
            final double currentLongitude = this.items.get(position).getCurrentLongitude();

            // Any unit value other than exactly "mi" shows kilometres.
            Boolean useMiles = PreferencesManager.getInstance().getUser().getUnit().equals("mi");

            // The image is cropped to fill 800x450 and cached on disk. A tenth-size thumbnail
            // shows first, and a failure to start the load is swallowed so the name and distance
            // still bind.
            try {
                RequestOptions glideOptions = new RequestOptions()
                        .centerCrop()
                        .override(800, 450)
                        .diskCacheStrategy(DiskCacheStrategy.ALL);

                // Try to download the image if not available
                glide.load(location.getImageUrl())
                        .apply(glideOptions)
                        .thumbnail(0.1f)
                        .into(((LocationItemAroundMe) holder).locationImage);
            } catch (Exception ignored) { }

            ((LocationItemAroundMe) holder).txtLocationName.setText(location.getName());
            ((LocationItemAroundMe) holder).txtLocationName.setSelected(true);

            try {
                // The haversine great-circle distance comes out in kilometres, and both strings
                // start from it.
                double distance = Haversine.distance(currentLatitude, currentLongitude, location.getLatitude(), location.getLongitude());

                // The number is formatted to two decimals in the default locale before it goes
                // into the localized template. For example, 3.456 becomes "3.46", or "3,46" where
                // a comma is the decimal mark.
                String localizedString = String.format(MainActivity.mainActivity.getString(R.string.around_me_location_distance_km), String.format("%.2f", distance));

                // For miles the text is rebuilt from the converted value, so only one of the two
                // strings reaches the view. Any exception in this block leaves txtDistance with
                // the text it already had.
                if (useMiles){
                    distance = Support.convertKmToMiWithoutLoss(distance);
                    localizedString = String.format(MainActivity.mainActivity.getString(R.string.around_me_location_distance_mi), String.format("%.2f", distance));
                }

                ((LocationItemAroundMe) holder).txtDistance.setText(localizedString);
            } catch (Exception ignored){

            }

            ((LocationItemAroundMe) holder).mapRightSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Posts at most one event for the adapter's lifetime, so rapid repeated taps
                    // request the map only once.
                    if (!alreadyClickedSomething) {
                        EventBus.getDefault().post(new MapRequestedEvent(location.getId()));
                        alreadyClickedSomething = true;
                    }
                }
            });

            ((LocationItemAroundMe) holder).txtLocationName.setOnClickListener(new View.OnClickListener() {
                // Name and image taps open details with the social check skipped; see
                // loadDetailsFragment.
                @Override
                public void onClick(View v) {
                    loadDetailsFragment(location);
                }
            });
            ((LocationItemAroundMe) holder).locationImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadDetailsFragment(location);
                }
            });
        } else if (holder instanceof LocationItemLocation) {
            final Location location = this.items.get(position).getLocation();
            List<Integer> socialLocations = this.items.get(position).getSocialLocations();

            // Read into finals so the click listener below captures this item's own flags.
            final Boolean isSocialFlag = this.items.get(position).getSocialFlag();
            final Boolean skipSocialFlag = this.items.get(position).getSkipSocialFlag();

            // A null or empty link hides the tickets row. The else branch matters because a
            // recycled holder may still show the row and listener from an earlier location.
            if (location.getMusementLink() != null && !location.getMusementLink().equals("")){
                ((LocationItemLocation) holder).musementTicketsLayout.setVisibility(View.VISIBLE);

                ((LocationItemLocation) holder).musementTicketsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Support.launchBrowserActivity(location.getMusementLink());
                    }
                });
            } else {
                ((LocationItemLocation) holder).musementTicketsLayout.setVisibility(View.GONE);
            }

            String locationImage = location.getImageUrl();

            try {
                RequestOptions glideOptions = new RequestOptions()
                        .centerCrop()
                        .override(800, 450)
                        .diskCacheStrategy(DiskCacheStrategy.ALL);

                // Try to download the image if not available
                glide.load(locationImage)
                        .apply(glideOptions)
                        .thumbnail(0.1f)
                        .into(((LocationItemLocation) holder).locationImage);
            } catch (Exception ignored) { }

            ((LocationItemLocation) holder).txtLocationName.setText(location.getName());
            ((LocationItemLocation) holder).txtLocationName.setSelected(true);

            Boolean existsInSubscription = false;
            for (Integer socialLocation : socialLocations){
                if (socialLocation == location.getId()){
                    existsInSubscription = true;
                }
            }

            ((LocationItemLocation) holder).locationLayout.setOnClickListener(new View.OnClickListener() {
                // Passes the item's own social flags, unlike the around-me path, which always
                // skips the check.
                @Override
                public void onClick(View v) {
                    loadLocationDetailsFragment(location, isSocialFlag, skipSocialFlag);
                }
            });
        }
    }

    /**
     * Returns a readable size for all podcasts of a location, cached in Reservoir under
     * "location_size::" plus the location id. Reservoir is initialised before each access. A
     * cached non-empty value is returned at once, and any cache error falls through to
     * recomputing.
     */
    private String calculateLocationSize(Location location){
        try {
            Reservoir.init(MainActivity.mainActivity.getApplicationContext(), 10240);
            String key = "location_size::"+location.getId();
            if (Reservoir.contains(key)){
                String value = Reservoir.get(key, String.class);
                if (value != null && !value.equals("")){
                    return value;
                }
            }
        } catch (Exception ignored){

        }

        PodcastRepository podcastRepository = new PodcastRepository();
        List<Podcast> podcasts = podcastRepository.getAllPodcastsByLocation(location.getId(), false, true);

        int podcastSize = 0;

        // Sizes are stored as strings, and any that fail to parse are skipped, so "1200", "x" and
        // "800" sum to 2000. The total is an int, so sums above Integer.MAX_VALUE wrap to a
        // negative number.
        for (Podcast podcast : podcasts){
            try {
                podcastSize += Integer.valueOf(podcast.getPodcastSize());
            } catch (Exception ignored){

            }
        }

        String locationSize = Support.humanReadableByteCount(podcastSize, true);
        try {
            Reservoir.init(MainActivity.mainActivity.getApplicationContext(), 10240);
            // The result is cached asynchronously with empty callbacks. The value is returned
            // before the write finishes, and a failed write only means recomputing next time.
            Reservoir.putAsync("location_size::"+location.getId(), locationSize, new ReservoirPutCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(Exception e) {

                }
            });
        } catch (Exception ignored){

        }

        return locationSize;
    }

    /**
     * True only when the location has at least one podcast and the social count reaches the total.
     * For example, 3 podcasts with 3 social gives true and 3 with 2 gives false. No podcasts, a
     * null list or any exception gives false.
     */
    private Boolean isFullySocial(int locationId){
        PodcastRepository podcastRepository = new PodcastRepository();
        try {
            List<Podcast> podcasts = podcastRepository.getAllPodcastsByLocation(locationId);
            int numOfSocialPodcasts = podcastRepository.getSocialPodcastsCountByLocation(locationId);

            if (podcasts != null && podcasts.size() > 0){
                if (numOfSocialPodcasts >= podcasts.size()){
                    return true;
                }
            }
        } catch (Exception ignored){

        }

        return false;
    }


    /**
     * Caches the around-me row's views, including the map button area.
     */
    class LocationItemAroundMe extends RecyclerView.ViewHolder {

        ImageView locationImage;
        TextView txtLocationName;
        TextView txtDistance;
        LinearLayout mapRightSection;

        LocationItemAroundMe(View itemView){
            super(itemView);

            this.locationImage = itemView.findViewById(R.id.locationImage);
            this.txtLocationName = itemView.findViewById(R.id.txtLocationName);
            this.txtDistance = itemView.findViewById(R.id.txtDistance);
            this.mapRightSection = itemView.findViewById(R.id.mapRightSection);

        }
    }

    /**
     * Caches the plain row's views; musementTicketsLayout is shown or hidden for each location
     * during binding.
     */
    class LocationItemLocation extends RecyclerView.ViewHolder {

        ImageView locationImage;
        TextView txtLocationName;
        LinearLayout locationLayout;
        LinearLayout musementTicketsLayout;

        LocationItemLocation(View itemView){
            super(itemView);

            this.locationImage = itemView.findViewById(R.id.locationImage);
            this.txtLocationName = itemView.findViewById(R.id.txtLocationName);
            this.locationLayout = itemView.findViewById(R.id.locationLayout);

            this.musementTicketsLayout = itemView.findViewById(R.id.musementTicketsLayout);

        }
    }

    /**
     * Hands the location and both social flags to the fragment through public fields, then
     * MainActivity loads it tagged "LocationDetailsFragment".
     */
    private void loadLocationDetailsFragment(Location location, Boolean isSocial, Boolean skipSocialFlag){
        LocationDetailsFragment locationDetailsFragment = new LocationDetailsFragment();
        locationDetailsFragment.location = location;
        locationDetailsFragment.isSocial = isSocial;
        locationDetailsFragment.skipSocialCheck = skipSocialFlag;
        MainActivity.mainActivity.loadFragment(locationDetailsFragment, true, "LocationDetailsFragment");
    }

    private void loadDetailsFragment(Location location){
        LocationDetailsFragment fragment = new LocationDetailsFragment();
        fragment.location = location;
        fragment.skipSocialCheck = true;
        MainActivity.mainActivity.loadFragment(fragment, true, "LocationDetailsFragment");
        // Setting the flag here also blocks later map requests from any around-me row.
        alreadyClickedSomething = true;
    }

}
