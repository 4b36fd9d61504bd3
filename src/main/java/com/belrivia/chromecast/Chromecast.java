/*
 * Holds one saved Chromecast entry: its name, hostname, UUID and the enabled and available flags,
 * persisted through SugarRecord's save() and copied between components by Parcel.
 * ChromecastDiscovery builds unsaved instances from a device description and sets uuid and
 * available directly through package access. updateFromDiscoveryNoNet then folds such a result
 * into a stored entry. CREATOR and writeToParcel must handle fields in the same order, and
 * compareTo gives the order rows are listed in.
 */
package com.belrivia.chromecast;

import android.os.Parcel;
import android.os.Parcelable;

import com.orm.SugarRecord;

/**
 * A saved Chromecast, stored with Sugar ORM and handed to the locator service as a
 * {@link Parcelable}. Sorted by name, then hostname.
 */
public class Chromecast extends SugarRecord implements Parcelable, Comparable<Chromecast> {

    /**
     * Reads fields in exactly the order writeToParcel writes them: name, hostname, uuid, then the
     * two flags as bytes, where any byte other than 0 reads as true.
     */
    public static final Creator<Chromecast> CREATOR = new Creator<Chromecast>() {
        @Override
        public Chromecast createFromParcel(Parcel in) {
            Chromecast chromecast = new Chromecast(in.readString(), in.readString());
            chromecast.uuid = in.readString();
            chromecast.enabled = in.readByte() != 0;
            chromecast.available = in.readByte() != 0;
            return chromecast;
        }

        @Override
        public Chromecast[] newArray(int size) {
            return new Chromecast[size];
        }
    };

    String name;
    String hostname;
    String uuid;
    /**
     * New entries start enabled but unavailable until a discovery marks them otherwise.
     */
    boolean enabled = true;
    boolean available = false;

    /**
     * For Sugar ORM.
     */
    public Chromecast() {
    }

    public Chromecast(String hostname) {
        this(hostname, hostname);
    }

    public Chromecast(String name, String hostname) {
        this.name = name;
        this.hostname = hostname;
    }

    public String getName() {
        return name;
    }

    public String getHostname() {
        return hostname;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * Saves at once, so callers need no separate save() call for the flag to persist.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        save();
    }

    /**
     * Takes name, hostname, UUID and availability from a discovery result and saves them.
     */
    public void updateFromDiscoveryNoNet(Chromecast other) {
        // Leaves enabled untouched, so the user's choice survives a refresh.
        name = other.name;
        hostname = other.hostname;
        uuid = other.uuid;
        available = other.available;
        save();
    }

    @Override
    public int compareTo(Chromecast other) {
        int byName = name.compareTo(other.name);
        return byName != 0 ? byName : hostname.compareTo(other.hostname);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(hostname);
        dest.writeString(uuid);
        // Each boolean takes one byte, 1 or 0, matching the readByte checks in CREATOR.
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeByte((byte) (available ? 1 : 0));
    }
}
