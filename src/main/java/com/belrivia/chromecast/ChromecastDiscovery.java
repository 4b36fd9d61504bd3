/*
 * Fetches the device description over HTTP from port 8008 of a hostname, parses it as XML, and
 * turns its friendlyName and UDN into an unsaved, available Chromecast. discover returns null for
 * an empty hostname, a non-200 answer, a description without a usable UDN, or any of the caught
 * network, parse or argument failures. rediscover feeds discover's result into an existing entry,
 * and text pulls the first matching element's trimmed text out of the parsed document.
 */
package com.belrivia.chromecast;

import android.util.Log;

import com.google.common.base.Strings;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Finds a Chromecast at a hostname by reading the DIAL device description that it serves. Blocks:
 * call it off the main thread.
 */
public class ChromecastDiscovery {
    private static final String TAG = ChromecastDiscovery.class.getName();
    private static final int TIMEOUT_MILLIS = 3000;

    /**
     * Returns the Chromecast that answers at hostname, available, or null when none does.
     */
    public static Chromecast discover(String hostname) {
        // Returns before any network access, so null and "" cost nothing.
        if (Strings.isNullOrEmpty(hostname)) {
            return null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http", hostname, 8008,
                    "/ssdp/device-desc.xml").openConnection();
            // Connecting and reading may each wait up to 3 s; a timeout throws an IOException,
            // which the catch below turns into null.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                Document description;
                try (InputStream in = connection.getInputStream()) {
                    description = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
                }
                // A UDN of "uuid:aaaa-0001" yields "aaaa-0001"; a missing UDN becomes "" through
                // nullToEmpty and so gives null below.
                String uuid = Strings.nullToEmpty(text(description, "UDN"))
                        .replaceFirst("^uuid:", "");
                if (uuid.isEmpty()) {
                    return null;
                }
                // A description with no friendlyName leaves the name null.
                Chromecast chromecast = new Chromecast(text(description, "friendlyName"), hostname);
                chromecast.uuid = uuid;
                chromecast.available = true;
                return chromecast;
            } finally {
                // Runs on every path once the connection is open, including the early non-200
                // return.
                connection.disconnect();
            }
        } catch (IOException | SAXException | ParserConfigurationException
                 | IllegalArgumentException e) {
            Log.d(TAG, "No chromecast at " + hostname + ": " + e);
            return null;
        }
    }

    /**
     * Updates host in place from what answers at its hostname, or marks it unavailable.
     */
    public static Chromecast rediscover(Chromecast host) {
        Chromecast found = discover(host.getHostname());
        if (found == null) {
            // Only the flag changes on this branch; unlike the other branch, nothing is saved.
            host.available = false;
        } else {
            host.updateFromDiscoveryNoNet(found);
        }
        return host;
    }

    private static String text(Document document, String tag) {
        NodeList nodes = document.getElementsByTagName(tag);
        // Null when the tag is absent; when several match, only the first counts.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
