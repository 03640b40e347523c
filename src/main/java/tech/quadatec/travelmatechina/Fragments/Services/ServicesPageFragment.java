/*
 * Lists the current shop's services in a vertical RecyclerView. The shop id is 1 unless a user is
 * logged in. Shop 1 never queries the repository; it shows a demo hint in the empty-text view
 * instead. Other shops show the list when it has entries, or the empty-text view otherwise. The
 * progress bar is hidden in every case, because the lookup runs synchronously before the view is
 * returned.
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

import tech.quadatec.travelmatechina.Adapters.Services.ServicesAdapter;
import tech.quadatec.travelmatechina.Models.Service;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.ServiceRepository;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;

/**
 * A simple {@link Fragment} subclass.
 */
public class ServicesPageFragment extends Fragment {

    public static ServicesPageFragment newInstance() {
        return new ServicesPageFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_services_page, container, false);

        ProgressBar servicesPageFragmentProgressBar = view.findViewById(R.id.servicesPageFragmentProgressBar);
        TextView txtEmptyServices = view.findViewById(R.id.txtEmptyServices);
        RecyclerView servicesPageRecyclerView = view.findViewById(R.id.servicesPageRecyclerView);

        int currentShopId = 1;
        if (PreferencesManager.getInstance().isLoggedIn()) {
            currentShopId = PreferencesManager.getInstance().getCurrentShopId();
        }

        // Shop 1 is also what a logged-out user gets, so logged-out users always see the demo
        // hint.
        if (currentShopId == 1) {
            txtEmptyServices.setText(getString(R.string.demo_customer_services_hint));
            txtEmptyServices.setVisibility(View.VISIBLE);
        }
        else {
            ServiceRepository serviceRepository = new ServiceRepository();
            List<Service> services = serviceRepository.getServices(currentShopId);

            // Null and empty results are treated alike and go to the empty-text branch.
            if (services != null && services.size() != 0) {
                // The fixed-size flag lets the RecyclerView skip re-measuring itself when item
                // contents change.
                servicesPageRecyclerView.setHasFixedSize(true);
                // With nested scrolling off, the list does not pass its scroll events on to a
                // scrolling parent.
                servicesPageRecyclerView.setNestedScrollingEnabled(false);

                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
                servicesPageRecyclerView.setLayoutManager(linearLayoutManager);

                // Glide.with(this) ties the image requests the adapter makes to this fragment's
                // lifecycle.
                ServicesAdapter servicesAdapter = new ServicesAdapter(services, Glide.with(this));
                // Passing false keeps the old views in the recycle pool, since no adapter was set
                // before this call.
                servicesPageRecyclerView.swapAdapter(servicesAdapter, false);
                servicesAdapter.notifyDataSetChanged();

                servicesPageRecyclerView.setVisibility(View.VISIBLE);
            }
            else {
                txtEmptyServices.setVisibility(View.VISIBLE);
                servicesPageRecyclerView.setVisibility(View.GONE);
            }
        }

        servicesPageFragmentProgressBar.setVisibility(View.GONE);

        return view;
    }

}
