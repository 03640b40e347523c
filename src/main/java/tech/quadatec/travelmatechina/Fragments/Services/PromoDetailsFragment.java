/*
 * Builds the details screen for one promotion from the id given to newInstance. onCreate reads the
 * id back from the arguments. onCreateView looks the promotion up, loads its media into a looping
 * gallery sized from the first image, and sets the title and HTML description. It also shows a
 * call button that opens the dialer when the promotion has a telephone number. The gallery, its
 * indicator and the progress bar change visibility together, depending on whether any media
 * exists.
 */
package tech.quadatec.travelmatechina.Fragments.Services;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.asksira.loopingviewpager.LoopingViewPager;
import com.rd.PageIndicatorView;

import java.util.ArrayList;

import tech.quadatec.travelmatechina.Activities.MainActivity;
import tech.quadatec.travelmatechina.Adapters.Media.SimpleMediaPageAdapter;
import tech.quadatec.travelmatechina.Libraries.HorizontalOvalButton.HorizontalOvalButton;
import tech.quadatec.travelmatechina.Models.Media;
import tech.quadatec.travelmatechina.Models.Promotion;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.MediaRepository;
import tech.quadatec.travelmatechina.Repositories.PromotionRepository;
import tech.quadatec.travelmatechina.Utils.Application.Support;

/**
 * The Class PromoDetailsFragment, extends fragment class.
 * The fragment responsible for displaying promotion information
 */
public class PromoDetailsFragment extends Fragment {

    /**
     * Taken from the arguments in onCreate and read in onCreateView, so the fragment needs to be
     * built with newInstance to carry a real id.
     */
    private int promotionId;
    /**
     * A field rather than a local so the anonymous page-change listener can keep updating it
     * during swipes, after onCreateView returns.
     */
    private PageIndicatorView pageIndicator;

    /**
     * static function which ensures we can supply the promotion id to the fragment
     *
     * @param promotionId - promotion id
     * @return a new instance of PromoDetailsFragment
     */
    public static PromoDetailsFragment newInstance(int promotionId) {
        PromoDetailsFragment fragment = new PromoDetailsFragment();
        // The id travels in the arguments, which the framework keeps when it recreates the fragment.
        Bundle arguments = new Bundle();
        arguments.putInt("promotionId", promotionId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key "promotionId" must be the same one newInstance writes.
        promotionId = getArguments().getInt("promotionId");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // inflate
        View view = inflater.inflate(R.layout.fragment_promo_details, container, false);

        // get views
        ProgressBar progressBar = view.findViewById(R.id.promotionImageProgressBar);
        LoopingViewPager promotionImagesViewPager = view.findViewById(R.id.promotionImagesViewPager);
        pageIndicator = view.findViewById(R.id.pageIndicator);
        TextView txtPromotionTitle = view.findViewById(R.id.txtPromotionTitle);
        TextView txtPromotionDescription = view.findViewById(R.id.txtPromotionDescription);
        HorizontalOvalButton callButton = view.findViewById(R.id.callButton);

        PromotionRepository promotionRepository = new PromotionRepository();
        // Declared final because the anonymous click listener below captures it; it also supplies
        // the id for the media query, the link, the title, the description and the telephone
        // number.
        final Promotion promotionObject = promotionRepository.findPromotionById(this.promotionId);

        // RECTIFY IMAGE GALLERY SIZE
        MediaRepository mediaRepository = new MediaRepository();
        // Media is requested by the model type name "Promotion" and the promotion's id.
        ArrayList<Media> mediaArray = (ArrayList) mediaRepository.getMediaForModel(
                "Promotion", promotionObject.getId());
        // A null or empty result falls to the else branch, which hides the gallery.
        if (mediaArray != null && mediaArray.size() > 0) {

            // get image dimensions of the first media item
            int aspectRatio_width = mediaArray.get(0).getImageWidth();
            int aspectRatio_height = mediaArray.get(0).getImageHeight();;

            // Only the first image's width and height set the gallery height, so images with other
            // proportions are shown at that same height; the width fills the parent via
            // MATCH_PARENT.
            int galleryHeight = Support.calculateLoopingViewPagerHeightForServicesMediaGallery(
                    this.getContext(), aspectRatio_width, aspectRatio_height);
            RelativeLayout.LayoutParams lp =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, galleryHeight);
            promotionImagesViewPager.setLayoutParams(lp);

            // load images into viewPager
            SimpleMediaPageAdapter mediaPageAdapter = new
                    SimpleMediaPageAdapter(MainActivity.mainActivity, mediaArray, true, promotionObject.getLink());
            mediaPageAdapter.notifyDataSetChanged();
            // The promotion's link is passed to the adapter together with the media list.
            promotionImagesViewPager.setAdapter(mediaPageAdapter);

            // set on page change listener
            pageIndicator.setCount(promotionImagesViewPager.getIndicatorCount());
            // The count is taken after setAdapter so it matches the media list; swipe progress is
            // then forwarded so the indicator's dot tracks the drag.
            promotionImagesViewPager.setIndicatorPageChangeListener(new LoopingViewPager.IndicatorPageChangeListener() {
                @Override
                public void onIndicatorProgress(int selectingPosition, float progress) {
                    // update page indicator progress with current page progress
                    pageIndicator.setProgress(selectingPosition, progress);
                }

                // Settled page changes need no work, since the progress callback above already
                // keeps the indicator current.
                @Override
                public void onIndicatorPageChange(int newIndicatorPosition) {

                }});

            progressBar.setVisibility(View.GONE);
            promotionImagesViewPager.setVisibility(View.VISIBLE);
            pageIndicator.setVisibility(View.VISIBLE);

        } else {
            // GONE rather than INVISIBLE removes the gallery area from the layout, so the text
            // takes its place.
            progressBar.setVisibility(View.GONE);
            promotionImagesViewPager.setVisibility(View.GONE);
            pageIndicator.setVisibility(View.GONE);
        }

        // set text views
        txtPromotionTitle.setText(promotionObject.getTitle());
        // The description passes through Support.fromHtml so any HTML markup in it is rendered as
        // formatted text.
        txtPromotionDescription.setText(Support.fromHtml(promotionObject.getDescription()));


        // display call button only if a telephone number is available
        if (promotionObject.getTelephone() != null && !promotionObject.getTelephone().equals("")) {
            // For a null or empty number, the button keeps whatever visibility the layout gives it
            // and gets no click listener.
            callButton.setVisibility(View.VISIBLE);
            callButton.setOnClickListener(new View.OnClickListener() {
                // The number is read again at click time from the same captured promotion object.
                @Override
                public void onClick(View v) {
                    // open dialer
                    Support.openDialer(promotionObject.getTelephone());
                }
            });
        }

        return view;
    }

}
