package com.belrivia.chromecast.ssdp;

import com.google.common.base.Preconditions;
import com.belrivia.chromecast.Chromecast;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * A base class for listeners that track {@link Chromecast} devices on a network interface.
 */
public abstract class AbstractListener implements Runnable {

    protected boolean running = true;
    protected List<Chromecast> chromecasts;
    protected NetworkInterface wireless;
    /**
     * Null means no interface was given, and every address counts as local.
     */
    private final List<InetAddress> interfaceAddresses;

    public AbstractListener(NetworkInterface wireless, List<Chromecast> devices) {

        // Throws NullPointerException on a null device list; a null interface is allowed.
        this.chromecasts = Preconditions.checkNotNull(devices);
        this.wireless = wireless;

        if (wireless != null) {
            interfaceAddresses = new ArrayList<InetAddress>();

            // Addresses are captured once here, so later changes to the interface are not seen.
            Enumeration<InetAddress> addresses = wireless.getInetAddresses();
            while (addresses.hasMoreElements()) {
                interfaceAddresses.add(addresses.nextElement());
            }
        } else {
            interfaceAddresses = null;
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void signalFinished() {
        synchronized (this) {
            this.running = false;
        }
    }

    protected boolean isFromLocalInterface(InetAddress clientInterface) {
        if (interfaceAddresses == null) {
            return true;
        } else {
            return interfaceAddresses.contains(clientInterface);
        }
    }
}
