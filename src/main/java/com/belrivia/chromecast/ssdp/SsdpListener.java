package com.belrivia.chromecast.ssdp;

import com.belrivia.chromecast.Chromecast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Answers this device's own SSDP searches for DIAL devices with the listed Chromecasts.
 */
public class SsdpListener extends AbstractListener {
    private static final String DIAL_SERVICE = "urn:dial-multiscreen-org:service:dial:1";

    public SsdpListener(List<Chromecast> chromecasts, NetworkInterface wireless) {
        super(wireless, chromecasts);
    }

    @Override
    public void run() {
        listen(new InetSocketAddress("239.255.255.250", 1900), new PacketHandler() {
            @Override
            public void handle(MulticastSocket socket, DatagramPacket packet) throws IOException {
                if (isDialSearch(new String(packet.getData(), 0, packet.getLength(),
                        StandardCharsets.UTF_8))) {
                    reply(socket, packet.getSocketAddress());
                }
            }
        });
    }

    private static boolean isDialSearch(String message) {
        // Accepts CRLF or bare LF line endings; the first line must be the M-SEARCH request line,
        // so NOTIFY messages and responses are refused.
        String[] lines = message.split("\r?\n");
        if (!lines[0].trim().equals("M-SEARCH * HTTP/1.1")) {
            return false;
        }
        for (String line : lines) {
            int colon = line.indexOf(':');
            // Header names match case-insensitively, and only the first ST line decides; for
            // example, ST urn:schemas-upnp-org:device:MediaRenderer:1 returns false even if
            // another ST line follows.
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("ST")) {
                String target = line.substring(colon + 1).trim();
                return target.equals(DIAL_SERVICE) || target.equals("ssdp:all");
            }
        }
        return false;
    }

    private void reply(MulticastSocket socket, SocketAddress searcher) throws IOException {
        // Locks the shared list for the walk, as MdnsListener does.
        synchronized (chromecasts) {
            for (Chromecast chromecast : chromecasts) {
                Inet4Address address = ipv4Address(chromecast);
                if (address == null) {
                    continue;
                }
                byte[] response = ("HTTP/1.1 200 OK\r\n"
                        + "CACHE-CONTROL: max-age=1800\r\n"
                        + "EXT:\r\n"
                        + "LOCATION: http://" + address.getHostAddress()
                        + ":8008/ssdp/device-desc.xml\r\n"
                        + "ST: " + DIAL_SERVICE + "\r\n"
                        + "USN: uuid:" + chromecast.getUuid() + "::" + DIAL_SERVICE + "\r\n"
                        + "\r\n").getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(response, response.length, searcher));
            }
        }
    }
}
