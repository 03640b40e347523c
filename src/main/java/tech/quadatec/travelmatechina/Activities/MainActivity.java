/*
 * Hosts the app's single screen: a toolbar, a side drawer built with MaterialDrawer, and a frame
 * container whose fragment is swapped on navigation. onCreate builds the drawer and shows
 * HomeFragment on a fresh launch, or restores the tag and back-arrow state after recreation. It
 * then starts sync services and network fetches according to connectivity and the login and setup
 * preferences. Drawer taps and outside callers go through loadFragment, which stores the target
 * fragment, tag and stack flag in fields that the fragmentLoader runnable reads when it later
 * performs the replace. Back presses, permission results and activity results are routed to the
 * hosted fragments, and a broadcast receiver and an EventBus subscription are held only while the
 * activity is resumed or started.
 */
package tech.quadatec.travelmatechina.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerUIUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tech.quadatec.travelmatechina.Events.Application.ACLDidChangeEvent;
import tech.quadatec.travelmatechina.Fragments.About.AboutFragment;
import tech.quadatec.travelmatechina.Fragments.AroundMe.AroundMeFragment;
import tech.quadatec.travelmatechina.Fragments.Browser.BrowserFragment;
import tech.quadatec.travelmatechina.Fragments.Contacts.ContactsFragment;
import tech.quadatec.travelmatechina.Fragments.Documents.DocumentsFragment;
import tech.quadatec.travelmatechina.Fragments.Home.HomeFragment;
import tech.quadatec.travelmatechina.Fragments.Library.LibraryPickerFragment;
import tech.quadatec.travelmatechina.Fragments.Location.LocationPickerFragment;
import tech.quadatec.travelmatechina.Fragments.Location.LocationsFragment;
import tech.quadatec.travelmatechina.Fragments.Services.ServicesFragment;
import tech.quadatec.travelmatechina.Fragments.User.ApplicationSetupFragment;
import tech.quadatec.travelmatechina.Fragments.User.UpdateUserDetailsFragment;
import tech.quadatec.travelmatechina.Interfaces.FragmentScrollListener;
import tech.quadatec.travelmatechina.Models.City;
import tech.quadatec.travelmatechina.Models.Shop;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.CityRepository;
import tech.quadatec.travelmatechina.Repositories.ShopRepository;
import tech.quadatec.travelmatechina.Services.CustomerDatabaseSyncronizerService;
import tech.quadatec.travelmatechina.Services.DatabaseSyncronizerService;
import tech.quadatec.travelmatechina.Services.WasteBurner;
import tech.quadatec.travelmatechina.Tasks.DocumentDownloadTask;
import tech.quadatec.travelmatechina.Utils.Application.ACL;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Localization.LocaleHelper;
import tech.quadatec.travelmatechina.Utils.Network.ApplicationNetworkManager;
import tech.quadatec.travelmatechina.Utils.Network.NetworkManager;
import tech.quadatec.travelmatechina.Utils.Network.SyncronizerNetworkManager;
import tech.quadatec.travelmatechina.Utils.Network.UserNetworkManager;

/**
 * Implements the observable scroll callbacks so that scroll positions can be forwarded to
 * whichever fragment is current.
 */
public class MainActivity extends AppCompatActivity implements ObservableScrollViewCallbacks {

    /**
     * Built in drawMenu and null before that, which is why loadFragment checks it before closing
     * the drawer.
     */
    private Drawer menuDrawer;
    private Toolbar toolbar;
    private Bundle savedInstanceState;
    /**
     * Boxed Booleans: addFragmentToStack stays null until loadFragment runs or a saved state
     * restores it, and backButtonEnabled gates the back-stack handling in onBackPressed.
     */
    private Boolean addFragmentToStack, backButtonEnabled;
    /**
     * The current fragment and its tag are written by loadFragment and read by fragmentLoader,
     * onScrollChanged and onSaveInstanceState.
     */
    private Fragment theCurrentFragment;
    private String currentFragmentTag;
    /**
     * Static handle to the most recently created instance, set in onCreate and used by the
     * receiver toast, the logout dialog and the sync service start.
     */
    public static MainActivity mainActivity;
    /**
     * The first field is in the activity layout and the second in the drawer header; both show the
     * current shop's name.
     */
    public TextView txtCustomerName, txtDrawerCustomerName;
    /**
     * Reacts to download broadcasts only when neither LocationsFragment nor
     * LocationDetailsFragment is attached. It is registered in onResume and unregistered in
     * onPause.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!downloadDelegateFragmentExists()) {
                try {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        // A missing "result" key reads as 0, but a missing "message" reads as
                        // "error", so the toast needs an explicit "done". For example, result 0
                        // with message "done" shows it, while result 0 alone does not.
                        int resultCode = bundle.getInt("result");
                        String message = bundle.getString("message", "error");
                        if (resultCode == 0 && message.equals("done")) {
                            Support.notifyBugsnag("LocationsFragment", "FileDownloadService completed, refresh view");
                            Toast.makeText(MainActivity.mainActivity, getString(R.string.download_all_complete), Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception exception) {
                }
            }
        }
    };

    /**
     * Download tasks keyed by an int; entries are added by other code, and onDestroy cancels each
     * remaining one.
     */
    public SparseArray<DocumentDownloadTask> documentDownloadTasksSparseArray = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Error reporting is set up before super.onCreate, so the launch breadcrumb is sent before
        // any other work runs.
        Support.setupBugsnag();
        Support.notifyBugsnag("MainActivity", "App launched");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        txtCustomerName = findViewById(R.id.txtCustomerName);

        // Assigned before drawMenu and the service starts below, which go through this static
        // reference.
        mainActivity = this;
        backButtonEnabled = true;
        this.savedInstanceState = savedInstanceState;
        // Must run before the restore branch, because that branch uses menuDrawer to show the back
        // arrow.
        drawMenu(savedInstanceState);

        // A fresh launch commits HomeFragment directly, without the back stack and without
        // loadFragment, so addFragmentToStack stays null here.
        if (savedInstanceState == null) {
            theCurrentFragment = new HomeFragment();
            currentFragmentTag = "HomeFragment";
            getSupportFragmentManager().beginTransaction().replace
                    (R.id.frame_container, theCurrentFragment, currentFragmentTag).commit();

            // The WasteBurner service is started only on a fresh launch, not on recreation.
            startService(new Intent(this, WasteBurner.class));
        } else {
            // On recreation the fragment manager restores the fragments itself. The back-arrow
            // state and the current fragment's tag come from onSaveInstanceState.
            addFragmentToStack = savedInstanceState.getBoolean("addFragmentToStack");
            currentFragmentTag = savedInstanceState.getString("currentFragmentTag");
            // The tag comes from the saved state; if none was saved, the lookup can yield null.
            theCurrentFragment = getSupportFragmentManager().findFragmentByTag(currentFragmentTag);
            // getBoolean returns false when the key is absent, so a state saved without the flag
            // restores the drawer's hamburger mode.
            if (addFragmentToStack) {
                try {
                    // Mirrors fragmentLoader's stacked branch: back arrow on, drawer indicator
                    // off, drawer locked closed.
                    menuDrawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    menuDrawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } catch (Exception ex) {
                }
            }
        }

        // While setup is in progress, the setup fragment is loaded on the stack, and onBackPressed
        // ignores every press.
        if (PreferencesManager.getInstance().getAppIsConfiguring())
            loadFragment(new ApplicationSetupFragment(), true, "ApplicationSetupFragment");

        // When online and neither preventing sync nor configuring, a guest fetches the demo feed
        // and a logged-in user starts the customer sync. Both cases also start the general
        // database sync.
        if (Support.isConnected()) {
            if (!PreferencesManager.getInstance().getPreventSync() && !PreferencesManager.getInstance().getAppIsConfiguring()) {
                if (!PreferencesManager.getInstance().isLoggedIn())
                    new ApplicationNetworkManager().fetchDemoCustomerFeed();
                else {
                    Intent serviceIntent = new Intent(mainActivity, CustomerDatabaseSyncronizerService.class);
                    mainActivity.startService(serviceIntent);
                }
                startService(new Intent(this, DatabaseSyncronizerService.class));
            } else PreferencesManager.getInstance().setPreventSync(false);

            // The tracker update sends the current app language.
            if (PreferencesManager.getInstance().isLoggedIn())
                new UserNetworkManager().updateTracker(LocaleHelper.getLanguage(this));
        }

        if (Support.isConnected() && PreferencesManager.getInstance().isLoggedIn())
            new UserNetworkManager().fetchUserDetails();

        // Logged-in users see their stored current shop; guests always see shop id 1. drawMenu
        // repeats the same lookup for the drawer header.
        Shop shop = new ShopRepository().findShopById(PreferencesManager.getInstance().isLoggedIn() ?
                PreferencesManager.getInstance().getCurrentShopId() : 1);

        // A missing shop or an empty name leaves the layout's existing text untouched.
        if (shop != null && !shop.getName().equals(""))
            txtCustomerName.setText(shop.getName());

        if (Support.isConnected())
            new ApplicationNetworkManager().fetchApplicationSettings();
    }

    /**
     * Builds the toolbar, the global drawer image loader, the footer, the header and the drawer.
     * Passing the saved state lets the drawer library restore its own state.
     */
    public void drawMenu(Bundle savedInstanceState) {
        toolbar = findViewById(R.id.toolbarMainActivity);
        setSupportActionBar(toolbar);

        // Registers a process-wide loader that the drawer uses for image URIs, backed by Glide
        // with the drawer-supplied placeholder.
        DrawerImageLoader.init(new AbstractDrawerImageLoader() {
            @Override
            public void set(ImageView imageView, Uri uri, Drawable placeholder) {
                RequestOptions options = new RequestOptions()
                        .placeholder(placeholder);

                Glide.with(imageView.getContext()).load(uri).apply(options).into(imageView);
            }

            @Override
            public void cancel(ImageView imageView) {
                // Clearing the Glide request stops a recycled view from receiving a stale image.
                Glide.with(imageView.getContext()).clear(imageView);
            }

            @Override
            public Drawable placeholder(Context ctx, String tag) {
                if (DrawerImageLoader.Tags.PROFILE.name().equals(tag)) {
                    return DrawerUIUtils.getPlaceHolder(ctx);
                } else if (DrawerImageLoader.Tags.ACCOUNT_HEADER.name().equals(tag)) {
                    // A 56dp square filled with the primary colour and blank icon text; the custom
                    // URL tag uses red instead.
                    return new IconicsDrawable(ctx).iconText(" ").backgroundColorRes(R.color.primary).sizeDp(56);
                } else if ("customUrlItem".equals(tag)) {
                    return new IconicsDrawable(ctx).iconText(" ").backgroundColorRes(R.color.md_red_500).sizeDp(56);
                } else if (DrawerImageLoader.Tags.PROFILE_DRAWER_ITEM.name().equals(tag)) {
                }

                return super.placeholder(ctx, tag);
            }
        });

        // The footer is inflated without a parent; the drawer library attaches it as the sticky
        // footer.
        ViewGroup stickyFooter = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.drawer_footer, null, false);
        TextView txtDrawerFooterAppVersion = stickyFooter.findViewById(R.id.drawerFooterAppVersion);
        String appVersion = String.format(getString(R.string.quadatec_app_version), Support.getAppVersionName());
        // In the development environment the version label is upper-cased, which makes such builds
        // stand out.
        txtDrawerFooterAppVersion.setText(NetworkManager.isDevelopmentEnvironment() ? appVersion.toUpperCase() : appVersion);

        View drawerHeaderView = LayoutInflater.from(this).inflate(R.layout.drawer_header, null, false);
        txtDrawerCustomerName = drawerHeaderView.findViewById(R.id.txtDrawerCustomerName);

        // On API 19 and below the header frame gets a 22 px top margin. The cast assumes the
        // frame's parent is a LinearLayout.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            FrameLayout drawerHeaderFrameLayout = drawerHeaderView.findViewById(R.id.drawerHeaderFrameLayout);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) drawerHeaderFrameLayout.getLayoutParams();
            layoutParams.setMargins(0, 22, 0, 0);
            drawerHeaderFrameLayout.setLayoutParams(layoutParams);
        }

        Shop shop = new ShopRepository().findShopById(PreferencesManager.getInstance().isLoggedIn() ?
                PreferencesManager.getInstance().getCurrentShopId() : 1);

        if (shop != null && !shop.getName().equals(""))
            txtDrawerCustomerName.setText(shop.getName());

        // Identifiers 1 to 9 match the switch cases below. Identifier 10 (documents) is added or
        // removed afterwards by setupDynamicDrawerSections, and withSelectedItem(-1) starts with
        // nothing selected.
        menuDrawer = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withHeader(drawerHeaderView)
                .addDrawerItems(
                        new PrimaryDrawerItem().withName(getString(R.string.drawer_menu_about)).withIcon(R.drawable.ic_about).withIdentifier(1).withSelectable(true),
                        new PrimaryDrawerItem().withName(getString(R.string.drawer_menu_services)).withIcon(R.drawable.ic_services).withIdentifier(2).withSelectable(true),
                        new PrimaryDrawerItem().withName(getString(R.string.drawer_menu_contact)).withIcon(R.drawable.ic_contact).withIdentifier(3).withSelectable(true),
                        new PrimaryDrawerItem().withName(getString(R.string.drawer_menu_streaming)).withIcon(R.drawable.ic_streaming).withIdentifier(4).withSelectable(true),
                        new PrimaryDrawerItem().withName(getString(R.string.drawer_menu_library)).withIcon(R.drawable.ic_library).withIdentifier(5).withSelectable(true),
                        new PrimaryDrawerItem().withName(getString(R.string.drawer_menu_around_me)).withIcon(R.drawable.ic_around_me).withIdentifier(6).withSelectable(true),
                        new DividerDrawerItem(),
                        new PrimaryDrawerItem().withName(getString(R.string.drawer_menu_profile_settings)).withIcon(R.drawable.ic_settings).withIdentifier(7).withSelectable(true),
                        new PrimaryDrawerItem().withName(getString(R.string.drawer_menu_terms)).withIcon(R.drawable.ic_terms_and_conditions).withIdentifier(8).withSelectable(true),
                        new DividerDrawerItem(),
                        new PrimaryDrawerItem().withName(getString(R.string.drawer_menu_logout)).withIcon(R.drawable.ic_logout).withIdentifier(9).withSelectable(true))
                .withOnDrawerNavigationListener(new Drawer.OnDrawerNavigationListener() {
                    @Override
                    public boolean onNavigationClickListener(View clickedView) {
                        // When the toolbar shows the back arrow, a tap on it behaves exactly like
                        // the system back button.
                        onBackPressed();
                        return true;
                    }
                })
                .withStickyFooter(stickyFooter)
                .withStickyFooterShadow(false)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        if (drawerItem != null) {
                            Fragment fragment = null;
                            Bundle args = new Bundle();
                            String tag = "";
                            // Only destinations that set a fragment lead to navigation. Logout and
                            // an unknown identifier leave fragment null.
                            Boolean addToStack = false;

                            // Drawer identifiers are longs; the cast is fine because only the
                            // values 1 to 10 are used.
                            switch ((int) drawerItem.getIdentifier()) {
                                case 1:
                                    Support.notifyBugsnag("User", "tap on 'about'");
                                    tag = "AboutFragment";
                                    fragment = new AboutFragment();
                                    addToStack = true;
                                    break;
                                case 2:
                                    Support.notifyBugsnag("User", "tap on 'services'");
                                    tag = "ServicesFragment";
                                    fragment = new ServicesFragment();
                                    addToStack = true;
                                    break;
                                case 3:
                                    Support.notifyBugsnag("User", "tap on 'contacts'");
                                    tag = "ContactsFragment";
                                    fragment = new ContactsFragment();
                                    addToStack = true;
                                    break;
                                case 4:
                                    Support.notifyBugsnag("User", "tap on 'streaming'");
                                    List<City> cities = new CityRepository().getAllCities();
                                    // With exactly one city the picker is skipped and that city's
                                    // locations open directly. Zero cities, several cities or a
                                    // null list show the picker instead.
                                    if (cities != null && cities.size() == 1) {
                                        tag = "LocationsFragment";
                                        fragment = LocationsFragment.newInstance(cities.get(0));
                                    } else {
                                        tag = "LocationPickerFragment";
                                        fragment = new LocationPickerFragment();
                                    }

                                    addToStack = true;
                                    break;
                                case 5:
                                    Support.notifyBugsnag("User", "tap on 'offline'");
                                    tag = "LibraryPickerFragment";
                                    fragment = new LibraryPickerFragment();
                                    addToStack = true;
                                    break;
                                case 6:
                                    Support.notifyBugsnag("User", "tap on 'around me'");
                                    tag = "AroundMeFragment";
                                    fragment = new AroundMeFragment();
                                    addToStack = true;
                                    break;
                                case 7:
                                    Support.notifyBugsnag("User", "tap on 'profile settings'");
                                    tag = "UpdateUserDetailsFragment";
                                    fragment = new UpdateUserDetailsFragment();
                                    addToStack = true;
                                    break;
                                case 8:
                                    Support.notifyBugsnag("User", "tap on 'terms and conditions'");
                                    tag = "BrowserFragment";
                                    fragment = new BrowserFragment();
                                    // BrowserFragment reads the page address from its "URL"
                                    // argument; here that is the terms route.
                                    args.putString("URL", NetworkManager.getTermsRoute());
                                    fragment.setArguments(args);
                                    addToStack = true;
                                    break;
                                case 9:
                                    Support.notifyBugsnag("User", "tap on logout");

                                    // Logout is refused while a download is running. The break
                                    // leaves fragment null, so no navigation follows.
                                    if (Support.isDownloading()) {
                                        Toast.makeText(MainActivity.this, getString(R.string.logout_download_in_progress), Toast.LENGTH_LONG).show();

                                        try {
                                            menuDrawer.deselect();
                                        } catch (Exception ex) {
                                        }

                                        break;
                                    }

                                    // Logout needs confirmation: accepting runs performLogout, and
                                    // cancelling does nothing. Either way fragment stays null, so
                                    // no navigation happens.
                                    new AlertDialog.Builder(MainActivity.mainActivity)
                                            .setMessage(MainActivity.this.getString(R.string.logout_dialog_title))
                                            .setPositiveButton(MainActivity.this.getString(R.string.logout_dialog_accept), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Support.notifyBugsnag("User", "agree to logout");
                                                    performLogout();
                                                }
                                            }).setNegativeButton(
                                            MainActivity.this.getString(R.string.logout_dialog_cancel),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Nothing to do.
                                                }
                                            }).setIcon(android.R.drawable.ic_dialog_alert).show();
                                    break;
                                case 10:
                                    Support.notifyBugsnag("User", "tap on 'my documents'");
                                    tag = "DocumentsFragment";
                                    fragment = new DocumentsFragment();
                                    addToStack = true;
                                    break;
                            }

                            // Every tap clears the highlight, so no drawer item stays marked as
                            // selected.
                            menuDrawer.deselect();

                            if (fragment != null) {
                                // The back stack is emptied first, so each drawer destination sits
                                // exactly one level above the root, and a single back press
                                // returns to the root.
                                cleanupBackStack();
                                loadFragment(fragment, addToStack, tag);
                            }
                        }

                        // Returning false does not consume the click, so the drawer library goes
                        // on with its default click handling.
                        return false;
                    }
                })
                .withSavedInstance(savedInstanceState)
                .withShowDrawerOnFirstLaunch(false)
                .withSelectedItem(-1)
                .build();

        // The login-dependent items are fixed right after building. They are set up again whenever
        // the ACL changes.
        setupDynamicDrawerSections();

        // A drawer restored in the open state is closed at startup.
        if (this.menuDrawer.isDrawerOpen())
            this.menuDrawer.closeDrawer();
    }

    /**
     * Guests lose profile settings (7), logout (9) and documents (10). A logged-in user with
     * document access gets documents inserted at profile settings' position, just above it. Other
     * logged-in users lose documents.
     */
    private void setupDynamicDrawerSections() {
        if (!PreferencesManager.getInstance().isLoggedIn()) {
            menuDrawer.removeItem(7);
            menuDrawer.removeItem(9);
            menuDrawer.removeItem(10);
        } else if (ACL.canViewDocuments()) {
            // Guards against inserting the documents item twice when ACL events repeat.
            if (menuDrawer.getDrawerItem(10) != null)
                return;

            int index = menuDrawer.getPosition(7);
            IDrawerItem item = new PrimaryDrawerItem().withName(getString(R.string.drawer_menu_documents)).withIcon(R.drawable.ic_documents_black).withIdentifier(10).withSelectable(true);
            menuDrawer.addItemAtPosition(item, index);
        } else menuDrawer.removeItem(10);
    }

    /**
     * Clears the database, login, user, tour and locale preferences and stops the sync loop before
     * restarting. The new MainActivity's onCreate then reads the logged-out state and builds the
     * guest drawer.
     */
    private void performLogout() {
        Support.cleanupDatabase();
        PreferencesManager.getInstance().setIsLoggedIn(false);
        PreferencesManager.getInstance().setSocialLoginProvider("");
        PreferencesManager.getInstance().storeUser(null);
        PreferencesManager.getInstance().setAppCurrentTourId(0);
        LocaleHelper.resetPreferences(MainApplication.getContext());
        SyncronizerNetworkManager.shouldKeepSyncing = false;
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainActivity.finish();
        startActivity(mainIntent);
    }

    /**
     * The receiver uses this to let these fragments handle download broadcasts while either is
     * attached.
     */
    private Boolean downloadDelegateFragmentExists() {
        return getSupportFragmentManager().findFragmentByTag("LocationsFragment") != null ||
                getSupportFragmentManager().findFragmentByTag("LocationDetailsFragment") != null;
    }

    public void cleanupBackStack() {
        FragmentManager mFragmentManager = getSupportFragmentManager();
        // popBackStack only queues the pop. The loop then pops immediately until the count reads
        // zero, so the stack is empty when the method returns.
        mFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        while (mFragmentManager.getBackStackEntryCount() > 0)
            mFragmentManager.popBackStackImmediate();
    }

    /**
     * Empties the stack and also brings back the hamburger icon and unlocks the drawer.
     */
    public void clearFragmentsStack() {
        cleanupBackStack();
        hideBackButton();
    }

    /**
     * Reads the shared fields when it runs, not when it was posted. If loadFragment is called
     * twice before a pending post runs, every run replaces with the latest fragment.
     */
    private Runnable fragmentLoader = new Runnable() {
        public void run() {
            FragmentManager manager = getSupportFragmentManager();
            final FragmentTransaction ft = manager.beginTransaction();
            ft.replace(R.id.frame_container, theCurrentFragment, currentFragmentTag);

            // A stacked load adds a back-stack entry, shows the back arrow and locks the drawer
            // closed, so back navigation goes through onBackPressed.
            if (addFragmentToStack) {
                ft.addToBackStack(null);

                try {
                    menuDrawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    menuDrawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } catch (Exception ex) {
                }
            } else if (manager.getBackStackEntryCount() > 0 && !addFragmentToStack) {
                // A root-level load while entries exist restores the hamburger and empties the
                // stack before committing the replacement.
                hideBackButton();

                while (manager.getBackStackEntryCount() > 0)
                    manager.popBackStackImmediate();
            }

            // The commit runs from a delayed post, possibly after the state was saved, so the
            // commit that tolerates state loss is used.
            ft.commitAllowingStateLoss();
        }
    };

    /**
     * Stores the request, closes the drawer and posts fragmentLoader. Stacked loads (every drawer
     * destination and the setup screen) post with no delay; root-level loads wait 300 ms.
     */
    public void loadFragment(Fragment fragment, Boolean addToStack, String tag) {
        theCurrentFragment = fragment;
        currentFragmentTag = tag;
        addFragmentToStack = addToStack;

        if (menuDrawer != null) menuDrawer.closeDrawer();
        // new Handler() binds to the calling thread's looper, so this must be called from a thread
        // that has one, normally the UI thread.
        new Handler().postDelayed(fragmentLoader, addFragmentToStack ? 0 : 300);
    }

    /**
     * Reverses the stacked-mode toolbar state. The try covers a missing action bar or drawer.
     */
    private void hideBackButton() {
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            menuDrawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);
            menuDrawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } catch (Exception e) {
        }
    }

    public void toggleMainToolbarVisibility() {
        Toolbar mainToolbar = findViewById(R.id.toolbarMainActivity);
        if (mainToolbar.getVisibility() == View.VISIBLE)
            mainToolbar.setVisibility(View.GONE);
        else mainToolbar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checking first avoids registering twice, which EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregisterReceiver in onPause, so broadcasts arrive only while the activity
        // is resumed.
        registerReceiver(receiver, new IntentFilter("tech.quadatec.QuadaTecChina.service.receiver"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("currentFragmentTag", currentFragmentTag);

        try {
            // Unboxing a null addFragmentToStack throws, for example after a fresh launch that
            // only showed HomeFragment. The try then skips the flag, and on restore it reads as
            // false.
            outState.putBoolean("addFragmentToStack", addFragmentToStack);
        } catch (Exception ex) {
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // Forwards only when the current fragment has a view. That fragment must implement
        // FragmentScrollListener, or the cast throws.
        if (theCurrentFragment != null && theCurrentFragment.getView() != null) {
            FragmentScrollListener scrollListener = (FragmentScrollListener) theCurrentFragment;
            scrollListener.onScrollChanged(scrollY, firstScroll, dragging);
        }
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }

    @Override
    public void onBackPressed() {
        // Back is fully disabled during app setup.
        if (PreferencesManager.getInstance().getAppIsConfiguring())
            return;

        try {
            // An open web page with history goes back one page instead of leaving the browser
            // fragment.
            if (getSupportFragmentManager().findFragmentByTag("BrowserFragment") != null) {
                BrowserFragment fragment = (BrowserFragment) getSupportFragmentManager().findFragmentByTag("BrowserFragment");

                if (fragment.webView.canGoBack()) {
                    fragment.webView.goBack();
                    return;
                }
            }
        } catch (Exception ex) {
        }

        // An open drawer takes the whole press.
        if (menuDrawer != null && menuDrawer.isDrawerOpen()) {
            menuDrawer.closeDrawer();
            return;
        } else if (backButtonEnabled) {
            // With exactly one entry, this press returns to the root, so the hamburger is restored
            // and the drawer selection cleared. super.onBackPressed then performs the default back
            // handling.
            int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
            if (backStackEntryCount > 0) getFragmentManager().popBackStack();
            if (backStackEntryCount == 1) {
                hideBackButton();
                menuDrawer.setSelection(-1);
            }
        }

        super.onBackPressed();
    }

    /**
     * Relays permission results only to fragments that are visible, added, not detached and not
     * being removed. Each call is isolated so one failing fragment does not stop the rest.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        List<Fragment> listFragment = getSupportFragmentManager().getFragments();

        for (Fragment fragment : listFragment) {
            try {
                if (fragment.isVisible() && fragment.isAdded() && !fragment.isDetached() && !fragment.isRemoving())
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Unlike permission results, activity results go to every fragment the manager holds, visible
     * or not; failures are printed and the loop continues.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        List<Fragment> listFragment = getSupportFragmentManager().getFragments();

        for (Fragment fragment : listFragment) {
            try {
                fragment.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // All of the app's notifications are cancelled when this activity is destroyed.
        NotificationManagerCompat.from(MainApplication.getContext()).cancelAll();

        // Each registered download task is cancelled with true passed to cancel; the array itself
        // is not cleared.
        for (int i = 0; i < documentDownloadTasksSparseArray.size(); i++) {
            int key = documentDownloadTasksSparseArray.keyAt(i);
            DocumentDownloadTask task = documentDownloadTasksSparseArray.get(key);
            task.cancel(true);
        }

        super.onDestroy();
    }

    /**
     * The ACL change may be posted from a background thread, so the drawer update is moved to the
     * UI thread.
     */
    @Subscribe
    public void onACLDidChange(ACLDidChangeEvent event) {
        // UI operations must be invoked on ui thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupDynamicDrawerSections();
            }
        });
    }
}
