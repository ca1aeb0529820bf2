package models;

/** A point picked on the map's screen; the same as a GeoPoint. */
public class MapPoint extends GeoPoint {
}
