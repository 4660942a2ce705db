package org.daltalia.plugins.repository.data;

/**
 * Class representing a geographical point latitude / longitude
 */
public class Geocode
{
    /** Identifier used to represent the longitude */
    public final static String LONGITUDE_IDENTIFIER = "longitude";

    /** Identifier used to represent the latitude */
    public final static String LATITUDE_IDENTIFIER = "latitude";

    /**
     * Boxed Double, so a coordinate can be null and the getters return null.
     */
    private Double _longitude;
    private Double _latitude;

    /**
     * Create a new {@link Geocode} with the value given
     * @param longitude longitude value of the geocode
     * @param latitude latitude value of the geocode
     */
    public Geocode(Double longitude, Double latitude)
    {
        // Longitude comes first, unlike the usual latitude/longitude order. Values are stored as
        // given, with no range check, and either may be null.
        _longitude = longitude;
        _latitude = latitude;
    }

    /**
     * Get the longitude value of the geocode
     * @return the longitude value as a Double
     */
    public Double getLongitude()
    {
        return _longitude;
    }

    /**
     * Get the latitude value of the geocode
     * @return the latitude value as a Double
     */
    public Double getLatitude()
    {
        return _latitude;
    }

}
