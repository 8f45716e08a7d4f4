/*
 * Process-wide cache in front of two native metadata readers, one for images and one for video and
 * live streams. getARMetadata hashes the URL into a key and returns the cached ARMetadata when
 * present. Otherwise it calls the native reader up to three times and stores the result only when
 * its error code is 0. updateARMetadata drops the entry and fetches again; getComment and
 * getOffset are null-safe shortcuts over the same lookup.
 */
package com.melsatra.insta360.arutils.metadata;

import android.util.Log;

import com.melsatra.insta360.arutils.source.DataSource;
import com.melsatra.insta360.arutils.source.SOURCE_TYPE;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.arutils.utils.Logger;
import com.melsatra.insta360.arutils.utils.Md5Hasher;
import com.melsatra.insta360.arutils.utils.UrlUtils;

import java.util.HashMap;

public class ARMetadataRetriever {
	private static final String TAG = "ARMetadataRetriever";
	private static ARMetadataRetriever sInstance;
	private Md5Hasher mMd5FileNameGenerator = new Md5Hasher();
	private HashMap<String, ARMetadata> mMetadataHashMap = new HashMap<>();
	private Object lockObject = new Object();

	private ARMetadataRetriever() {
	}

	/**
	 * Lazily creates the single instance, using double-checked locking on the class object.
	 */
	public static ARMetadataRetriever getInstance() {
		if (sInstance == null) {
			synchronized (ARMetadataRetriever.class) {
				if (sInstance == null)
					sInstance = new ARMetadataRetriever();
			}
		}
		return sInstance;
	}

	private ARMetadata request(String url, SOURCE_TYPE sourceType) {
		ARMetadata armetadata = null;
		switch (sourceType) {
			case IMAGE:
				if (url.toLowerCase().startsWith("http://")) {
					String tempLocalUrl = UrlUtils.encodeUrl(url);
					armetadata = nativeGetImageARMetadata(tempLocalUrl);
				} else {
					armetadata = nativeGetImageARMetadata(url);
				}
				break;
			case LIVE_STREAM:
			case VIDEO:
				armetadata = nativeGetVideoARMetadata(url);
				break;
		}
		return armetadata;
	}

	/**
	 * Removes the cached entry first so the following lookup bypasses the cache. The type comes
	 * from SourceFactory, not from the caller.
	 */
	public synchronized void updateARMetadata(String url) {
		String key = mMd5FileNameGenerator.hash(url);
		mMetadataHashMap.remove(key);

		DataSource dataSource = SourceFactory.create(url);
		getARMetadata(url, dataSource.getType());
	}

	public synchronized ARMetadata getARMetadata(String url, SOURCE_TYPE sourceType) {
		String key = mMd5FileNameGenerator.hash(url);
		ARMetadata arMetadata = null;
		if (!mMetadataHashMap.containsKey(key)) {
			synchronized (lockObject) {
				if (!mMetadataHashMap.containsKey(key)) {
					// After three failures the last result, which may be null or carry a nonzero
					// error, is returned uncached, so the next call tries again.
					for (int i = 0; i < 3; i++) {
						arMetadata = request(url, sourceType);
						if (arMetadata != null && arMetadata.getError() == 0) {
							break;
						}
						Log.i(TAG, "retry time:" + i + " url:" + url);
					}
					if (arMetadata != null && arMetadata.getError() == 0) {
						Log.i(TAG, "arMetadata:" + arMetadata.toString());
						mMetadataHashMap.put(key, arMetadata);
					}
				} else {
					arMetadata = mMetadataHashMap.get(key);
				}
			}
		} else {
			arMetadata = mMetadataHashMap.get(key);
		}
		return arMetadata;
	}

	public String getComment(String url, SOURCE_TYPE sourceType) {
		ARMetadata arMetadata = getARMetadata(url, sourceType);
		return arMetadata != null ? arMetadata.getComment() : null;
	}

	public String getOffset(String url, SOURCE_TYPE sourceType) {
		ARMetadata arMetadata = getARMetadata(url, sourceType);
		return arMetadata != null ? arMetadata.getOffset() : null;
	}

	/*************** native *******************/
	private native ARMetadata nativeGetImageARMetadata(String imgPath);

	private native ARMetadata nativeGetVideoARMetadata(String videoPath);

	static {
		// Runs when the class is first initialized and loads the three native libraries in this
		// order, before any native method can be called.
		System.loadLibrary("c++_shared");
		Logger.info("JNI", "load c++_shared");
		System.loadLibrary("arffmpeg");
		Logger.info("JNI", "load arffmpeg");
		System.loadLibrary("armetadataretriever");
		Logger.info("JNI", "load armetadataretriever");
	}
}
