/*
 * Shows one location's image, name, total podcast size and podcast list, and drives a single
 * button that starts a download of all its podcasts, cancels a running download, or removes
 * downloaded files. The caller sets location, isSocial, skipSocialCheck and libraryConstrain
 * before the view is built, or they come back from saved state. libraryConstrain switches the
 * screen into a remove-only library mode. Starting a download marks the podcasts in the repository
 * and starts FileDownloadService. Progress arrives through a broadcast receiver that is registered
 * only between onResume and onPause; it updates a percentage label and reloads the list.
 */
package tech.quadatec.travelmatechina.Fragments.Location;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

import tech.quadatec.travelmatechina.Activities.MainActivity;
import tech.quadatec.travelmatechina.Adapters.PodcastsAdapter;
import tech.quadatec.travelmatechina.Models.Location;
import tech.quadatec.travelmatechina.Models.Podcast;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.PodcastRepository;
import tech.quadatec.travelmatechina.Repositories.UserDownloadRepository;
import tech.quadatec.travelmatechina.Services.FileDownloadService;
import tech.quadatec.travelmatechina.Services.WasteBurner;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Settings;
import tech.quadatec.travelmatechina.Utils.Application.Support;

public class LocationDetailsFragment extends Fragment
        implements EasyPermissions.PermissionCallbacks {

    /**
     * Must be non-null by onCreateView, which reads its image URL, name and id; every repository
     * query here is keyed by its id.
     */
    public Location location;
    /**
     * isSocial and skipSocialCheck are passed unchanged to each PodcastRepository and
     * UserDownloadRepository query so that the list, the size and the download set agree.
     */
    public Boolean isSocial = false;
    public Boolean skipSocialCheck = false;
    /**
     * When true, the list holds only library podcasts, the button only removes files, and an empty
     * list sends the user back.
     */
    public Boolean libraryConstrain = false;
    /**
     * Request code passed to EasyPermissions when storage access is asked for.
     */
    private final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private final int ACTION_DOWNLOAD = 0;
    private final int ACTION_DOWNLOADING = 1;
    private final int ACTION_DELETE = 3;
    /**
     * Decides what a tap on the shared button does; startDownload, the button setup, the receiver,
     * onResume and the cancel and remove handlers move it between ACTION_DOWNLOAD and
     * ACTION_DOWNLOADING.
     */
    private int action = ACTION_DOWNLOAD;

    private TextView txtLocationSize;
    private RecyclerView podcastsRecyclerView;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private PodcastsAdapter podcastsAdapter;
    private List<Podcast> podcastsList;
    private ImageView downloadDeleteAllButton;
    private NestedScrollView locationDetailsMainScrollView;

    /**
     * Byte total the running download is measured against; it is mirrored in PreferencesManager so
     * a recreated fragment can resume the percentage.
     */
    int totalDownloadableSize = 0;
    /**
     * Set on cancel so that a later "done" broadcast does not show the completion toast.
     */
    private Boolean userHitCancel = false;

    public LocationDetailsFragment() {  }

    public static LocationDetailsFragment newInstance() {
        return new LocationDetailsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_location_details, container, false);

        Support.notifyBugsnag("LocationDetailsFragment", "LocationDetailsFragment loaded");

        ImageView locationImage = view.findViewById(R.id.locationImage);
        txtLocationSize = view.findViewById(R.id.txtLocationSize);
        podcastsRecyclerView = view.findViewById(R.id.podcastsRecyclerView);
        downloadDeleteAllButton = view.findViewById(R.id.locationDetailsDownloadDeleteAll);
        TextView locationName = view.findViewById(R.id.txtLocationName);
        locationDetailsMainScrollView = view.findViewById(R.id.locationDetailsMainScrollView);

        // A recreated fragment comes from the no-argument constructor, so the caller-set fields
        // are restored from the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            location = savedInstanceState.getParcelable("location");
            isSocial = savedInstanceState.getBoolean("isSocial");
            skipSocialCheck = savedInstanceState.getBoolean("skipSocialCheck");
            libraryConstrain = savedInstanceState.getBoolean("libraryConstrain");
            locationDetailsMainScrollView.scrollTo(0,0);
        }

        RequestOptions myOptions = new RequestOptions().centerCrop();
        Glide.with(MainActivity.mainActivity)
                .load(location.getImageUrl())
                .apply(myOptions)
                .into(locationImage);
        locationName.setText(location.getName());
        locationName.setSelected(true);
        // The label shows the total size until a download starts; after that it shows a
        // percentage.
        txtLocationSize.setText(this.calculateLocationSize());

        podcastsRecyclerView.setHasFixedSize(true);
        // Nested scrolling is off so the list moves with the outer NestedScrollView instead of
        // scrolling on its own.
        podcastsRecyclerView.setNestedScrollingEnabled(false);
        recyclerViewLayoutManager = new LinearLayoutManager(MainActivity.mainActivity);
        ((LinearLayoutManager) recyclerViewLayoutManager).setOrientation(LinearLayout.VERTICAL);
        podcastsRecyclerView.setLayoutManager(recyclerViewLayoutManager);

        // Only the button is set up here. The list is loaded in onResume through
        // fetchPodcastsList, or by the receiver while a download runs.
        if (!libraryConstrain) {
            this.setupDownloadDeleteButton();
        } else {
            this.setupDeleteButton();
        }

        return view;
    }

    /**
     * Reloads the list and re-applies the button state. Each call builds the adapter on the list
     * just loaded.
     */
    private void fetchPodcastsList() {
        PodcastRepository podcastRepository = new PodcastRepository();
        if (!libraryConstrain) {
            podcastsList = podcastRepository.getAllPodcastsByLocation(location.getId(), isSocial, skipSocialCheck);
        } else {
            podcastsList = podcastRepository.getAllPodcastsByLocationForLibrary(location.getId());
        }
        podcastsAdapter = new PodcastsAdapter(podcastsList, libraryConstrain, Glide.with(this));

        // In library mode an empty list leaves the screen through a back press; the lines below
        // still run on the current view.
        if ((podcastsList.size() == 0) && (libraryConstrain)) MainActivity.mainActivity.onBackPressed();

        podcastsRecyclerView.setAdapter(podcastsAdapter);
        podcastsAdapter.notifyDataSetChanged();

        if (!libraryConstrain) {
            this.setupDownloadDeleteButton();
        } else {
            this.setupDeleteButton();
        }
    }

    /**
     * Sums getPodcastSize over the location's podcasts, using the same filters as the normal list,
     * and skips values that do not parse as integers. For example, "1000", "abc" and "500" give
     * 1500, which is then formatted by humanReadableByteCount.
     */
    private String calculateLocationSize() {
        PodcastRepository podcastRepository = new PodcastRepository();
        List<Podcast> podcastsForSize = podcastRepository.getAllPodcastsByLocation(location.getId(), isSocial, skipSocialCheck);
        int size = 0;
        for (Podcast p : podcastsForSize) {
            try { size = size + Integer.valueOf(p.getPodcastSize()); } catch (Exception e) {  }
        }
        return Support.humanReadableByteCount(size, true);
    }

    /**
     * Does nothing if storage permission is already held. While the PreferencesManager flag is
     * false, an explanatory dialog comes before the system request. Once the flag is true, whether
     * from declining that dialog or from any permission result, the system request is made
     * directly.
     */
    private void askPermissions() {
        Support.notifyBugsnag("LocationDetailsFragment", "Asking storage permission");
        final String[] storagePermission = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        if (!EasyPermissions.hasPermissions(MainActivity.mainActivity, storagePermission)) {
            if (!PreferencesManager.getInstance().getWriteExternalFileStorage()) {
                new AlertDialog.Builder(MainActivity.mainActivity)
                        .setTitle(MainActivity.mainActivity.getString(R.string.permission_title))
                        .setMessage(MainActivity.mainActivity.getString(R.string.permission_write_external_storage))
                        .setPositiveButton(MainActivity.mainActivity.getString(R.string.permission_accept), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                EasyPermissions.requestPermissions(MainActivity.mainActivity, MainActivity.mainActivity.getString(R.string.permission_write_external_storage),
                                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, storagePermission);
                            }
                        })
                        .setNegativeButton(MainActivity.mainActivity.getString(R.string.permission_deny), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining still sets the flag, so the next tap skips this dialog
                                // and goes straight to the system request.
                                PreferencesManager.getInstance().setWriteExternalFileStorage(true);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            } else {
                EasyPermissions.requestPermissions(MainActivity.mainActivity, MainActivity.mainActivity.getString(R.string.permission_write_external_storage),
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, storagePermission);
            }
        }
    }

    /**
     * Marks every podcast of this location as needing download, then starts FileDownloadService to
     * fetch the marked podcasts.
     */
    private void startDownload() {
        Support.notifyBugsnag("LocationDetailsFragment", "startDownload()");
        userHitCancel = false;
        List<Integer> locationsSet = new ArrayList<Integer>();
        locationsSet.add(location.getId());

        PodcastRepository podcastRepository = new PodcastRepository();
        podcastRepository.setPodcastDownloadStatusForSet(locationsSet, Settings.DOWNLOAD_STATUS_NEEDS_DOWNLOAD, isSocial, skipSocialCheck);
        // A stored non-zero total means an earlier download is still being measured, so that total
        // is reused; the receiver resets it to 0 on error or completion, and the next start
        // recomputes it.
        if (PreferencesManager.getInstance().getTotalDownloadableSize() == 0) {
            totalDownloadableSize = podcastRepository.getTotalSizeFromLocationSet(locationsSet, true, isSocial, skipSocialCheck);
            PreferencesManager.getInstance().setTotalDownloadableSize(totalDownloadableSize);
        } else {
            totalDownloadableSize = PreferencesManager.getInstance().getTotalDownloadableSize();
        }

        Intent fileDownloadService = new Intent(MainActivity.mainActivity, FileDownloadService.class);
        MainActivity.mainActivity.startService(fileDownloadService);

        // The label shows 0.00% until the first progress broadcast arrives.
        txtLocationSize.setText("0.00%");
        action = ACTION_DOWNLOADING;

        this.setupDownloadDeleteButton();
    }

    /**
     * Both Support.isDownloading and FileDownloadService.isRunning must be true to count as
     * running. The button is hidden only when every podcast is downloaded and nothing is running;
     * otherwise it shows a download icon or a red close icon.
     */
    private void setupDownloadDeleteButton() {
        PodcastRepository podcastRepository = new PodcastRepository();
        Boolean allPodcastsDownloaded = podcastRepository.allPodcastsDownloadedForLocation(location.getId(), isSocial, skipSocialCheck);
        Boolean isDownloadRunning = Support.isDownloading() && (FileDownloadService.isRunning);

        if (isDownloadRunning) action = ACTION_DOWNLOADING;

        if (allPodcastsDownloaded && !isDownloadRunning) {
            downloadDeleteAllButton.setVisibility(View.GONE);
        } else {
            downloadDeleteAllButton.setVisibility(View.VISIBLE);
            // Example: action is ACTION_DOWNLOAD and nothing is running, so the download icon
            // shows and action stays ACTION_DOWNLOAD. A running download would already have set
            // ACTION_DOWNLOADING above and takes the else branch with the close icon.
            if (action != ACTION_DOWNLOADING) {
                downloadDeleteAllButton.setImageResource(R.drawable.ic_location_details_download);
                if (isDownloadRunning) {
                    action = ACTION_DOWNLOADING;
                    downloadDeleteAllButton.setImageResource(R.drawable.ic_close_red);
                } else {
                    action = ACTION_DOWNLOAD;
                }
            } else {
                downloadDeleteAllButton.setImageResource(R.drawable.ic_close_red);
            }
        }

        // A new listener replaces the previous one on every call, so the tap behaviour always
        // follows the current action.
        downloadDeleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The download path checks connectivity first, then storage permission, then asks
                // for confirmation; only the confirmation reaches startDownload.
                if (action == ACTION_DOWNLOAD) {
                    if (!Support.isConnected()) {
                        Support.notifyBugsnag("User", "tap on download button but connection missing");
                        Toast.makeText(MainActivity.mainActivity, MainActivity.mainActivity.getString(R.string.missing_network_connectivity), Toast.LENGTH_LONG).show();
                    } else {
                        final String[] storagePermission = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                        if (!EasyPermissions.hasPermissions(MainActivity.mainActivity, storagePermission)) {
                            Support.notifyBugsnag("User", "tap on download but storage permission missing");
                            askPermissions();
                        } else {
                            Support.notifyBugsnag("User", "tap on download button");
                            new AlertDialog.Builder(MainActivity.mainActivity)
                                    .setTitle(getString(R.string.download_all_podcast_details_title))
                                    .setPositiveButton(getString(R.string.download_accept), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Support.notifyBugsnag("User", "agree to download everything");
                                            startDownload();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.download_cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        }
                    }
                } else if (action == ACTION_DOWNLOADING) {
                    // Resets the download status of all podcasts to none, not just this
                    // location's, and reloads the list so the rows and the button reflect the
                    // reset.
                    Support.notifyBugsnag("User", "tap on cancel download button");
                    userHitCancel = true;
                    PodcastRepository podcastRepository = new PodcastRepository();
                    podcastRepository.setPodcastDownloadStatusForAll(Settings.DOWNLOAD_STATUS_NONE);
                    action = ACTION_DOWNLOAD;
                    fetchPodcastsList();
                } else {
                    // Removes this location's user downloads with the same filters, then starts
                    // WasteBurner and resets the button to download.
                    Support.notifyBugsnag("User", "tap on remove downloads button");
                    new AlertDialog.Builder(MainActivity.mainActivity)
                            .setTitle(getString(R.string.remove_all_podcasts_title))
                            .setMessage(getString(R.string.remove_all_podcasts_message))
                            .setPositiveButton(getString(R.string.remove_all_podcasts_accept), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Support.notifyBugsnag("User", "agree to remove everything");
                                    UserDownloadRepository userDownloadRepository = new UserDownloadRepository();
                                    userDownloadRepository.removePodcastsForLocation(location.getId(), isSocial, skipSocialCheck);

                                    Intent fileDeleteService = new Intent(MainActivity.mainActivity, WasteBurner.class);
                                    MainActivity.mainActivity.startService(fileDeleteService);

                                    Toast.makeText(MainActivity.mainActivity, getString(R.string.files_deleted), Toast.LENGTH_LONG).show();

                                    action = ACTION_DOWNLOAD;
                                    fetchPodcastsList();
                                }
                            })
                            .setNegativeButton(getString(R.string.remove_all_podcasts_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
        });
    }

    /**
     * Library mode: the button always offers removal, whatever the download state.
     */
    private void setupDeleteButton() {
        downloadDeleteAllButton.setImageResource(R.drawable.ic_delete_all);
        downloadDeleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Support.notifyBugsnag("User", "tap on remove downloads button");
                new AlertDialog.Builder(MainActivity.mainActivity)
                        .setTitle(getString(R.string.remove_all_podcasts_title))
                        .setMessage(getString(R.string.remove_all_podcasts_message))
                        .setPositiveButton(getString(R.string.remove_all_podcasts_accept), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Support.notifyBugsnag("User", "agree to remove everything");
                                PodcastRepository podcastRepository = new PodcastRepository();
                                podcastRepository.getAllPodcastsByLocationForLibrary(location.getId());
                                UserDownloadRepository userDownloadRepository = new UserDownloadRepository();
                                // Removes by location id alone, without the social filters used in
                                // the other removal path.
                                userDownloadRepository.removePodcastsForLocationBlind(location.getId());

                                Intent fileDeleteService = new Intent(MainActivity.mainActivity, WasteBurner.class);
                                MainActivity.mainActivity.startService(fileDeleteService);

                                Toast.makeText(MainActivity.mainActivity, getString(R.string.files_deleted), Toast.LENGTH_LONG).show();

                                action = ACTION_DOWNLOAD;
                                // The reload may find the list empty, and fetchPodcastsList then
                                // backs out of the screen.
                                fetchPodcastsList();
                            }
                        })
                        .setNegativeButton(getString(R.string.remove_all_podcasts_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });
    }

    /**
     * Receives broadcasts on the action registered in onResume; extras carry "result", "bytes" and
     * "message".
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {

                int result = bundle.getInt("result");

                // A non-zero result is treated as an error: the stored total is cleared so the
                // next start recomputes it, and the label and list go back to the idle state.
                if (result != 0) {
                    Support.notifyBugsnag("LocationDetailsFragment", "FileDownloadService notified an error, refresh view");
                    PreferencesManager.getInstance().setTotalDownloadableSize(0);
                    action = ACTION_DOWNLOAD;
                    txtLocationSize.setText(calculateLocationSize());
                    fetchPodcastsList();

                    Toast.makeText(MainActivity.mainActivity, getString(R.string.download_error), Toast.LENGTH_LONG).show();
                    return;
                }

                String message = "error";
                try {
                    message = bundle.getString("message", "error");
                } catch (Exception e) {  }

                try {
                    // percent = bytes / total * 100, capped at 100; for example, 2,500,000 of
                    // 10,000,000 gives 25.00%. With a total of 0 and bytes above 0 the division
                    // gives Infinity, and the label is left as it was.
                    double bytesDownloaded = bundle.getInt("bytes");
                    double totalDownloadable = totalDownloadableSize;
                    double percent = (bytesDownloaded / totalDownloadable) * 100;
                    if (percent > 100) percent = 100.00;
                    if (!String.valueOf(percent).equals("Infinity")) txtLocationSize.setText(String.format("%.2f", percent) + "%");
                } catch (Exception e) {
                    txtLocationSize.setText("...");
                }

                // Reloading on every broadcast keeps each row's status and the button icon in step
                // with the service.
                fetchPodcastsList();

                // On "done" the label returns to the total size and the stored total is cleared
                // for the next download.
                if (message.equals("done")) {
                    Support.notifyBugsnag("LocationDetailsFragment", "FileDownloadService completed, refresh view");
                    txtLocationSize.setText(calculateLocationSize());
                    PreferencesManager.getInstance().setTotalDownloadableSize(0);
                    if (!userHitCancel) Toast.makeText(MainActivity.mainActivity, getString(R.string.download_all_complete), Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        Support.notifyBugsnag("LocationDetailsFragment", "onResume()");
        // When nothing is downloading, the list is loaded now. Otherwise the fragment stays in the
        // downloading state and takes the total from preferences so the percentages continue; the
        // list then loads on the next broadcast.
        if (!Support.isDownloading() || !FileDownloadService.isRunning) {
            fetchPodcastsList();
        } else {
            action = ACTION_DOWNLOADING;
            if (PreferencesManager.getInstance().getTotalDownloadableSize() != 0) {
                totalDownloadableSize = PreferencesManager.getInstance().getTotalDownloadableSize();
            }
        }
        Support.isConnected();
        // Broadcasts sent while paused are missed; the reload on the next onResume catches up.
        MainActivity.mainActivity.registerReceiver(receiver, new IntentFilter("tech.quadatec.QuadaTecChina.service.receiver"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        MainActivity.mainActivity.unregisterReceiver(receiver);
    }

    @Override
    public void onDestroy() {
        // Clears Glide's memory cache for the context when the fragment is destroyed.
        Glide.get(getContext()).clearMemory();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must match the ones read back in onCreateView.
        outState.putParcelable("location", location);
        outState.putBoolean("isSocial", isSocial);
        outState.putBoolean("skipSocialCheck", skipSocialCheck);
        outState.putBoolean("libraryConstrain", libraryConstrain);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets EasyPermissions call onPermissionsGranted or onPermissionsDenied on this
        // fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // After a grant, the same confirmation dialog as a tap is shown, so the user does not have
        // to tap download again.
        for (String s : perms) {
            if (s.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Support.notifyBugsnag("User", "accepted WRITE_EXTERNAL_STORAGE permission");
                PreferencesManager.getInstance().setWriteExternalFileStorage(true);
                new AlertDialog.Builder(MainActivity.mainActivity)
                        .setTitle(getString(R.string.download_all_podcast_details_title))
                        .setPositiveButton(getString(R.string.download_accept), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startDownload();
                            }
                        })
                        .setNegativeButton(getString(R.string.download_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        for (String s : perms) {
            if (s.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Support.notifyBugsnag("User", "denied WRITE_EXTERNAL_STORAGE permission");
                // Denial also sets the flag, so later taps skip the explanatory dialog in
                // askPermissions.
                PreferencesManager.getInstance().setWriteExternalFileStorage(true);
            }
        }
    }
}
