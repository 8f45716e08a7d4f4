/*
 * Keeps a process-wide registry of share posts being prepared, each a FeedSenderInfo keyed by its
 * feed id. A caller first creates an entry, with a given id or a random UUID, then attaches
 * photos, paths, media or labels to it by that id, and finally calls finalizeSenderInfo, which
 * removes the entry, fills in title, location, target and grant settings and returns it.
 * buildVideoSenderInfo runs the create-and-attach steps for a video in one call. Only getInstance
 * is synchronized; the map itself is not.
 */
package cn.dradaria.neoshare.share;

import android.graphics.Bitmap;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.feed.model.Attachment;
import cn.dradaria.neoshare.feed.model.Location;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.utils.BitmapUtil;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.video.VideoFrameUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ShareManager
{
	private Map<String, FeedSenderInfo> senderInfos;
	/**
	 * Created lazily by the first getInstance call.
	 */
	private static ShareManager instance = null;

	private ArrayList<Attachment> attachments;
	/**
	 * Stays -1 until setAttachments is called.
	 */
	private int mediaType;

	private ShareManager()
	{
		mediaType = -1;
		attachments = new ArrayList<Attachment>();
		senderInfos = new HashMap<String, FeedSenderInfo>();
	}

	public static synchronized ShareManager getInstance()
	{
		if (instance == null)
		{
			instance = new ShareManager();
		}
		return instance;
	}

	/**
	 * Replaces any existing entry with the same feed id.
	 */
	public FeedSenderInfo createSenderInfo(String feedId)
	{
		FeedSenderInfo info = new FeedSenderInfo.Builder().withFeedId(feedId)
				.build();
		senderInfos.put(feedId, info);
		return info;
	}

	public FeedSenderInfo createSenderInfo()
	{
		// A random id, so unlike the other overload this practically never overwrites an earlier
		// entry.
		String feedId = UUID.randomUUID().toString();
		FeedSenderInfo info = new FeedSenderInfo.Builder().withFeedId(feedId)
				.build();
		senderInfos.put(feedId, info);
		return info;
	}

	/**
	 * Records eventType on the entry and then replaces its photo list; an entry must already exist
	 * for feedId.
	 */
	public boolean attachPhotos(int eventType,String feedId, List<Photo> photos)
	{
		FeedSenderInfo info = senderInfos.get(feedId);
		info.recordErrorCode(eventType);
		info.setPhotos(photos);
		return true;
	}
	
	public boolean attachPhotos(String feedId, List<Photo> photos)
	{
		FeedSenderInfo info = senderInfos.get(feedId);
		info.setPhotos(photos);
		return true;
	}
	
	/**
	 * Returns true whenever paths is non-empty, even when no entry exists for feedId and nothing
	 * is stored. For example two paths give two Photo objects, each with one path as its url.
	 */
	public boolean attachPaths(String feedId, String[] paths)
	{
		boolean result = false;
		if (paths != null && paths.length > 0)
		{
			result = true;

			List<Photo> photos = new ArrayList<Photo>();
			for (int i = 0; i < paths.length; i++)
			{
				Photo photo = new Photo();
				photo.setUrl(paths[i]);
				photos.add(photo);
			}

			FeedSenderInfo info = senderInfos.get(feedId);
			if (info != null)
			{
				info.setPhotos(photos);
			}
		}

		return result;
	}

	public FeedSenderInfo getSenderInfo(String feedId)
	{
		return senderInfos.get(feedId);
	}

	/**
	 * Removing the entry means a second call with the same id returns null, so each entry is
	 * finalized at most once and leaves the registry when it is marked for posting.
	 */
	public FeedSenderInfo finalizeSenderInfo(String feedId, String title,
			Location location, int shareTo, int grantCurrent, int grantAll)
	{
		FeedSenderInfo info = senderInfos.remove(feedId);

		if (info != null)
		{
			info.setTitle(title);
			info.setLocation(location);
			info.setShareTo(shareTo);
			info.setPost(true);
			info.setGrantCurrent(grantCurrent);
			info.setGrantAll(grantAll);
			LogUtil2.logFeedError("postFeedSenderInfo =" + info.toString());
			return info;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Null or empty lists and event types other than 1, 2 and 13 leave the entry unchanged. Types
	 * 1 and 13 keep every Photo among the attachments, so [Photo, other, Photo] gives two photos;
	 * type 2 uses only the first attachment, and only when its own type is 2, copying just its url
	 * into a new Photo.
	 */
	public void attachMedia(int eventType, String feedId, ArrayList<Attachment> attachments)
	{
		if (attachments != null && attachments.size() > 0){
			switch (eventType){
			case 1:
			case 13:
			{
				// keep every photo attachment
				ArrayList<Photo> photos = new ArrayList<Photo>();
				for (Attachment attachment : attachments)
				{
					if (attachment instanceof Photo)
					{
						photos.add((Photo) attachment);
					}
				}
				attachPhotos(eventType, feedId, photos);
				break;
			}
			case 2:
			{
				// only the first attachment, copied into a new photo
				if (attachments.get(0).getType() == 2)
				{
					ArrayList<Photo> photos = new ArrayList<Photo>();
					Attachment attachment = attachments.get(0);
					Photo photo = new Photo();
					photo.setUrl(attachment.getUrl());
					photos.add(photo);
					attachPhotos(eventType, feedId, photos);
				}
				break;
			}
			}
		}
	}

	/**
	 * Copies the list contents into the singleton's own list, so later changes to the caller's
	 * list do not show here.
	 */
	public void setAttachments(int type, ArrayList<Attachment> attachments)
	{
		this.mediaType = type;
		this.attachments.clear();
		this.attachments.addAll(attachments);
	}

	/**
	 * An entry must already exist for feedId.
	 */
	public void attachLabels(List<NeoLabel> labels,String feedId)
	{
		getSenderInfo(feedId).setLabels(labels);
	}

	public void removeSenderInfo(String feedId)
	{
		senderInfos.remove(feedId);
	}

	/**
	 * Saves the video's frame at time 0 as a timestamped JPEG under Constant.videoPath, then
	 * creates a new entry whose photos are that cover image first and the video second, with event
	 * type 2 recorded. Returns the new feed id, or an empty string when no frame could be read, in
	 * which case no image is saved and no entry is created.
	 */
	public static String buildVideoSenderInfo(String videoPath)
	{
		String feedId = "";
        String targetImagePath = "";
        CommonUtils.ensureDirExists(Constant.videoPath);
        targetImagePath = Constant.videoPath
        		+ System.currentTimeMillis() + ".jpg";
        Bitmap b = VideoFrameUtils.getFrameAtTime(videoPath, 0);
        if (b != null)
        {
            BitmapUtil.saveBitmapWithoutCompress(targetImagePath, b);
            FeedSenderInfo feedSenderInfo = ShareManager.getInstance()
        			.createSenderInfo();
            feedId = feedSenderInfo.getFeedId();
            Photo coverPhoto = FeedSenderManager.getInstance().findPhoto(targetImagePath, feedId);
            Photo videoPhoto = FeedSenderManager.getInstance().findPhoto(videoPath, feedId);
        	List<Photo> photos = new ArrayList<Photo>();
        	photos.add(coverPhoto);
        	photos.add(videoPhoto);
        	feedSenderInfo.setPhotos(photos);
        	feedSenderInfo.recordErrorCode(2);
        	feedSenderInfo.setVideoUrl(videoPath);
        	feedSenderInfo.setVideoTime(String.valueOf(
        			VideoFrameUtils.getVideoTime(videoPath)));
        	feedSenderInfo.setEncode(false);
        	feedSenderInfo.setTrim(false);
        	feedSenderInfo.setPanorama(true);
        }
        return feedId;
	}
}
