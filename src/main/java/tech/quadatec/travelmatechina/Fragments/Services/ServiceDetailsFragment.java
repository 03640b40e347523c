/*
 * Shows the details of one service: onCreate reads its id from the arguments that newInstance
 * stores, and onCreateView loads the service and its images from the repositories before filling
 * the layout. The looping image pager is sized from the first image and linked to a page
 * indicator. The pager and indicator are hidden when the service has no images. Title and HTML
 * description are always filled in, and the call button is shown only when a telephone number is
 * present.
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
import tech.quadatec.travelmatechina.Models.Service;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.MediaRepository;
import tech.quadatec.travelmatechina.Repositories.ServiceRepository;
import tech.quadatec.travelmatechina.Utils.Application.Support;

/**
 * A simple {@link Fragment} subclass.
 */
public class ServiceDetailsFragment extends Fragment {

    private int serviceId;
    /**
     * Kept as a field because the anonymous page-change listener updates it while the user swipes.
     */
    private PageIndicatorView pageIndicator;

    /**
     * The only way to pass the id in; onCreate calls getArguments().getInt without a null check,
     * so a fragment built another way fails there.
     */
    public static ServiceDetailsFragment newInstance(int serviceId) {
        ServiceDetailsFragment fragment = new ServiceDetailsFragment();
        // The id travels in the arguments, which the framework keeps when it recreates the fragment.
        Bundle arguments = new Bundle();
        arguments.putInt("serviceId", serviceId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getInt returns 0 when the key is absent, so "serviceId" must match the key used
        // in newInstance.
        serviceId = getArguments().getInt("serviceId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_service_details, container, false);

        ProgressBar serviceImageProgressBar = view.findViewById(R.id.serviceImageProgressBar);
        LoopingViewPager viewPager = view.findViewById(R.id.serviceImagesViewPager);

        pageIndicator = view.findViewById(R.id.pageIndicator);

        TextView txtServiceTitle = view.findViewById(R.id.txtServiceTitle);
        TextView txtServiceDescription = view.findViewById(R.id.txtServiceDescription);
        final HorizontalOvalButton callButton = view.findViewById(R.id.callButton);

        ServiceRepository serviceRepository = new ServiceRepository();
        // The service's fields are read below with no null check, so the id must resolve to a
        // stored service.
        final Service service = serviceRepository.findServiceById(serviceId);

        MediaRepository mediaRepository = new MediaRepository();
        // Media is looked up by the model type "Service" plus the service's id; the cast needs the
        // repository to return an ArrayList or null.
        ArrayList<Media> images = (ArrayList<Media>) mediaRepository.getMediaForModel("Service", service.getId());
        if (images != null && images.size() > 0) {
            Media firstMedia = images.get(0);
            // Only the first image's dimensions decide the pager height, so every page shares the
            // height computed for that image.
            int originalWidth = firstMedia.getImageWidth();
            int originalHeight = firstMedia.getImageHeight();
            int finalHeight = Support.calculateLoopingViewPagerHeightForServicesMediaGallery(getContext(), originalWidth, originalHeight);
            // RelativeLayout.LayoutParams assumes the pager sits directly in a RelativeLayout; the
            // width always fills the parent.
            viewPager.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, finalHeight));

            SimpleMediaPageAdapter mSimpleMediaPageAdapter = new SimpleMediaPageAdapter(MainActivity.mainActivity, images, true, service.getLink());
            mSimpleMediaPageAdapter.notifyDataSetChanged();

            viewPager.setAdapter(mSimpleMediaPageAdapter);

            // Read after setAdapter, because the indicator count comes from the adapter the pager
            // now holds.
            pageIndicator.setCount(viewPager.getIndicatorCount());
            viewPager.setIndicatorPageChangeListener(new LoopingViewPager.IndicatorPageChangeListener() {
                @Override
                public void onIndicatorProgress(int selectingPosition, float progress) {
                    // Forwards the swipe progress, so the indicator dot moves with the finger
                    // instead of jumping when a page is reached.
                    pageIndicator.setProgress(selectingPosition, progress);
                }

                @Override
                public void onIndicatorPageChange(int newIndicatorPosition) {
                }
            });

            // The progress bar is hidden in both branches, since loading here is synchronous and
            // finished by this point.
            serviceImageProgressBar.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            pageIndicator.setVisibility(View.VISIBLE);
        }
        else {
            serviceImageProgressBar.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
            pageIndicator.setVisibility(View.GONE);
        }

        txtServiceTitle.setText(service.getTitle());
        // The description is stored as HTML and converted to styled text through Support.fromHtml.
        txtServiceDescription.setText(Support.fromHtml(service.getDescription()));

        // Null and empty numbers both leave the button in the layout's default visibility; only
        // this branch makes it visible.
        if (service.getTelephone() != null && !service.getTelephone().equals("")) {
            callButton.setVisibility(View.VISIBLE);

            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Support.openDialer(service.getTelephone());
                }
            });
        }

        return view;
    }

}
