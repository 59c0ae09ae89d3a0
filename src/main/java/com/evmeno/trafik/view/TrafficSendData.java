/*
 * Holds one probe record in public fields, each with a setter that stores the value unchanged.
 */
package com.evmeno.trafik.view;

/**
 * One probe record, sent as GPSData by SendDataTask.
 */
public class TrafficSendData {

    public double time;
    public float longitude;
    public float latitude;
    /**
     * speed and direction are shorts and vehicleType is a byte, so callers holding ints must cast
     * them.
     */
    public short speed;
    public short direction;
    public String vehicleID;
    public byte vehicleType;

    public void setTime(double time) {
        this.time = time;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public void setSpeed(short speed) {
        this.speed = speed;
    }

    public void setDirection(short direction) {
        this.direction = direction;
    }

    public void setVehicleID(String vehicleID) {
        this.vehicleID = vehicleID;
    }

    public void setVehicleType(byte vehicleType) {
        this.vehicleType = vehicleType;
    }
}
