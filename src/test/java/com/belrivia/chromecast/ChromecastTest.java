/*
 * Checks Chromecast and ChromecastDiscovery against an HttpServer started by FakeChromecast. One
 * test discovers a device and round-trips it through a Parcel; the other shows two inputs for
 * which discover yields null.
 */
package com.belrivia.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import chromecast.FakeChromecast;

@RunWith(RobolectricTestRunner.class)
public class ChromecastTest {

    @Test
    public void survivesParcellingWithEveryField() throws Exception {
        HttpServer device = FakeChromecast.start("127.0.0.2", "Living Room", "aaaa-0001");
        Chromecast chromecast;
        try {
            chromecast = ChromecastDiscovery.discover("127.0.0.2");
        } finally {
            device.stop(0);
        }
        // Each flag now differs from its default (enabled true, available false), so a field
        // dropped or swapped in the parcel would show in the string.
        chromecast.setEnabled(false);
        Parcel parcel = Parcel.obtain();
        chromecast.writeToParcel(parcel, 0);
        // Rewinds to the start, or createFromParcel would read past the written data.
        parcel.setDataPosition(0);
        Chromecast copy = Chromecast.CREATOR.createFromParcel(parcel);

        assertEquals("Living Room 127.0.0.2 aaaa-0001 false true", copy.getName() + " "
                + copy.getHostname() + " " + copy.getUuid() + " " + copy.isEnabled() + " "
                + copy.isAvailable());
    }

    @Test
    public void discoverFindsNothingWithoutAHostnameOrAUdn() throws Exception {
        assertNull(ChromecastDiscovery.discover(""));
        // An empty UDN makes discover return null even though the server answers.
        HttpServer device = FakeChromecast.start("127.0.0.2", "Nameless", "");
        try {
            assertNull(ChromecastDiscovery.discover("127.0.0.2"));
        } finally {
            device.stop(0);
        }
    }
}
