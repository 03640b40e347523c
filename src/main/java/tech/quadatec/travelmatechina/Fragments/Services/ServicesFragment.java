/*
 * Builds the tabbed services screen: a pager adapter on the child fragment manager gets the
 * Services, Promo and Partner pages. An Events page is added only when the event repository
 * returns at least one event for the current shop. The shop is 1 unless a user is logged in, in
 * which case the stored current shop id is used. The tab strip is bound to the pager only after
 * all pages are added.
 */
package tech.quadatec.travelmatechina.Fragments.Services;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import tech.quadatec.travelmatechina.Adapters.ServicesTabsAdapter;
import tech.quadatec.travelmatechina.Models.Event;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.EventRepository;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Support;

/**
 * A simple {@link Fragment} subclass.
 */
public class ServicesFragment extends Fragment {

    private ViewPager viewPager;
    private ServicesTabsAdapter servicesTabsAdapter;
    private TabLayout tabLayout;

    public static ServicesFragment newInstance() {
        return new ServicesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_services, container, false);
        // Reports the screen load through Support.notifyBugsnag.
        Support.notifyBugsnag("ServicesFragment", "ServicesFragment loaded");

        viewPager = view.findViewById(R.id.servicesFragmentViewPager);
        tabLayout = view.findViewById(R.id.playerFragmentTabLayout);

        // The child fragment manager is used because the tab pages are nested inside this
        // fragment.
        servicesTabsAdapter = new ServicesTabsAdapter(getChildFragmentManager());

        // Check if in events table there is at least one entry and eventually add the Events tab
        int currentShopId = 1;
        // Logged-out users keep shop 1, so the event check then runs against that shop.
        if (PreferencesManager.getInstance().isLoggedIn()) {
            currentShopId = PreferencesManager.getInstance().getCurrentShopId();
        }
        EventRepository eventRepository = new EventRepository();
        List<Event> events = eventRepository.getEvents(currentShopId);

        // Tabs appear in the order they are added, so Events, when present, is always last.
        servicesTabsAdapter.addFragment(ServicesPageFragment.newInstance(), getString(R.string.services_tab_services));
        servicesTabsAdapter.addFragment(PromoPageFragment.newInstance(), getString(R.string.services_tab_promo));
        servicesTabsAdapter.addFragment(PartnerPageFragment.newInstance(), getString(R.string.services_tab_partner));
        try {
            // Any exception here is swallowed, which leaves the screen with the three fixed tabs.
            if (events != null && events.size() > 0) servicesTabsAdapter.addFragment(EventsPageFragment.newInstance(), getString(R.string.services_tab_events));
        }
        catch (Exception ex) {
        }

        viewPager.setAdapter(servicesTabsAdapter);
        // setupWithViewPager takes the tab titles from the adapter, so the adapter must be set and
        // filled first.
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

}
