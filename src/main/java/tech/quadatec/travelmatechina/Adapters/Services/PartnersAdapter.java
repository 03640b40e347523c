/*
 * Fills a RecyclerView with Partner cards. On each bind the card image is sized from the partner's
 * stored width and height via Support.calculateImageHeightForServices, then loaded as a bitmap
 * through the caller's Glide RequestManager. The card's progress bar is hidden once that load ends
 * either way. The title is set after passing it through Support.fromHtml. Only one view type
 * exists, Settings.SERVICES_ITEM_TYPE_PARTNER, so creation and binding always agree. Tapping a
 * card asks MainActivity.mainActivity to load PartnerDetailsFragment for that partner's id with
 * the tag "PartnerDetailsFragment".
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
import tech.quadatec.travelmatechina.Fragments.Services.PartnerDetailsFragment;
import tech.quadatec.travelmatechina.Models.Partner;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Utils.Application.Settings;
import tech.quadatec.travelmatechina.Utils.Application.Support;

public class PartnersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Supplied by the caller, so each image load is bound to whatever lifecycle that
     * RequestManager was created for.
     */
    private RequestManager glide;
    /**
     * Held by reference; the adapter never copies or edits it, and getItemCount reports its
     * current size.
     */
    private List<Partner> items;

    public PartnersAdapter(List<Partner> items, RequestManager glide) {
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
        // Would stay null only for a view type other than the partner type, and getItemViewType
        // returns nothing else.
        RecyclerView.ViewHolder recyclerViewItem = null;
        LayoutInflater inflater;

        switch (viewType) {
            case Settings.SERVICES_ITEM_TYPE_PARTNER:
                inflater = LayoutInflater.from(parent.getContext());
                // attachToRoot is false because the RecyclerView attaches item views itself;
                // passing parent still applies the layout root's own size settings.
                View partnerItem = inflater.inflate(R.layout.partner_item, parent, false);
                recyclerViewItem = new PartnerItem(partnerItem);
                break;
        }

        return recyclerViewItem;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PartnerItem) {
            final Partner partner = items.get(position);
            int imageWidth = partner.getImageWidth();
            int imageHeight = partner.getImageHeight();
            // Computes the image height from the partner's image width and height, so the image
            // view takes its final size before the bitmap arrives and the gray placeholder fills
            // that space.
            int calculatedHeight = Support.calculateImageHeightForServices(holder.itemView, imageWidth, imageHeight);
            // Only the height varies per item; the width always matches the parent.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, calculatedHeight);
            final PartnerItem partnerItem = (PartnerItem) holder;
            partnerItem.partnerImage.setLayoutParams(params);

            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(new ColorDrawable(Color.GRAY));

            // Loads as a Bitmap, so the listener is typed on Bitmap. Returning false from both
            // callbacks leaves Glide to set the bitmap or the placeholder on the image view as
            // usual.
            glide.asBitmap()
                    .load(partner.getImage())
                    .apply(requestOptions)
                    .listener(new RequestListener<Bitmap>() {
                        // On failure the progress bar is hidden too, so a missing image does not
                        // leave a spinner running on the card.
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            ((PartnerItem) holder).partnerImageProgressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            ((PartnerItem) holder).partnerImageProgressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(partnerItem.partnerImage);

            // Unlike the other card titles, this one goes through Support.fromHtml, so the partner
            // title text is treated as HTML markup rather than plain text.
            partnerItem.txtPartnerTitle.setText(Support.fromHtml(partner.getTitle()));
            // Selecting the TextView lets it run a marquee if its layout uses that ellipsize mode.
            partnerItem.txtPartnerTitle.setSelected(true);

            partnerItem.partnerItemMainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // partner is final and captured per bind, so a recycled holder opens the
                    // partner at its current position, not the one it showed before.
                    MainActivity.mainActivity.loadFragment(PartnerDetailsFragment.newInstance(partner.getId()), true, "PartnerDetailsFragment");
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        return Settings.SERVICES_ITEM_TYPE_PARTNER;
    }

    /**
     * Caches the card's four views at creation. The fields are private, but Java lets the
     * enclosing adapter read them.
     */
    class PartnerItem extends RecyclerView.ViewHolder {
        private RelativeLayout partnerItemMainLayout;
        private ProgressBar partnerImageProgressBar;
        private ImageView partnerImage;
        private TextView txtPartnerTitle;

        PartnerItem(final View itemView) {
            super(itemView);

            partnerItemMainLayout = itemView.findViewById(R.id.partnerItemMainLayout);
            partnerImageProgressBar = itemView.findViewById(R.id.partnerImageProgressBar);
            partnerImage = itemView.findViewById(R.id.partnerImage);
            txtPartnerTitle = itemView.findViewById(R.id.txtPartnerTitle);
        }
    }
}
