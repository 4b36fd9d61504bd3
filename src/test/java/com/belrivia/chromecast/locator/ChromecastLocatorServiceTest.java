package com.belrivia.chromecast.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Messenger;

import com.belrivia.chromecast.Chromecast;
import com.belrivia.chromecast.ChromecastDiscovery;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import chromecast.FakeChromecast;

/**
 * The real locator service on Wi-Fi at 127.0.0.1, so its listeners use lo; every multicast packet
 * here goes on lo.
 */
@RunWith(RobolectricTestRunner.class)
public class ChromecastLocatorServiceTest {
    private static final String DIAL = "urn:dial-multiscreen-org:service:dial:1";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ChromecastLocatorService> controller;
    private HttpServer livingRoom;
    private HttpServer bedroom;

    /**
     * The servers start first so that discovery in the tests finds them; the service is then
     * created and started before each test.
     */
    @Before
    public void startOnWifi() throws Exception {
        livingRoom = FakeChromecast.start("127.0.0.2", "Living Room", "aaaa-0001");
        bedroom = FakeChromecast.start("127.0.0.3", "Bedroom", "bbbb-0002");
        onWifi(app);
        controller = Robolectric.buildService(ChromecastLocatorService.class).create()
                .startCommand(0, 1);
    }

    @After
    public void stop() {
        // Destroys the service before the servers that each test relies on.
        controller.destroy();
        livingRoom.stop(0);
        bedroom.stop(0);
    }

    /** Puts the phone on Wi-Fi at 127.0.0.1. */
    static void onWifi(Application app) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private static void idle() {
        // Runs the main looper's pending tasks, such as delivered messages and broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the service its list by message, as StatusActivity does. */
    private void give(Chromecast... chromecasts) throws Exception {
        // Builds the message a client sends: MSG_SET_CHROMECAST_LIST carrying the entries as a
        // parcelable ArrayList under MSG_CHROMECAST_LIST_KEY.
        android.os.Message message = android.os.Message.obtain(null,
                ChromecastLocatorService.MSG_SET_CHROMECAST_LIST);
        Bundle data = new Bundle();
        data.putParcelableArrayList(ChromecastLocatorService.MSG_CHROMECAST_LIST_KEY,
                new ArrayList<>(List.of(chromecasts)));
        message.setData(data);
        new Messenger(controller.get().onBind(null)).send(message);
        // Lets the main looper deliver the message.
        idle();
        // The service adds the entries on a thread of its own.
        Thread.sleep(200);
    }

    /**
     * Sends the query from the address to the group on lo and returns the packets that come back:
     * sent again until at least the expected number arrive (the listeners start on threads of
     * their own), or, where none is expected, all that arrive in 1.5 s.
     */
    private static List<byte[]> ask(String from, String group, int port, byte[] query,
                                    int expected) throws Exception {
        List<byte[]> answers = new ArrayList<>();
        // Binding to port 0 picks a free port other than 5353, so MdnsListener treats every mDNS
        // query sent from here as legacy unicast and replies straight to this socket.
        try (MulticastSocket socket = new MulticastSocket(new InetSocketAddress(from, 0))) {
            socket.setNetworkInterface(NetworkInterface.getByName("lo"));
            // When nothing is expected, one 1.5 s wait decides; otherwise each receive waits 300
            // ms, so a send that went out before the listener was up is retried soon.
            socket.setSoTimeout(expected == 0 ? 1500 : 300);
            // Sends at most 20 rounds; with expected 2, a round that brought only one reply is
            // discarded and the query sent again, while with expected 0 the break below ends the
            // loop after the first timeout.
            for (int attempt = 0; attempt < 20 && answers.size() < Math.max(expected, 1); attempt++) {
                // Only the last round's replies are returned, so resends never double-count.
                answers.clear();
                socket.send(new DatagramPacket(query, query.length, InetAddress.getByName(group), port));
                try {
                    while (true) {
                        // Uses a fresh 9000-byte buffer per datagram, and copyOf keeps only the
                        // received length.
                        DatagramPacket packet = new DatagramPacket(new byte[9000], 9000);
                        socket.receive(packet);
                        answers.add(Arrays.copyOf(packet.getData(), packet.getLength()));
                    }
                } catch (SocketTimeoutException e) {
                    if (expected == 0) {
                        break;
                    }
                }
            }
        }
        // After 20 rounds that fall short, returns whatever the last round got, so the caller's
        // assertion fails on that.
        return answers;
    }

    /** The LOCATION and USN lines of each SSDP reply to a search for the target from the address. */
    private static Set<String> search(String from, String target, int expected) throws Exception {
        // Uses CRLF line endings and a final empty line, with the target in the ST header that
        // SsdpListener.isDialSearch looks for.
        byte[] query = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\n"
                + "MX: 1\r\nST: " + target + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        Set<String> replies = new TreeSet<>();
        for (byte[] answer : ask(from, "239.255.255.250", 1900, query, expected)) {
            String reply = new String(answer, StandardCharsets.UTF_8);
            // Every reply must be a complete 200 response advertising the DIAL service, whatever
            // ST was searched; an ssdp:all search still gets ST of DIAL.
            assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\r\n") && reply.endsWith("\r\n\r\n"));
            assertTrue(reply, reply.contains("\r\nST: " + DIAL + "\r\n"));
            replies.add(reply.replaceAll("(?s).*LOCATION: (\\S+).*USN: (\\S+).*", "$1 $2"));
        }
        return replies;
    }

    /**
     * One line per server started in startOnWifi.
     */
    private static final Set<String> BOTH = Set.of(
            "http://127.0.0.2:8008/ssdp/device-desc.xml uuid:aaaa-0001::" + DIAL,
            "http://127.0.0.3:8008/ssdp/device-desc.xml uuid:bbbb-0002::" + DIAL);

    @Test
    public void answersThisDevicesSsdpSearchesForDial() throws Exception {
        // Discovery results are available entries with UUIDs, which both listeners put in their
        // replies.
        give(ChromecastDiscovery.discover("127.0.0.2"), ChromecastDiscovery.discover("127.0.0.3"));
        assertEquals(BOTH, search("127.0.0.1", DIAL, 2));
        assertEquals(BOTH, search("127.0.0.1", "ssdp:all", 2));
        // A search target the listener does not accept gets silence, waited out for 1.5 s.
        assertEquals(Set.of(), search("127.0.0.1", "urn:schemas-upnp-org:device:MediaRenderer:1", 0));
        assertEquals(Set.of(), search("127.0.0.2", DIAL, 0));
    }

    @Test
    public void answersThisDevicesMdnsQueriesForCastDevices() throws Exception {
        give(ChromecastDiscovery.discover("127.0.0.2"), ChromecastDiscovery.discover("127.0.0.3"));
        Message query = Message.newQuery(Record.newRecord(
                Name.fromString("_googlecast._tcp.local."), Type.PTR, DClass.IN));
        // A single packet is expected, holding records for both devices.
        Message response = new Message(ask("127.0.0.1", "224.0.0.251", 5353, query.toWire(), 1).get(0));

        // The ID matches because ask's ephemeral source port makes this a legacy query; a
        // multicast reply would carry 0.
        assertEquals(query.getHeader().getID(), response.getHeader().getID());
        assertTrue(response.getHeader().getFlag(Flags.QR) && response.getHeader().getFlag(Flags.AA));
        Set<String> records = new TreeSet<>();
        for (int section : new int[] {Section.ANSWER, Section.ADDITIONAL}) {
            for (Record record : response.getSection(section)) {
                // Sections print as dnsjava's constants, 1 for ANSWER and 3 for ADDITIONAL, which
                // is why the expected strings below start with those numbers.
                records.add(section + " " + record.getName() + " " + Type.string(record.getType())
                        + " " + record.rdataToString() + " " + record.getTTL());
            }
        }
        // UUID dashes are dropped in names and ids, "Living Room" prints quoted because of its
        // space, and every TTL is 120.
        assertEquals(new TreeSet<>(List.of(
                "1 _googlecast._tcp.local. PTR Chromecast-aaaa0001._googlecast._tcp.local. 120",
                "1 _googlecast._tcp.local. PTR Chromecast-bbbb0002._googlecast._tcp.local. 120",
                "3 Chromecast-aaaa0001._googlecast._tcp.local. SRV 0 0 8009 aaaa0001.local. 120",
                "3 Chromecast-bbbb0002._googlecast._tcp.local. SRV 0 0 8009 bbbb0002.local. 120",
                "3 Chromecast-aaaa0001._googlecast._tcp.local. TXT id=aaaa0001 \"fn=Living Room\" md=Chromecast 120",
                "3 Chromecast-bbbb0002._googlecast._tcp.local. TXT id=bbbb0002 fn=Bedroom md=Chromecast 120",
                "3 aaaa0001.local. A 127.0.0.2 120",
                "3 bbbb0002.local. A 127.0.0.3 120")), records);

        Message other = Message.newQuery(Record.newRecord(
                Name.fromString("_airplay._tcp.local."), Type.PTR, DClass.IN));
        // A question for another service gets no reply.
        assertEquals(0, ask("127.0.0.1", "224.0.0.251", 5353, other.toWire(), 0).size());
        // A cast query from an address other than the phone's gets no reply either.
        assertEquals(0, ask("127.0.0.2", "224.0.0.251", 5353, query.toWire(), 0).size());
    }

    @Test
    public void runsWhileOnWifiAndStopsWhenSignalled() throws Exception {
        // Makes AsyncTasks run inline on the calling thread, so work the activity starts this way
        // finishes before the next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Routes the activity's bindService to the running service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ChromecastLocatorService.class), controller.get().onBind(null));
        // Two entries saved by hostname only; once the activity is open, the service answers for
        // both.
        new Chromecast("127.0.0.2").save();
        new Chromecast("127.0.0.3").save();
        Robolectric.buildActivity(StatusActivity.class).setup();
        idle();
        // Opening the activity starts the service.
        assertEquals(ChromecastLocatorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(BOTH, search("127.0.0.1", DIAL, 2));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network announced by broadcast, the listeners must fall silent.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(Set.of(), search("127.0.0.1", DIAL, 0));

        // A connected Wi-Fi network brings back answers for the same two entries.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(BOTH, search("127.0.0.1", DIAL, 2));

        // MSG_SIGNAL_THREAD_END must make the service stop itself.
        new Messenger(controller.get().onBind(null)).send(
                android.os.Message.obtain(null, ChromecastLocatorService.MSG_SIGNAL_THREAD_END));
        idle();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
