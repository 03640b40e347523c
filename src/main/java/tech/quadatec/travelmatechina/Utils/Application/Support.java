package tech.quadatec.travelmatechina.Utils.Application;

import android.Manifest;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.bugsnag.android.Bugsnag;
import com.sromku.simple.storage.SimpleStorage;
import com.sromku.simple.storage.Storage;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import pub.devrel.easypermissions.EasyPermissions;

import tech.quadatec.travelmatechina.Activities.MainActivity;
import tech.quadatec.travelmatechina.Models.AroundMeArea;
import tech.quadatec.travelmatechina.Models.Device;
import tech.quadatec.travelmatechina.Models.Document;
import tech.quadatec.travelmatechina.Models.DocumentsFolder;
import tech.quadatec.travelmatechina.Models.User;
import tech.quadatec.travelmatechina.Models.UserSettings;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.CityRepository;
import tech.quadatec.travelmatechina.Repositories.DocumentRepository;
import tech.quadatec.travelmatechina.Repositories.DocumentsFolderRepository;
import tech.quadatec.travelmatechina.Repositories.LocationRepository;
import tech.quadatec.travelmatechina.Repositories.PartnerRepository;
import tech.quadatec.travelmatechina.Repositories.PermissionRepository;
import tech.quadatec.travelmatechina.Repositories.PodcastRepository;
import tech.quadatec.travelmatechina.Repositories.PromotionRepository;
import tech.quadatec.travelmatechina.Repositories.ServiceRepository;
import tech.quadatec.travelmatechina.Repositories.ShopRepository;
import tech.quadatec.travelmatechina.Repositories.UserDownloadRepository;
import tech.quadatec.travelmatechina.Repositories.UserRepository;
import tech.quadatec.travelmatechina.Repositories.UserSettingsRepository;
import tech.quadatec.travelmatechina.Utils.Debugging.Logger;
import tech.quadatec.travelmatechina.Utils.Localization.LocaleHelper;

/**
 * Provides a set of support methods.
 */
public class Support {

    private static final double MI_IN_KM = 0.621371192;
    private static final double KM_IN_MI = 1.609344;
    private static Boolean isDevelopmentEnvironment = true;
    private static final String randomCharactersAllowed = "0123456789qwertyuiopasdfghjklzxcvbnm";
    private static NumberFormat nf = null;

    /**
     * Check the environment in which the application is currently running.
     * @return Boolean value representing whether we are in a development environment or not.
     */
    public static Boolean isDevelopmentEnvironment() {
        // Nothing in this class reassigns the field, so this returns its initial value, true.
        return isDevelopmentEnvironment;
    }

    /**
     * Get the application version.
     * @return String value representing the application version (could be empty).
     */
    public static String getAppVersionName() {
        PackageInfo pInfo;
        try {
            Context context = MainApplication.getContext();
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Any failure falls through to the "" return.
            return pInfo.versionName;
        } catch (Exception e) {
            Logger.debug("Support: unable to get app version name - " + e.getMessage());
        }
        return "";
    }

    /**
     * Get the application build version number.
     * @return Int value representing the version build code.
     */
    public static int getAppVersionCode() {
        PackageInfo pInfo;
        try {
            Context context = MainApplication.getContext();
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // -1 signals that the version code could not be read.
            return pInfo.versionCode;
        } catch (Exception e) {
            Logger.debug("Support: unable to get app version code - " + e.getMessage());
        }
        return -1;
    }

    /**
     * Check whether the application is currently connected to the Internet or not.
     * @return Boolean value representing the current connected state of the application.
     */
    public static Boolean isConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) MainApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network means no network at all.
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    /**
     * Get the current device information.
     * @return Current device information.
     */
    public static Device getDeviceInfo() {
        notifyBugsnag("Support", "getDeviceInfo()");
        String deviceVersion = Build.VERSION.RELEASE;
        String deviceModel = Build.MODEL;
        String deviceManufacturer = Build.MANUFACTURER;

        // Retrieve the device identifier.
        String deviceIdentifier = "";

        try {
            String[] permissions = { Manifest.permission.READ_PHONE_STATE };
            if (EasyPermissions.hasPermissions(MainActivity.mainActivity, permissions)) {
                TelephonyManager telephonyManager = (TelephonyManager) MainActivity.mainActivity
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    // Only reached with READ_PHONE_STATE granted. Without the permission the
                    // identifier stays "".
                    deviceIdentifier = telephonyManager.getDeviceId();
                }
                // Falls back to ANDROID_ID when the telephony ID is missing or empty. An exception
                // from either lookup leaves the identifier at its last value, possibly "".
                if (deviceIdentifier  == null || deviceIdentifier .length() == 0) {
                    deviceIdentifier = Settings.Secure.getString(
                            MainActivity.mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
            }
        } catch (Exception e) {
            // Do nothing.
        }

        return new Device(deviceModel, deviceManufacturer, deviceVersion, deviceIdentifier);
    }

    /**
     * Retrieve a random number between a specified range.
     * @param min Minimum allowed in the range.
     * @param max Maximum allowed in the range.
     * @return Int value representing a random number between the specified range.
     */
    public static int getRandomNumber(int min, int max) {
        Random rand = new Random();
        // This requires max >= min. Random.nextInt throws for a non-positive bound. Both ends are
        // inclusive, so (1, 3) can return 1, 2 or 3.
        return rand.nextInt((max - min) + 1) + min;
    }

    /**
     * Retrieve a random string composed by alphanumerical characters.
     * @param stringLength Type int value representing the length of the random string.
     * @return Return a random alphanumerical string.
     */
    public static String getRandomString(int stringLength) {
        Random rand = new Random();
        StringBuilder sb = new StringBuilder(stringLength);
        for (int i = 0; i < stringLength; i++) {
            // Characters are drawn uniformly from 36 options: ten digits and lowercase letters.
            sb.append(randomCharactersAllowed.charAt(rand.nextInt(randomCharactersAllowed.length())));
        }
        return sb.toString();
    }

    /**
     * Validate an email address with a regular expression.
     * @param email Email to be validated.
     * @return Boolean value representing whether the provided email is valid or not.
     */
    public static Boolean validateEmail(String email) {
        // email must be non-null, because matcher() does not accept null.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Convert a string containing provided HTML into a Spanned object.
     * @param html String containing HTML to convert into a Spanned object.
     * @return A Spanned object containing the converted HTML.
     */
    public static Spanned fromHtml(String html) {
        notifyBugsnag("Support", "fromHtml()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_LEGACY matches the behaviour of the single-argument call used below
            // API 24.
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * Estimate the area around provided coordinates, given a specific radius in km.
     * @param latitude Latitude of the location to compute the area of.
     * @param longitude Longitude of the location to compute the area of.
     * @param radius Radius of the zone around location to compute.
     * @return A rectangular area object (AroundMeArea).
     */
    public static AroundMeArea estimateAroundMeArea(double latitude, double longitude, int radius) {
        notifyBugsnag("Support", "estimateAroundMeArea()");
        // 1 Latitude = 111.11 km (approximately).
        // 1 Longitude = 111.11 * COS(latitude) km (approximately).
        double safetyCoefficient = 1.5d;
        // Example: a 10 km radius gives 10 / 111.11 * 1.5, which is about 0.135 degrees. The same
        // offset is applied on both axes, and the 1.5 coefficient widens the box beyond the plain
        // radius.
        double degree = (radius / 111.11) * safetyCoefficient;

        // Compute the area.
        return new AroundMeArea(longitude - degree, longitude + degree, latitude - degree, latitude + degree);
    }


    /**
     * Convert KM to MI.
     * @param km KM value to convert.
     * @return Int value representing the provided KM converted to MI.
     */
    public static int convertKmToMi(int km) {
        notifyBugsnag("Support", "convertKmToMi()");
        // The result is truncated, not rounded: 10 km gives 6.21, then 6.
        return (int)(km / KM_IN_MI);
    }

    /**
     * Convert KM to MI without losing the decimal part.
     * @param km KM value to convert.
     * @return Double value representing the provided KM converted to MI.
     */
    public static double convertKmToMiWithoutLoss(double km) {
        notifyBugsnag("Support", "convertKmToMiWithoutLoss()");
        return km / KM_IN_MI;
    }

    /**
     * Convert MI to KM.
     * @param mi MI value to convert.
     * @return Int value representing the provided MI value converted to KM.
     */
    public static int convertMiToKm(int mi) {
        notifyBugsnag("Support", "convertMiToKm()");
        // MI_IN_KM is the mile-per-km factor, so dividing by it yields km. 10 mi gives 16.09, then
        // 16.
        return (int)(mi / MI_IN_KM);
    }

    /**
     * Convert GPS coordinates to the China map coordinate standard.
     * @param latitude Latitude value to convert.
     * @param longitude Longitude value to convert.
     * @return A LatLng object holding the provided coordinates, converted.
     */
    public static LatLng convertCoordinates(double latitude, double longitude) {
        LatLng sourceLatLng = new LatLng(latitude, longitude);
        CoordinateConverter converter  = new CoordinateConverter(MainApplication.getContext());
        converter.from(CoordinateConverter.CoordType.GPS);
        converter.coord(sourceLatLng);
        return converter.convert();
    }

    /**
     * Compute the MD5 message-digest algorithm, which takes a variable-length message and produces a
     * 128-bit "fingerprint" or "message digest" of the input.
     * @param string String to compute its md5.
     * @return A string holding the message-digest computed from the provided string.
     */
    private static String md5(final String string) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            // getBytes() uses the platform default charset, so non-ASCII input hashes depend on
            // it.
            digest.update(string.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuffer hexStringBuffer = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns the signed byte into 0..255 before hex conversion.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                // Single-digit values are padded, so 0x0A becomes "0a" and the 16-byte digest
                // always gives 32 characters.
                while (h.length() < 2)
                    h = "0" + h;
                hexStringBuffer.append(h);
            }
            return hexStringBuffer.toString();

        } catch (NoSuchAlgorithmException e) {
            // Do Nothing.
        }
        // Returns "" only when the MD5 algorithm is unavailable.
        return "";
    }

    /**
     * Check if the application is running on an emulator or not.
     * @return Boolean value representing if the application is running on an emulator.
     */
    public static Boolean isEmulator() {
        notifyBugsnag("Support", "isEmulator()");
        // This only matches the stock x86 emulator image, so other emulators report false.
        return Build.MANUFACTURER.startsWith("unknown") && Build.MODEL.startsWith("Android SDK built for x86");
    }

    /**
     * Format a byte count as a human readable string.
     * @param bytes Number of bytes to format.
     * @param si Whether to use SI units (1000) or binary units (1024).
     * @return String value representing the formatted byte count.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        notifyBugsnag("Support", "humanReadableByteCount()");
        int unit = 1024;
        if (si) {
            unit = 1000;
        }
        // Values below one unit, including negative counts, are shown as plain bytes with no
        // prefix.
        if (bytes < unit) {
            return bytes + " B";
        }
        double doubleBytes = bytes;
        int exp = (int) (Math.log(doubleBytes) / Math.log(unit));
        // exp is at least 1 here because bytes >= unit. charAt(exp-1) therefore picks k/K for exp
        // 1 and M for exp 2. Binary units get an "i" suffix.
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        // Example: 1536 bytes in binary units gives exp 1 and "1.5 KiB". 1500 bytes in SI units
        // gives "1.5 kB". The decimal separator follows the default locale.
        return String.format("%.1f %sB", doubleBytes / Math.pow(unit, exp), pre);
    }

    /**
     * Convert a number value into the corresponding value mapped on the device current localization.
     * @param number Int of the number to convert.
     * @return String of the formatted number.
     */
    public static String numberFormat(int number) {
        // The formatter is created once, on first use. It keeps the locale that was the default
        // then, even if the locale changes later.
        if (nf == null) {
            nf = NumberFormat.getInstance();
        }
        return nf.format(number);
    }

    /**
     * Get the current date and time as a string, with slashes replaced by dashes
     * (a random string if the formatting fails).
     * @return String containing the formatted date and time.
     */
    public static String getCurrentDateTimeAsString() {
        String fileName = "";
        try {
            DateFormat dt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.getDefault());
            Date date = new Date();
            fileName = dt.format(date);
            // Slashes would be read as path separators when the result is used as a file name.
            // Other characters from the locale format, such as spaces or colons, are left as they
            // are.
            fileName = fileName.replaceAll("/", "-");
        } catch (Exception e) {
            // The fallback is six characters drawn from digits and lowercase letters.
            fileName = Support.getRandomString(6);
        }
        return fileName;
    }

    /**
     * Check whether the device should use the "vintage" mode (old API or not).
     * @return Boolean value representing whether the vintage mode is needed or not.
     */
    public static Boolean needsVintageMode() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * Launch an activity to open a given URL on the device default browser.
     * @param url URL to launch.
     */
    public static void launchBrowserActivity(String url) {
        try {
            // Any failure, including a null url, is swallowed and nothing is opened.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
            MainActivity.mainActivity.startActivity(browserIntent);
        } catch (Exception e) {
            // Do nothing.
        }
    }

    /**
     * Launch another external app intent, like Facebook or Twitter.
     * @param appScheme URI to open, also opened in the browser if the external app is not available.
     * @param packageName Package name of the external app.
     */
    public static void launchExternalAppIntent(String appScheme, String packageName) {
        Uri uri = Uri.parse(appScheme);
        Intent likeIntent = new Intent(Intent.ACTION_VIEW, uri);
        // Restricting the intent to one package means it only resolves when that app is installed.
        // Otherwise the same URI is sent to the browser without a package.
        likeIntent.setPackage(packageName);

        if (isIntentAvailable(MainActivity.mainActivity, likeIntent)) {
            MainActivity.mainActivity.startActivity(likeIntent);
        } else {
            launchBrowserActivity(appScheme);
        }
    }

    /**
     * Check the current device is able to process a specific Intent object.
     * @param context Context to check.
     * @param intent Intent object to process.
     * @return Boolean value representing whether the current device is able to process an Intent object.
     */
    private static boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY matches only activities that startActivity can actually pick for an
        // implicit intent.
        final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Format the provided rating.
     * @param rating Double value representing the rating.
     * @return A string formatted rating value.
     */
    public static String formatRating(double rating) {
        // Whole ratings drop the decimal and others keep one digit: 4.0 gives "4" and 4.5 gives
        // "4.5". The cast to long only compares equal when the value has no fractional part.
        if (rating == (long) rating)
            return String.format("%.0f",rating);
        else
            return String.format("%.1f",rating);
    }

    /**
     * Convert a provided date to the "time ago" format.
     * @param date Date to convert.
     * @param format Format to parse the provided date.
     * @return String containing the "time ago" formatted date.
     */
    public static CharSequence timeAgo(Date date, String format) {
        try {
            SimpleDateFormat dateFormat =new SimpleDateFormat(format);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            long currentTimeMillis = System.currentTimeMillis();
            // The resolution is one minute, so spans shorter than that are still reported in
            // minutes. A null date throws inside the try and yields "".
            return DateUtils.getRelativeTimeSpanString(date.getTime(), currentTimeMillis, DateUtils.MINUTE_IN_MILLIS);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Helper to retrieve the path of an image URI.
     * @param contentUri Uri to parse.
     * @return The converted Uri into a path to a file.
     */
    public static String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        CursorLoader loader = new CursorLoader(MainApplication.getContext(), contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        // This assumes the query returns at least one row, because getString on an empty cursor
        // throws; the cursor is closed either way. loadInBackground runs synchronously on the
        // calling thread.
        try {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            cursor.close();
        }
    }

    /**
     * Cleanup the database and re-save some data.
     */
    public static void cleanupDatabase() {
        // The language is read before any table is touched, so the settings row is rewritten with
        // the language in use at call time.
        String tempLanguage = LocaleHelper.getLanguage(MainApplication.getContext());
        // Only the sync time and settings of a logged-in user are touched. User and settings
        // tables are not among those truncated below, so this data survives the cleanup.
        if (PreferencesManager.getInstance().isLoggedIn()) {
            // Reset the last sync time and save the user settings with the current language.
            UserRepository repo = new UserRepository();
            UserSettingsRepository settingsRepo = new UserSettingsRepository();
            repo.resetLastSyncTime(PreferencesManager.getInstance().getUser().getId());
            UserSettings userSettings = new UserSettings(PreferencesManager.getInstance().getUser().getId(), tempLanguage);
            settingsRepo.createOrUpdateUserSettings(userSettings);
        }

        CityRepository cityRepo = new CityRepository();
        LocationRepository locationRepo = new LocationRepository();
        PodcastRepository podcastRepo = new PodcastRepository();
        UserDownloadRepository downloadRepo = new UserDownloadRepository();
        ShopRepository shopRepo = new ShopRepository();
        PromotionRepository promotionRepo = new PromotionRepository();
        PartnerRepository partnerRepo = new PartnerRepository();
        ServiceRepository serviceRepo = new ServiceRepository();
        DocumentsFolderRepository documentsFolderRepo = new DocumentsFolderRepository();
        DocumentRepository documentRepo = new DocumentRepository();
        PermissionRepository permissionRepo = new PermissionRepository();

        // Truncate all the content tables.
        cityRepo.truncateTable();
        locationRepo.truncateTable();
        podcastRepo.truncateTable();
        downloadRepo.truncateTable();
        shopRepo.truncateTable();
        promotionRepo.truncateTable();
        partnerRepo.truncateTable();
        serviceRepo.truncateTable();
        documentsFolderRepo.truncateTable();
        documentRepo.truncateTable();
        permissionRepo.truncateTable();
    }

    /**
     * Opens dialer with destination number.
     */
    public static void openDialer(String dialNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + dialNumber));
        // Starting an activity from the application context, not an activity, requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainApplication.getContext().startActivity(intent);
    }

    /**
     * Reset the download status of all the podcasts to 0.
     */
    public static void resetDownloads() {
        PodcastRepository podcastRepo = new PodcastRepository();
        podcastRepo.setPodcastDownloadStatusForAll(0);
    }

    /**
     * Check whether any objects are being downloaded currently.
     * @return Boolean value representing whether there is at least an object being downloaded.
     */
    public static Boolean isDownloading() {
        PodcastRepository podcastRepo = new PodcastRepository();
        return podcastRepo.isDownloadingSomething();
    }

    /**
     * Setup the Bugsnag utility with current user details.
     */
    public static void setupBugsnag() {
        User user = PreferencesManager.getInstance().getUser();
        // This reads the stored user directly, so it expects a user to be saved in preferences.
        Bugsnag.setUser(String.valueOf(user.getId()), user.getEmail(), user.getFullName());
    }

    /**
     * Wraps the Bugsnag leaveBreadcrumb() method in a formatted way.
     * @param klass Class from which the parameters are coming.
     * @param method Method name  from which the parameters are coming.
     */
    public static void notifyBugsnag(String klass, String method) {
        try {
            // Any exception from Bugsnag is swallowed, so leaving a breadcrumb never interrupts
            // the calling method.
            Bugsnag.leaveBreadcrumb("[" + klass + "] " + method + ".");
        } catch (Exception e) {
            // Do nothing.
        }
    }

    /**
     * Get the px value in device pixels from the given dp value.
     * @param context Activity to get the Resources object from.
     * @param dp DP value to convert to px.
     * @return Int value representing the provided dp value converted to px.
     */
    public static int getPixelValue(Context context, int dp) {
        // The result is truncated: 10 dp at density 2.625 gives 26.25, then 26 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Calculate the progress to show for the application loading dialog, according to the current loading step.
     * @param currentStep Current step of the sync (> 0).
     * @param stepsNumber Total number of steps of the sync.
     * @return Double value representing the calculate progress.
     */
    public static double calculateProgressForApplicationSyncStep(int currentStep, int stepsNumber) {
        // This gives a fraction from 0 to 1, not a percentage. Example: step 3 of 4 gives 300 / 4
        // = 75, then 0.75. A stepsNumber of 0 gives an infinite or NaN result instead of throwing.
        return ((double)(currentStep * 100) / (double)stepsNumber) / 100;
    }

    /**
     * Truncate the podcast description to about half of its length, cutting at the last space.
     * @param description Full description of a podcast.
     * @return String value containing the truncated description of a podcast.
     */
    public static String truncatedPodcastDescription(String description) {
        // Half of the entire string.
        int fixedSize = description.length() / 2;
        String string = description.substring(0, fixedSize);

        // This requires a non-empty description, because charAt(0) throws on an empty string. If
        // the character right after the cut is a space, the cut already ends on a word boundary
        // and is kept as is. Example: "hello world" has length 11, so the cut is at 5, giving
        // "hello" and then "hello ...".
        if (description.charAt(fixedSize) != ' ') {
            // Cut only if the next character is not an space.
            int lastSpace = string.lastIndexOf(" ");
            // A space at index 0 is ignored, so the cut never produces an empty prefix when the
            // space is the first character.
            if (lastSpace > 0) {
                try {
                    string = string.substring(0, lastSpace);
                } catch (Exception e) {
                    //Do nothing
                }
            }
        }

        return string + " ...";
    }

    /**
     * Get the Display metrics of the current context.
     * @param context Context to get the metrics from.
     * @return The DisplayMetrics representation of the current context.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
        } catch (Exception e) {
            //Do nothing
        }
        // If the window lookup fails, the metrics keep their default zero values, and widthPixels
        // is then 0.
        return metrics;
    }

    /**
     * Return the image height (as the calculation depends from the display size) for displaying
     * an item into the services adapter, while maintaining the aspect ratio of the provided
     * image, accounting for the fact that there is the need of some dimensions according to the
     * fixed dp width for the image view.
     * @param view View in which the adapter is enabled.
     * @param imageWidth Image width.
     * @param imageHeight Image height.
     * @return Integer containing the image specified height as a px value.
     */
    public static int calculateImageHeightForServices(View view, int imageWidth, int imageHeight) {
        float desiredFixedWidth = 30; // In dp.
        float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, desiredFixedWidth, view.getResources().getDisplayMetrics());
        DisplayMetrics metrics = getDisplayMetrics(view.getContext());
        float desiredWidth = metrics.widthPixels - margin;
        // The float cast avoids integer division, which would turn 600/800 into 0. A zero
        // imageWidth gives an invalid ratio. Example: an 800x600 image on a 1080 px wide screen at
        // density 3 has a 90 px margin and 990 px of width, giving 0.75 * 990 = 742.
        return (int)((imageHeight / (float)imageWidth) * desiredWidth);
    }

    /**
     * Return the image height (as the calculation depends from the display size) for displaying
     * an item into the services looping view pager and media gallery layouts, while maintaining
     * the aspect ratio of the provided image, accounting for the fact that there is the need of
     * some dimensions according to the fixed dp width for the image view.
     * @param context Activity context to use to display the images.
     * @param imageWidth Image width.
     * @param imageHeight Image height.
     * @return Integer containing the image specified height as a px value.
     */
    public static int calculateLoopingViewPagerHeightForServicesMediaGallery(Context context, int imageWidth, int imageHeight) {
        float desiredFixedWidth = 20; // In dp.
        float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, desiredFixedWidth, context.getResources().getDisplayMetrics());
        DisplayMetrics metrics = getDisplayMetrics(context);
        float desiredWidth = metrics.widthPixels - margin;
        // The ratio is computed the same way as in calculateImageHeightForServices, with a 20 dp
        // margin here. imageWidth must be non-zero.
        return (int)((imageHeight / (float)imageWidth) * desiredWidth);
    }

    /**
     * Retrieve the directory path of a Document object's file, using a public folder and a
     * sub-folder for each documents folder.
     * @param document Document to get the path of.
     * @return Directory path as a string value.
     */
    public static String getDocumentDirectoryPath(Document document) {
        DocumentsFolderRepository documentsFolderRepo = new DocumentsFolderRepository();
        DocumentsFolder documentsFolder = documentsFolderRepo.getDocumentsFolder(document.getModelId());
        if (documentsFolder == null) return "";
        // This is the folder's directory, not the file path. Callers append
        // document.getFileName(). "" means no folder matched the document.
        String directoryName = Environment.getExternalStorageDirectory() + "/QuadaTec Downloads/" + documentsFolder.getPin();
        return directoryName;
    }

    /**
     * Check whether a provided document exists on the file system.
     * @param document Document to get the file of.
     * @return Boolean value representing whether the provided document file exists on the file system.
     */
    public static Boolean documentFileExists(Document document) {
        // Even this existence check requires the write permission, and returns false without it.
        String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        if (!EasyPermissions.hasPermissions(MainActivity.mainActivity, permissions))
            return false;

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }

        String directoryName = Support.getDocumentDirectoryPath(document);
        // An empty path means the document has no folder, so there is no file to find.
        if (directoryName.equals("")) return false;

        File directoryFile = new File(directoryName);
        if (!directoryFile.exists()) return false;

        File file = new File(directoryFile, document.getFileName());
        return file.exists();
    }

    /**
     * Delete the provided document file from the file system.
     * @param document Document to get the file of.
     * @return Boolean value representing whether the provided document file has been deleted.
     */
    public static Boolean deleteDocumentFile(Document document) {
        String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        if (!EasyPermissions.hasPermissions(MainActivity.mainActivity, permissions))
            return false;

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }

        String directoryName = Support.getDocumentDirectoryPath(document);
        // An empty path means the document has no folder, so nothing is deleted.
        if (directoryName.equals("")) return false;

        File directoryFile = new File(directoryName);
        if (!directoryFile.exists()) return false;

        File file = new File(directoryFile, document.getFileName());
        if (file.exists()) {
            // Returns false when the file is missing, storage is unmounted or the permission is
            // absent. Otherwise it returns the result of File.delete().
            return file.delete();
        }
        return false;
    }

    /**
     * Utility method to launch an activity to visualize currently downloaded documents.
     * @param fileUri Uri containing the file path to the currently downloaded file.
     */
    public static void launchDocumentIntent(Uri fileUri) {
        try {
            Intent targetIntent  = new Intent(Intent.ACTION_VIEW);
            targetIntent.setDataAndType(fileUri, "application/pdf");
            // setFlags replaces all flags, so it must come before addFlags, or the read grant
            // would be lost. NO_HISTORY keeps the viewer out of the back stack.
            targetIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // This lets the viewer app read the file URI it is handed.
            targetIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            MainActivity.mainActivity.startActivity(targetIntent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(MainActivity.mainActivity, MainActivity.mainActivity.getString(R.string.generic_error_message), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Remove the finished document download tasks.
     */
    public static void cleanupDownloadTasks() {
        // Iterate backwards so that deleting an entry doesn't skip the next one.
        for (int i = MainActivity.mainActivity.documentDownloadTasksSparseArray.size() - 1; i >= 0; i--) {
            int key = MainActivity.mainActivity.documentDownloadTasksSparseArray.keyAt(i);
            AsyncTask<?, ?, ?> documentDownloadTask = MainActivity.mainActivity.documentDownloadTasksSparseArray.get(key);
            // get(key) uses a key just read by keyAt, so the task is expected to be present.
            if (documentDownloadTask.getStatus() == AsyncTask.Status.FINISHED) {
                MainActivity.mainActivity.documentDownloadTasksSparseArray.delete(key);
            }
        }
    }

    /**
     * Copies the database file to the local external storage directory (if available).
     */
    public static void copyDatabaseToExternalStorage() {
        try {
            Logger.debug("COPY DATABASE: Attempt to copy the database to external storage");
            // java.io.File collapses the doubled slashes, so this resolves under the data
            // directory to data/<package>/databases/quadatec.
            String databasePath = "//data//" + MainApplication.getContext().getPackageName() + "//databases//" + "quadatec";
            File databaseFile = new File(Environment.getDataDirectory(), databasePath);
            // Falls back to internal storage when external storage is not writable, so the copy
            // may not end up on external storage.
            Storage storage = (SimpleStorage.isExternalStorageWritable()) ? SimpleStorage.getExternalStorage() : SimpleStorage.getInternalStorage(MainApplication.getContext());
            if (!storage.isDirectoryExists("QuadaTec/Database")) {
                storage.createDirectory("QuadaTec/Database");
            }
            storage.copy(databaseFile, "QuadaTec/Database", "quadatec.db");
            Logger.debug("COPY DATABASE: Database copied to external storage");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
