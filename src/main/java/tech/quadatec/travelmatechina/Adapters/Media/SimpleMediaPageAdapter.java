/*
 * Shows Media images as pages of a looping pager. Each page loads its file URL through Glide with
 * a gray placeholder and a cross-fade, and shows a plain gray drawable when the item is null or
 * its URL is empty. All pages share one click target: tapping any page opens externalUrl in the
 * browser through Support, unless that string is empty.
 */
package tech.quadatec.travelmatechina.Adapters.Media;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.asksira.loopingviewpager.LoopingPagerAdapter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import tech.quadatec.travelmatechina.Models.Media;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.Support;

public class SimpleMediaPageAdapter extends LoopingPagerAdapter<Media> {
    /**
     * One link for the whole pager, not one per page. An empty string makes page taps do nothing.
     * It must not be null, since onClick calls equals on it.
     */
    private String externalUrl = "";

    public SimpleMediaPageAdapter(Context context, ArrayList<Media> itemList, boolean isInfinite, String externalUrl) {
        // isInfinite is handed to the looping base adapter; the context and itemList read below
        // are fields of that base adapter, not of this class.
        super(context, itemList, isInfinite);
        this.externalUrl = externalUrl;
    }

    @Override
    protected View inflateView(int viewType, int position) {
        return LayoutInflater.from(context).inflate(R.layout.media_item, null);
    }

    @Override
    protected void bindView(View convertView, int position, int viewType) {
        ImageView mediaImage = convertView.findViewById(R.id.mediaImage);
        RelativeLayout mediaItemLayout = convertView.findViewById(R.id.mediaItemLayout);
        Media media = itemList.get(position);

        if (media != null) {
            // getFileUrl() must not return null here. An empty URL takes the gray fallback instead
            // of a network load.
            if (!media.getFileUrl().equals("")) {
                RequestOptions requestOptions = new RequestOptions()
                        .placeholder(new ColorDrawable(Color.GRAY));

                // The application context binds the load to the app's lifetime rather than to a
                // screen, so it is not paused or cleared along with an activity.
                Glide.with(MainApplication.getContext())
                        .load(media.getFileUrl())
                        .apply(requestOptions)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(mediaImage);
            } else {
                // Loading a gray drawable, rather than skipping the load, replaces any image that
                // a reused page view still shows from an earlier item.
                Glide.with(MainApplication.getContext())
                        .load(new ColorDrawable(Color.GRAY))
                        .into(mediaImage);
            }
        } else {
            Glide.with(MainApplication.getContext())
                    .load(new ColorDrawable(Color.GRAY))
                    .into(mediaImage);
        }

        mediaItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!externalUrl.equals("")) {
                    Support.launchBrowserActivity(externalUrl);
                }
            }
        });
    }
}
