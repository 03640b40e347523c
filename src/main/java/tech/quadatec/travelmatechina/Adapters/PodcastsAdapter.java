/*
 * Shows podcasts with title, image and length, plus an author line for social podcasts; tapping a
 * row or its play button opens the player. Each position has its own view type, and
 * onCreateViewHolder uses that type as the list index. Every holder is therefore built for one
 * podcast and binds it in its constructor, and onBindViewHolder does nothing. The player streams
 * the podcast unless the current user has downloaded it, which is checked again at tap time.
 */
package tech.quadatec.travelmatechina.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import tech.quadatec.travelmatechina.Activities.MainActivity;
import tech.quadatec.travelmatechina.Fragments.Player.PlayerFragment;
import tech.quadatec.travelmatechina.Models.Podcast;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.UserDownloadRepository;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;

public class PodcastsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Podcast> podcastsList;
    private Boolean likeAllowed = false;
    private RequestManager glide;

    public PodcastsAdapter(List<Podcast> podcastsList, Boolean likeAllowed, RequestManager glide){
        this.podcastsList = podcastsList;
        this.likeAllowed = likeAllowed;
        this.glide = glide;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no holder is ever requested.
        if (podcastsList != null){
            return podcastsList.size();
        } else {
            return 0;
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.podcast_item, parent, false);
        // View types equal positions, so viewType selects the podcast
        return new PodcastItem(v, this.podcastsList.get(viewType), viewType, this.likeAllowed, glide);
    }

    /**
     * Left empty because PodcastItem binds its podcast once in its constructor, and per-position
     * view types mean a holder never moves to another position.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Static, so it holds no reference to the adapter; everything it needs is passed to the
     * constructor.
     */
    private static class PodcastItem extends RecyclerView.ViewHolder implements View.OnClickListener{
        private TextView txtPodcastTitle;
        private ImageView podcastImage;
        private ImageView playButton;
        private TextView txtPodcastLength;
        private RelativeLayout mainLayout;
        private Podcast podcast;
        /**
         * Whether the current user has downloaded this podcast, first filled in at construction.
         */
        private Boolean exists;

        public PodcastItem(View itemView, Podcast podcast, int podcastNumber, Boolean likeAllowed, RequestManager glide) {
            super(itemView);

            this.podcast = podcast;

            // Declare all necessary elements
            this.txtPodcastTitle = itemView.findViewById(R.id.txtPodcastTitle);
            this.podcastImage = itemView.findViewById(R.id.podcastImage);
            this.playButton = itemView.findViewById(R.id.playButton);
            this.txtPodcastLength = itemView.findViewById(R.id.txtPodcastLength);

            this.mainLayout = itemView.findViewById(R.id.podcastItemMainLayout);


            LinearLayout bottomLayout = itemView.findViewById(R.id.bottomLayout);

            this.txtPodcastTitle.setText(podcast.getName());
            this.txtPodcastTitle.setSelected(true);



            try {
                RequestOptions glideOptions = new RequestOptions()
                        .centerCrop()
                        .override(800, 450)
                        .diskCacheStrategy(DiskCacheStrategy.ALL);

                // Try to download the image if not available
                glide.load(podcast.getImageUrl())
                        .apply(glideOptions)
                        .thumbnail(0.1f)
                        .into(this.podcastImage);
            } catch (Exception ignored) {

            }

            this.txtPodcastLength.setText(podcast.getPodcastLength());


            // Checked once when the holder is built, for the user id held by PreferencesManager.
            this.exists = new UserDownloadRepository().checkExistence(PreferencesManager.getInstance().getUser().getId(), podcast);

            // The holder is its own listener, and onClick tells the two views apart by id.
            this.playButton.setOnClickListener(this);
            this.mainLayout.setOnClickListener(this);

            // Only the value 1 marks a social podcast; any other value hides the author row.
            if (podcast.getIsSocial() == 1) {
                bottomLayout.setVisibility(View.VISIBLE);

                TextView txtAuthor = itemView.findViewById(R.id.txtAuthor);
                txtAuthor.setText("By " + podcast.getAuthor());
            } else {
                bottomLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // Both ids lead to the same action.
            switch (v.getId()){
                case R.id.playButton:
                case R.id.podcastItemMainLayout:
                    loadPlayerFragment();
                    break;
            }


        }

        private void loadPlayerFragment(){
            PlayerFragment playerFragment = new PlayerFragment();

            // Checked again here because a download can finish after the holder was built. A
            // downloaded podcast plays locally, and anything else streams.
            this.exists = new UserDownloadRepository().checkExistence(PreferencesManager.getInstance().getUser().getId(), podcast);
            if (this.exists){
                playerFragment.shouldStream = false;
            } else {
                playerFragment.shouldStream = true;
            }

            PreferencesManager.getInstance().setTotalDownloadableSize(0);

            // The podcast goes to the fragment through its public field before MainActivity loads
            // it tagged "PlayerFragment".
            playerFragment.podcast = podcast;
            MainActivity.mainActivity.loadFragment(playerFragment, true, "PlayerFragment");
        }
    }
    
    public interface OnItemClickListener {
        void onItemClick(Podcast item);
    }
}
