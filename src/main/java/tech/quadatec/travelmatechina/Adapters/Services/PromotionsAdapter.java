/*
 * Fills a RecyclerView with Promotion cards. On each bind the card image is sized from the
 * promotion's stored width and height via Support.calculateImageHeightForServices, then loaded as
 * a bitmap through the caller's Glide RequestManager, and the progress bar is hidden when the load
 * finishes or fails. An optional discount label is then shown or hidden, and the title is set.
 * Only one view type exists, Settings.SERVICES_ITEM_TYPE_PROMOTION. Tapping a card asks
 * MainActivity.mainActivity to load PromoDetailsFragment for that promotion's id under the tag
 * "PromotionDetailsFragment".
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
import tech.quadatec.travelmatechina.Fragments.Services.PromoDetailsFragment;
import tech.quadatec.travelmatechina.Models.Promotion;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Utils.Application.Settings;
import tech.quadatec.travelmatechina.Utils.Application.Support;

public class PromotionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Provided by the caller, so image requests are bound to the lifecycle that RequestManager
     * belongs to.
     */
    private RequestManager glide;
    /**
     * Kept by reference without copying; the adapter reads it only, and getItemCount returns its
     * size as it stands.
     */
    private List<Promotion> items;

    public PromotionsAdapter(List<Promotion> items, RequestManager glide) {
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
        // Would stay null only for a view type other than the promotion type, which
        // getItemViewType never yields.
        RecyclerView.ViewHolder recyclerViewItem = null;
        LayoutInflater inflater;

        switch (viewType) {
            case Settings.SERVICES_ITEM_TYPE_PROMOTION:
                inflater = LayoutInflater.from(parent.getContext());
                // Inflating into parent with attachToRoot false keeps the card root's layout
                // parameters and leaves adding the view to the RecyclerView.
                View promotionItem = inflater.inflate(R.layout.promotion_item, parent, false);
                recyclerViewItem = new PromotionItem(promotionItem);
                break;
        }

        return recyclerViewItem;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PromotionItem) {
            final Promotion promotion = items.get(position);
            int imageWidth = promotion.getImageWidth();
            int imageHeight = promotion.getImageHeight();
            // The image height comes from the promotion's own image width and height, so the view
            // is already sized while the gray placeholder is shown and the card does not change
            // height when the bitmap lands.
            int calculatedHeight = Support.calculateImageHeightForServices(holder.itemView, imageWidth, imageHeight);
            // Width always matches the parent; only the height is per item.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, calculatedHeight);
            final PromotionItem promotionItem = (PromotionItem) holder;
            promotionItem.promotionImage.setLayoutParams(params);

            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(new ColorDrawable(Color.GRAY));

            // The asBitmap request makes the listener see a Bitmap. Both callbacks return false,
            // so Glide still applies the bitmap or placeholder to the image view itself.
            glide.asBitmap()
                    .load(promotion.getImage())
                    .apply(requestOptions)
                    .listener(new RequestListener<Bitmap>() {
                        // Hiding the progress bar on failure as well keeps the spinner from
                        // staying on a card whose image never loads.
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            ((PromotionItem) holder).promotionImageProgressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            ((PromotionItem) holder).promotionImageProgressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(promotionItem.promotionImage);

            // The discount label is filled and made visible only when a discount text exists, and
            // hidden otherwise, since the holder may have shown another promotion.
            // getDiscount() must not return null here.
            if (!promotion.getDiscount().equals("")) {
                promotionItem.txtDiscount.setText(promotion.getDiscount());
                promotionItem.txtDiscount.setVisibility(View.VISIBLE);
            } else {
                promotionItem.txtDiscount.setVisibility(View.GONE);
            }

            // Set on every bind, so a reused holder never keeps the title of an earlier promotion.
            promotionItem.txtPromotionTitle.setText(promotion.getTitle());
            // A selected TextView is needed for a marquee ellipsize to scroll, if the layout uses
            // one.
            promotionItem.txtPromotionTitle.setSelected(true);

            promotionItem.promotionItemMainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The fragment tag here is "PromotionDetailsFragment", which differs from the
                    // PromoDetailsFragment class name; anything that later finds this fragment by
                    // tag must use this string.
                    MainActivity.mainActivity.loadFragment(PromoDetailsFragment.newInstance(promotion.getId()), true, "PromotionDetailsFragment");
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        return Settings.SERVICES_ITEM_TYPE_PROMOTION;
    }

    /**
     * Finds the five card views once per inflated layout. txtDiscount is the only view whose
     * visibility changes on each bind.
     */
    class PromotionItem extends RecyclerView.ViewHolder {
        RelativeLayout promotionItemMainLayout;
        ProgressBar promotionImageProgressBar;
        TextView txtDiscount;
        ImageView promotionImage;
        TextView txtPromotionTitle;

        PromotionItem(final View itemView) {
            super(itemView);

            promotionItemMainLayout = itemView.findViewById(R.id.promotionItemMainLayout);
            promotionImageProgressBar = itemView.findViewById(R.id.promotionImageProgressBar);
            txtDiscount = itemView.findViewById(R.id.txtDiscount);
            promotionImage = itemView.findViewById(R.id.promotionImage);
            txtPromotionTitle = itemView.findViewById(R.id.txtPromotionTitle);
        }
    }
}
