package tech.quadatec.travelmatechina.Libraries;

/**
 * Great-circle distance between two points on the earth.
 */
public class Haversine {
    private static final double EARTH_RADIUS_KM = 6371;

    /**
     * @return the distance in kilometres between the two latitude/longitude pairs, in degrees.
     */
    public static double distance(double startLat, double startLong, double endLat, double endLong) {
        double dLat = Math.toRadians(endLat - startLat);
        double dLong = Math.toRadians(endLong - startLong);

        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(startLat)) * Math.cos(Math.toRadians(endLat)) * Math.pow(Math.sin(dLong / 2), 2);

        return EARTH_RADIUS_KM * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
