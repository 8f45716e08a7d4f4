package cn.dradaria.neoshare.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import cn.dradaria.neoshare.SecurePrefs;
import cn.dradaria.neoshare.login.AppStartActivity;
import cn.dradaria.neoshare.message.model.BreathingInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.codec.binary.Base64;

public class BreathingIconUtils {

	private static final Uri UNREAD_MARK_URI = Uri
			.parse("content://cn.dradaria.launcher.unreadMark");

	public static void showBreathIcon(Context context, BreathingInfo breathingInfo){
		try {
            setWidgetVisible(context,true);

			sendFancyIconAnim(context,false, "cn.dradaria.neoshare.login.AppStartActivity",
					breathingInfo.getIconMsg(), breathingInfo.getActiveEndTime());
			saveBreathingInfoCache(context, breathingInfo);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static void hideBreathIcon(Context context) {
		// stop the fancy icon animation
		try {
			NeoLog.debug("BreathingIconUtils","hideBreathIcon remove null ------");
			setWidgetVisible(context, false);
			BreathingInfo breathingInfo = getBreathingInfoCache(context);
			if (breathingInfo != null) {
				sendFancyIconAnim(context, true,
						"cn.dradaria.neoshare.login.AppStartActivity",
						breathingInfo.getIconMsg(), breathingInfo.getActiveEndTime());
				clearBreathingInfoCache(context);
			}
			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	private static void saveBreathingInfoCache(Context context,
			BreathingInfo breathingInfo) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(3000);
		try {
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(breathingInfo);
			byte[] serializedBytes = bos.toByteArray();
			String bodyEncode = new String(Base64
					.encodeBase64(serializedBytes));
			NeoLog.debug("saveBreathingInfoCache "+bodyEncode);
			SecurePrefs.putString(context,
					"breathing_cache", bodyEncode);
		} catch (Exception e) {
			NeoLog.error("saveBreathingInfoCache e "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	private static void clearBreathingInfoCache(Context context){
		try {
			SecurePrefs.putString(context,
					"breathing_cache", null);
		} catch (Exception e) {
			NeoLog.error("saveBreathingInfoCache e "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	public static BreathingInfo getBreathingInfoCache(Context contect) {
		try {
			String oriData = SecurePrefs.getString2(contect,
					"breathing_cache", null);
			NeoLog.debug("getBreathingInfoCache "+oriData);
			if (oriData != null) {
				byte[] bodyDecode = Base64.decodeBase64(oriData.getBytes());
				ByteArrayInputStream bies = new ByteArrayInputStream(bodyDecode);
				ObjectInputStream ois = new ObjectInputStream(bies);
				Object result = ois.readObject();
				if (result != null) {
					return (BreathingInfo) result;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static void sendFancyIconAnim(final Context context,
			final boolean isEnd, final String className, final String msg, final long time)
			throws ClassNotFoundException {
		NeoLog.debug("isEnd: "+isEnd+" msg: "+msg+" time: "+time);
		new Thread() {
			@Override
			public void run() {
				super.run();
				Bundle args = new Bundle();
				args.putString("packageName", "cn.dradaria.neoshare");
				args.putString("className", className);
				args.putString("flagMsg", msg);
				args.putLong("time", time);
				if (isEnd) {
					args.putBoolean("end", true);
				}
				try {
					context.getContentResolver().call(UNREAD_MARK_URI,
							"fancyIcon", "anim_new_activity", args);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}
	
	private static void setWidgetVisible(final Context context,final boolean visible){
        NeoLog.debug("BreathingIconUtils","showWidget: "+visible );
        final Bundle args = new Bundle();
        args.putString("packageName", "cn.dradaria.neoshare");
        args.putString("className", AppStartActivity.class.getName());
        args.putBoolean("showWidget", !visible);
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    NeoLog.debug("BreathingIconUtils","start to call showWidget:"+!visible);
                    context.getContentResolver().call(UNREAD_MARK_URI, "showWidget", null, args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
	}

}
