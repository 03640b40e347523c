/*
 * Holds four strings given at construction; jsonify serializes them with Gson under their field
 * names, model, manufacturer, version and identifier, leaving out any that are null.
 */
package tech.quadatec.travelmatechina.Models;

import com.google.gson.Gson;

/**
 * The phone's description sent with registration and tracking.
 */
public class Device {
    private String model;
    private String manufacturer;
    private String version;
    private String identifier;

    public Device(String model, String manufacturer, String version, String identifier) {
        this.model = model;
        this.manufacturer = manufacturer;
        this.version = version;
        this.identifier = identifier;
    }

    public String jsonify() {
        return new Gson().toJson(this);
    }
}
