/*
 * Builds the details screen for one event from the id given to newInstance. onCreate reads that id
 * back from the fragment's arguments. onCreateView then looks the event up, fetches its media, and
 * sizes and fills the looping image gallery. Last, it sets the title and the HTML description. The
 * progress bar, gallery and page indicator are switched together, depending on whether the event
 * has any media.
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
import tech.quadatec.travelmatechina.Models.Event;
import tech.quadatec.travelmatechina.Models.Media;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.EventRepository;
import tech.quadatec.travelmatechina.Repositories.MediaRepository;
import tech.quadatec.travelmatechina.Utils.Application.Support;

/**
 * The Class EventDetailsFragment, extends fragment class
 * The fragment responsible for displaying event information
 */
public class EventDetailsFragment extends Fragment {

    /**
     * Set in onCreate from the arguments and read in onCreateView, so the fragment has to be
     * created through newInstance for this to hold the right id.
     */
    private int eventId;
    /**
     * Kept as a field rather than a local so the anonymous page-change listener can still reach it
     * while the user swipes, after onCreateView has returned.
     */
    private PageIndicatorView pageIndicator;

    /**
     * static function which ensures we can supply the event id to the fragment
     *
     * @param eventId - event id
     * @return a new instance of EventDetails Fragment
     */
    public static EventDetailsFragment newInstance(int eventId) {
        EventDetailsFragment fragment = new EventDetailsFragment();
        // The id travels in the arguments, which the framework keeps when it recreates the fragment.
        Bundle arguments = new Bundle();
        arguments.putInt("eventId", eventId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key "eventId" must match the one written in newInstance.
        eventId = getArguments().getInt("eventId");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // inflate
        View view = inflater.inflate(R.layout.fragment_event_details, container, false);

        // get views
        ProgressBar progressBar = view.findViewById(R.id.eventImageProgressBar);
        LoopingViewPager eventImagesViewPager = view.findViewById(R.id.eventImagesViewPager);
        pageIndicator = view.findViewById(R.id.pageIndicator);
        TextView txtEventTitle = view.findViewById(R.id.txtEventTitle);
        TextView txtEventDescription = view.findViewById(R.id.txtEventDescription);

        EventRepository eventRepository = new EventRepository();
        // The looked-up event supplies the id for the media query below and the link, title and
        // description shown on screen.
        Event eventObject = eventRepository.findEventById(this.eventId);

        // RECTIFY IMAGE GALLERY SIZE
        MediaRepository mediaRepository = new MediaRepository();
        // Media is queried by the model type name "Event" together with the event's id.
        ArrayList<Media> mediaArray = (ArrayList) mediaRepository.getMediaForModel(
                "Event", eventObject.getId());
        // A null or empty result takes the else branch, which hides the whole gallery.
        if (mediaArray != null && mediaArray.size() > 0) {

            // get image dimensions of the first media item
            int aspectRatio_width = mediaArray.get(0).getImageWidth();
            int aspectRatio_height = mediaArray.get(0).getImageHeight();;

            // Only the first image's width and height decide the gallery height, so later images
            // with other proportions are shown at that same height; the width still fills the
            // parent through MATCH_PARENT.
            int galleryHeight = Support.calculateLoopingViewPagerHeightForServicesMediaGallery(
                    this.getContext(), aspectRatio_width, aspectRatio_height);
            RelativeLayout.LayoutParams lp =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, galleryHeight);
            eventImagesViewPager.setLayoutParams(lp);

            // load images into viewPager
            SimpleMediaPageAdapter mediaPageAdapter = new
                    SimpleMediaPageAdapter(MainActivity.mainActivity, mediaArray, true, eventObject.getLink());
            mediaPageAdapter.notifyDataSetChanged();
            // The adapter gets the event's link along with the media list.
            eventImagesViewPager.setAdapter(mediaPageAdapter);

            // set on page change listener
            pageIndicator.setCount(eventImagesViewPager.getIndicatorCount());
            // The indicator count is read after setAdapter so it reflects the media list; the
            // listener then forwards swipe progress so the indicator's dot moves with the drag.
            eventImagesViewPager.setIndicatorPageChangeListener(new LoopingViewPager.IndicatorPageChangeListener() {
                @Override
                public void onIndicatorProgress(int selectingPosition, float progress) {
                    // update page indicator progress with current page progress
                    pageIndicator.setProgress(selectingPosition, progress);
                }

                // Nothing happens when a page settles, because the progress callback above already
                // keeps the indicator in step.
                @Override
                public void onIndicatorPageChange(int newIndicatorPosition) {

                }});

            progressBar.setVisibility(View.GONE);
            eventImagesViewPager.setVisibility(View.VISIBLE);
            pageIndicator.setVisibility(View.VISIBLE);

        } else {
            // Without media, all three views are set to GONE rather than INVISIBLE, so they take
            // no space and the text fields sit where the gallery would have been.
            progressBar.setVisibility(View.GONE);
            eventImagesViewPager.setVisibility(View.GONE);
            pageIndicator.setVisibility(View.GONE);
        }

        // set text views
        txtEventTitle.setText(eventObject.getTitle());
        // The description goes through Support.fromHtml so that any HTML markup in it shows as
        // formatted text.
        txtEventDescription.setText(Support.fromHtml(eventObject.getDescription()));


        return view;
    }

}
