package cn.dradaria.neoshare.feed;

import static cn.dradaria.neoshare.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A single photo's detail: the photo is downloaded from its address, then shown by the photo browser. */
@RunWith(RobolectricTestRunner.class)
public class PhotoDetailActivityTest {

    @Test
    public void thePhotoIsDownloadedThenOpenedInTheBrowser() throws Exception {
        byte[] photo = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, 4, (byte) 0xff, (byte) 0xd9};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, photo.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(photo);
            }
        });
        server.start();
        try {
            Bundle detail = new Bundle();
            detail.putString("photoId", "16");
            detail.putString("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/p/16-" + System.nanoTime() + ".jpg");
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoDetailActivity.class)
                    .putExtra("photo_detail", detail);
            PhotoDetailActivity page = Robolectric.buildActivity(PhotoDetailActivity.class, intent).setup().get();

            await("the download", page::isFinishing);
            Intent browse = shadowOf(page).getNextStartedActivity();
            assertEquals("android.intent.action.photo.BROWSE", browse.getAction());
            assertArrayEquals(photo, Files.readAllBytes(new File(browse.getData().getPath()).toPath()));
        } finally {
            server.stop(0);
        }
    }
}
