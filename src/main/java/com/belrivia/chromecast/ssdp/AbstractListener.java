package com.belrivia.chromecast.ssdp;

import android.util.Log;

import com.google.common.base.Preconditions;
import com.belrivia.chromecast.Chromecast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * A base class for listeners that track {@link Chromecast} devices on a network interface.
 */
public abstract class AbstractListener implements Runnable {

    protected volatile boolean running = true;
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

    /**
     * Handles one packet that a listener received from this device.
     */
    protected interface PacketHandler {
        void handle(MulticastSocket socket, DatagramPacket packet) throws IOException;
    }

    /**
     * Receives on the port, joined to the group on the interface, and hands each packet from this
     * device to the handler until {@link #signalFinished()}; the receive timeout of a second lets
     * it notice that.
     */
    protected void listen(InetSocketAddress group, PacketHandler handler) {
        try (MulticastSocket socket = new MulticastSocket(group.getPort())) {
            socket.setSoTimeout(1000);
            socket.joinGroup(group, wireless);
            if (wireless != null) {
                socket.setNetworkInterface(wireless);
            }
            byte[] buffer = new byte[9000];
            while (isRunning()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (isRunning() && isFromLocalInterface(packet.getAddress())) {
                    handler.handle(socket, packet);
                }
            }
        } catch (IOException e) {
            Log.e(getClass().getName(), "Listener stopped", e);
        }
    }

    /**
     * The IPv4 address of the Chromecast's hostname, or null, logged, when it has none.
     */
    protected Inet4Address ipv4Address(Chromecast chromecast) {
        try {
            for (InetAddress address : InetAddress.getAllByName(chromecast.getHostname())) {
                if (address instanceof Inet4Address) {
                    return (Inet4Address) address;
                }
            }
        } catch (UnknownHostException e) {
            Log.d(getClass().getName(), e.toString());
        }
        Log.w(getClass().getName(), "Skipping " + chromecast.getName() + ": "
                + chromecast.getHostname() + " has no IPv4 address");
        return null;
    }
}
