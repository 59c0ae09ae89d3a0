package com.evmeno.trafik.view;

import org.osmdroid.util.GeoPoint;

/**
 * String setters store String.valueOf of their argument, so a null argument is kept as the text
 * "null". Getters return null only before the matching setter has run.
 */
public class SearchData {

    private String adminID;
    private String f;
    private String name;
    private String objectID;
    private GeoPoint coordinate;
    private double distance;
    private String mahalle;
    private String ilce;
    private String il;

    /**
     * @return the adminID
     */
    public String getAdminID() {
        return adminID;
    }

    /**
     * @param adminID the adminID to set
     */
    public void setAdminID(String adminID) {
        this.adminID = String.valueOf(adminID);
    }

    /**
     * @return the f
     */
    public String getF() {
        return f;
    }

    /**
     * @param f the f to set
     */
    public void setF(String f) {
        this.f = String.valueOf(f);
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = String.valueOf(name);
    }

    /**
     * @return the objectID
     */
    public String getObjectID() {
        return objectID;
    }

    /**
     * @param objectID the objectID to set
     */
    public void setObjectID(String objectID) {
        this.objectID = String.valueOf(objectID);
    }

    /**
     * @return the coordinate
     */
    public GeoPoint getCoordinate() {
        return coordinate;
    }

    /**
     * @param coordinate the coordinate to set
     */
    public void setCoordinate(GeoPoint coordinate) {
        // Stores a clone, so later changes to the caller's point don't show here; a null argument
        // throws NullPointerException. The getter hands out the stored clone itself.
        this.coordinate = (GeoPoint) coordinate.clone();
    }

    /**
     * @return the distance
     */
    public double getDistance() {
        return distance;
    }

    /**
     * @param distance the distance to set
     */
    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * @return the mahalle
     */
    public String getMahalle() {
        return mahalle;
    }

    /**
     * @param mahalle the mahalle to set
     */
    public void setMahalle(String mahalle) {
        this.mahalle = String.valueOf(mahalle);
    }

    /**
     * @return the ilce
     */
    public String getIlce() {
        return ilce;
    }

    /**
     * @param ilce the ilce to set
     */
    public void setIlce(String ilce) {
        this.ilce = String.valueOf(ilce);
    }

    /**
     * @return the il
     */
    public String getIl() {
        return il;
    }

    /**
     * @param il the il to set
     */
    public void setIl(String il) {
        this.il = String.valueOf(il);
    }
}
