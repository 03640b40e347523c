/*
 * The server's envelope for the settings list: error flags a failed call, and data holds the
 * entries read by key.
 */
package tech.quadatec.travelmatechina.Mappings;

import java.util.List;

import tech.quadatec.travelmatechina.Models.ApplicationSettings;

public class ApplicationSettingsResponse {
    private boolean error;
    private List<ApplicationSettings> data;

    public boolean getError() { return error; }

    public List<ApplicationSettings> getData() { return data; }
}
