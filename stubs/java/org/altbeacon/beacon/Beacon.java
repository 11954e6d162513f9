// Stand-in for the beacon library's ranged beacon: id, measured RSSI and the calibrated power at 1 m,
// from which the distance in metres follows (log-distance path loss, exponent 2).
package org.altbeacon.beacon;

import android.os.Parcel;
import android.os.Parcelable;

public class Beacon implements Parcelable {
    private final String id1;
    private final int rssi;
    private final int txPower;

    public Beacon(String id1, int rssi, int txPower) {
        this.id1 = id1;
        this.rssi = rssi;
        this.txPower = txPower;
    }

    public double getDistance() {
        return Math.pow(10.0, (txPower - rssi) / 20.0);
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id1);
        out.writeInt(rssi);
        out.writeInt(txPower);
    }

    public static final Creator<Beacon> CREATOR = new Creator<Beacon>() {
        @Override
        public Beacon createFromParcel(Parcel in) {
            return new Beacon(in.readString(), in.readInt(), in.readInt());
        }

        @Override
        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };
}
