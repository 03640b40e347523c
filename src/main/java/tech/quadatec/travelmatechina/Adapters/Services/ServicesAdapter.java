/*
 * Fills a RecyclerView with Service cards. On each bind the card image is sized from the service's
 * stored width and height via Support.calculateImageHeightForServices, then loaded as a bitmap
 * through the caller's Glide RequestManager; the card's progress bar is hidden once the load ends
 * either way, and the plain title is set. Only one view type, Settings.SERVICES_ITEM_TYPE_SERVICE,
 * is ever reported, so onCreateViewHolder always builds a ServiceItem. Tapping a card asks
 * MainActivity.mainActivity to load ServiceDetailsFragment for that service's id with the tag
 * "ServiceDetailsFragment".
 */
package tech.quadatec.travelmatechina.Adapters.Services;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.List;

import tech.quadatec.travelmatechina.Activities.MainActivity;
import tech.quadatec.travelmatechina.Fragments.Services.ServiceDetailsFragment;
import tech.quadatec.travelmatechina.Models.Service;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Utils.Application.Settings;
import tech.quadatec.travelmatechina.Utils.Application.Support;

public class ServicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Comes from the caller, so every load follows the lifecycle that RequestManager was created
     * for.
     */
    private RequestManager glide;
    /**
     * Held by reference and only read here; getItemCount reflects the list's size at the time of
     * each call.
     */
    private List<Service> items;

    public ServicesAdapter(List<Service> items, RequestManager glide) {
        this.items = items;
        this.glide = glide;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Would remain null only for a view type other than the service type, and getItemViewType
        // returns no other value.
        RecyclerView.ViewHolder recyclerViewItem = null;
        LayoutInflater inflater;

        switch (viewType) {
            case Settings.SERVICES_ITEM_TYPE_SERVICE:
                inflater = LayoutInflater.from(parent.getContext());
                // attachToRoot is false because the RecyclerView adds the view itself; passing
                // parent still lets the card root's layout settings apply.
                View serviceItem = inflater.inflate(R.layout.service_item, parent, false);
                recyclerViewItem = new ServiceItem(serviceItem);
                break;
        }

        return recyclerViewItem;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ServiceItem) {
            final Service service = items.get(position);
            int imageWidth = service.getImageWidth();
            int imageHeight = service.getImageHeight();
            // Derives the height from the service's image width and height before loading, so the
            // image view holds its final size while the gray placeholder shows.
            int calculatedHeight = Support.calculateImageHeightForServices(holder.itemView, imageWidth, imageHeight);
            // Only the height comes from the calculation; the width always fills the parent.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, calculatedHeight);
            final ServiceItem serviceItem = (ServiceItem) holder;
            serviceItem.serviceImage.setLayoutParams(params);

            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(new ColorDrawable(Color.GRAY));

            // Requests a Bitmap, which types the listener on Bitmap. Returning false in both
            // callbacks lets Glide still place the bitmap or placeholder into the image view.
            glide.asBitmap()
                    .load(service.getImage())
                    .apply(requestOptions)
                    .listener(new RequestListener<Bitmap>() {
                        // The progress bar is hidden on failure too, so a broken image URL does
                        // not leave a spinner over the card.
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            ((ServiceItem) holder).serviceImageProgressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            ((ServiceItem) holder).serviceImageProgressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(serviceItem.serviceImage);

            serviceItem.txtServiceTitle.setText(service.getTitle());
            // Selecting the title lets a marquee ellipsize scroll, if the layout sets that mode.
            serviceItem.txtServiceTitle.setSelected(true);

            serviceItem.serviceItemMainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // service is final and captured at bind time. A recycled holder gets a new
                    // listener, so it opens the service at its current position.
                    MainActivity.mainActivity.loadFragment(ServiceDetailsFragment.newInstance(service.getId()), true, "ServiceDetailsFragment");
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        return Settings.SERVICES_ITEM_TYPE_SERVICE;
    }

    /**
     * Holds the four card views, looked up once per inflated layout so onBindViewHolder can reuse
     * them.
     */
    class ServiceItem extends RecyclerView.ViewHolder {
        RelativeLayout serviceItemMainLayout;
        ProgressBar serviceImageProgressBar;
        ImageView serviceImage;
        TextView txtServiceTitle;

        ServiceItem(final View itemView) {
            super(itemView);

            serviceItemMainLayout = itemView.findViewById(R.id.serviceItemMainLayout);
            serviceImageProgressBar = itemView.findViewById(R.id.serviceImageProgressBar);
            serviceImage = itemView.findViewById(R.id.serviceImage);
            txtServiceTitle = itemView.findViewById(R.id.txtServiceTitle);
        }
    }
}
