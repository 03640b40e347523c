/*
 * Fills a RecyclerView with Event cards. On each bind the card image is sized from the event's
 * stored width and height via Support.calculateImageHeightForServices, then loaded as a bitmap
 * through the caller's Glide RequestManager; the card's progress bar is hidden once that load
 * succeeds or fails, and the title is set. Only one view type exists, so getItemViewType and
 * onCreateViewHolder always meet on Settings.SERVICES_ITEM_TYPE_EVENT. Tapping a card asks
 * MainActivity.mainActivity to load EventDetailsFragment for that event's id, passing true and the
 * tag "EventDetailsFragment".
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
import tech.quadatec.travelmatechina.Fragments.Services.EventDetailsFragment;
import tech.quadatec.travelmatechina.Models.Event;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Utils.Application.Settings;
import tech.quadatec.travelmatechina.Utils.Application.Support;

public class EventsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Created by the caller, so every image load here is bound to whatever lifecycle that
     * RequestManager was made for.
     */
    private RequestManager glide;
    /**
     * Kept by reference: changes to the caller's list show only after the caller notifies the
     * adapter, and getItemCount reads its size directly.
     */
    private List<Event> items;

    public EventsAdapter(List<Event> items, RequestManager glide) {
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
        // Would stay null only for a view type other than the event type, which getItemViewType
        // never returns.
        RecyclerView.ViewHolder recyclerViewItem = null;
        LayoutInflater inflater;

        switch (viewType) {
            case Settings.SERVICES_ITEM_TYPE_EVENT:
                inflater = LayoutInflater.from(parent.getContext());
                // Inflating against parent with attachToRoot false keeps the card's layout
                // parameters from its XML root, while leaving attachment to the RecyclerView.
                View eventItem = inflater.inflate(R.layout.event_item, parent, false);
                recyclerViewItem = new EventItem(eventItem);
                break;
        }

        return recyclerViewItem;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof EventItem) {
            final Event event = items.get(position);
            int imageWidth = event.getImageWidth();
            int imageHeight = event.getImageHeight();
            // The height is derived from the event's own image width and height before loading
            // starts, so the image view already has its final size while the gray placeholder
            // shows.
            int calculatedHeight = Support.calculateImageHeightForServices(holder.itemView, imageWidth, imageHeight);
            // Width always fills the parent; only the height comes from the calculation.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, calculatedHeight);
            final EventItem eventItem = (EventItem) holder;
            eventItem.eventImage.setLayoutParams(params);

            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(new ColorDrawable(Color.GRAY));

            // asBitmap makes the listener receive a Bitmap. Both callbacks return false, so Glide
            // still puts the result or the placeholder into the image view itself.
            glide.asBitmap()
                    .load(event.getImage())
                    .apply(requestOptions)
                    .listener(new RequestListener<Bitmap>() {
                        // The progress bar is hidden on failure as well, so the spinner does not
                        // stay over a card whose image never arrives.
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            ((EventItem) holder).eventImageProgressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            ((EventItem) holder).eventImageProgressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(eventItem.eventImage);

            eventItem.txtEventTitle.setText(event.getTitle());
            // A TextView must be selected for a marquee ellipsize to scroll, if the layout uses
            // that mode.
            eventItem.txtEventTitle.setSelected(true);

            eventItem.eventItemMainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // event is final, so the listener captures this position's item. The listener
                    // is replaced on every bind, so a reused holder never opens the event it
                    // showed before.
                    MainActivity.mainActivity.loadFragment(EventDetailsFragment.newInstance(event.getId()), true, "EventDetailsFragment");
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        return Settings.SERVICES_ITEM_TYPE_EVENT;
    }

    /**
     * Looks up the four card views once per inflated layout, so binding does not repeat
     * findViewById.
     */
    class EventItem extends RecyclerView.ViewHolder {
        RelativeLayout eventItemMainLayout;
        ProgressBar eventImageProgressBar;
        ImageView eventImage;
        TextView txtEventTitle;

        EventItem(final View itemView) {
            super(itemView);

            eventItemMainLayout = itemView.findViewById(R.id.eventItemMainLayout);
            eventImageProgressBar = itemView.findViewById(R.id.eventImageProgressBar);
            eventImage = itemView.findViewById(R.id.eventImage);
            txtEventTitle = itemView.findViewById(R.id.txtEventTitle);
        }
    }
}
