/*
 * Keeps recorded clips in insertion order, totals their durations and joins clip files into one
 * MP4. appendVideo loads every file with mp4parser, gathers all sound tracks into one AppendTrack
 * and all video tracks into another, and writes the result to the target path. Tracks of any other
 * type are dropped.
 */
package cn.dradaria.neoshare.video;

import android.os.AsyncTask;

import cn.dradaria.neoshare.LogUtil2;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ShortVideoMaker implements VideoMakerBottomBarFragment.IVideoAppend {
	private static final String TAG = "VideoMaker";
	private ArrayList<ShortVideo> mVideos;
	public static interface VideoTimeCallback {
		public void onVideoTimeGet(long time);
	}

	public ShortVideoMaker() {
		mVideos = new ArrayList<ShortVideo>();
	}
	public void addShortVideo(ShortVideo video) {
		mVideos.add(video);
	}
	public void removeShortVideo(ShortVideo video) {
		mVideos.remove(video);
	}
	public ShortVideo getLastShortVideo() {
		int size = mVideos.size();
		// Returns null when no clip has been added.
		return (size > 0 ? mVideos.get(size - 1) : null);
	}
	public int getShortVideoNum() {
		return mVideos.size();
	}
	public ShortVideo getShortVideo(int position) {
		return mVideos.get(position);
	}
	public void clear() {
		mVideos.clear();
	}
	/**
	 * Sums on the AsyncTask thread pool; onPostExecute, and so the callback, runs on the main
	 * thread.
	 */
	public void getShortVideoTotalDurationAsync(final VideoTimeCallback callback) {
		new AsyncTask<Void, Void, Long>() {

			@Override
			protected Long doInBackground(Void... params) {
				return getShortVideoTotalDuration();
			}

			@Override
			protected void onPostExecute(Long result) {
				callback.onVideoTimeGet(result);
			}
			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public Long getShortVideoTotalDuration() {
		long time = 0L; 
		for (ShortVideo sv : mVideos) {
			time += sv.getDuration();
		}
		return time;
	}

	public String[] getValidateShortVideoPaths() {
		int num = getShortVideoNum();
		ArrayList<String> paths = new ArrayList<String>();
		for (int i = 0; i < num; i++) {
			String p = mVideos.get(i).getPath();
			// Keeps only paths whose video time is positive, preserving their order.
			boolean invalidate = VideoFrameUtils.getVideoTime(p) <= 0;
			if (!invalidate) {
				paths.add(p);
			}
		}
		return paths.toArray(new String[paths.size()]);
	}

	/**
	 * Clips appear in the output in videoPaths order. Any load or write failure throws IOException
	 * to the caller.
	 */
	public void appendVideo(String[] videoPaths, String appendPath) throws IOException {
		Movie[] inMovies = new Movie[videoPaths.length];
		int i = 0;
		for (String path : videoPaths) {
			LogUtil2.logErrorTag(TAG, "-------->video: "+ path);
			inMovies[i++] = MovieCreator.build(path);
		}
		List<Track> videoTracks = new LinkedList<Track>();
		List<Track> audioTracks = new LinkedList<Track>();

		for (Movie m : inMovies) {
			for (Track t : m.getTracks()) {
				if (t.getHandler().equals("soun")) {
					audioTracks.add(t);
				}
				if (t.getHandler().equals("vide")) {
					videoTracks.add(t);
				}
			}
		}
		Movie result = new Movie();

		// Each track type is added only if some input has it, audio before video; a clip lacking a
		// type adds nothing to that track.
		if (audioTracks.size() > 0) {
			result.addTrack((Track)new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
		}
		if (videoTracks.size() > 0) {
			result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
		}
		Container out = new DefaultMp4Builder().build(result);

		@SuppressWarnings("resource")
		FileChannel fc = new RandomAccessFile(String.format(appendPath),
				"rw").getChannel();
		// Opening in "rw" mode keeps an existing file's bytes, so truncating first stops the tail
		// of a longer old file from trailing the new container.
		fc.truncate(0);
		out.writeContainer(fc);
		fc.close();
	}
}
