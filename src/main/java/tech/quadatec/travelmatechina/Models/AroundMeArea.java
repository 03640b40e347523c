/*
 * Describes a rectangular latitude/longitude box by the minimum and maximum on each axis, with a
 * getter and setter for each bound.
 */
package tech.quadatec.travelmatechina.Models;

public class AroundMeArea {
    private double longitude_minimum;
    private double longitude_maximum;
    private double latitude_minimum;
    private double latitude_maximum;

    /**
     * Mind the argument order: both longitude bounds come before both latitude bounds. The values
     * are stored exactly as given and minimum is never compared with maximum, so a swapped pair
     * stays swapped.
     */
    public AroundMeArea(double longitude_minimum, double longitude_maximum, double latitude_minimum, double latitude_maximum){
        this.longitude_minimum = longitude_minimum;
        this.longitude_maximum = longitude_maximum;
        this.latitude_minimum = latitude_minimum;
        this.latitude_maximum = latitude_maximum;
    }

    public double getLongitudeMinimum() {
        return longitude_minimum;
    }

    public void setLongitudeMinimum(double longitude_minimum) {
        this.longitude_minimum = longitude_minimum;
    }

    public double getLongitudeMaximum() {
        return longitude_maximum;
    }

    public void setLongitudeMaximum(double longitude_maximum) {
        this.longitude_maximum = longitude_maximum;
    }

    public double getLatitudeMinimum() {
        return latitude_minimum;
    }

    public void setLatitudeMinimum(double latitude_minimum) {
        this.latitude_minimum = latitude_minimum;
    }

    public double getLatitudeMaximum() {
        return latitude_maximum;
    }

    public void setLatitudeMaximum(double latitude_maximum) {
        this.latitude_maximum = latitude_maximum;
    }
}
