/*
 * Builds the about screen for the current shop each time the view is created. The shop id comes
 * from PreferencesManager, or is 1 when nobody is logged in, and id 1 goes straight to a static
 * demo hint. Any other id is read synchronously from ShopRepository. A missing shop shows an error
 * label; otherwise the logo loads through Glide while the description, name and address are
 * written into the views.
 */
package tech.quadatec.travelmatechina.Fragments.About;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import tech.quadatec.travelmatechina.Models.Shop;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.ShopRepository;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Support;

public class AboutFragment extends Fragment {
  /**
   * Fragments need a public no-argument constructor so the framework can recreate them after a
   * configuration change or process restart.
   */
  public AboutFragment() {
    // Required empty public constructor
  }

  public static AboutFragment newInstance() {
    return new AboutFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // The view is inflated with attachToRoot false because the fragment manager attaches the
    // returned view to the container itself.
    View       view         = inflater.inflate(R.layout.fragment_about, container, false);
    TextView   errorLabel   = view.findViewById(R.id.txtErrorLabel);
    LinearLayout mainContentLayout = view.findViewById(R.id.mainContentLayout);

    ImageView         logoImage                = view.findViewById(R.id.infoLogoImage);
    ProgressBar       loadingLogoImageProgressBar = view.findViewById(R.id.loadingLogoImageProgressBar);
    TextView          customerDescription      = view.findViewById(R.id.txtCustomerDescription);
    View              underlineView            = view.findViewById(R.id.underlineView);
    LinearLayout      addressLayout            = view.findViewById(R.id.addressLayout);
    TextView          customerName             = view.findViewById(R.id.txtCustomerName);
    TextView          customerAddress          = view.findViewById(R.id.txtCustomerAddress);

    // Logged out users see the demo customer.
    int shopId = PreferencesManager.getInstance().isLoggedIn()
            ? PreferencesManager.getInstance().getCurrentShopId()
            : 1;

    // Demo customer. Just display text.
    if (shopId == 1) {
      // Hiding the scroll view means none of the shop views below are filled. For example, a
      // logged-out user gets shopId 1, so only the hint shows.
      view.findViewById(R.id.lblDemoCustomerHint).setVisibility(View.VISIBLE);
      view.findViewById(R.id.mainScrollView).setVisibility(View.GONE);

    } else {
      // Real customer? Let's load the Info page.

      ShopRepository shopRepository = new ShopRepository();
      // The result is called for on the UI thread and used at once, so the lookup returns
      // synchronously; null means no stored shop matches this id.
      Shop shop = shopRepository.findShopById(shopId);
      if (shop == null) {
        // Only the error label remains visible on this path, and the logo, description and address
        // are never filled.
        errorLabel.setVisibility(View.VISIBLE);
        mainContentLayout.setVisibility(View.GONE);
      } else {
        // Let's just load the logo image.
        RequestOptions options = new RequestOptions()
                .fitCenter();

        // Glide.with(this) ties the request to this fragment's lifecycle. fitCenter scales the
        // bitmap to fit inside the ImageView without cropping.
        Glide.with(this)
                .asBitmap()
                .load(shop.getLogo())
                .apply(options)
                .listener(new RequestListener<Bitmap>() {
                  @Override
                  public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    // Returning false lets Glide run its normal failure handling. The progress bar
                    // is not hidden here, so it stays visible after a failed load.
                    return false;
                  }

                  @Override
                  public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                                                 DataSource dataSource, boolean isFirstResource) {
                    // Returning false after hiding the spinner still lets Glide set the bitmap
                    // into logoImage.
                    loadingLogoImageProgressBar.setVisibility(View.GONE);

                    return false;
                  }
                })
                .into(logoImage);

        customerDescription.setText(Support.fromHtml(shop.getDescription()));

        if (shop.getId() == 1) {
          // This is a demo. Let's just hide all of the agency stuff.
          underlineView.setVisibility(View.GONE);
          addressLayout.setVisibility(View.GONE);
        } else {
          // Not a demo. Show the name and address.
          customerName.setText(shop.getName());

          customerAddress.setText(shop.getFormattedAddress());
        }
      }
    }

    return view;
  }
}
