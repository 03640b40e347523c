/*
 * Lists the current shop's promotions in a vertical RecyclerView. onCreateView takes the shop id
 * from the login state and shows a demo hint instead of data when that id is 1. For any other shop
 * it loads the promotions and shows either the filled list or the empty-state text. The repository
 * call finishes before the view is returned, so the progress bar is hidden at the end whichever
 * branch ran.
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

import tech.quadatec.travelmatechina.Adapters.Services.PromotionsAdapter;
import tech.quadatec.travelmatechina.Models.Promotion;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.PromotionRepository;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;

/**
 * The Class PromoPageFragment, extends fragment class.
 * The Fragment responsible for displaying all business promotions belonging to a single client.
 */
public class PromoPageFragment extends Fragment {

    public static PromoPageFragment newInstance() {
        return new PromoPageFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // inflate
        View view = inflater.inflate(R.layout.fragment_promo_page, container, false);

        // get views
        ProgressBar progressBar = view.findViewById(R.id.promotionsPageFragmentProgressBar);
        TextView txtEmptyPromotions = view.findViewById(R.id.txtEmptyPromotions);
        RecyclerView promotionsPageRecyclerView = view.findViewById(R.id.promotionsPageRecyclerView);

        // get shop_id
        int shop_id;
        // When nobody is signed in, the shop id defaults to 1, which is exactly the value that
        // triggers the demo hint, so signed-out users never reach the repository.
        if (PreferencesManager.getInstance().isLoggedIn()) {
            shop_id = PreferencesManager.getInstance().getCurrentShopId();
        } else {
            shop_id = 1;
        }

        // on service disabled
        if (shop_id == 1) {
            // The hint replaces the layout's empty-state text for any shop id of 1, including a
            // signed-in shop with that id; the list's visibility is not changed here.
            txtEmptyPromotions.setText(getString(R.string.demo_customer_services_hint));
            txtEmptyPromotions.setVisibility(View.VISIBLE);

        } else {

            // get Promotions
            PromotionRepository promotionRepository = new PromotionRepository();
            List<Promotion> topPromotions = promotionRepository.getPromotions(shop_id);
            if (topPromotions != null && topPromotions.size() != 0) {

                // initialize recycler view
                promotionsPageRecyclerView.setHasFixedSize(true);
                // Nested scrolling is off so an enclosing scrolling parent handles the scroll;
                // setHasFixedSize above tells RecyclerView that its size does not depend on the
                // item data.
                promotionsPageRecyclerView.setNestedScrollingEnabled(false);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                promotionsPageRecyclerView.setLayoutManager(layoutManager);
                // Glide.with(this) ties the adapter's image requests to this fragment's lifecycle.
                PromotionsAdapter promotionsAdapter = new PromotionsAdapter(topPromotions, Glide.with(this));
                // Since no adapter has been set before this point, swapAdapter acts like
                // setAdapter.
                promotionsPageRecyclerView.swapAdapter(promotionsAdapter, false);
                promotionsAdapter.notifyDataSetChanged();

                // show recycler view
                promotionsPageRecyclerView.setVisibility(View.VISIBLE);

            } else {
                // A null or empty result shows the empty-state text exactly as the layout defines
                // it, because setText is only called in the demo branch.
                txtEmptyPromotions.setVisibility(View.VISIBLE);
                promotionsPageRecyclerView.setVisibility(View.GONE);
            }
        }

        progressBar.setVisibility(View.GONE);

        return view;
    }






}
