/*
 * Application-wide constants: unit and gender codes, list item type codes, fragment tag strings,
 * the documents download folder name and download status codes.
 */
package tech.quadatec.travelmatechina.Utils.Application;

public class Settings {
    public static final double KM_ON_GRADES = 111.11;

    /**
     * Integer unit codes; note that the guest user built in PreferencesManager stores its unit as
     * the string "km", not as these codes.
     */
    public static final int UNIT_KM = 1;
    public static final int UNIT_MI = 2;

    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    public static final int splashScreenDuration = 3000; // 3 seconds
    /**
     * Item type codes restart at 1 for each list, so a location type and a services type can share
     * a value and should not be compared across lists.
     */
    public static final int LOCATION_ITEM_TYPE_LOCATION = 1;
    public static final int LOCATION_ITEM_TYPE_AROUND_ME = 2;

    /**
     * Four distinct codes, 1 to 4, for items in the services list.
     */
    public static final int SERVICES_ITEM_TYPE_SERVICE = 1;
    public static final int SERVICES_ITEM_TYPE_PROMOTION = 2;
    public static final int SERVICES_ITEM_TYPE_PARTNER = 3;
    public static final int SERVICES_ITEM_TYPE_EVENT = 4;

    /**
     * Each tag string is the same as the fragment name it stands for, which keeps each tag unique.
     */
    public static final String FRAGMENT_HOME = "HomeFragment";
    public static final String FRAGMENT_AROUND_ME = "AroundMeFragment";
    public static final String FRAGMENT_LOCATIONS = "LocationsFragment";
    public static final String FRAGMENT_SERVICES = "ServicesFragment";
    public static final String FRAGMENT_SERVICE_DETAILS = "ServiceDetailsFragment";
    public static final String FRAGMENT_MAP = "MapFragment";
    public static final String FRAGMENT_BROWSER = "BrowserFragment";
    public static final String FRAGMENT_APPLICATION_SETUP = "ApplicationSetupFragment";
    public static final String FRAGMENT_LIBRARY = "LibraryFragment";
    public static final String FRAGMENT_LIBRARY_PICKER = "LibraryPickerFragment";
    public static final String FRAGMENT_UPDATE_USER_DETAILS = "UpdateUserDetailsFragment";
    public static final String FRAGMENT_CHANGE_PASSWORD = "ChangePasswordFragment";
    public static final String FRAGMENT_LOCATION_DETAILS = "LocationDetailsFragment";
    public static final String FRAGMENT_LOCATION_PICKER = "LocationPickerFragment";
    public static final String FRAGMENT_CONTACTS = "ContactsFragment";
    public static final String FRAGMENT_ABOUT = "AboutFragment";
    public static final String FRAGMENT_PLAYER = "PlayerFragment";
    public static final String FRAGMENT_DOCUMENTS = "DocumentsFragment";
    public static final String FRAGMENT_EVENT_DETAILS = "EventDetailsFragment";
    public static final String FRAGMENT_PROMOTION_DETAILS = "PromotionDetailsFragment";
    public static final String FRAGMENT_PARTNER_DETAILS = "PartnerDetailsFragment";

    /**
     * DocumentDownloadTask joins this name directly under the external storage root and adds a
     * per-folder pin below it; the space in the name is kept as part of the path.
     */
    public static final String DOCUMENTS_DOWNLOAD_DIRECTORY_NAME = "QuadaTec Downloads";

    /**
     * 0 is the default "none" state and 1 marks an item that still needs downloading.
     */
    public static final int DOWNLOAD_STATUS_NONE = 0;
    public static final int DOWNLOAD_STATUS_NEEDS_DOWNLOAD = 1;

}
