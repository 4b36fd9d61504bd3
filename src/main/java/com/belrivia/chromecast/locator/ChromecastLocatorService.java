/*
 * Runs a started, sticky Android service that looks for Chromecast devices on the current Wi-Fi
 * network. It runs an mDNS listener and an SSDP listener on their own threads, and both write into
 * one synchronized list. A connectivity broadcast receiver starts the listeners when the active
 * network is Wi-Fi and stops them otherwise. A held multicast lock doubles as the flag that the
 * listeners are running. Bound clients talk to the service through a Messenger: one message
 * replaces the shared list with a parcelled one, another stops the service.
 */
package com.belrivia.chromecast.locator;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.util.Log;

import com.belrivia.chromecast.Chromecast;
import com.belrivia.chromecast.mdns.MdnsListener;
import com.belrivia.chromecast.ssdp.SsdpListener;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChromecastLocatorService extends Service {
    /**
     * Bundle key under which a MSG_SET_CHROMECAST_LIST message carries its list of Parcelable
     * Chromecast objects.
     */
    static final String MSG_CHROMECAST_LIST_KEY = "chromecastlist";
    static final int MSG_SET_CHROMECAST_LIST = 1;
    static final int MSG_SIGNAL_THREAD_END = 2;
    private static final String TAG = ChromecastLocatorService.class.getName();
    private WifiManager wifiManager;
    private WifiManager.MulticastLock lock = null;
    /**
     * The binder of this Messenger is what onBind hands to clients, so every client message ends
     * up in ChromecastListUpdateHandler.
     */
    private Messenger messenger = new Messenger(new ChromecastListUpdateHandler(this));
    /**
     * The same list object is passed to both listeners, so the listeners and the handler's update
     * thread all write to it; code that clears, refills or iterates it must synchronize on the
     * list itself.
     */
    private List<Chromecast> chromecasts = Collections.synchronizedList(new ArrayList<Chromecast>());
    private MdnsListener mdnsListener;
    private SsdpListener ssdpListener;
    private BroadcastReceiver receiver = new WifiReceiver();

    private class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = conMan.getActiveNetworkInfo();
            // A null active network, meaning no connection at all, is treated like a non-Wi-Fi
            // network and stops the listeners.
            if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                Log.d("WifiReceiver", "Have Wifi Connection");
                ChromecastLocatorService.this.startListeners();
            } else {
                Log.d("WifiReceiver", "Don't have Wifi Connection");
                ChromecastLocatorService.this.stopListeners();
            }
        }
    }

    private static class ChromecastListUpdateHandler extends Handler {
        /**
         * The reference is weak so a handler still held through the Messenger does not keep a
         * destroyed service alive; once the service is collected, messages only log a warning.
         */
        private final WeakReference<ChromecastLocatorService> service;

        ChromecastListUpdateHandler(ChromecastLocatorService service) {
            this.service = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            final ChromecastLocatorService service = this.service.get();
            if (service == null) {
                Log.w(TAG, "Service is null!");
            } else {
                switch (msg.what) {
                    case MSG_SET_CHROMECAST_LIST:
                        // The list is emptied and refilled on a separate thread, holding its lock
                        // so readers and other updates see the old list or the new one whole.
                        final ArrayList<Parcelable> newChromecasts = msg.getData().getParcelableArrayList
                                (MSG_CHROMECAST_LIST_KEY);
                        Thread updateThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (service.chromecasts) {
                                    service.chromecasts.clear();
                                    for (Parcelable chromecast : newChromecasts) {
                                        service.chromecasts.add((Chromecast) chromecast);
                                    }
                                }
                            }
                        });

                        updateThread.start();
                        break;
                    case MSG_SIGNAL_THREAD_END:
                        // stopSelf ends the started state; once no client is bound, onDestroy
                        // stops the listeners and unregisters the receiver.
                        service.stopSelf();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Listeners start at once instead of waiting for a connectivity broadcast; startListeners
        // returns early while the lock is held, so this call and the receiver's call never start a
        // second pair of threads.
        this.startListeners();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        this.registerReceiver(receiver, filter);
        // START_STICKY asks the system to recreate the service if it is killed while started.
        return START_STICKY;
    }

    private Thread mdnsThread;
    private Thread ssdpThread;

    private void startListeners() {
        if (!this.listenersActive()) {
            wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
            NetworkInterface networkInterface = null;
            try {
                // Need to manually determine wifi ipaddress
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                int ipAddress = wifiInfo.getIpAddress();

                // The int holds the address with its first octet in the lowest byte
                byte[] ipByteArray = {(byte) (ipAddress & 0xff), (byte) (ipAddress >> 8 & 0xff),
                        (byte) (ipAddress >> 16 & 0xff), (byte) (ipAddress >> 24 & 0xff)};

                InetAddress addr = InetAddress.getByAddress(ipByteArray);

                Log.d(TAG, "Current WiFi IP: " + addr.toString());

                // If no interface owns this address, getByInetAddress returns null, and no
                // listeners are started.
                networkInterface = NetworkInterface.getByInetAddress(addr);
                if (networkInterface != null) {
                    Log.d(TAG, networkInterface.toString());
                }
            } catch (SocketException e) {
                Log.e(TAG, "Error getting proper socket", e);
            } catch (UnknownHostException e) {
                Log.e(TAG, "Error parsing ip", e);
            }
            // When no interface is found, the lock is never acquired, so listenersActive stays
            // false and a later connectivity change can try again.
            if (networkInterface == null || this.listenersActive()) {
                Log.d(TAG, "No wifi interface or listener already active");
            } else {
                // The multicast lock lets the Wi-Fi stack deliver the multicast packets that mDNS
                // and SSDP discovery depend on, and holding it is what listenersActive checks.
                lock = wifiManager.createMulticastLock(TAG);
                lock.acquire();

                mdnsListener = new MdnsListener(this.chromecasts, networkInterface);
                mdnsThread = new Thread(mdnsListener);
                mdnsThread.start();

                ssdpListener = new SsdpListener(this.chromecasts, networkInterface);
                ssdpThread = new Thread(ssdpListener);
                ssdpThread.start();

                Log.d(TAG, "Started listener services");
            }
        } else {
            Log.d(TAG, "Listeners already active");
        }
    }

    private boolean listenersActive() {
        // The listeners count as inactive if the lock was never created or has been released by
        // stopListeners.
        return lock != null && lock.isHeld();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // Listeners stop before the receiver is unregistered, so no connectivity broadcast can
        // restart them during teardown.
        this.stopListeners();
        this.unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void stopListeners() {
        if (this.listenersActive()) {
            // Each listener is told to finish and its thread is interrupted, and the references
            // are cleared so the next startListeners builds new instances. The lock is released
            // last, so listenersActive turns false only after the cleanup.
            mdnsListener.signalFinished();
            ssdpListener.signalFinished();
            mdnsThread.interrupt();
            ssdpThread.interrupt();
            mdnsListener = null;
            ssdpListener = null;
            mdnsThread = null;
            ssdpThread = null;
            lock.release();
            Log.d(TAG, "Initiated listener service shutdown");
        }
    }
}
