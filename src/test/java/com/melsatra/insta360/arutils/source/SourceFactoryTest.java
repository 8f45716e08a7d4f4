package com.melsatra.insta360.arutils.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The panorama player's sources, made from a location by SourceFactory. */
@RunWith(RobolectricTestRunner.class)
public class SourceFactoryTest {
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void theKindOfSourceComesFromTheSchemeAndExtension() {
        assertEquals(SOURCE_TYPE.IMAGE, SourceFactory.create("/sdcard/DCIM/pano.JPG").getType());
        assertTrue(SourceFactory.create("/sdcard/DCIM/pano.JPG") instanceof ImageSource);
        assertEquals(SOURCE_TYPE.VIDEO, SourceFactory.create("file:///sdcard/DCIM/pano.insv").getType());
        assertEquals(SOURCE_TYPE.LIVE_STREAM, SourceFactory.create("rtmp://live.example/pano").getType());
        assertEquals(SOURCE_TYPE.IMAGE, SourceFactory.create("http://cdn.example/p/pano.png?w=100").getType());
        assertNull(SourceFactory.create("/sdcard/notes.txt"));
        assertNull(SourceFactory.create("https://cdn.example/pano.jpg"));
    }

    @Test
    public void aGivenTypeAndOffsetAreTaken() {
        DataSource source = SourceFactory.create("/sdcard/DCIM/pano.jpg",
                "2_575.5_720_720_0_0_0_580.25_2160_720_180_1.5_-2_2880_1440", SOURCE_TYPE.VIDEO);
        assertTrue(source instanceof VideoSource);
        assertTrue(source.hasOffset());
    }

    @Test
    public void anUnknownSourceWithAnOffsetIsNull() {
        assertNull(SourceFactory.create("/sdcard/notes.txt",
                "2_575.5_720_720_0_0_0_580.25_2160_720_180_1.5_-2_2880_1440", null));
    }

    private String serve(String path, String playlist) throws Exception {
        final byte[] body = playlist.getBytes(StandardCharsets.UTF_8);
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static SOURCE_TYPE typeAfterProbe(DataSource source) throws InterruptedException {
        for (int i = 0; i < 100 && source.getType() != SOURCE_TYPE.LIVE_STREAM; i++) {
            Thread.sleep(50);
        }
        return source.getType();
    }

    @Test
    public void anHttpPlaylistWithoutAnEndIsALiveStream() throws Exception {
        String live = serve("/live.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\nseg1.ts\n");
        String vod = serve("/vod.m3u8", "#EXTM3U\n#EXTINF:2,\nseg1.ts\n#EXT-X-ENDLIST\n");

        assertEquals(SOURCE_TYPE.LIVE_STREAM, typeAfterProbe(SourceFactory.create(live)));
        assertEquals(SOURCE_TYPE.VIDEO, typeAfterProbe(SourceFactory.create(vod)));
    }
}
