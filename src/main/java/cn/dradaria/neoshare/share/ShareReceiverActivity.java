/*
 * Accepts media shared from other apps through SEND, SEND_MULTIPLE and VIEW intents, or a prepared
 * sender info marked GalleryNoProcess. Shared URIs are turned into file paths, and any path inside
 * the app's own data directory is dropped. The paths are then checked for mixed media kinds, count
 * and size before being forwarded. onCreate grants read access on the incoming URIs before the
 * parent runs its permission flow. checkMissingPermissions does the real work either at once or
 * later through clearPermissionCheck. The final target is the share screen, the video trimmer, the
 * login screen or the main tabs, and this activity always finishes after deciding.
 */
package cn.dradaria.neoshare.share;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.MNessaryPermissionCheck2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.view.LoginActivity;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.FileUtil;
import cn.dradaria.neoshare.utils.VrImageChecker;
import cn.dradaria.neoshare.video.TrimVideoActivity;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Activity used for receive share from other package.
 *
 */
@Instrumented
public class ShareReceiverActivity extends MNessaryPermissionCheck2 {

    private static final String TAG = ShareReceiverActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startTraceActivity(getClass().getName());
        Log.d(TAG, "ShareReceiverActivity.onCreate-->");

        // Runs before super.onCreate so the read grants on the shared URIs are in place before any
        // permission handling starts.
        showPermissionExplanation();

        super.onCreate(savedInstanceState);
        // The parent may finish the activity during its own onCreate; nothing further should run
        // in that case.
        if (isFinishing()) {
			ActivityInfo.endTraceActivity(getClass().getName());
			return;
        }

        LogUtil2.logErrorTag(TAG, "ShareReceiverActivity onCreate");

        // When permissions are already held, the share is processed now; otherwise processing
        // waits for the parent to call clearPermissionCheck.
        if (hasRequiredPermissions()) {
            checkMissingPermissions();
        } else {
            requestMissingPermissions();
        }
		ActivityInfo.endTraceActivity(getClass().getName());
	}

	@Override
	protected void onStart() {
		ActivityInfo.onStartTrace(getClass().getName());
		super.onStart();
		LogUtil2.logErrorTag(TAG, "onStart");
		ActivityInfo.endStartTrace(getClass().getName());
	}

	private void checkMissingPermissions() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // The forwarded intent is a clone, so it keeps the caller's action, data and extras, while
        // the extras added below do not change getIntent().
        Intent srcIntent = (Intent) intent.clone();
        String action = srcIntent.getAction();
        // Whether the share comes from an H5 page.
        boolean fromH52017 = srcIntent.getBooleanExtra("from_H5_2017", false);

        LogUtil2.logErrorTag(TAG, "action=" + action);

        ArrayList<String> pathArray = new ArrayList<>();

        if (Intent.ACTION_SEND.equals(action)) {
            Uri uri = srcIntent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                final String scheme = uri.getScheme();
                if (!TextUtils.isEmpty(scheme)) {
                    if ("content".equalsIgnoreCase(scheme)) { // content// 协议类型
                        // Content URIs are resolved to a file path through CommonUtils; file URIs
                        // use their path directly.
                        String path = CommonUtils.getFilePathFromUri(this, uri);
                        addSharedPath(pathArray, path);
                    } else if ("file".equalsIgnoreCase(scheme)) {
                        addSharedPath(pathArray, uri.getPath());
                    }
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> uris = srcIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uris == null) {
                finish();
                return;
            }

            for (Uri uri : uris) {
                // The cap counts accepted paths only. For example, 12 URIs with 2 private ones
                // still yield 9 paths, taken from the first accepted entries.
                if (pathArray.size() >= 9) {
                    break;
                }

                if (uri != null) {
                    String scheme = uri.getScheme();
                    if (!TextUtils.isEmpty(scheme)) {
                        // 多选多图 content//
                        if ("content".equalsIgnoreCase(scheme)) {
                            String path = CommonUtils.getFilePathFromUri(this, uri);
                            addSharedPath(pathArray, path);
                        } else if ("file".equalsIgnoreCase(scheme)) { // 多选多图file://
                            addSharedPath(pathArray, uri.getPath());
                        }
                    }
                }
            }
        } else if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = srcIntent.getData();
            if (uri != null) {
                final String scheme = uri.getScheme();
                if (!TextUtils.isEmpty(scheme)) {
                    if ("content".equalsIgnoreCase(scheme)) { // content://
                                                              // 协议类型
                        String path = CommonUtils.getFilePathFromUri(this, uri);
                        addSharedPath(pathArray, path);
                    } else if ("file".equalsIgnoreCase(scheme)) {
                        addSharedPath(pathArray, uri.getPath());
                    }
                }
            }
        } else if (intent.getBooleanExtra("GalleryNoProcess", false)) {
            // for received share intent directly from gallery
            FeedSenderInfo senderInfo = intent
                    .getParcelableExtra("feed_send_info");
            boolean isShareError = hasShareError(senderInfo);

            if (isShareError || !AccountPrefs.isLoggedIn(this)) {
                finish();
            } else {
                openFeedWithInfo(senderInfo);
            }

            return;
        }

        // Any other action, including an empty path list, leaves all counts at 0, passes every
        // check and is forwarded with an empty "paths" list.
        int videoCount = countVideos(pathArray);
        int gifCount = countGifs(pathArray);
        int imageCount = countImages(pathArray);

        // The unsupported-file check is skipped whenever a video is present.
        if (videoCount <= 0 && hasUnsupportedFile(pathArray)) {
            ToastUtil.showToast(R.string.image_unsupport);
            finish();
            return;
        }

        // Taken together, these three pairwise checks allow only one media kind per share; for
        // example, 2 images plus 1 GIF are rejected.
        if (videoCount != 0 && gifCount != 0) {
            ToastUtil.showToast(getString(R.string.only_choose_one_type));
            finish();
            return;
        }

        if (videoCount != 0 && imageCount != 0) {
            ToastUtil.showToast(getString(R.string.only_choose_one_type));
            finish();
            return;
        }

        if (gifCount != 0 && imageCount != 0) {
            ToastUtil.showToast(getString(R.string.only_choose_one_type));
            finish();
            return;
        }

		// panorama images are limited to 20M
        if (imageCount == 1 && VrImageChecker.isPanoramaImage(pathArray.get(0))) {
            if (FileUtil.getFileSize(pathArray.get(0), 3) > 20.0) {
                ToastUtil.showToast(getString(R.string.panorama_image_size_limit));
                finish();
                return;
            }
        }

        // 视频只允许选一个
        if (videoCount > 1) {
            ToastUtil.showToast(getString(R.string.only_choose_one_video));
            finish();
            return;
        }

        // 视频文件大小限制
        String videoPath = null;
        // Mono videos are held to a limit of 100 and all other videos to 300, both measured by
        // getFileSize with unit 3.
        if (videoCount == 1 && pathArray.size() > 0) {
            videoPath = findVideoPath(pathArray);
            if (VrImageChecker.isMonoVideo(videoPath)) {
                if (FileUtil.getFileSize(videoPath, 3) > 100.0) {
                    ToastUtil.showToast(getString(R.string.panorama_video_size_limit));
                    finish();
                    return;
                }
            } else if (FileUtil.getFileSize(videoPath, 3) > 300.0) {
                ToastUtil.showToast(getString(R.string.video_file_toolarge));
                finish();
                return;
            }
        }

        if (AccountPrefs.isLoggedIn(this)) {
            if (videoCount == 1) {
                if (VrImageChecker.isMonoVideo(videoPath)) {
                    // A mono video goes straight to the share screen with its built sender info in
                    // "feed_id". Other videos go to the trimmer with the path in "Url". Both
                    // return before the "paths" bundle is added.
                    String info = ShareManager.buildVideoSenderInfo(videoPath);
                    srcIntent.putExtra("feed_id", info);
                    srcIntent.setClass(this, ShareFeedNewActivity.class);
                    startActivity(srcIntent);
                    finish();
                    return;
                } else {
                    srcIntent.setClass(this, TrimVideoActivity.class);
                    srcIntent.putExtra("Url", videoPath);
                    startActivity(srcIntent);
					finish();
					return;
				}
			} else {
                srcIntent.setClass(this, ShareFeedNewActivity.class);
                srcIntent.putExtra("FROM_THIRDPARTY", true);
                // At most one of these type flags is set because mixed kinds were already
                // rejected; an empty list sets neither.
                if (gifCount != 0) {
                    srcIntent.putExtra("FROM_THIRDPARTY_TYPE",
                            13);
                }
                if (imageCount != 0) {
                    srcIntent.putExtra("FROM_THIRDPARTY_TYPE",
                            1);
                }
                srcIntent.putExtra("from_H5_2017", fromH52017);
            }
        } else {
            // A user who is not logged in is sent to the login screen, carrying the same cloned
            // extras and paths.
            srcIntent.putExtra("fromGallery", true);
            srcIntent.setClass(this, LoginActivity.class);
            srcIntent.putExtra("from_H5_2017", fromH52017);
        }
        // Added last so the "paths" list is merged into the clone's existing extras just before
        // launch.
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("paths", pathArray);
        srcIntent.putExtras(bundle);

        startActivity(srcIntent);
        finish();
    }

    /**
     * Applies the same rules as checkMissingPermissions but does not stop at the first failure:
     * each failing rule sets the flag and shows its own toast. It also flags app-private URLs,
     * which are still kept in the list and counted.
     */
    private boolean hasShareError(FeedSenderInfo senderInfo) {
        boolean isShareError = false;
        ArrayList<String> list = new ArrayList<>();
        if (senderInfo != null && senderInfo.getPhotos() != null) {
            for (Photo photo : senderInfo.getPhotos()) {
                if (isAppPrivateFile(photo.getUrl())) {
                    isShareError = true;
                }
                list.add(photo.getUrl());
            }
        }

        // A null sender info or photo list leaves the list empty, so every count is 0 and no error
        // is reported.
        int videoCount = countVideos(list);
        int gifCount = countGifs(list);
        int imageCount = countImages(list);

		if (videoCount <= 0 && hasUnsupportedFile(list)) {
			isShareError = true;
			ToastUtil.showToast(R.string.image_unsupport);
		}

		if (videoCount != 0 && gifCount != 0) {
			isShareError = true;
			ToastUtil.showToast(getString(R.string.only_choose_one_type));
		}

		if (videoCount != 0 && imageCount != 0) {
			isShareError = true;
			ToastUtil.showToast(getString(R.string.only_choose_one_type));
		}

		if (gifCount != 0 && imageCount != 0) {
			isShareError = true;
			ToastUtil.showToast(getString(R.string.only_choose_one_type));
		}

        // panorama images are limited to 20M
        if (imageCount == 1 && VrImageChecker.isPanoramaImage(list.get(0))) {
            if (FileUtil.getFileSize(list.get(0), 3) > 20.0) {
                isShareError = true;
                ToastUtil.showToast(getString(R.string.panorama_image_size_limit));
            }
        }

		// 视频只允许选一个
        if (videoCount > 1) {
            isShareError = true;
            ToastUtil.showToast(getString(R.string.only_choose_one_video));
        } else if (videoCount == 1 && list.size() > 0) { // 视频文件大小限制
            String path = findVideoPath(list);
            if (VrImageChecker.isMonoVideo(path)) {
                if (FileUtil.getFileSize(path, 3) > 100.0) {
                    isShareError = true;
                    ToastUtil.showToast(getString(R.string.panorama_video_size_limit));
                }
            } else if (FileUtil.getFileSize(path, 3) > 300.0) {
                isShareError = true;
                ToastUtil.showToast(getString(R.string.video_file_toolarge));
            }
        }

        return isShareError;

    }

    /**
     * Paths inside the app's data directory are silently left out, so they count toward neither
     * the type checks nor the 9-path cap.
     */
    private void addSharedPath(ArrayList<String> pathArray, String path) {
        if (!isAppPrivateFile(path)) {
            pathArray.add(path);
        }
    }

    /**
     * Called only when countVideos found a video in the list, so the loop always returns that
     * video's path.
     */
    private String findVideoPath(ArrayList<String> pathArray) {
        for (String path : pathArray) {
            if (AlbumHelper.INSTANCE.isSuppotedVideo(path)) {
                return path;
            }
        }
        return pathArray.get(0);
    }

    private boolean isAppPrivateFile(String path) {
        // A null path is not treated as private, so it is still added; hasUnsupportedFile then
        // rejects it when the share holds no video.
        if (path == null) {
            return false;
        }
        try {
            // Both sides are canonicalised so that ".." segments and symlinks are resolved before
            // comparing.
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Appending the separator stops sibling directories from matching. For example, with a
            // data directory of /data/data/app, the path /data/data/app2/x is not private, while
            // /data/data/app/f is.
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // A path that cannot be canonicalised is treated as private and is therefore excluded.
            return true;
        }
    }

    /**
     * Returns true at the first invalid entry; a null or empty list returns false.
     */
    private boolean hasUnsupportedFile(ArrayList<String> arrayList) {
        if (null != arrayList) {
            for (String item : arrayList) {
                if (FileUtil.isInvalidImage(item)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Counts still images only, since GIFs are counted separately by countGifs.
     */
    private int countImages(ArrayList<String> pathArray) {
        int imageCount = 0;
        if (pathArray.size() > 0) {
            for (String path : pathArray) {
                if (AlbumHelper.INSTANCE.isSuppotedImageNoGif(path)) {
                    imageCount++;
                }
            }
        }
        return imageCount;
    }

    private int countGifs(ArrayList<String> pathArray) {
        int count = 0;
        if (pathArray.size() > 0) {
            for (String path : pathArray) {
                if (AlbumHelper.INSTANCE.isSupportedGif(path)) {
                    count++;
                }
            }
        }
        return count;
    }

    private int countVideos(ArrayList<String> pathArray) {
        int videoCount = 0;
        if (pathArray.size() > 0) {
            for (int i = 0; i < pathArray.size(); i++) {
                if (AlbumHelper.INSTANCE.isSuppotedVideo(pathArray.get(i))) {
                    videoCount++;
                    // Stops at 2 because callers only tell apart none, one and more than one
                    // video; for example, 5 videos return 2.
                    if (videoCount > 1) {
                        break;
                    }
                }
            }
        }
        return videoCount;
    }

    /**
     * With a null sender info the broadcast is skipped, but the tabs activity is still started
     * with a null "feed_send_info" extra.
     */
    private void openFeedWithInfo(FeedSenderInfo senderInfo) {
        if (senderInfo != null) {
            Intent intent = new Intent();
            intent.setAction("action_firstpage_upload");
            Bundle bundle = new Bundle();
            bundle.putParcelable("feed_send_info", senderInfo);
            intent.putExtras(bundle);
            // The same sender info both goes out in this broadcast and travels in the intent that
            // starts the tabs activity.
            sendBroadcast(intent);
        }

        Intent intent = new Intent(this, FragmentTabsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("feed_send_info", senderInfo);
        intent.putExtras(bundle);
        startActivity(intent);

        finish();
    }

    @Override
    public void recreate() {
		super.recreate();
		LogUtil2.logErrorTag("share_dev", "share receiver activity recreate ");
	}

	@Override
	protected void onResume() {
		ActivityInfo.resumeActivity(getClass().getName(),getClass().getName());
		super.onResume();
		LogUtil2.logErrorTag("share_dev", "share receiver activity onResume ");
		ActivityInfo.endResumeTrace(getClass().getName());
	}

    @Override
    public void clearPermissionCheck() {
        checkMissingPermissions();
    }

    /**
     * Grants this package read access on each EXTRA_STREAM URI and on the intent data URI. When
     * SEND_MULTIPLE carries no URI list, it returns before granting the data URI.
     */
    private void showPermissionExplanation() {
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                if (Intent.ACTION_SEND.equals(action)) {
                    Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (uri != null) {
                        grantUriRead(uri);
                    }
                } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                    ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (uris == null) {
                        return;
                    }

                    for (Uri uri : uris) {
                        grantUriRead(uri);
                    }
                }
            }

            Uri uri = getIntent().getData();
            if (uri != null) {
                grantUriRead(uri);
            }
        }
    }

    private void grantUriRead(Uri uri) {
        if (uri != null) {
            grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }
    
	@Override
	public void finish() {
		super.finish();
		ActivityInfo.finishActivity(getClass().getName());
	}
	@Override
	public void onPause() {
		ActivityInfo.pauseActivity(getClass().getName());
		super.onPause();
	}
	@Override
	public void onStop() {
		super.onStop();
		ActivityInfo.stopActivity();
	}
}
