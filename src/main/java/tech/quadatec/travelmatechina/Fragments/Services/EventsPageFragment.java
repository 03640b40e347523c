/*
 * Shows the current shop's events in a vertical RecyclerView. onCreateView takes the shop id from
 * the login state. When that id is 1 it shows a demo hint instead of data; otherwise it loads the
 * shop's events and either fills the list or shows the empty-state text. The load returns before
 * the view does, so the progress bar is hidden at the end on every path.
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

import tech.quadatec.travelmatechina.Adapters.Services.EventsAdapter;
import tech.quadatec.travelmatechina.Models.Event;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.EventRepository;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;

/**
 * The Class EventsPageFragment, extends fragment class.
 * The Fragment responsible for displaying all business events belonging to a single client.
 */
public class EventsPageFragment extends Fragment {

    public static EventsPageFragment newInstance() {
        return new EventsPageFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // inflate
        View view = inflater.inflate(R.layout.fragment_events_page, container, false);

        // get views
        ProgressBar progressBar = view.findViewById(R.id.eventsPageFragmentProgressBar);
        TextView txtEmptyEvents = view.findViewById(R.id.txtEmptyEvents);
        RecyclerView eventsPageRecyclerView = view.findViewById(R.id.eventsPageRecyclerView);

        // get shop_id
        int shop_id;
        // A signed-out user falls back to shop id 1, the same id that triggers the hint below, so
        // signed-out users never reach the repository.
        if (PreferencesManager.getInstance().isLoggedIn()) {
            shop_id = PreferencesManager.getInstance().getCurrentShopId();
        } else {
            shop_id = 1;
        }

        // on service disabled
        if (shop_id == 1) {
            // The hint replaces the layout's empty-state text for any shop id of 1, including a
            // signed-in shop with that id; the recycler view's visibility is left as the layout
            // sets it.
            txtEmptyEvents.setText(getString(R.string.demo_customer_services_hint));
            txtEmptyEvents.setVisibility(View.VISIBLE);

        } else {

            // get events
            EventRepository eventRepository = new EventRepository();
            List<Event> topEvents = eventRepository.getEvents(shop_id);
            if (topEvents != null && topEvents.size() != 0) {

                // initialize recycler view
                eventsPageRecyclerView.setHasFixedSize(true);
                // Nested scrolling is turned off so an enclosing scrolling parent handles the
                // scroll; setHasFixedSize above tells RecyclerView that changes to the item data
                // never change its own size.
                eventsPageRecyclerView.setNestedScrollingEnabled(false);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                eventsPageRecyclerView.setLayoutManager(layoutManager);
                // Glide.with(this) ties the adapter's image requests to this fragment's lifecycle.
                EventsAdapter eventsAdapter = new EventsAdapter(topEvents, Glide.with(this));
                // No adapter is attached yet, so swapAdapter here acts like setAdapter.
                eventsPageRecyclerView.swapAdapter(eventsAdapter, false);
                eventsAdapter.notifyDataSetChanged();

                // show recycler view
                eventsPageRecyclerView.setVisibility(View.VISIBLE);

            } else {
                // A null or empty result shows the empty-state text as the layout defines it,
                // since only the demo branch calls setText.
                txtEmptyEvents.setVisibility(View.VISIBLE);
                eventsPageRecyclerView.setVisibility(View.GONE);
            }
        }

        progressBar.setVisibility(View.GONE);

        return view;
    }






}
