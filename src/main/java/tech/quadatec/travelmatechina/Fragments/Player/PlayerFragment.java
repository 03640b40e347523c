package tech.quadatec.travelmatechina.Fragments.Player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import tech.quadatec.travelmatechina.Models.Podcast;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.LocationRepository;

/**
 * The player screen: shows the play page of the podcast set on it, with the podcast's location.
 * podcast and shouldStream are set by whoever opens it, before it is loaded.
 */
public class PlayerFragment extends Fragment {
    public Podcast podcast;
    public boolean shouldStream;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player, container, false);

        if (savedInstanceState == null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.playerPageContainer, PlayerPlayPageFragment.newInstance(
                            podcast, shouldStream, new LocationRepository().getLocationByPodcast(podcast)))
                    .commit();
        }

        return view;
    }

    /**
     * The play page asks for permissions through the activity, which hands the results to the
     * top-level fragments only: they are handed on to the page, as the activity does.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment.isVisible() && fragment.isAdded() && !fragment.isDetached() && !fragment.isRemoving())
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
