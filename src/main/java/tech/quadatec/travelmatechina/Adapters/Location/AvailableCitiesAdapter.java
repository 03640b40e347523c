/*
 * Shows cities in a RecyclerView, each with a scaled image, its name and, for cities not yet open,
 * an "available soon" label. Every position gets its own view type, so each holder is created for,
 * and shows, one city. Tapping an open city opens a LocationsFragment for it through the shared
 * MainActivity, after a debounce check on an application-wide last-click time. Coming-soon cities
 * get no tap handler.
 */
package tech.quadatec.travelmatechina.Adapters.Location;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.List;

import tech.quadatec.travelmatechina.Activities.MainActivity;
import tech.quadatec.travelmatechina.Fragments.Location.LocationsFragment;
import tech.quadatec.travelmatechina.Models.City;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;

public class AvailableCitiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference; getItemCount and onBindViewHolder read it directly, so it must not be
     * null.
     */
    private List<City> cities;
    private RequestManager glide;

    public AvailableCitiesAdapter(List<City> cities, RequestManager glide) {
        this.cities = cities;
        this.glide = glide;
    }

    @Override
    public int getItemCount() {
        return this.cities.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.available_city_item, parent, false);
        return new AvailableCitiesAdapter.AvailableCityItem(v);
    }

    @Override
    public void onBindViewHolder(final @NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AvailableCitiesAdapter.AvailableCityItem) {
            final City city = this.cities.get(position);

            // A null entry leaves the inflated layout as it is, with no name, image or tap
            // handler.
            if (city == null){
                return;
            }

            // Only coming-soon cities touch the label; for other cities it keeps whatever
            // visibility the layout declares.
            if (city.getIsComingSoon()){
                AvailableCityItem castedHolder = (AvailableCityItem) holder;
                castedHolder.statsTextView.setText(MainActivity.mainActivity.getString(R.string.available_soon_label));
                castedHolder.statsTextView.setVisibility(View.VISIBLE);
                castedHolder.statsTextView.setBackground(ContextCompat.getDrawable(MainActivity.mainActivity, R.drawable.pro_city_label));
            }


            try {
                // The image is fitted inside 800x450 and every cached form is kept on disk. A
                // tenth-size thumbnail shows first, and any exception while building the request
                // is swallowed so the name still binds.
                RequestOptions glideOptions = new RequestOptions()
                        .fitCenter()
                        .override(800, 450)
                        .diskCacheStrategy(DiskCacheStrategy.ALL);

                // Try to download the image if not available
                glide.asBitmap()
                        .load(city.getImage())
                        .apply(glideOptions)
                        .thumbnail(0.1f)
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                // Returning false lets Glide run its normal failure handling, and
                                // the progress bar stays visible.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                ((AvailableCityItem) holder).cityImageProgressBar.setVisibility(View.GONE);

                                // Returning false lets Glide still put the bitmap into cityImage;
                                // the listener only hides the spinner.
                                return false;
                            }
                        })
                        .into(((AvailableCityItem) holder).cityImage);
            } catch (Exception ignored) { }

            ((AvailableCityItem) holder).txtCityName.setText(city.getName());
            ((AvailableCityItem) holder).txtCityName.setSelected(true);
            
            // Selecting the name above lets a marquee ellipsis scroll if the layout sets one. Only
            // open cities become clickable.
            if (!city.getIsComingSoon()){
                ((AvailableCityItem) holder).mainLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Drops a tap that comes too soon after the last accepted one anywhere
                        // that shares MainApplication.lastClickTime. For example, with taps at
                        // 5000 ms and 5300 ms of elapsed time, the second is ignored whenever the
                        // interval exceeds 300 ms. elapsedRealtime does not jump when the wall
                        // clock changes.
                        if (SystemClock.elapsedRealtime() - MainApplication.lastClickTime < MainApplication.CLICK_TIME_INTERVAL){
                            return;
                        }
                        // The time is recorded before navigating, so a second tap while the
                        // fragment loads is also filtered.
                        MainApplication.lastClickTime = SystemClock.elapsedRealtime();
                        loadLocationsFragment(city);
                    }
                });
            }
        }
    }

    /**
     * Passes the city through the fragment's public field before MainActivity loads it under the
     * tag "LocationsFragment".
     */
    private void loadLocationsFragment(City city){
        LocationsFragment locationsFragment = new LocationsFragment();
        locationsFragment.city = city;
        MainActivity.mainActivity.loadFragment(locationsFragment, true, "LocationsFragment");
    }

    /**
     * One view type per position stops RecyclerView from moving a holder bound to one city to
     * another position, at the cost of never reusing holders across rows.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Looks up its child views once, so binding needs no findViewById calls.
     */
    class AvailableCityItem extends RecyclerView.ViewHolder {

        private TextView txtCityName, statsTextView;
        private ImageView cityImage;
        private ProgressBar cityImageProgressBar;
        private CardView mainLayout;

        AvailableCityItem(View itemView){
            super(itemView);

            this.txtCityName = itemView.findViewById(R.id.txtCityName);
            this.statsTextView = itemView.findViewById(R.id.statsTextView);
            this.cityImage = itemView.findViewById(R.id.cityImage);
            this.cityImageProgressBar = itemView.findViewById(R.id.cityImageProgressBar);
            this.mainLayout = itemView.findViewById(R.id.mainLayout);
        }
    }
}
