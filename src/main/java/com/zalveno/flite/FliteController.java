/*
 * Holds one controller's identity, which colour channels it has, their update times and reading
 * lists, the latest black readings and the unit choice, and can travel through an Android Parcel.
 * The two constructors fill different subsets: the first sets the black readings and leaves the
 * lists empty, while the second sets the lists and leaves the readings null. No constructor sets
 * the blue, red or green update dates, so they stay null. writeToParcel and the Parcel constructor
 * have to stay in step, because the reader takes the strings back in the order they were written.
 */
package com.zalveno.flite;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

public class FliteController implements Parcelable{

    String name;
    String ID;
    String GUID;
    Date blackLastUpdate;
    Boolean hasBlack, hasBlue, hasRed, hasGreen;
    Date blueLastUpdate, redLastUpdate, greenLastUpdate;
    /**
     * The lists are created here so that a controller from the first constructor has empty lists,
     * not null ones; the second constructor swaps in the caller's own list objects.
     */
    ArrayList<BlackFlite> blackFliteRelations = new ArrayList<>();
    ArrayList<BlueFlite> blueFliteRelations = new ArrayList<>();
    ArrayList<RedFlite> redFliteRelations = new ArrayList<>();
    ArrayList<GreenFlite> greenFliteRelations = new ArrayList<>();
    /**
     * Only the first constructor sets these, so a controller built with lists has null readings.
     */
    Double blackLastLevel, blackLastTemp, blackLastPSI;
    Boolean metricEnabled;


    FliteController(String name, String ID, String GUID, Date blackLastUpdate, Boolean hasBlack, Boolean hasBlue, Boolean hasRed, Boolean hasGreen,
                    Double blackLastLevel, Double blackLastTemp, Double blackLastPSI, Boolean metricEnabled){
        this.name = name;
        this.ID = ID;
        this.GUID = GUID;
        this.blackLastUpdate = blackLastUpdate;
        this.hasBlack = hasBlack;
        this.hasBlue = hasBlue;
        this.hasRed = hasRed;
        this.hasGreen = hasGreen;
        this.blackLastLevel = blackLastLevel;
        this.blackLastTemp = blackLastTemp;
        this.blackLastPSI = blackLastPSI;
        this.metricEnabled = metricEnabled;
    }

    FliteController(String name, String ID, String GUID, Date blackLastUpdate, Boolean hasBlack, Boolean hasBlue, Boolean hasRed, Boolean hasGreen,
                    ArrayList<BlackFlite> blackFliteRelations, ArrayList<BlueFlite> blueFliteRelations, ArrayList<RedFlite> redFliteRelations,
                    ArrayList<GreenFlite> greenFliteRelations, Boolean metricEnabled){
        this.name = name;
        this.ID = ID;
        this.GUID = GUID;
        this.blackLastUpdate = blackLastUpdate;
        this.hasBlack = hasBlack;
        this.hasBlue = hasBlue;
        this.hasRed = hasRed;
        this.hasGreen = hasGreen;
        this.blackFliteRelations = blackFliteRelations;
        this.blueFliteRelations = blueFliteRelations;
        this.redFliteRelations = redFliteRelations;
        this.greenFliteRelations = greenFliteRelations;
        this.metricEnabled = metricEnabled;

    }

    // Only the name and ID are carried through the parcel.
    protected FliteController(Parcel in) {
        // The strings are read in the order writeToParcel writes them, name first and then ID;
        // swapping either side puts the ID into name. Every other field comes back null.
        name = in.readString();
        ID = in.readString();
    }

    /**
     * Android finds this static field by name when it rebuilds controllers from a parcel; newArray
     * returns an array of the requested size filled with nulls.
     */
    public static final Creator<FliteController> CREATOR = new Creator<FliteController>() {
        @Override
        public FliteController createFromParcel(Parcel in) {
            return new FliteController(in);
        }

        @Override
        public FliteController[] newArray(int size) {
            return new FliteController[size];
        }
    };

    @Override
    public int describeContents() {
        // Returning 0 declares that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(ID);
    }
}
