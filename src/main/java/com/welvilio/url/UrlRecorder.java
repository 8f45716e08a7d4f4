package com.welvilio.url;

import com.welvilio.core.AgentConfig;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The URLs that the app opened (through the agent's woven-in HTTP calls), with when, so that the
 * network collector can name a lookup or a connection by the URL that made it; and the URLs that
 * the last collection found to be WebView traffic.
 */
public final class UrlRecorder {
    /** A recorded URL is kept as long as a DNS session is: three minutes. */
    private static final long KEEP_US = 180000000L;
    private static final UrlRecorder INSTANCE = new UrlRecorder();

    private final LinkedList<Entry> entries = new LinkedList<>();
    private List<String> webviewUrls = new ArrayList<>();

    private static final class Entry {
        final String url;
        final String host;
        final int port;
        final long timeUs;

        Entry(String url, String host, int port, long timeUs) {
            this.url = url;
            this.host = host;
            this.port = port;
            this.timeUs = timeUs;
        }
    }

    public static UrlRecorder getInstance() {
        return INSTANCE;
    }

    /** The app opens {@code url} now. */
    public synchronized void record(String url) {
        try {
            URL parsed = new URL(url);
            entries.add(new Entry(url, parsed.getHost(), parsed.getPort() < 0 ? parsed.getDefaultPort() : parsed.getPort(),
                    AgentConfig.currentTimeUs()));
        } catch (Exception e) {
            AgentConfig.logger.warn("not a URL: " + url);
        }
    }

    /** Drops the URLs older than a DNS session may be, before a collection. */
    public synchronized void prepare() {
        long oldest = AgentConfig.currentTimeUs() - KEEP_US;
        for (Iterator<Entry> it = entries.iterator(); it.hasNext(); ) {
            if (it.next().timeUs < oldest) {
                it.remove();
            }
        }
    }

    /** The last URL of {@code domain} opened up to a lookup that started at startTimeUs, else the domain. */
    public synchronized String getDnsUrl(String domain, long startTimeUs) {
        Entry found = find(domain, null, -1, startTimeUs);
        return found == null ? domain : found.url;
    }

    /**
     * The last URL opened up to startTimeUs whose host is {@code host} (or the target IP) and whose
     * port is the target port; else the host, or the target's ip:port when no host is known.
     */
    public synchronized String getSocketUrl(String host, String targetIp, int targetPort, long startTimeUs) {
        Entry found = find(host, targetIp, targetPort, startTimeUs);
        if (found != null) {
            return found.url;
        }
        return host == null || host.trim().length() == 0 ? targetIp + ":" + targetPort : host;
    }

    private Entry find(String host, String ip, int port, long beforeUs) {
        Entry found = null;
        for (Entry entry : entries) {
            boolean sameHost = entry.host.equals(host) || entry.host.equals(ip)
                    || (host != null && host.startsWith(entry.host + ":"));
            if (sameHost && (port < 0 || entry.port == port) && entry.timeUs <= beforeUs) {
                found = entry;
            }
        }
        return found;
    }

    public synchronized List<String> getWebviewUrls() {
        return webviewUrls;
    }

    public synchronized void setWebviewUrls(List<String> webviewUrls) {
        this.webviewUrls = webviewUrls;
    }
}
