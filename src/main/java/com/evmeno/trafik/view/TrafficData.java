package com.evmeno.trafik.view;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

/**
 * Fields are public, and the setters keep the given array and list by reference, so the caller's
 * later edits show through. Nothing here keeps coordinates and coordinat in agreement.
 */
public class TrafficData {

    public String[] coordinates;
    public ArrayList<GeoPoint> coordinat;
    /**
     * Speed and limit are kept as text; nothing here parses them.
     */
    public String speed;
    public String limit;
    public String road_type;

    /**
     * @return the coordinates
     */
    public String[] getCoordinates() {
        return coordinates;
    }

    /**
     * @param coordinates the coordinates to set
     */
    public void setCoordinates(String[] coordinates) {
        this.coordinates = coordinates;
    }

    /**
     * @return the coordinat
     */
    public ArrayList<GeoPoint> getCoordinat() {
        return coordinat;
    }

    /**
     * @param coordinat the coordinat to set
     */
    public void setCoordinat(ArrayList<GeoPoint> coordinat) {
        this.coordinat = coordinat;
    }

    /**
     * @return the speed
     */
    public String getSpeed() {
        return speed;
    }

    /**
     * @param speed the speed to set
     */
    public void setSpeed(String speed) {
        this.speed = speed;
    }

    /**
     * @return the limit
     */
    public String getLimit() {
        return limit;
    }

    /**
     * @param limit the limit to set
     */
    public void setLimit(String limit) {
        this.limit = limit;
    }

    /**
     * @return the road_type
     */
    public String getRoad_type() {
        return road_type;
    }

    /**
     * @param road_type the road_type to set
     */
    public void setRoad_type(String road_type) {
        this.road_type = road_type;
    }
}
