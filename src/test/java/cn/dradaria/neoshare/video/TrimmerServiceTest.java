package cn.dradaria.neoshare.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

/** The bound trimmer service: trims between two times and reports through its callback. */
@RunWith(RobolectricTestRunner.class)
public class TrimmerServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A ten-second MP4 with one timed-text sample per second, made with mp4parser. */
    static File tenSecondMovie(File dir) throws Exception {
        TextTrackImpl text = new TextTrackImpl();
        for (int i = 0; i < 10; i++) {
            text.getSubs().add(new TextTrackImpl.Line(i * 1000, (i + 1) * 1000, "second " + i));
        }
        Movie movie = new Movie();
        movie.addTrack(text);
        Container container = new DefaultMp4Builder().build(movie);
        File file = new File(dir, "ten.mp4");
        FileOutputStream out = new FileOutputStream(file);
        container.writeContainer(out.getChannel());
        out.close();
        return file;
    }

    static long durationMs(File file) throws Exception {
        Track track = MovieCreator.build(file.getAbsolutePath()).getTracks().get(0);
        long sum = 0;
        for (long d : track.getSampleDurations()) {
            sum += d;
        }
        return sum * 1000 / track.getTrackMetaData().getTimescale();
    }

    private final List<String> events = new ArrayList<>();

    private final ITrimmerVideoCallback callback = new ITrimmerVideoCallback.Stub() {
        @Override
        public void trimStart(String videoPath) {
            events.add("start");
        }

        @Override
        public void trimSuccess(String path) {
            events.add("success " + new File(path).getName());
        }

        @Override
        public void trimFail(String msg) {
            events.add("fail " + new File(msg).getName());
        }
    };

    private ITrimmerVideoService bind(ServiceController<TrimmerService> controller) {
        return ITrimmerVideoService.Stub.asInterface(controller.get().onBind(new Intent()));
    }

    @Test
    public void trimsTheRangeIntoTheOutputFile() throws Exception {
        File source = tenSecondMovie(folder.getRoot());
        File cut = new File(folder.getRoot(), "cut.mp4");
        ITrimmerVideoService service = bind(Robolectric.buildService(TrimmerService.class).create());

        service.trimVideo(source.getAbsolutePath(), cut.getAbsolutePath(), 2000, 5000, callback);

        assertEquals("[start, success cut.mp4]", events.toString());
        assertEquals(3000, durationMs(cut));
    }

    @Test
    public void unreadableInputOrEmptyRangeFails() throws Exception {
        ITrimmerVideoService service = bind(Robolectric.buildService(TrimmerService.class).create());
        File cut = new File(folder.getRoot(), "cut.mp4");

        service.trimVideo(new File(folder.getRoot(), "missing.mp4").getAbsolutePath(), cut.getAbsolutePath(), 0, 1000, callback);
        File source = tenSecondMovie(folder.getRoot());
        service.trimVideo(source.getAbsolutePath(), cut.getAbsolutePath(), 20000, 30000, callback);

        assertEquals("[start, fail cut.mp4, start, fail cut.mp4]", events.toString());
    }

    @Test
    public void processEndsOneSecondAfterUnbind() throws RemoteException {
        ServiceController<TrimmerService> controller = Robolectric.buildService(TrimmerService.class).create();
        bind(controller);
        controller.get().onUnbind(new Intent());
        int pid = android.os.Process.myPid();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertFalse(ShadowProcess.wasKilled(pid));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(ShadowProcess.wasKilled(pid));
    }
}
