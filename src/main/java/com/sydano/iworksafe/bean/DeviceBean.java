/*
 * Mutable holder for one detected device's state: its id and user, its distance readings, its
 * timing fields and whether a notification was already sent.
 */
package com.sydano.iworksafe.bean;

import java.util.ArrayList;

public class DeviceBean {
    public String deviceID;
    public String currDistance;
    public String user;
    public long startTime;
    public int diffTime;

    public ArrayList<Double> distances;
    public long currentTime;
    public long systemTimestamp;
    public long tempStartTime;
    public int tempDiffTime;
    public boolean isNotificationSent;

    /**
     * Averages the distances list, or returns 0.0 when the list is null or empty. For example,
     * [1.0, 2.0, 4.5] sums to 7.5, and 7.5 / 3 = 2.5.
     */
    public Double getMeanDistance(){
        Double totalDistance=0.0;
        if (distances!=null&&distances.size()>0) {
            for (int i=0;i<distances.size();i++){
                totalDistance=totalDistance+ distances.get(i);
            }
            return totalDistance/distances.size();
        }else {
            return totalDistance;
        }
    }
}
