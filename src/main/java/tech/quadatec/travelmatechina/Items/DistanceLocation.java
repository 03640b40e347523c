package tech.quadatec.travelmatechina.Items;

/**
 * A location's distance from the user, with its position in the list it came from.
 */
public class DistanceLocation {
    private double distance;
    private int position;

    public DistanceLocation(double distance, int position) {
        this.distance = distance;
        this.position = position;
    }

    public double getDistance() { return distance; }

    public int getPosition() { return position; }
}
