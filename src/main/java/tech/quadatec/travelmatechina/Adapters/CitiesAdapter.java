/*
 * Lists cities in a RecyclerView. Each row loads the city image with Glide and opens a
 * LibraryFragment on tap. Every row is built and filled once in its holder's constructor:
 * getItemViewType returns the position, so onCreateViewHolder receives the position as viewType
 * and reads the matching city, leaving onBindViewHolder nothing to do. A row's delete area asks
 * for confirmation, removes that city's podcasts from the user downloads, starts the WasteBurner
 * service, and posts a CityWasDeletedEvent.
 */
package tech.quadatec.travelmatechina.Adapters;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import tech.quadatec.travelmatechina.Activities.MainActivity;
import tech.quadatec.travelmatechina.Events.City.CityWasDeletedEvent;
import tech.quadatec.travelmatechina.Fragments.Library.LibraryFragment;
import tech.quadatec.travelmatechina.Models.City;
import tech.quadatec.travelmatechina.Models.Location;
import tech.quadatec.travelmatechina.Models.Podcast;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.LocationRepository;
import tech.quadatec.travelmatechina.Repositories.UserDownloadRepository;
import tech.quadatec.travelmatechina.Services.WasteBurner;

public class CitiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<City> cities;
    private RequestManager glide;

    private List<Location> locations;
    private List<Podcast> podcasts;

    public CitiesAdapter(List<City> cities, List<Location> locations, List<Podcast> podcasts, RequestManager glide) {
        this.cities = cities;
        this.glide = glide;
        this.locations = locations;
        this.podcasts = podcasts;
    }

    @Override
    public int getItemCount() {
        return cities.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
        R.layout.city_item, parent, false);
        // viewType equals the position here, so cities.get(viewType) is the city for this row.
        return new CityItem(view, cities.get(viewType), viewType, locations, podcasts, glide);
    }

    @Override public int getItemViewType(int position) {
        // A distinct type per position keeps RecyclerView from giving a holder built for one city
        // to another position, which the empty onBindViewHolder depends on.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    // Interfaces and private structs
    public interface OnItemClickListener {
        void onItemClick(City city);
    }

    private static class CityItem extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Each row holds its city and the full podcast list, from which that city's podcasts are
         * picked on delete.
         */
        private City city;
        private RelativeLayout mainLayout;
        private RelativeLayout deleteLayoutContainer;
        private List<Podcast> podcasts;

        public CityItem(View itemView, City city, int position, List<Location> locations, List<Podcast> podcasts, RequestManager glide) {
            super(itemView);
            this.city = city;
            this.podcasts = podcasts;

            mainLayout = itemView.findViewById(R.id.mainLayout);
            deleteLayoutContainer = itemView.findViewById(R.id.deleteLayoutContainer);
            ImageView cityImage = itemView.findViewById(R.id.cityImage);
            TextView cityName = itemView.findViewById(R.id.cityName);

            mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap while the delete area is open closes it instead of navigating.
                    if (deleteLayoutContainer.getVisibility() == View.VISIBLE) {
                        deleteLayoutContainer.setVisibility(View.GONE);
                        return;
                    }

                    loadLibraryFragment();
                }
            });

            // The holder is its own click listener, handled in onClick below.
            deleteLayoutContainer.setOnClickListener(CityItem.this);

            RequestOptions options = new RequestOptions().fitCenter();
            glide.load(city.getImage())
                    .apply(options)
                    .into(cityImage);

            cityName.setText(city.getName());
            cityName.setSelected(true);
        }

        private void loadLibraryFragment() {
            LibraryFragment fragment = new LibraryFragment();
            fragment.city = this.city;
            // Navigation goes through the static MainActivity.mainActivity reference, not the
            // row's context.
            MainActivity.mainActivity.loadFragment(fragment, true, "LibraryFragment");
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // The handler reacts to either the delete area's id or an options button's id.
            if (id == R.id.deleteLayoutContainer || id == R.id.optionsButton) {
                new AlertDialog.Builder(MainActivity.mainActivity)
                        .setTitle(MainActivity.mainActivity.getString(R.string.remove_all_podcasts_title))
                        .setMessage(MainActivity.mainActivity.getString(R.string.remove_all_podcasts_message))
                        .setPositiveButton(MainActivity.mainActivity.getString(R.string.remove_all_podcasts_accept), new DialogInterface.OnClickListener()  {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                deleteLayoutContainer.setVisibility(View.GONE);

                                // Only podcasts whose location belongs to this city are removed;
                                // other cities' downloads stay.
                                List<Podcast> filteredPodcasts = filterPodcastsByCity(city);
                                new UserDownloadRepository().removePodcasts(filteredPodcasts);

                                Intent intent = new Intent(MainActivity.mainActivity, WasteBurner.class);
                                // The WasteBurner service is started only after removePodcasts has
                                // returned.
                                MainActivity.mainActivity.startService(intent);

                                Toast.makeText(MainActivity.mainActivity, MainActivity.mainActivity.getString(R.string.files_deleted), Toast.LENGTH_LONG).show();
                                // The adapter does not change its own list here, so other screens
                                // learn of the deletion only through this event.
                                EventBus.getDefault().post(new CityWasDeletedEvent(true));
                            }})
                        .setNegativeButton(MainActivity.mainActivity.getString(R.string.remove_all_podcasts_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                deleteLayoutContainer.setVisibility(View.GONE);
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        }

        private List<Podcast> filterPodcastsByCity(City city) {
            List<Podcast> filteredPodcasts = new ArrayList<>();
            LocationRepository locationRepository = new LocationRepository();

            // Each podcast costs one repository lookup of its location; an empty podcast list
            // yields an empty result, and nothing is removed.
            for (Podcast podcast: this.podcasts) {
                Location location = locationRepository.getLocationByPodcast(podcast);
                if (location.getCityId() == city.getId()) {
                    filteredPodcasts.add(podcast);
                }
            }

            return filteredPodcasts;
        }
    }
}
