/*
 * Picks the app language, stores it in the default SharedPreferences under one key, and applies it
 * to a Context's resources. The onAttach variants and setLocale persist the chosen language, then
 * return a Context configured for it, using createConfigurationContext on Android N and later or
 * updateConfiguration before that. getLanguage resolves the language to show from the logged-in
 * user's settings, then the stored choice, then the device default, keeping only seven supported
 * codes and falling back to English. resetPreferences deletes the stored choice.
 */
package tech.quadatec.travelmatechina.Utils.Localization;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

import tech.quadatec.travelmatechina.Models.UserSettings;
import tech.quadatec.travelmatechina.Repositories.UserSettingsRepository;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Support;

public class LocaleHelper {

    private static final String SELECTED_LANGUAGE = "QuadaTec.Locale.Helper.Selected.Language";

    /**
     * Both branches pass the device default language, because storedLang is used only when it
     * equals lang; any different stored choice is overwritten by the device language.
     */
    public static Context onAttach(Context context) {
        String lang = Locale.getDefault().getLanguage();
        String storedLang = getPersistedData(context, lang);

        if (lang.equals(storedLang))
            return setLocale(context, storedLang);
        else
            return setLocale(context, lang);
    }

    /**
     * Here a stored language wins; defaultLanguage applies only when no choice is stored.
     */
    public static Context onAttach(Context context, String defaultLanguage) {
        String language = getPersistedData(context, defaultLanguage);

        return setLocale(context, language);
    }

    public static String getLanguage(Context context) {
        Support.notifyBugsnag("LocaleHelper", "getLanguage()");

        String language = "";

        // Both checks guard getUser().getId(); when they fail, or the user has no settings row,
        // language stays empty.
        if (PreferencesManager.getInstance().isLoggedIn() && PreferencesManager.getInstance().getUser() != null) {
            UserSettings userSettings = new UserSettingsRepository().getUserSettings(PreferencesManager.getInstance().getUser().getId());
            if (userSettings != null) language = userSettings.getLang();

        }

        // An empty result falls back to the stored choice, and then to the device language when
        // nothing is stored.
        if (language.equals(""))
            language = getPersistedData(context, Locale.getDefault().getLanguage());

        // Example: a device language of "pt" with nothing stored becomes "en", while a stored "zh"
        // is returned unchanged.
        if ((!language.equals("de")) && (!language.equals("en")) && (!language.equals("es")) && (!language.equals("fr")) && (!language.equals("it")) && (!language.equals("ru")) && (!language.equals("zh")))
            language = "en";

        return language;
    }

    public static Context setLocale(Context context, String language) {
        Support.notifyBugsnag("LocaleHelper", "setLocale() - " + language);

        // The language is persisted before the resources are updated, so getPersistedData later
        // returns the language most recently passed to setLocale.
        persist(context, language);

        // On N and later a new Context is returned; the legacy path changes the given context's
        // resources in place and returns that same context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateResources(context, language);
        }

        return updateResourcesLegacy(context, language);
    }

    public static void resetPreferences(Context context) {
        Support.notifyBugsnag("LocaleHelper", "resetPreferences()");

        // An empty string makes persist remove the key, so later reads return their
        // caller-supplied default.
        persist(context, "");
    }

    private static String getPersistedData(Context context, String defaultLanguage) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getString(SELECTED_LANGUAGE, defaultLanguage);
    }

    private static void persist(Context context, String language) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = preferences.edit();

        // An empty language removes the key instead of storing "". apply() updates the in-memory
        // preferences at once and writes to disk asynchronously.
        if (language.equals(""))
            editor.remove(SELECTED_LANGUAGE);
        else {
            editor.putString(SELECTED_LANGUAGE, language);
        }
        editor.apply();
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        // Locale.setDefault changes the process-wide default, so later Locale.getDefault() calls
        // in onAttach and getLanguage see this language.
        Locale.setDefault(locale);

        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);

        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private static Context updateResourcesLegacy(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources resources = context.getResources();

        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;

        // updateConfiguration applies the new locale to the existing Resources object, which is
        // why the legacy path can return the same context.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return context;
    }
}
