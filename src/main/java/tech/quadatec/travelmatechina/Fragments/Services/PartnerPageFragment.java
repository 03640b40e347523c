/*
 * Lists the current shop's business partners in a vertical RecyclerView. onCreateView picks the
 * shop id from the login state and shows a demo hint instead of data when that id is 1. Otherwise
 * it loads the shop's partners and shows either the filled list or the empty-state text. The
 * repository call completes before the view is returned, so the progress bar is hidden at the end
 * on all paths.
 */
package tech.quadatec.travelmatechina.Fragments.Services;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import tech.quadatec.travelmatechina.Adapters.Services.PartnersAdapter;
import tech.quadatec.travelmatechina.Models.Partner;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.PartnerRepository;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;

/**
 * The Class PartnerPageFragment, extends fragment class.
 * The Fragment responsible for displaying all business partners belonging to a single client.
 */
public class PartnerPageFragment extends Fragment {

    public static PartnerPageFragment newInstance() {
        return new PartnerPageFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // inflate
        View view = inflater.inflate(R.layout.fragment_partner_page, container, false);

        // get views
        ProgressBar progressBar = view.findViewById(R.id.partnersPageFragmentProgressBar);
        TextView txtEmptyPartners = view.findViewById(R.id.txtEmptyPartners);
        RecyclerView partnersPageRecyclerView = view.findViewById(R.id.partnersPageRecyclerView);

        // get shop_id
        int shop_id;
        // Signed-out users get shop id 1, the id that triggers the demo hint below, so they never
        // query the repository.
        if (PreferencesManager.getInstance().isLoggedIn()) {
            shop_id = PreferencesManager.getInstance().getCurrentShopId();
        } else {
            shop_id = 1;
        }

        // on service disabled
        if (shop_id == 1) {
            // The hint overwrites the layout's empty-state text for any shop id of 1, signed in or
            // not; the list's own visibility is left as the layout defines it.
            txtEmptyPartners.setText(getString(R.string.demo_customer_services_hint));
            txtEmptyPartners.setVisibility(View.VISIBLE);

        } else {

            // get partners
            PartnerRepository partnerRepository = new PartnerRepository();
            List<Partner> topPartners = partnerRepository.getPartners(shop_id);
            if (topPartners != null && topPartners.size() != 0) {

                // initialize recycler view
                partnersPageRecyclerView.setHasFixedSize(true);
                // Disabling nested scrolling lets an enclosing scrolling parent handle the scroll;
                // setHasFixedSize above tells RecyclerView that data changes never resize it.
                partnersPageRecyclerView.setNestedScrollingEnabled(false);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                partnersPageRecyclerView.setLayoutManager(layoutManager);
                // Glide.with(this) binds the adapter's image loading to this fragment's lifecycle.
                PartnersAdapter partnersAdapter = new PartnersAdapter(topPartners, Glide.with(this));
                // With no adapter attached before this point, swapAdapter behaves like setAdapter.
                partnersPageRecyclerView.swapAdapter(partnersAdapter, false);
                partnersAdapter.notifyDataSetChanged();

                // show recycler view
                partnersPageRecyclerView.setVisibility(View.VISIBLE);

            } else {
                // A null or empty list shows the empty-state text as written in the layout,
                // because setText is only called in the demo branch.
                txtEmptyPartners.setVisibility(View.VISIBLE);
                partnersPageRecyclerView.setVisibility(View.GONE);
            }
        }

        progressBar.setVisibility(View.GONE);

        return view;
    }






}
