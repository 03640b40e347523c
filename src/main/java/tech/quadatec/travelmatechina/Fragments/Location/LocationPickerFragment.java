/*
 * Shows a vertical list of the cities returned by CityRepository.getAllCities(). onCreateView
 * binds the views, sets up a vertical LinearLayoutManager and then calls setupRecyclerView, which
 * reads the cities synchronously, installs an AvailableCitiesAdapter and hides the progress bar.
 * No list state is kept between calls.
 */
package tech.quadatec.travelmatechina.Fragments.Location;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import tech.quadatec.travelmatechina.Activities.MainActivity;
import tech.quadatec.travelmatechina.Adapters.Location.AvailableCitiesAdapter;
import tech.quadatec.travelmatechina.Models.City;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.CityRepository;

public class LocationPickerFragment extends Fragment {
    private RecyclerView availableCitiesFragmentRecyclerView;
    private ProgressBar progressBar;

    public static LocationPickerFragment newInstance() {
        return new LocationPickerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vi = inflater.inflate(R.layout.fragment_location_picker, container, false);
        availableCitiesFragmentRecyclerView = vi.findViewById(R.id.locationPickerFragmentRecyclerView);
        progressBar = vi.findViewById(R.id.progressBar);

        // config recycler view
        availableCitiesFragmentRecyclerView.setHasFixedSize(true);
        availableCitiesFragmentRecyclerView.setNestedScrollingEnabled(false);
        // The layout manager takes the static MainActivity.mainActivity as its context rather than
        // the fragment's own, so that static must already be set when this view is created.
        LinearLayoutManager recyclerViewLayoutManager = new LinearLayoutManager(MainActivity.mainActivity);
        recyclerViewLayoutManager.setOrientation(RecyclerView.VERTICAL);
        availableCitiesFragmentRecyclerView.setLayoutManager(recyclerViewLayoutManager);

        // Must run after progressBar and the layout manager are bound, because setupRecyclerView
        // sets the adapter and then hides progressBar.
        setupRecyclerView();

        return vi;
    }

    private void setupRecyclerView() {
        CityRepository cityRepository = new CityRepository();
        // The repository is read on the calling thread, so the whole list is ready before the
        // adapter exists and no asynchronous loading state is needed.
        List<City> citiesFromDatabase = cityRepository.getAllCities();
        // Glide.with(this) ties the adapter's image requests to this fragment's lifecycle.
        AvailableCitiesAdapter availableCitiesAdapter = new AvailableCitiesAdapter(citiesFromDatabase, Glide.with(this));
        availableCitiesFragmentRecyclerView.setAdapter(availableCitiesAdapter);
        availableCitiesAdapter.notifyDataSetChanged();

        progressBar.setVisibility(View.GONE);
    }
}
