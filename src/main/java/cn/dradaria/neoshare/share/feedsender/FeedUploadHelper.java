/*
 * Helpers for posting a feed: they build the JSON body and the upload log, compress photos and
 * videos before upload, and manage temporary copies of photo files. They also create the per-file
 * upload request with its auth headers, and rebuild a sender info from a stored unsent feed so the
 * send can resume. Photo objects carry the shared state. compressPhoto and createTmpFile write
 * paths into them, and buildFeedJson, buildUploadLog and createFileUploadRequest read those paths
 * and IDs back. A photo's compress flag decides in each place whether the compressed or the
 * original path and ID is used. resendFeed picks the sender state to restart from, based on the
 * failed state and whether the stored upload token is still within its lifetime.
 */
package cn.dradaria.neoshare.share.feedsender;

import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import cn.dradaria.exif.ExifHelper2;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.encode.VideoEncoderListener;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.Location;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.UnsendFeed;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.diagnostic.NetworkProbe;
import cn.dradaria.neoshare.network.log.AppLogRequest;
import cn.dradaria.neoshare.service.db.FeedDao;
import cn.dradaria.neoshare.service.db.PhotoDao;
import cn.dradaria.neoshare.service.fileupload.FileUploadRequest;
import cn.dradaria.neoshare.service.http.RequestException;
import cn.dradaria.neoshare.share.FeedSenderState;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.share.model.FileRecord;
import cn.dradaria.neoshare.sharesdk.ForwardInfo;
import cn.dradaria.neoshare.sharesdk.ShareActivity;
import cn.dradaria.neoshare.sharesdk.ShareFlags;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.BitmapUtil;
import cn.dradaria.neoshare.utils.EmojiUtils;
import cn.dradaria.neoshare.utils.FileUtil;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.VrImageChecker;
import cn.dradaria.neoshare.video.Mp4parser;
import cn.dradaria.neoshare.video.VideoFrameUtils;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feed上传辅助类，提供了各种辅助操作方法，以使代码结构清晰.
 * <p>
 * Feed sender helper class which provide lots of helper methods to simply the logic codes.
 */
@Instrumented
public class FeedUploadHelper {

    /**
     * 拼接Feed端口参数.
     * <p>
     * Build feed json parameters.
     *
     * @param info 要发送的Feed.
     * @return JSON字符串
     */
    public static String buildFeedJson(FeedSenderInfo info) {
        // Stays null if any put throws JSONException, so callers get null rather than a partial
        // body.
        String jsonStr = null;
        JSONObject content = new JSONObject();
        try {
            content.put("title", EmojiUtils.encodeEmoji(info.getTitle()));
            if (info.isCompress()) {
                // Reads the first photo, so the photo list must not be empty. The info-level
                // compress flag picks the compressed or the original ID.
                content.put("coverUuid", info.getPhotos().get(0).getCompressPhotoId());
            } else {
                content.put("coverUuid", info.getPhotos().get(0).getPhotoId());
            }
            // For type 1, is_pano is 1 only for a single photo whose file passes the panorama
            // check. Two or more photos always give 0.
            if (info.getFeedType() == 1) {
                //VR全景和组图不能同时存在
                if (info.getPhotoCount() > 1) {
                    content.put("is_pano", 0);
                } else if (VrImageChecker.isPanoramaImage(info.getPhotos().get(0).getUrl())) {
                    content.put("is_pano", 1);
                } else {
                    content.put("is_pano", 0);
                }
            } else if (info.getFeedType() == 2) {
                if (info.isModifyFeed()) {   //编辑的视频不允许设置VR
                    NeoLog.info("video", "---------> modify is not vr");
                    content.put("is_pano", 0);
                } else if (VrImageChecker.isMonoVideo(info.getPhotos().get(1).getUrl())) {
                    NeoLog.info("video", "---------> is vr");
                    content.put("is_pano", 1);
                } else {
                    NeoLog.info("video", "---------> is not  vr");
                    content.put("is_pano", 0);
                }
            }


            String tagAndGroupId = info.getTagAndGroupId();
            NeoLog.d("FeedUploadHelper", "tagAndGroup: " + tagAndGroupId);
            // -1 means no activity tag. It stays -1 when tagAndGroup is empty, and then no label
            // is removed below.
            int externalTagId = -1;
            if (!TextUtils.isEmpty(tagAndGroupId)) {
                content.put("tagAndGroup", tagAndGroupId);
                String[] tagAndGroupIds = tagAndGroupId.split(",");
                // For "12,3" the activity tag ID is 12. A non-numeric first part throws
                // NumberFormatException, which the JSONException catch does not handle.
                externalTagId = Integer.parseInt(tagAndGroupIds[0]);
            }


            List<NeoLabel> labels = info.getLabels();
            if (labels != null && labels.size() > 0) {
                //过滤活动
                for (int i = labels.size() - 1; i >= 0; i--) {
                    NeoLabel pl = labels.get(i);
                    if (pl.getId() == externalTagId) {
                        labels.remove(i);
                        break;
                    }
                }
                // Joins the remaining label IDs with commas, e.g. IDs 5, 7, 9 give "5,7,9". When
                // no label is left, the tag key is left out.
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < labels.size(); i++) {
                    if (i != labels.size() - 1) {
                        buffer.append(labels.get(i).getId()).append(",");
                    } else {
                        buffer.append(labels.get(i).getId());
                    }
                }
                if (!TextUtils.isEmpty(buffer)) {
                    content.put("tag", buffer);
                }

            }


            // The flag is sent as the string "true" or "false", not as a JSON boolean.
            content.put("isShareWeibo", ShareFlags.isWeibo(info.getShareTo()) ? "true" : "false");
            if (info.getLocation() != null) {
                content.put("location", info.getLocation().getAddress());
                content.put("longitude", info.getLocation().getLongitude());
                content.put("latitude", info.getLocation().getLatitude());
            }

            content.put("type", info.getFeedType());
            long time = 0;
            try {
                // The stored time is divided by 1000, e.g. "15000" becomes 15. A null or
                // non-numeric value falls to 0 through the empty catch.
                time = Long.valueOf(info.getVideoTime()) / 1000;
            } catch (Exception e) {

            }
            content.put("videoTime", time);
            if (info.getCircle() != null && !TextUtils.isEmpty(info.getCircle().getSubjectId())) {
                content.put("subject_id", info.getCircle().getSubjectId());
            }

            // The stored access token is added only when the share flags include that target and a
            // token exists.
            String sinaAccessToken = AccountPrefs.getWeiboAccessToken(XApplication.getContext());
            if (ShareFlags.isWeibo(info.getShareTo()) && !TextUtils.isEmpty(sinaAccessToken)) {
                content.put("sinaAccessToken", sinaAccessToken);
            }


            JSONArray details = new JSONArray();
            // A video feed sends only the first entry's uncompressed photo ID as its single
            // detail. Other types send one detail per photo, chosen by the compress flag.
            if (info.getFeedType() == 2) {
                Photo p = info.getPhotos().get(0);
                JSONObject detail = new JSONObject();
                detail.put("detailUuid", p.getPhotoId());
                details.put(detail);
            } else {
                for (Photo p : info.getPhotos()) {
                    JSONObject detail = new JSONObject();
                    if (info.isCompress()) {
                        detail.put("detailUuid", p.getCompressPhotoId());
                    } else {
                        detail.put("detailUuid", p.getPhotoId());
                    }
                    details.put(detail);
                }
            }
            content.put("postDetails", details);
            content.put("sale", info.getGrantCurrent());
            content.put("contribute", info.getContribute());
            // content is always a JSONObject here, so serialization goes through the
            // instrumentation helper's toString.
            jsonStr = !(content instanceof JSONObject) ? content.toString() : JSONObjectInstrumentation.toString(content);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return jsonStr;
    }

    private static boolean isLargeFile(String path) {
        File f = new File(path);
        // The threshold is 100 * 1024 = 102400 bytes. A missing file has length 0, so it counts as
        // small.
        long MAX_LEAST_COMPRESS_SIZE = 100 * 1024;
        return f.length() > MAX_LEAST_COMPRESS_SIZE;
    }
    /**
     * 压缩图片.
     * <p>
     * Compress photo to normal size.
     *
     * @param photo 将要压缩的图片.
     * @return true 成功压缩; false 压缩失败.
     */
    public static boolean compressPhoto(Photo photo) {
        // A file of at most 102400 bytes is used as is. Its own path becomes the compress path,
        // and the call reports success without writing anything.
        if (!isLargeFile(photo.getUrl())) {
            photo.setCompressLocalPath(photo.getUrl());
            return true;
        }

        boolean isSuccess = false;

        Bitmap image = null;
        // The bitmap is decoded already scaled, so a large photo does not run out of memory. Any
        // IOException from the steps below yields false.
        try {
            //解码并缩放图片，防止内存溢出
            image = BitmapUtil.decodeScaledFile(photo.getUrl());
            LogUtil2.logFeedError("FeedUploadHelper compressPhoto origin photo path=" + photo.getUrl());
            //保存原始路径
            File dir = new File(Constant.originalPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The file name is the current millisecond time, so two compressions in the same
            // millisecond would write to the same path.
            String path = dir.getAbsolutePath() +
                    "/" + System.currentTimeMillis() + ".jpg";
            // The result reflects only this save. The later EXIF copy can still throw, which sets
            // the result back to false.
            isSuccess = BitmapUtil.saveBitmap(path, image);
            LogUtil2.logFeedError("FeedUploadHelper compressPhoto compressPath=" + path);
            //将exif信息写入缓存文件并保存
            ExifHelper2 exifHelper = new ExifHelper2();
            exifHelper.setSource(photo.getUrl());
            // With EXIF, the data is copied into a second "<millis>compress.jpg" file and the
            // first file is deleted, so only the file that carries EXIF stays as the compress
            // path.
            if (exifHelper.hasExif()) {
                String compressPath = path;
                path = dir.getAbsolutePath() + "/" + System.currentTimeMillis() + "compress.jpg";

                //复制exif数据
                copyExifData(exifHelper, compressPath, path);
                //删除源文件
                FileUtil.deleteFile(compressPath);
                photo.setCompressLocalPath(path);
                //保存exif信息
                photo.saveExifInfo();
            } else {
                photo.setCompressLocalPath(path);
            }

        } catch (IOException e) {
            e.printStackTrace();
            LogUtil2.logFeedError("FeedUploadHelper compressPhoto exception:"+e.getMessage());
            isSuccess = false;
        } finally {
            // Recycling in finally frees the native bitmap memory on both success and failure.
            if (image != null) {
                image.recycle();
            }
        }
        return isSuccess;
    }

    /**
     * 创建临时文件
     */
    public static void createTmpFile(Photo photo){
        // The copy goes into the app's private files directory. The source is the compressed or
        // the original path, chosen by the photo's own compress flag.
        File dir = XApplication.getContext().getFilesDir();
        String path = photo.getCompress() ? photo.getCompressLocalPath() : photo.getUrl();
        String fileName = FileUtil.getFileName(path);
        // The name is the source file name plus ".tmp". When no name can be taken from the path, a
        // "<millis>.tmp" name is used instead.
        if(fileName==null){
            fileName = generateTmpName();
        }else{
            fileName +=".tmp";
        }
        File tmpFile = new File(dir.getAbsolutePath() + "/" + fileName);
        try {
            // An existing copy with the same name would be overwritten, whatever FileUtil.copyFile
            // does on a clash.
            FileUtil.copyFile(new File(path), tmpFile);
        } catch (IOException e) {
            LogUtil2.logFeedError("FeedUploadHelper create tmp file exception: "+e.getMessage());
            photo.setTmpLocalPath(null);
        }
        photo.setTmpLocalPath(tmpFile.getAbsolutePath());
        LogUtil2.logFeedError("FeedUploadHelper created tmp file: "+photo.getTmpLocalPath());
    }

    /**
     * 删除临时文件
     */
    public static void deleteTmpFile(Photo photo){
        // Clearing the path after deleting makes a second call a no-op. Photos that never got a
        // temporary copy are skipped.
        if(photo.getTmpLocalPath()!=null){
            LogUtil2.logFeedError("FeedUploadHelper delete tmp file: "+photo.getTmpLocalPath());
            FileUtil.deleteFile(photo.getTmpLocalPath());
            photo.setTmpLocalPath(null);
        }
    }

    /**
     * The name rests on the current millisecond, so it is unique only across calls made in
     * different milliseconds.
     */
    private static String generateTmpName(){
        return System.currentTimeMillis() + ".tmp";
    }

    /**
     * 删除多张临时图片
     */
    public static void deleteTmpFiles(List<Photo> photos){
        // Each photo is handled alone, and photos without a temporary path are skipped by
        // deleteTmpFile.
        for(Photo p : photos){
            deleteTmpFile(p);
        }
    }


    /**
     * 通过第三方分享Feed.
     * <p>
     * Share feed to third-party application.
     *
     * @param feedId Feed ID.
     * @param flags 分享标识
     */
    public static void shareByOpenApi(String feedId, int flags) {
        // The feed is read back from the database by ID. Nothing happens when it is not found or
        // when no share flag is set.
        Feed feed = FeedDao.getFeed(XApplication.getContext(), feedId);
        if (feed != null && ShareFlags.isAnyFlagSet(flags)) {
            LogUtil2.logFeedError("FeedUploadHelper shareByOpenApi feed:" + feed);
            ShareActivity.start(new ForwardInfo().buildFrom(feed), flags);
        }
    }

    /**
     * 拼接日志.
     * <p>
     * Build upload log.
     *
     * @param info Feed信息.
     */
    public static String buildUploadLog(FeedSenderInfo info) {
        JSONObject result = new JSONObject();
        // A null info gives "{}". An exception partway through is caught, and the keys filled in
        // so far are still returned.
        if (info != null) {
            try {
                result.accumulate("userid", AccountPrefs.getAppUid(XApplication.getContext()));
                result.accumulate("nickname", AccountPrefs.getNickName(XApplication.getContext()));
                if (info.getUploadCallback() != null) {
                    result.accumulate("authentication", info.getUploadCallback().getPath());
                }
                result.accumulate("feedType", info.getFeedType());
                result.accumulate("compress", info.isCompress());
                result.accumulate("totalCount", info.getPhotoCount());
                // machineState records the simple class name of the current share listener, which
                // is the sender state object. The call throws if no listener is set, and the catch
                // below swallows it.
                result.accumulate("machineState", info.getShareListener().getClass()
                        .getSimpleName());
                result.accumulate("feedState", info.getState().name());
                JSONArray photoDetail = new JSONArray();
                // Each photo's own compress flag picks which ID, path and file header go into its
                // entry.
                for (int i = 0; i < info.getPhotoCount(); i++) {
                    JSONObject photoResult = new JSONObject();
                    Photo photo = info.getPhotos().get(i);
                    photoResult.accumulate("photoCompress", photo.getCompress());
                    photoResult
                            .accumulate(
                                    "photoUuid",
                                    photo.getCompress() ? photo.getCompressPhotoId() : photo
                                            .getPhotoId());
                    photoResult.accumulate("photoPath", photo.getCompress() ? photo
                            .getCompressLocalPath() : photo.getUrl());
                    photoResult.accumulate("photoState", photo.getState().name());
                    photoResult.accumulate("photoSendedSize", photo.getSendedSize());
                    photoResult.accumulate("photoTotalSize", photo.getTotalSize());
                    // The header bytes are read from the same file that is uploaded, so the log
                    // shows what the server actually received.
                    String photoHeader = photo.getCompress() ? FileUtil.readFileHeader(photo
                            .getCompressLocalPath()) : FileUtil.readFileHeader(photo.getUrl());
                    photoResult.accumulate("photoHeader", photoHeader);
                    photoDetail.put(photoResult);
                }
                result.accumulate("photoDetail", photoDetail);
                // Error fields are added only when a last error exists. Probe timings are added
                // only when the error carries network info.
                RequestException lastError = info.getLastError();
                if (lastError != null) {
                    if (lastError.getStateCode() != null) {
                        result.accumulate("code", lastError.getStateCode());
                    }
                    result.accumulate("msg", lastError.getMessage());
                    NetworkProbe.ProbeResult networkInfo = lastError.getNetworkInfo();
                    if (networkInfo != null) {
                        result.accumulate("time", networkInfo.timestamp);
                        result.accumulate("net", networkInfo.networkType);
                        result.accumulate("ip", networkInfo.localIp);
                        result.accumulate("dns", networkInfo.dnsTimeMs);
                        result.accumulate("cnt", networkInfo.connectTimeMs);
                        // "scnt" holds the probe's third timing field, next to the DNS and connect
                        // times.
                        result.accumulate("scnt", networkInfo.baiduTimeMs);
                        if (networkInfo.errorMessage != null) {
                            result.accumulate("mone", networkInfo.errorMessage);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // result is always a JSONObject here, so serialization goes through the instrumentation
        // helper.
        return !(result instanceof JSONObject) ? result.toString() : JSONObjectInstrumentation.toString(result);
    }


    /**
     * 发送日志到后台.
     *
     * @param msg 日志信息
     */
    public static void sendFailedLog(String msg) {
        LogUtil2.logInfoTag("sendFailedMsg", msg);
        // A null or empty message is only logged locally and never sent.
        if (!TextUtils.isEmpty(msg)) {
            HashMap<String, String> params = new HashMap<>();
            params.put("package_name", "cn.dradaria.neoshare");
            params.put("model", android.os.Build.MODEL);
            params.put("language", "zh");
            params.put("sys_version", android.os.Build.VERSION.RELEASE);
            params.put("app_version", ApiConfig.accessToken + "_log");
            params.put("log_msg", msg);
            new AppLogRequest(params, null).execute();
        }
    }

    /**
     * 发送图片信息日志.
     * <p>
     * Upload photo information log to server.
     *
     * @param msg 日志信息.
     */
    public static void sendFailedPhotoLog(String msg) {
        LogUtil2.logInfoTag("sendFailedMsg", msg);
        // Unlike sendFailedLog, this sends even an empty message. The "_failedphoto" suffix on
        // app_version tells the two log kinds apart.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("package_name", "cn.dradaria.neoshare");
        params.put("model", android.os.Build.MODEL);
        params.put("language", "zh");
        params.put("sys_version", android.os.Build.VERSION.RELEASE);
        params.put("app_version", ApiConfig.accessToken + "_failedphoto");
        params.put("log_msg", msg);
        new AppLogRequest(params, null).execute();
    }

    /**
     * 将未发送的Feed对象转换为Feed上传所需要的对象.
     *
     * @param unsendFeed Feed对象.
     * @return Feed上传Info对象
     */
    private static FeedSenderInfo convertToSenderInfo(UnsendFeed unsendFeed) {
        // Fields of the unsent record are passed to the builder setters exactly as paired here.
        // getLocation() must not be null, or the Location constructor call throws.
        FeedSenderInfo.Builder builder = new FeedSenderInfo.Builder();
        builder.withShareTo(unsendFeed.getSendType())
                .withLocation(
                        new Location(unsendFeed.getLocation().getLongitude(), unsendFeed
                                .getLocation().getLatitude(), unsendFeed.getLocation()
                                .getAddress())).withCompress(unsendFeed.isHidden())
                .withFeedId(unsendFeed.getFeedId())
                .withTitle(unsendFeed.getTitle())
                .withFeedType(unsendFeed.getFeedType())
                .withVideoTime(Integer.toString(unsendFeed.getVideoTime()))
                .withState(unsendFeed.getState())
                .withEncode(unsendFeed.isUploaded())
                .withTrim(unsendFeed.isLocked())
                .withStartTime(unsendFeed.getProgress())
                .withEndTime(unsendFeed.getRetryCount())
                .withPanorama(unsendFeed.isPanorama());
        builder.withPhotos(unsendFeed.getPhotos());
        builder.withCircleTopic(unsendFeed.getCircleTopic());
        List<NeoLabel> labels = new ArrayList<>();
        // Each array element is parsed as a label string. Malformed JSON stops parsing, and the
        // labels read before it are kept.
        if (!TextUtils.isEmpty(unsendFeed.getLabelsJson())) {
            try {
                JSONArray labelArray = new JSONArray(unsendFeed.getLabelsJson());
                for (int i = 0; i < labelArray.length(); i++) {
                    NeoLabel l = new NeoLabel();
                    l.parse(labelArray.getString(i));
                    labels.add(l);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // The tag-and-group value is rebuilt only for a single external-activity label that has a
        // group chosen (not -1). For ID 12 and group 3 it gives "12,3", which buildFeedJson later
        // splits.
        if (labels.size() == 1) {
            NeoLabel lastLabel = labels.get(0);
            //活动，且已经选择分组
            if ("external_activity".equals(lastLabel.getType())) {
                if (lastLabel.getSelectedGroupId() != -1) {
                    builder.withTagAndGroupId(lastLabel.getId() + "," + lastLabel.getSelectedGroupId());
                }
            }
        }

        builder.withLabels(labels);
        builder.withGrantCurrent(unsendFeed.getTotalCount());
        builder.withGrantAll(unsendFeed.getSuccessCount());
        return builder.build();
    }

    /**
     * 重新发送Feed.
     * <p>
     * Resend an unsend feed.
     *
     * @param unsendFeed 待发送的Feed.
     * @return Feed上传Info对象
     */
    public static FeedSenderInfo resendFeed(UnsendFeed unsendFeed) {
        LogUtil2.logFeedError("FeedManager resend feed id=" + unsendFeed.getFeedId() + ";feed state=" + unsendFeed.getState());
        LogUtil2.logFeedError("FeedUploadHelper resend photoSize=" + unsendFeed.getPhotos().size());
        //查询数据库，获取照片信息
        List<Photo> photos = PhotoDao.queryPhotosByFeed(XApplication.getContext(), unsendFeed.getFeedId());
        for(Photo p : photos){
            p.setState(Photo.State.SEND_FAILED);
            p.setSendedSize(0);
            // For a compressed feed the compressed ID is set back to the plain photo ID, so upload
            // headers and post details use the same ID as the photo.
            if (unsendFeed.isHidden()) {
                p.setCompressPhotoId(p.getPhotoId());
            }
        }
        unsendFeed.setPhotos(photos);
        FeedSenderInfo info = convertToSenderInfo(unsendFeed);
        info.setPreUpload(false);
        info.setPost(true);
        info.setPhotos(photos);
        info.setResend(true);
        // The auth record is copied field by field. Its path is the upload token that
        // createFileUploadRequest sends, and its size is the token lifetime in seconds used below.
        FileRecord authInfo = new FileRecord();
        authInfo.setSize(unsendFeed.getAuthInfo().getSize());
        authInfo.setPath(unsendFeed.getAuthInfo().getPath());
        info.setUploadCallback(authInfo);
        // The stored feed time must match this pattern. Otherwise ParseException skips choosing a
        // state entirely.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date badToken = sf.parse(unsendFeed.getTime());
            LogUtil2.logFeedError("FeedManager resend current time=" + System.currentTimeMillis());
            // The token counts as valid until its time plus its lifetime minus a 5-minute margin.
            // Example: time 10:00:00 and size 3600 give valid until 10:55:00, and a resend at
            // 10:56 resets everything.
            if (System.currentTimeMillis() < badToken.getTime() + unsendFeed.getAuthInfo().getSize() * 1000L - 5 * 60 * 1000L) {
                LogUtil2.logFeedError("FeedManager resend feedstate=" + unsendFeed.getState());
                // The send resumes from the last step that succeeded before the failure. A failed
                // upload or post goes back to the negotiated state, a failed confirm to the posted
                // state, and encoding or cutting failures to preprocessing.
                switch (unsendFeed.getState()) {
                    case NEGOTIATE_FAILED:
                        LogUtil2.logFeedError("FeedManager resend feed type=" + unsendFeed.getFeedType());
                        info.setShareListener(FeedSenderState.PRE_PROCESSED_STATE);
                        break;
                    case UPLOAD_FIALED:
                    case POSTED_FAILED:
                        info.setShareListener(FeedSenderState.NEGOTIATED_STATE);
                        break;
                    case CONFIRM_FAILED:
                        info.setShareListener(FeedSenderState.POSTED_STATE);
                        break;
                    case ENCODING_FAILED:
                        info.setShareListener(FeedSenderState.PRE_PROCESSING_STATE);
                        break;
                    case CUTING_FAILED:
                        info.setShareListener(FeedSenderState.PRE_PROCESSING_STATE);
                        break;
                    default:
                        info.setShareListener(FeedSenderState.INIT_STATE);
                        break;
                }
            } else {
                // With an expired token the whole send restarts from INIT. Photos go to IDLE and
                // lose their sent progress, since their uploads were tied to the old token.
                info.setShareListener(FeedSenderState.INIT_STATE);
                for(Photo p : photos){
                    LogUtil2.logFeedError("FeedSenderManager resend clear photo data ");
                    p.setState(Photo.State.IDLE);
                    p.setSendedSize(0);
                    p.setCompressPhotoId(p.getPhotoId());
                }
                LogUtil2.logFeedError("FeedManager resend token is expired,feed state is init!");
            }
        } catch (ParseException e) {
            // On a parse failure the share listener is left as the builder set it, and the info is
            // returned anyway.
            LogUtil2.logFeedError("FeedManager reSendFeed ParseException="+e.getMessage());
            e.printStackTrace();
        }
        return info;
    }

    /**
     * 删除照片文件.
     * <p>
     * Delete photo file.
     *
     * @param path 文件路径.
     */
    public static void deleteFile(String path) {
        LogUtil2.logFeedError("FeedUploadHelper delete file=" + path);
        // A null path is logged and ignored.
        if (path != null) {
            FileUtil.deleteFile(path);
        }
    }

    /**
     * 创建文件上传请求.
     *
     * @param photo        图片信息.
     * @param feedType     Feed类型.
     * @param authInfo     认证信息.
     * @param uploadListener 上传回调函数.
     * @return 文件上传请求对象.
     */
    public static FileUploadRequest createFileUploadRequest(Photo photo, int feedType, FileRecord authInfo,
                                                            FileUploadRequest.UploadListener uploadListener) {
        // The URL comes from ApiUrls. Every extra header is added to the map before setHeaders is
        // called below.
        FileUploadRequest fileUploadRequest = new FileUploadRequest(photo, ApiUrls.uploadUrl(),
                true, uploadListener);
        HashMap<String, String> additionHeaders = new HashMap<String, String>();
        // data mirrors each header as "key=value;" only so the full header set can be logged in
        // one line.
        StringBuffer data = new StringBuffer();
        additionHeaders.put("token", authInfo.getPath());
        data.append("token=").append(authInfo.getPath()).append(";");
        additionHeaders.put("appid", "1");
        data.append("appid=1;");

        // The uuid header uses the ID that matches the file being sent, chosen by the photo's
        // compress flag.
        if (photo.getCompress()) {
            additionHeaders.put("uuid", photo.getCompressPhotoId());
            data.append("compress uuid=").append(photo.getCompressPhotoId()).append(";");
        } else {
            additionHeaders.put("uuid", photo.getPhotoId());
            data.append("uncompress uuid=").append(photo.getPhotoId()).append(";");
        }
        additionHeaders.put("exif", "1");
        data.append("exif=1;");
        // The nickname is GBK-encoded and then Base64-encoded, on one line: a header value may
        // not hold a line break.
        additionHeaders.put("username", Base64.encodeToString(AccountPrefs.getNickName(XApplication.getContext())
                .getBytes(Charset.forName("GBK")), Base64.NO_WRAP));
        data.append("username=").append(Base64.encodeToString(AccountPrefs.getNickName(XApplication.getContext())
                .getBytes(Charset.forName("GBK")), Base64.NO_WRAP)).append(";");

        additionHeaders.put("ossWrite", "1");
        data.append("ossWrite=1;");
        // Preprocessing values by case: type 1 and any type other than 2 send 1. Type 2 sends 8
        // for an .mp4 that passes the mono-video check, 5 for any other .mp4, 6 for a .jpg, and 5
        // for anything else.
        if (feedType == 1) {
            additionHeaders.put("preprocessing", "1");
            data.append("preprocessing=1;");
        } else if (feedType == 2) {
            if (photo.getUrl().endsWith(".mp4")) {
                if (VrImageChecker.isMonoVideo(photo.getUrl())) {
                    additionHeaders.put("preprocessing", "8");
                    data.append("preprocessing=8;");
                } else {
                    additionHeaders.put("preprocessing", "5");
                    data.append("preprocessing=5;");
                }
            } else if (photo.getUrl().endsWith(".jpg")) {
                additionHeaders.put("preprocessing", "6");
                data.append("preprocessing=6;");
            } else {
                additionHeaders.put("preprocessing", "5");
                data.append("preprocessing=5;");
            }

        } else {
            additionHeaders.put("preprocessing", "1");
            data.append("preprocessing=1;");
        }
        // The logged line carries every header value, including the token.
        LogUtil2.logFeedError("FeedUploadHelper createFileUploadRequest additionHeaders:" + data.toString());
        fileUploadRequest.setHeaders(additionHeaders);
        return fileUploadRequest;
    }

    /**
     * 适配分辨率：视频最大边为480.
     *
     * @param videoPath 视频路径.
     * @param outputPath 输出文件路径.
     * @param bitrate 码率.
     * @param listener 视频编码回调接口.
     */
    public static void compressVideoToFit(String videoPath, String outputPath, int bitrate,
                                          VideoEncoderListener listener) {
        //分辨率适配
        int height = VideoFrameUtils.getVideoHeight(videoPath);
        // Height and width are both read from the source video before any scaling choice is made.
        int width = VideoFrameUtils.getVideoWdith(videoPath);
        int maxLength = Math.max(height, width);
        // A video whose longer side is at most 480 keeps its size and is only re-encoded at the
        // given bitrate.
        if (maxLength <= 480) {
            Mp4parser.compressVideo(videoPath, outputPath, width,
                    height, bitrate, listener);
        } else {
            if (width > height) {
                // Landscape video is scaled only when the new height is a whole number. 1920x1080
                // gives 1080*480 = 518400, which divides evenly by 1920, so the output is 480x270.
                // For 1280x721 the division leaves a remainder, so the original size is kept.
                if (height * 480 % width == 0) {
                    //宽度大于高度且按比例缩放后的高度是整数，则宽度缩放至480
                    int newHeight = height * 480 / width;
                    Mp4parser.compressVideo(videoPath, outputPath, 480,
                            newHeight, bitrate, listener);
                } else {
                    //比例缩放后高度不是整数，所以选取原来宽高
                    Mp4parser.compressVideo(videoPath, outputPath, width,
                            height, bitrate, listener);
                }
            } else {
                // Portrait and square video scale the height to 480 on the same exact-division
                // rule, e.g. 1080x1920 gives 270x480 and 640x640 gives 480x480.
                if (width * 480 % height == 0) {
                    int newWidth = width * 480 / height;
                    Mp4parser.compressVideo(videoPath, outputPath, newWidth,
                            480, bitrate, listener);
                } else {
                    Mp4parser.compressVideo(videoPath, outputPath, width,
                            height, bitrate, listener);
                }
            }
        }
    }

    /**
     * 复制exif数据到存在的图片文件.
     * @param exifHelper  exif信息
     * @param fromPath 源文件路径
     * @param toPath 目标文件路径
     * @throws IOException
     */
    private static void copyExifData(ExifHelper2 exifHelper, String fromPath, String toPath) throws IOException {
        // An empty source path skips the copy, so the target file is not created.
        if(!TextUtils.isEmpty(fromPath)) {
            exifHelper.copyTo(fromPath, toPath);
        }
    }
}
