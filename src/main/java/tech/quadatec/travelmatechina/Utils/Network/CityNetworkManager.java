/*
 * Requests the locations of one city from the back end and stores them on the device, reporting
 * the outcome through an EventBus event. fetchCityLocations builds a form POST carrying the device
 * language and sends it asynchronously on the client inherited from NetworkManager. The callback
 * parses the JSON reply with Gson, hands each location to a LocationRepository, and posts
 * CityLocationsWereFetched with true or false.
 */
package tech.quadatec.travelmatechina.Utils.Network;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

import tech.quadatec.travelmatechina.Events.City.CityLocationsWereFetched;
import tech.quadatec.travelmatechina.Mappings.CityLocationsResponse;
import tech.quadatec.travelmatechina.Models.Location;
import tech.quadatec.travelmatechina.Repositories.LocationRepository;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Debugging.Logger;
import tech.quadatec.travelmatechina.Utils.Localization.LocaleHelper;

public class CityNetworkManager extends NetworkManager{
    /**
     * Returns at once, and the result arrives only as a CityLocationsWereFetched event. cityId
     * becomes a query parameter, so for 7 the URL ends in search/location?city_id=7, while the
     * language travels in the form body.
     */
    public void fetchCityLocations(int cityId){
        Logger.debug("CityNetworkManager: Attempting network call for fetch city locations.");
        Map<String, String> data = new HashMap<>();

        data.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));

        client
                .newCall(getPostRequest((data), getCityLocationsDetailsRoute(cityId)))
                .enqueue(new Callback() {
                    // Runs on an OkHttp background thread when the request could not complete,
                    // such as with no connection or a timeout, so subscribers get false without
                    // any response.
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Support.notifyBugsnag("CityNetworkManager", "fetchCityLocations() - onFailure()");

                        Logger.debug("CityNetworkManager: fetch city locations network call failure.");
                        e.printStackTrace();

                        EventBus.getDefault().post(new CityLocationsWereFetched(false));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-2xx status is reported as failure without reading the body.
                        if (!response.isSuccessful()) {
                            Logger.debug("CityNetworkManager: fetch city locations call successful but returned with error: " + response.code());
                            EventBus.getDefault().post(new CityLocationsWereFetched(false));
                        } else {
                            Support.notifyBugsnag("CityNetworkManager", "fetchCityLocations() - success");

                            // Any failure while parsing or saving, including a missing body or a
                            // null data list, is caught and reported as false. Locations saved
                            // before the failure stay stored.
                            try{
                                CityLocationsResponse cityLocationsResponse = new Gson().fromJson(response.body().charStream(), CityLocationsResponse.class);

                                LocationRepository locationRepository = new LocationRepository();

                                for(Location responseLocation : cityLocationsResponse.getData()){
                                    locationRepository.createLocation(responseLocation);
                                }

                                EventBus.getDefault().post(new CityLocationsWereFetched(true));
                            } catch (Exception e){
                                EventBus.getDefault().post(new CityLocationsWereFetched(false));
                            }
                        }

                        // Closing releases the connection. It is reached on every branch of
                        // onResponse because each branch catches its own errors.
                        response.close();
                    }
                });
    }
}
