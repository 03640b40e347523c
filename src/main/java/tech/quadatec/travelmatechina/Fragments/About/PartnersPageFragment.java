/*
 * Lists the current shop's partners in a vertical RecyclerView, or shows a text hint instead.
 * Logged-out users map to shop id 1, which gets the demo services hint without querying
 * PartnerRepository. Other ids load partners synchronously and show the empty text for a null or
 * empty list. The progress bar is hidden at the end of every path, because all loading finishes
 * before onCreateView returns.
 */
package tech.quadatec.travelmatechina.Fragments.About;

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

public class PartnersPageFragment extends Fragment {
  public PartnersPageFragment() {
    // Required empty public constructor
  }

  public static PartnersPageFragment newInstance() {
    return new PartnersPageFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_partners_page, container, false);

    ProgressBar progressBar = view.findViewById(R.id.partnersPageFragmentProgressBar);
    TextView    emptyText   = view.findViewById(R.id.txtEmptyPartners);

    RecyclerView recyclerView = view.findViewById(R.id.partnersPageRecyclerView);

    // Logged out users see the demo customer.
    int shopId = PreferencesManager.getInstance().isLoggedIn()
            ? PreferencesManager.getInstance().getCurrentShopId()
            : 1;

    // Only the hint text and its visibility change here; the recycler view keeps the visibility
    // set in the layout.
    if (shopId == 1) {
      emptyText.setText(getString(R.string.demo_customer_services_hint));
      emptyText.setVisibility(View.VISIBLE);
    } else {
      // Let's find partners.
      PartnerRepository partnerRepository = new PartnerRepository();
      List<Partner>     partners          = partnerRepository.getPartners(shopId);

      // Null and an empty list are handled alike: the empty label keeps its layout text and the
      // list is hidden.
      if (partners == null || partners.size() == 0) {
        emptyText.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
      } else {
        // A fixed size lets RecyclerView skip resizing itself when adapter contents change.
        // Disabling nested scrolling keeps the list from taking part in nested scroll gestures.
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter receives this fragment's Glide RequestManager, so its image loads follow the
        // fragment lifecycle. Passing false to swapAdapter does not force existing views to be
        // recycled.
        PartnersAdapter partnersAdapter =
                new PartnersAdapter(partners, Glide.with(this));
        recyclerView.swapAdapter(partnersAdapter, false);
        partnersAdapter.notifyDataSetChanged();

        recyclerView.setVisibility(View.VISIBLE);
      }
    }

    progressBar.setVisibility(View.GONE);

    return view;
  }
}
