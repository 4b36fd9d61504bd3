/*
 * Answers only /ssdp/device-desc.xml on port 8008 with a fixed DIAL description; other paths get
 * 404.
 */
package chromecast;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a Chromecast device: serves its DIAL device description, with the given friendly
 * name and UUID, at http://ADDRESS:8008/ssdp/device-desc.xml, and nothing else.
 * Run: java stubs/chromecast/FakeChromecast.java ADDRESS NAME UUID (e.g. 127.0.0.2 "Living Room" 1234-ab)
 */
public class FakeChromecast {

    public static HttpServer start(String address, String name, String uuid) throws IOException {
        String description = "<?xml version=\"1.0\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "  <device>\n"
                + "    <deviceType>urn:dial-multiscreen-org:device:dial:1</deviceType>\n"
                + "    <friendlyName>" + name.replace("&", "&amp;").replace("<", "&lt;")
                + "</friendlyName>\n"
                + "    <UDN>uuid:" + uuid + "</UDN>\n"
                + "  </device>\n"
                + "</root>\n";
        HttpServer server = HttpServer.create(new InetSocketAddress(address, 8008), 0);
        server.createContext("/", exchange -> {
            byte[] body = description.getBytes(StandardCharsets.UTF_8);
            boolean found = exchange.getRequestURI().getPath().equals("/ssdp/device-desc.xml");
            // No Application-URL header is sent, unlike a real DIAL device, whose description
            // response carries one.
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args[0], args[1], args[2]);
        System.out.println("Chromecast " + args[1] + " (" + args[2] + ") at http://" + args[0]
                + ":8008/ssdp/device-desc.xml");
    }
}
