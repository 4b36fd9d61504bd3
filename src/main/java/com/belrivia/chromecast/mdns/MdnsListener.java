package com.belrivia.chromecast.mdns;

import android.util.Log;

import com.belrivia.chromecast.Chromecast;
import com.belrivia.chromecast.ssdp.AbstractListener;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.List;

/**
 * Answers this device's own mDNS queries for cast devices with the listed Chromecasts.
 */
public class MdnsListener extends AbstractListener {
    private static final String TAG = MdnsListener.class.getName();
    private static final Name CAST_SERVICE = Name.fromConstantString("_googlecast._tcp.local.");
    private static final InetSocketAddress GROUP = new InetSocketAddress("224.0.0.251", 5353);
    private static final long TTL = 120;

    public MdnsListener(List<Chromecast> chromecasts, NetworkInterface wireless) {
        super(wireless, chromecasts);
    }

    @Override
    public void run() {
        listen(GROUP, new PacketHandler() {
            @Override
            public void handle(MulticastSocket socket, DatagramPacket packet) throws IOException {
                Message query;
                try {
                    // Copies just the received bytes, since the packet's buffer can be longer than
                    // the datagram.
                    query = new Message(Arrays.copyOf(packet.getData(), packet.getLength()));
                } catch (IOException e) {
                    Log.d(TAG, "Ignoring a packet that is not DNS", e);
                    return;
                }
                Record question = query.getQuestion();
                // Drops responses (QR set), messages without a question, and questions about other
                // names or types, so only PTR or ANY queries for the cast service get an answer.
                if (query.getHeader().getFlag(Flags.QR) || question == null
                        || !question.getName().equals(CAST_SERVICE)
                        || (question.getType() != Type.PTR && question.getType() != Type.ANY)) {
                    return;
                }
                // A query from another port than 5353 is a legacy unicast one, answered directly.
                boolean legacy = packet.getPort() != GROUP.getPort();
                // Multicast replies use ID 0; a legacy reply echoes the query's ID and repeats its
                // question so the asker can match it, as the service test checks.
                Message response = new Message(legacy ? query.getHeader().getID() : 0);
                response.getHeader().setFlag(Flags.QR);
                response.getHeader().setFlag(Flags.AA);
                if (legacy) {
                    response.addRecord(question, Section.QUESTION);
                }
                addCastRecords(response);
                // Empty when no listed entry has an IPv4 address, in which case nothing is sent.
                if (!response.getSection(Section.ANSWER).isEmpty()) {
                    byte[] wire = response.toWire();
                    socket.send(new DatagramPacket(wire, wire.length,
                            legacy ? packet.getSocketAddress() : GROUP));
                }
            }
        });
    }

    private void addCastRecords(Message response) throws IOException {
        // Takes the shared list's lock for the whole walk, the same lock SsdpListener.reply takes.
        synchronized (chromecasts) {
            for (Chromecast chromecast : chromecasts) {
                Inet4Address address = ipv4Address(chromecast);
                if (address == null) {
                    continue;
                }
                // UUID "aaaa-0001" gives id "aaaa0001", instance
                // "Chromecast-aaaa0001._googlecast._tcp.local." and target host "aaaa0001.local.".
                String id = chromecast.getUuid().replace("-", "");
                Name instance = Name.fromString("Chromecast-" + id, CAST_SERVICE);
                Name target = Name.fromString(id + ".local.");
                response.addRecord(new PTRRecord(CAST_SERVICE, DClass.IN, TTL, instance),
                        Section.ANSWER);
                response.addRecord(new SRVRecord(instance, DClass.IN, TTL, 0, 0, 8009, target),
                        Section.ADDITIONAL);
                // fn carries the entry's current name; a name with a space, such as "Living Room",
                // prints quoted in dnsjava's TXT text.
                response.addRecord(new TXTRecord(instance, DClass.IN, TTL, Arrays.asList(
                        "id=" + id, "fn=" + chromecast.getName(), "md=Chromecast")),
                        Section.ADDITIONAL);
                response.addRecord(new ARecord(target, DClass.IN, TTL, address),
                        Section.ADDITIONAL);
            }
        }
    }
}
