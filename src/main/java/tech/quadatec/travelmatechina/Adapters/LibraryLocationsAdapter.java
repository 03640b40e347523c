/*
 * Shows a library list of locations. Each row has a Glide-loaded image and the location name, and
 * a tap on it opens LocationDetailsFragment. When the location has a ticket link, a ticket button
 * opens that link in the browser. Row kinds come from each LocationItem's type, and
 * onCreateViewHolder builds a LocationItemLocation holder for the location type. Binding fills
 * that holder from the item at the given position and resets the ticket button each time, because
 * holders are recycled.
 */
package tech.quadatec.travelmatechina.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import tech.quadatec.travelmatechina.Activities.MainActivity;
import tech.quadatec.travelmatechina.Fragments.Location.LocationDetailsFragment;
import tech.quadatec.travelmatechina.Models.Location;
import tech.quadatec.travelmatechina.Models.LocationItem;
import tech.quadatec.travelmatechina.Models.Podcast;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.PodcastRepository;
import tech.quadatec.travelmatechina.Utils.Application.Settings;
import tech.quadatec.travelmatechina.Utils.Application.Support;

public class LibraryLocationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private List<LocationItem> items;
    /**
     * These are ids of locations marked as social, compared against each bound location's id.
     */
    private List<Integer> socialLocations;
    private RequestManager glide;

    private List<Podcast> podcasts;

    public LibraryLocationsAdapter(List<LocationItem> items, List<Integer> socialLocations, List<Podcast> podcasts, RequestManager glide) {
        this.items = items;
        this.socialLocations = socialLocations;
        this.glide = glide;
        this.podcasts = podcasts;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's own type becomes the view type, so rows of the same type share recycled
        // holders.
        return items.get(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            // Location item type
            case Settings.LOCATION_ITEM_TYPE_LOCATION:
                View layout = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.library_location_item, parent, false);
                holder = new LocationItemLocation(layout);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LocationItemLocation) {

                Location location = items.get(position).getLocation();
                Boolean isSocial = false;
                for (Integer locationId: socialLocations) {
                    if (locationId.intValue() == location.getId()) {
                        isSocial = true;
                    }
                }

                RequestOptions options = new RequestOptions().centerCrop();
                glide.load(location.getImageUrl())
                        .apply(options)
                        .into(((LocationItemLocation) holder).locationImage);
                ((LocationItemLocation) holder).txtLocationName.setText(location.getName());
                ((LocationItemLocation) holder).txtLocationName.setSelected(true);

                ((LocationItemLocation) holder).locationLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadLocationDetailsFragment(location);
                    }
                });

                // A null or empty link hides the ticket button. The else branch is needed because
                // a recycled holder may still show the button from a previous location.
                if (location.getMusementLink() != null && !location.getMusementLink().equals("")) {
                    ((LocationItemLocation) holder).musementTicketsLayout.setVisibility(View.VISIBLE);
                    ((LocationItemLocation) holder).musementTicketsLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Support.launchBrowserActivity(location.getMusementLink());
                        }
                    });
                }
                else {
                    ((LocationItemLocation) holder).musementTicketsLayout.setVisibility(View.GONE);
                }
        }
    }

    /**
     * Sums the sizes of the location's podcasts, each parsed from a string, and skips any value
     * that fails to parse. For example, sizes "1500" and "abc" give 1500, which is then formatted
     * with Support.humanReadableByteCount.
     */
    private String calculateLocationSize(Location location) {
        PodcastRepository podcastRepository = new PodcastRepository();
        List<Podcast> podcasts = podcastRepository.getAllPodcastsByLocation(location.getId(), false, true);

        int locationSize = 0;
        for (Podcast podcast: podcasts) {
            try {
                int podcastSize = Integer.valueOf(podcast.getPodcastSize());
                locationSize += podcastSize;
            }
            catch (Exception e) {
            }
        }
        return Support.humanReadableByteCount(locationSize, true);
    }

    /**
     * The fragment's public fields are set before loadFragment, so they are in place when the
     * fragment is shown.
     */
    private void loadLocationDetailsFragment(Location location) {
        LocationDetailsFragment fragment = new LocationDetailsFragment();
        fragment.location = location;
        fragment.isSocial = false;
        fragment.skipSocialCheck = true;
        fragment.libraryConstrain = true;
        MainActivity.mainActivity.loadFragment(fragment, true, "LocationDetailsFragment");
    }

    // Interfaces and private structs
    public interface OnItemClickListener {
        void onItemClick(Location location);
    }

    /**
     * The row's views are looked up once here, so binding only sets values on them.
     */
    class LocationItemLocation extends RecyclerView.ViewHolder {
        private ImageView locationImage;
        private TextView txtLocationName;
        private RelativeLayout locationLayout;
        private LinearLayout musementTicketsLayout;

        LocationItemLocation(View itemView) {
            super(itemView);

            locationImage = itemView.findViewById(R.id.locationImage);
            txtLocationName = itemView.findViewById(R.id.txtLocationName);
            locationLayout = itemView.findViewById(R.id.locationLayout);
            musementTicketsLayout = itemView.findViewById(R.id.musementTicketsLayout);
        }
    }
}
