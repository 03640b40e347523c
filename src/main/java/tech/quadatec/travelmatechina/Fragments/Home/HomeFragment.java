/*
 * Drives the home screen: it shows the current customer's shop image, offers a PIN entry box while
 * nobody is logged in, and opens the app's sections from a grid of tiles. A PIN goes through
 * validatePin, then to the network manager while a blocking progress HUD shows. The answer comes
 * back as a PinWasValidatedEvent on the EventBus, which either restarts into the deep link
 * activity or shows the error. When no shop record exists yet, a demo feed fetch is started, and
 * its DemoCustomerFeedWasFetched event repeats the shop lookup to fill the image and customer
 * name. EventBus registration runs from onStart to onStop, but stays alive past onStop while a PIN
 * check is still pending.
 */
package tech.quadatec.travelmatechina.Fragments.Home;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.balysv.materialripple.MaterialRippleLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.libizo.CustomEditText;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Activities.DeepLinkHandlerActivity;
import tech.quadatec.travelmatechina.Activities.MainActivity;
import tech.quadatec.travelmatechina.Events.Application.DemoCustomerFeedWasFetched;
import tech.quadatec.travelmatechina.Events.Application.PinWasValidatedEvent;
import tech.quadatec.travelmatechina.Fragments.About.AboutFragment;
import tech.quadatec.travelmatechina.Fragments.AroundMe.AroundMeFragment;
import tech.quadatec.travelmatechina.Fragments.Contacts.ContactsFragment;
import tech.quadatec.travelmatechina.Fragments.Library.LibraryPickerFragment;
import tech.quadatec.travelmatechina.Fragments.Location.LocationPickerFragment;
import tech.quadatec.travelmatechina.Fragments.Location.LocationsFragment;
import tech.quadatec.travelmatechina.Fragments.Services.ServicesFragment;
import tech.quadatec.travelmatechina.Libraries.Boast;
import tech.quadatec.travelmatechina.Mappings.ShopData;
import tech.quadatec.travelmatechina.Models.City;
import tech.quadatec.travelmatechina.Models.Shop;
import tech.quadatec.travelmatechina.Repositories.CityRepository;
import tech.quadatec.travelmatechina.Repositories.ShopRepository;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Network.ApplicationNetworkManager;

public class HomeFragment extends Fragment
{
    private CustomEditText txtPin;
    /**
     * Guards against double taps: the first tile tap sets it and starts one fragment transaction,
     * later taps are ignored, and only onResume clears it again once the screen is back in front.
     */
    private Boolean clickedOnSomething = false;
    /**
     * Created only when a PIN is submitted; onStop reads it to decide whether to stay subscribed,
     * and the PIN result handler dismisses it.
     */
    private KProgressHUD pinValidationHUD;
    private ImageView customerImage;
    /**
     * Shown until Glide delivers the image; a failed load leaves it visible.
     */
    private ProgressBar customerImagePreloader;

    public static HomeFragment newInstance()
    {
        return new HomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        customerImage = view.findViewById(R.id.customerImage);
        customerImagePreloader = view.findViewById(R.id.customerImagePreloader);
        txtPin = view.findViewById(R.id.txtPin);
        LinearLayout customerPinLayout = view.findViewById(R.id.customerPinLayout);
        ImageView btnSubmitPin = view.findViewById(R.id.btnSubmitPin);
        LinearLayout btnAbout = view.findViewById(R.id.btnAbout);
        LinearLayout btnServices = view.findViewById(R.id.btnServices);
        LinearLayout btnContacts = view.findViewById(R.id.btnContact);
        LinearLayout btnStreaming = view.findViewById(R.id.btnStreaming);
        LinearLayout btnLibrary = view.findViewById(R.id.btnLibrary);
        LinearLayout btnAroundMe = view.findViewById(R.id.btnAroundMe);

        // The PIN box appears only for guests; logged-in users go straight to the tiles.
        customerPinLayout.setVisibility(PreferencesManager.getInstance().isLoggedIn() ? View.GONE : View.VISIBLE);
        // Logged-in users see their stored shop; guests always look up the shop with id 1. The
        // same lookup runs again in onDemoCustomerFeedWasFetched.
        Shop shop = new ShopRepository().findShopById(PreferencesManager.getInstance().isLoggedIn() ? PreferencesManager.getInstance().getCurrentShopId() : 1);
        if(shop == null)
        {
            // With no local shop, a feed fetch starts only for a guest who is online; the result
            // arrives later through onDemoCustomerFeedWasFetched.
            if(!PreferencesManager.getInstance().isLoggedIn() && Support.isConnected())
            {
                (new ApplicationNetworkManager()).fetchDemoCustomerFeed();
            }
        }
        else
        {
            if(!shop.getImage().equals(""))
            {
                displayCustomerImage(shop);
            }
        }

        btnSubmitPin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An empty PIN stops here, and validatePin has already shaken the box and shown a
                // message.
                if(!validatePin())
                {
                    return;
                }

                // Checked before the HUD is built, so an offline tap never leaves a
                // non-cancellable spinner on screen.
                if(!Support.isConnected())
                {
                    Boast.makeText(MainActivity.mainActivity, getString(R.string.missing_network_connectivity), Toast.LENGTH_LONG).show();
                    return;
                }

                // The HUD cannot be cancelled, so it blocks the screen until
                // onPinWasValidatedEvent dismisses it; its being shown also keeps the fragment
                // subscribed through onStop.
                pinValidationHUD = KProgressHUD.create(MainActivity.mainActivity)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(getString(R.string.generic_waiting_message))
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();

                (new ApplicationNetworkManager()).validatePin(txtPin.getText().toString());
            }
        });

        // Appended rather than set, so any filters the layout already gave the box, such as a
        // length limit, still apply.
        setFilter(txtPin, new InputFilter.AllCaps());
        // Starts from the root layout so that every non-input view in the tree dismisses the
        // keyboard on touch.
        setupUI(view.findViewById(R.id.homeFragmentMainLayout));

        btnAbout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Support.notifyBugsnag("User", "tap on 'about'");
                // The tap is reported before the guard, so repeated taps are still recorded even
                // though they do not navigate.
                if(!clickedOnSomething)
                {
                    clickedOnSomething = true;
                    navigateToFragment(new AboutFragment(), "AboutFragment");
                }
            }
        });

        btnServices.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Support.notifyBugsnag("User", "tap on 'services'");
                if(!clickedOnSomething)
                {
                    clickedOnSomething = true;
                    navigateToFragment(new ServicesFragment(), "ServicesFragment");
                }
            }
        });

        btnContacts.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Support.notifyBugsnag("User", "tap on 'contacts'");
                if(!clickedOnSomething)
                {
                    clickedOnSomething = true;
                    navigateToFragment(new ContactsFragment(), "ContactsFragment");
                }
            }
        });

        btnStreaming.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Support.notifyBugsnag("User", "tap on 'find podcasts'");
                if(!clickedOnSomething)
                {
                    clickedOnSomething = true;
                    List<City> cities = new CityRepository().getAllCities();
                    // Exactly one city skips the picker. A null list, an empty list or two or more
                    // cities all open LocationPickerFragment.
                    if(cities == null || cities.size() != 1)
                    {
                        navigateToFragment(new LocationPickerFragment(), "LocationPickerFragment");
                    }
                    else
                    {
                        // The single city is passed through a public field set before the
                        // transaction, so the fragment has it when its view is built.
                        LocationsFragment locationsFragment = new LocationsFragment();
                        locationsFragment.city = cities.get(0);
                        navigateToFragment(locationsFragment, "LocationsFragment");
                    }
                }
            }
        });

        btnLibrary.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Support.notifyBugsnag("User", "tap on 'my downloads'");
                if(!clickedOnSomething)
                {
                    clickedOnSomething = true;
                    navigateToFragment(new LibraryPickerFragment(), "LibraryPickerFragment");
                }
            }
        });

        btnAroundMe.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Support.notifyBugsnag("User", "tap on 'around me'");
                if(!clickedOnSomething)
                {
                    clickedOnSomething = true;
                    navigateToFragment(new AroundMeFragment(), "AroundMeFragment");
                }
            }
        });

        return view;
    }

    private void setFilter(CustomEditText input, InputFilter filter)
    {
        // Builds an array one slot longer and puts the new filter last; for example, one existing
        // filter gives an array of two with AllCaps at index 1.
        InputFilter[] current_filters = input.getFilters();
        if(current_filters != null)
        {
            InputFilter[] new_filters = new InputFilter[current_filters.length + 1];
            System.arraycopy(current_filters, 0, new_filters, 0, current_filters.length);
            new_filters[current_filters.length] = filter;
            input.setFilters(new_filters);
        }
        else
        {
            input.setFilters(new InputFilter[] {filter});
        }
    }

    /**
     * Returns early when the fragment is detached, because Glide.with(this) needs a fragment
     * attached to an activity.
     */
    private void displayCustomerImage(Shop shop)
    {
        FragmentActivity activity = getActivity();
        if(activity == null)
        {
            return;
        }

        RequestOptions options = new RequestOptions()
            .fitCenter();

        Glide.with(this).
            asBitmap()
            .load(shop.getImage())
            .apply(options)
            .listener(new RequestListener<Bitmap>()
            {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource)
                {
                    // Returning false lets Glide carry on with its normal failure handling on the
                    // target; the preloader is not hidden.
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource)
                {
                    // Returning false afterwards still lets Glide set the bitmap into
                    // customerImage itself.
                    customerImagePreloader.setVisibility(View.GONE);
                    return false;
                }
            })
            .into(customerImage);
    }

    /***
     * Iterate through every button and applies a ripple effect
     */
    private void applyRippleEffect(Button... buttons)
    {
        for(Button button : buttons)
        {
            MaterialRippleLayout.on(button)
                    .rippleColor(Color.parseColor("#3b5696"))
                    .rippleAlpha(0.2f)
                    .rippleHover(true)
                    .create();
        }
    }

    /***
     * Hides the soft keyboard whenever a view other than a text input is touched.
     */
    public void setupUI(View view)
    {
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof CustomEditText))
        {
            // Input boxes get no listener, so tapping them keeps or opens the keyboard; every
            // other view, containers included, hides it.
            view.setOnTouchListener(new View.OnTouchListener()
            {
                public boolean onTouch(View v, MotionEvent event)
                {
                    hideSoftKeyboard(MainActivity.mainActivity);
                    // Returning false does not consume the touch, so buttons and tiles still get
                    // their clicks after the keyboard is hidden.
                    return false;
                }
            });
        }

        // If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup)
        {
            // Recurses depth-first over every child, so nested layouts are covered to any depth.
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
            {
                View innerView = ((ViewGroup)view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /***
     * Detects a PIN from the clipboard and sets it to the input
     */
    public void detectPINFromClipboard()
    {
        // Every lookup below can return null, and each null simply ends the method silently; any
        // exception is swallowed by the catch at the end.
        try
        {
            FragmentActivity activity = getActivity();
            if(activity == null)
            {
                return;
            }

            ClipboardManager clipManager = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if(clipManager == null)
            {
                return;
            }

            ClipDescription description = clipManager.getPrimaryClipDescription();
            if(description == null)
            {
                return;
            }

            // Both the description and the clip presence are checked before reading, because
            // either can be missing when the clipboard is empty.
            if(!clipManager.hasPrimaryClip())
            {
                return;
            }

            // Only plain text or HTML clips are read; other kinds such as URIs or intents are
            // ignored.
            if(!description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) && !description.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML))
            {
                return;
            }

            ClipData clipData = clipManager.getPrimaryClip();
            if(clipData == null)
            {
                return;
            }

            // Only the first item of a multi-item clip is used.
            ClipData.Item item = clipData.getItemAt(0);
            if(item == null)
            {
                return;
            }

            // Keeps digits only, so "PIN: 12-34" becomes "1234"; an item with no text throws here
            // and ends in the catch. Text without digits leaves the box unchanged.
            String clipboardContent = item.getText().toString().replaceAll("[^0-9]", "");
            if(!clipboardContent.equals(""))
            {
                txtPin.setText(clipboardContent);
            }
        }
        catch(Exception ex)
        {
            // Clipboard failures are ignored, and the box is left as it was.
            return;
        }

    }

    private void hideSoftKeyboard(Activity activity)
    {
        try
        {
            InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus returns null when no view has focus; the resulting
            // NullPointerException is caught and the keyboard is left alone.
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
        catch(NullPointerException ex)
        {}
    }

    /***
     * Simple validation function for the PIN input
     */
    private Boolean validatePin()
    {
        Animation animShake = AnimationUtils.loadAnimation(MainActivity.mainActivity, R.anim.shake);
        // Only an empty string fails; a PIN made of spaces passes here and is sent to the server.
        if(txtPin.getText().toString().equals(""))
        {
            txtPin.startAnimation(animShake);
            Boast.makeText(MainActivity.mainActivity, getString(R.string.pin_empty_validation_failure), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    private void navigateToFragment(Fragment fragment, String tag)
    {
        // Passes true and a tag so that MainActivity can put the screen on its back stack under
        // that tag.
        MainActivity.mainActivity.loadFragment(fragment, true, tag);
    }

    private void navigateToDeepLinkHandlerActivity(ShopData shopData)
    {
        Intent intent = new Intent(MainActivity.mainActivity, DeepLinkHandlerActivity.class);
        intent.putExtra("PIN", shopData.getPin());
        intent.putExtra("SHOP_ID", shopData.getShopId());
        // The tour id comes from the ShopData object's own id, separate from its shop id.
        intent.putExtra("TOUR_ID", shopData.getId());
        intent.putExtra("SHOP_NAME", shopData.getShopName());
        intent.putExtra("IS_GUEST_ALLOWED", shopData.getIsGuestAllowed());

        // Unsubscribes before the activity finishes, so no further events reach this fragment
        // while it is being torn down.
        EventBus.getDefault().unregister(HomeFragment.this);
        MainActivity.mainActivity.finish();
        startActivity(intent);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The check is needed because onStop may have left the subscription in place during a
        // pending PIN check, and registering twice is refused by EventBus.
        if(!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Cleared here so that tiles work again after the user comes back from a section.
        clickedOnSomething = false;

        // The clipboard is read on every resume, so a PIN copied in another app is pasted in
        // automatically when the user returns.
        if(!PreferencesManager.getInstance().isLoggedIn())
        {
            detectPINFromClipboard();
        }
    }

    @Override
    public void onStop()
    {
        // A PIN still being checked keeps its answer coming in the background, until onDestroy.
        if(pinValidationHUD == null || !pinValidationHUD.isShowing())
        {
            // When the HUD is showing, the fragment stays subscribed so that
            // onPinWasValidatedEvent can still dismiss it and navigate.
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        // Skips the unregister when onStop or navigateToDeepLinkHandlerActivity has already
        // removed this subscriber.
        if(EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Subscribe
    public void onPinWasValidatedEvent(final PinWasValidatedEvent event)
    {
        // The event may be posted from a background thread, so all view work is moved to the UI
        // thread.
        MainActivity.mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // This event follows a submit, which creates the HUD before the request is sent.
                pinValidationHUD.dismiss();
                if(event.getStatus())
                {
                    navigateToDeepLinkHandlerActivity(event.getShopData());
                }
                else
                {
                    Boast.makeText(MainActivity.mainActivity, event.getError(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Subscribe
    public void onDemoCustomerFeedWasFetched(DemoCustomerFeedWasFetched event)
    {
        // A failed fetch changes nothing, and the placeholder view stays.
        if(!event.getSuccess())
        {
            return;
        }

        MainActivity.mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The same lookup as in onCreateView is repeated now that the fetched feed may
                // have stored the shop.
                Shop shop = new ShopRepository().findShopById(PreferencesManager.getInstance().isLoggedIn() ? PreferencesManager.getInstance().getCurrentShopId() : 1);
                if(shop == null)
                {
                    return;
                }

                if(!shop.getImage().equals(""))
                {
                    displayCustomerImage(shop);
                }

                // The name goes to both the toolbar and the navigation drawer; an empty name
                // leaves whatever they already show.
                if(!shop.getName().equals(""))
                {
                    MainActivity.mainActivity.txtCustomerName.setText(shop.getName());
                    MainActivity.mainActivity.txtDrawerCustomerName.setText(shop.getName());
                }
            }
        });
    }
}
