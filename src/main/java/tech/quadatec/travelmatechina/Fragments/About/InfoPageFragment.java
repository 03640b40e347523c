/*
 * Fills the info page with the current shop's logo and description, and for non-demo shops also
 * its name, address and contacts. The shop id is read from PreferencesManager, or is 1 when logged
 * out. The shop is always looked up in ShopRepository, so id 1 still shows its logo and
 * description. A null shop replaces the content with an error label. Views are found once per
 * onCreateView, and the class keeps nothing in fields.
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

public class InfoPageFragment extends Fragment {
  /**
   * Fragments need a public no-argument constructor so the framework can recreate them after a
   * configuration change or process restart.
   */
  public InfoPageFragment() {
    // Required empty public constructor
  }

  public static InfoPageFragment newInstance() {
    return new InfoPageFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View       view         = inflater.inflate(R.layout.fragment_info_page, container, false);
    TextView   errorLabel   = view.findViewById(R.id.txtErrorLabel);
    LinearLayout mainContentLayout = view.findViewById(R.id.mainContentLayout);

    ImageView         logoImage                = view.findViewById(R.id.infoLogoImage);
    ProgressBar       loadingLogoImageProgressBar = view.findViewById(R.id.loadingLogoImageProgressBar);
    TextView          customerDescription      = view.findViewById(R.id.txtCustomerDescription);
    View              underlineView            = view.findViewById(R.id.underlineView);
    LinearLayout      addressLayout            = view.findViewById(R.id.addressLayout);
    TextView          customerName             = view.findViewById(R.id.txtCustomerName);
    TextView          customerAddress          = view.findViewById(R.id.txtCustomerAddress);
    TextView          customerContacts         = view.findViewById(R.id.txtCustomerContacts);

    // Logged out users see the demo customer.
    int shopId = PreferencesManager.getInstance().isLoggedIn()
            ? PreferencesManager.getInstance().getCurrentShopId()
            : 1;

    // The result is used immediately on the UI thread, so this lookup is synchronous; null means
    // no shop is stored for the id.
    ShopRepository shopRepository = new ShopRepository();
    Shop shop = shopRepository.findShopById(shopId);
    if (shop == null) {
      // The whole content layout is hidden, so no logo, description or address is filled on this
      // path.
      errorLabel.setVisibility(View.VISIBLE);
      mainContentLayout.setVisibility(View.GONE);
    } else {
      // Let's just load the logo image.
      RequestOptions options = new RequestOptions()
              .fitCenter();

      // Glide.with(this) scopes the request to the fragment lifecycle. fitCenter scales the bitmap
      // to fit within the ImageView without cropping.
      Glide.with(this)
              .asBitmap()
              .load(shop.getLogo())
              .apply(options)
              .listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                  // Returning false keeps Glide's default failure handling. The progress bar is
                  // only hidden on success, so it stays visible after a failure.
                  return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                                               DataSource dataSource, boolean isFirstResource) {
                  // Hiding the spinner before returning false still lets Glide place the bitmap
                  // into logoImage.
                  loadingLogoImageProgressBar.setVisibility(View.GONE);

                  return false;
                }
              })
              .into(logoImage);

      customerDescription.setText(Support.fromHtml(shop.getDescription()));

      // For example, a logged-out user gets shopId 1, the demo shop loads, and this branch hides
      // the divider and address block, leaving only the logo and description.
      if (shop.getId() == 1) {
        // This is a demo. Let's just hide all of the agency stuff.
        underlineView.setVisibility(View.GONE);
        addressLayout.setVisibility(View.GONE);
      } else {
        // Not a demo. Show the name, address and contacts.
        customerName.setText(shop.getName());

        customerAddress.setText(shop.getFormattedAddress());

        customerContacts.setText(shop.getFormattedContacts());
      }
    }

    return view;
  }
}
