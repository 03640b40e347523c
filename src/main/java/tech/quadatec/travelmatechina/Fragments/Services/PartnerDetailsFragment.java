/*
 * Builds the details screen for one business partner from the id given to newInstance. onCreate
 * reads the id back from the arguments. onCreateView looks the partner up, loads its media into a
 * looping gallery sized from the first image, and fills the title and HTML description. The
 * progress bar, gallery and page indicator are shown or hidden together, depending on whether any
 * media exists.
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
import tech.quadatec.travelmatechina.Models.Media;
import tech.quadatec.travelmatechina.Models.Partner;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.MediaRepository;
import tech.quadatec.travelmatechina.Repositories.PartnerRepository;
import tech.quadatec.travelmatechina.Utils.Application.Support;

/**
 * The Class PartnerDetailsFragment, extends fragment class.
 * The Fragment responsible for displaying partner information
 */
public class PartnerDetailsFragment extends Fragment {

    /**
     * Filled in onCreate from the arguments and used in onCreateView, so creating the fragment
     * through newInstance is what gives it a valid id.
     */
    private int partnerId;
    /**
     * Stored as a field so the anonymous page-change listener can update it on every swipe after
     * onCreateView has finished.
     */
    private PageIndicatorView pageIndicator;

    /**
     * static function which ensures we can supply the partner id to the fragment
     *
     * @param partnerId - partner id
     * @return a new instance of PartnerDetails Fragment
     */
    public static PartnerDetailsFragment newInstance(int partnerId) {
        PartnerDetailsFragment fragment = new PartnerDetailsFragment();
        // The id travels in the arguments, which the framework keeps when it recreates the fragment.
        Bundle arguments = new Bundle();
        arguments.putInt("partnerId", partnerId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key "partnerId" has to match the one newInstance puts into the bundle.
        partnerId = getArguments().getInt("partnerId");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // inflate
        View view = inflater.inflate(R.layout.fragment_partner_details, container, false);

        // get views
        ProgressBar progressBar = view.findViewById(R.id.partnerImageProgressBar);
        LoopingViewPager partnerImagesViewPager = view.findViewById(R.id.partnerImagesViewPager);
        pageIndicator = view.findViewById(R.id.pageIndicator);
        TextView txtPartnerTitle = view.findViewById(R.id.txtPartnerTitle);
        TextView txtPartnerDescription = view.findViewById(R.id.txtPartnerDescription);

        PartnerRepository partnerRepository = new PartnerRepository();
        // The partner found here provides the id for the media query and the link, title and
        // description displayed below.
        Partner partnerObject = partnerRepository.findPartnerById(this.partnerId);

        // RECTIFY IMAGE GALLERY SIZE
        MediaRepository mediaRepository = new MediaRepository();
        // Media is fetched by the model type name "Partner" plus the partner's id.
        ArrayList<Media> mediaArray = (ArrayList) mediaRepository.getMediaForModel(
                "Partner", partnerObject.getId());
        // When the result is null or empty, the else branch hides the gallery entirely.
        if (mediaArray != null && mediaArray.size() > 0) {

            // get image dimensions of the first media item
            int aspectRatio_width = mediaArray.get(0).getImageWidth();
            int aspectRatio_height = mediaArray.get(0).getImageHeight();;

            // The height is derived only from the first image's width and height, so every later
            // image shares that height; the width stays MATCH_PARENT.
            int galleryHeight = Support.calculateLoopingViewPagerHeightForServicesMediaGallery(
                    this.getContext(), aspectRatio_width, aspectRatio_height);
            RelativeLayout.LayoutParams lp =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, galleryHeight);
            partnerImagesViewPager.setLayoutParams(lp);

            // load images into viewPager
            SimpleMediaPageAdapter mediaPageAdapter = new
                    SimpleMediaPageAdapter(MainActivity.mainActivity, mediaArray, true, partnerObject.getLink());
            mediaPageAdapter.notifyDataSetChanged();
            // The partner's link is handed to the adapter along with the media list.
            partnerImagesViewPager.setAdapter(mediaPageAdapter);

            // set on page change listener
            pageIndicator.setCount(partnerImagesViewPager.getIndicatorCount());
            // setCount runs after setAdapter so the count matches the media list; swipe progress
            // is then forwarded to the indicator so its dot follows the drag.
            partnerImagesViewPager.setIndicatorPageChangeListener(new LoopingViewPager.IndicatorPageChangeListener() {
                @Override
                public void onIndicatorProgress(int selectingPosition, float progress) {
                    // update page indicator progress with current page progress
                    pageIndicator.setProgress(selectingPosition, progress);
                }

                // A settled page needs no handling here, because the progress callback already
                // moves the indicator.
                @Override
                public void onIndicatorPageChange(int newIndicatorPosition) {

                }});

            progressBar.setVisibility(View.GONE);
            partnerImagesViewPager.setVisibility(View.VISIBLE);
            pageIndicator.setVisibility(View.VISIBLE);

        } else {
            // GONE rather than INVISIBLE, so the empty gallery area takes no space and the text
            // moves up.
            progressBar.setVisibility(View.GONE);
            partnerImagesViewPager.setVisibility(View.GONE);
            pageIndicator.setVisibility(View.GONE);
        }

        // set text views
        txtPartnerTitle.setText(partnerObject.getTitle());
        // Support.fromHtml turns any HTML markup in the description into formatted text.
        txtPartnerDescription.setText(Support.fromHtml(partnerObject.getDescription()));


        return view;
    }

}
