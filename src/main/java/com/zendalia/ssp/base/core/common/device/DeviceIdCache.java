/*
 * Gathers device identifiers from a stored copy, a remote content provider and local collection
 * through DeviceIdCollector, merges them and derives one device id. refresh drives the sequence:
 * optionally reload the stored copy, snapshot the current values, read the remote provider,
 * collect local ids, sort the lists, recompute the id, and persist when anything changed. An int
 * flag set at construction steers behaviour: bit 64 skips IMEI, MEID and serial handling, bits 1,
 * 2, 4, 8, 16 and 32 shape how random and derived ids are chosen, and bit 128 switches storage
 * from preferences to properties.
 */
package com.zendalia.ssp.base.core.common.device;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.zendalia.ssp.base.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;

public class DeviceIdCache {
   private IdCache mStorage = new IdCache();
   private String mRemoteProviderUri;
   private int mFlags;
   private ChangeListener mListener;
   private String mCacheKey = "device_ids_cache";
   /**
    * Sorted after each refresh, so list comparisons and the first-entry choice in computeDeviceId
    * do not depend on collection order.
    */
   private ArrayList<String> mImeis = new ArrayList<String>();
   private ArrayList<String> mMeids = new ArrayList<String>();
   private String mSerial = "00000000";
   private String udid;
   private String mRemoteRNDID;
   /**
    * Stays at the all-zero marker until fillLocalIds generates a value; that marker is how the
    * code recognises an unset local id.
    */
   private String mLocalRNDID = "00000000";
   private String mAltId;
   private String mId = "00000000";
   
   public DeviceIdCache(String remoteProviderUri, int flags) {
      mRemoteProviderUri = remoteProviderUri;
      mFlags = flags;
   }
   
   /**
    * Changes the storage key used by later loadLocalIds and saveIds calls.
    */
   public void setCacheKey(String key) {
      mCacheKey = key;
   }

   /**
    * Returns the IMEIs joined by HashUtils.joinIds, or null when none are known.
    */
   public String getImeis() {
      return mImeis.size() > 0 ? HashUtils.joinIds(mImeis) : null;
   }

   /**
    * IMEIs first, then MEIDs, joined into one string; null when both lists are empty. fillLocalIds
    * uses it as the seed for the local random id.
    */
   public String getAllIds() {
      if (mImeis.size() > 0 || mMeids.size() > 0)
      {
         ArrayList<String> lst = new ArrayList<String>();
         lst.addAll(mImeis);
         lst.addAll(mMeids);
         return HashUtils.joinIds(lst);
      }
      return null;
   }

   public void refresh(Context context, boolean allowFromCache) {
      if (context == null) {
         return;
      }
      
      // Loading resets every id field before reading the store, so the snapshot below reflects
      // stored state rather than values left from earlier calls.
      if (allowFromCache) {
         loadLocalIds(context);
      }
      
      // local ids
      ArrayList<String> oldImeis = new ArrayList<String>(mImeis);
      ArrayList<String> oldMeids = new ArrayList<String>(mMeids);
      String oldSerial = mSerial;
      String oldUDID = udid;
      String oldRNDID = mRemoteRNDID;
      String oldLocalRNDID = mLocalRNDID;
      
      String oldId = mId;
      
      // remote id
      readRemoteIds(context);
      
      // fill local ids
      fillLocalIds(context);
      
      if (!mImeis.isEmpty()) {
         Collections.sort(mImeis);
      }
      
      if (!mMeids.isEmpty()) {
         Collections.sort(mMeids);
      }
      
      // Recomputed after sorting, so an IMEI-based id always uses the lowest IMEI.
      mId = computeDeviceId();
      
      // Persists when any tracked field or the derived id differs from the snapshot; mAltId is not
      // part of the check.
      if (!(oldImeis.equals(mImeis) && oldMeids.equals(mMeids) && TextUtils.equals(oldSerial, mSerial) && TextUtils
            .equals(oldUDID, udid) && TextUtils.equals(oldRNDID, mRemoteRNDID)
            && TextUtils.equals(oldLocalRNDID, mLocalRNDID))
            || !TextUtils.equals(oldId, mId)) {
         saveIds(context);
      }
      
      // Reports device id changes with fromRemote false; remote random-id changes are reported
      // separately inside readRemoteIds.
      if (mListener != null && !TextUtils.equals(oldId, mId)) {
         mListener.onIdChanged(oldId, mId, false/*fromRemote*/);
      }
   }

   /**
    * Keys shared by storage and the remote cursor; ALL_ZEROS marks the serial, the local random id
    * and the device id as unset.
    */
   private static interface Constants {
      static final String KEY_IMEIS = "device_ids_imeis";
      static final String KEY_MEIDS = "device_ids_meids";
      static final String KEY_SERIAL = "device_ids_serial";
      static final String KEY_UDID = "device_ids_udid";
      static final String KEY_GRNDID = "device_ids_grndid";
      static final String KEY_LRNDID = "device_ids_lrndid";
      static final String KEY_DID = "device_ids_did";
      static final String KEY_ALTID = "device_ids_altid";

      static final String ALL_ZEROS = "00000000";
   }

   /**
    * fromRemote is true when the remote provider's random id changed, and false when refresh
    * recomputed the device id.
    */
   public interface ChangeListener {
      void onIdChanged(String oldId, String newId, boolean fromRemote);

   }

   /**
    * Makes up to three attempts, 10 ms apart, to query the provider; it stops early if the
    * authority resolves to no installed provider, or as soon as a cursor comes back. On API 17 and
    * above it uses an unstable client, so a crash in the provider process arrives as an exception
    * here, and the client is released after the query.
    */
   private void readRemoteIds(Context context) {
      Cursor cursor = null;
      Logger.debug( "mRemoteProviderUri:" + mRemoteProviderUri);
      if (TextUtils.isEmpty(mRemoteProviderUri) || context == null) {
         return;
      }
      final int retry = 3;
      for (int i = 0; i < retry; i++) {
         try {
            Uri uri = Uri.parse(mRemoteProviderUri);
            ProviderInfo cpInfo = context.getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
            if (cpInfo == null) {
               Logger.warn("resolveContentProvider return");
               break;
            }
            Logger.debug("Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
               cursor = context.getContentResolver().query(uri, null, null, null, null);
            } else {
               ContentProviderClient cpc = context.getContentResolver().acquireUnstableContentProviderClient(uri);
               Logger.debug( "cpc:" + cpc);
               if (cpc != null) {
                  try {
                     cursor = cpc.query(uri, null, null, null, null);
                  } catch (Exception e) {
                     Logger.warn("Failed to query for remote ids " + e);
                  }
                  // close() is used on API 24 and later, and release() on older levels.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && cpc instanceof AutoCloseable) {
                     cpc.close();
                  } else {
                     cpc.release();
                  }
               }
            }
         } catch (Exception e) {
             Logger.warn("Failed to get remote ids "  + e);
         }
         if(cursor != null) {
            break;
         }
         // No sleep after the final attempt.
         if (i < retry - 1) {
            try {
               Thread.sleep(10);
            } catch (Exception ignored) {
            }
         }
      }

      // A cursor with no rows is treated like no answer and leaves every field untouched.
      if (cursor != null && cursor.getCount() > 0) {
          String[] keys = {Constants.KEY_IMEIS, Constants.KEY_MEIDS, Constants.KEY_SERIAL, Constants.KEY_UDID, Constants.KEY_GRNDID, Constants.KEY_ALTID};
          String[] values = new String[keys.length];

          mStorage.readCursor(cursor, keys, values, true);

          // With bit 64 clear, the remote IMEI and MEID strings are split into the current lists,
          // and a non-empty remote serial replaces the current one.
          if ((mFlags & 64) == 0) {
              HashUtils.splitIds(values[0], mImeis, true);
            HashUtils.splitIds(values[1], mMeids, true);
            String serial = values[2];
            if (!TextUtils.isEmpty(serial)) {
               mSerial = serial;
            }
         }

         String cachedUdid = values[3];
         if (!TextUtils.isEmpty(cachedUdid)) {
            udid = cachedUdid;
         }
         
         String tmpRemoteRNDID = values[4];
         Logger.debug( "grndid:" + tmpRemoteRNDID);
         // An all-zero remote random id counts as absent.
         if (HashUtils.isAllZeros(tmpRemoteRNDID)) {
             tmpRemoteRNDID = null;
         }
         
         Logger.debug( "grndid2:" + tmpRemoteRNDID);
         Logger.debug( "mRemoteRNDID:" + mRemoteRNDID);
         // With bit 1 set, the remote random id replaces mRemoteRNDID whenever they differ, even
         // with null, and the listener is told. Otherwise it is adopted only when no remote id is
         // held and no local one has been generated yet.
         if ((mFlags & 1) != 0) {
            if (TextUtils.equals(tmpRemoteRNDID, mRemoteRNDID) == false) {
                String oldRNDID = mRemoteRNDID;
                mRemoteRNDID = tmpRemoteRNDID;
                if (mListener != null) {
                   mListener.onIdChanged(oldRNDID, mRemoteRNDID, true/*fromRemote*/);
                }
            }
         } else { // local rnd id
             Logger.debug( "mLocalRNDID:" + mLocalRNDID);
            if (TextUtils.isEmpty(mRemoteRNDID) && Constants.ALL_ZEROS.equals(mLocalRNDID)
                  && !TextUtils.isEmpty(tmpRemoteRNDID)) {
               mRemoteRNDID = tmpRemoteRNDID;
               if (mListener != null) {
                  mListener.onIdChanged(null, mRemoteRNDID, true/*fromRemote*/);
               }
            }
         }
          Logger.debug( "mRemoteRNDID2:" + mRemoteRNDID);
         // Overwritten with whatever the cursor returned, including null.
         mAltId = values[5];
         
      } else {
          Logger.warn( "cursor is null:");
      }
   }

   /**
    * With bit 64 clear, adds locally collected IMEIs and MEIDs and takes a non-empty device
    * signature as the serial. The local random id is generated only while it is still the all-zero
    * marker; its seed is the joined ids, or the serial when there are no ids and the serial is
    * set.
    */
   private void fillLocalIds(Context context) {

      // serial
      if ((mFlags & 64) == 0) {
         DeviceIdCollector.collectDeviceIds(context, mImeis, mMeids);
         
         String serialId = DeviceIdCollector.getDeviceSignature();
         if (!TextUtils.isEmpty(serialId)) {
            mSerial = serialId;
         }
      }
      
      // local rnd id
      if (Constants.ALL_ZEROS.equals(mLocalRNDID)) {
         final String allIds = getAllIds();
         // use serial as rnd if primary ids is empty
         final String src = TextUtils.isEmpty(allIds) && !Constants.ALL_ZEROS.equals(mSerial) ? mSerial : allIds;
         mLocalRNDID = IdGenerator.generateId(src);
      }
   }

   /**
    * Returns the first available source in priority order: remote random id with bit 8, udid with
    * bit 2, then with bit 4 the first IMEI or else the first MEID, then the remote random id, then
    * the local random id, then all zeros. In the IMEI or MEID case, bit 32 clear appends '#' and
    * the serial, and bit 16 set hashes the result with SHA-256: flags 4, IMEI "A" and serial "S"
    * give "A#S", and flags 20 give the hex SHA-256 of "A#S". With flags 1, as Config uses, only
    * the last three steps apply.
    */
   private String computeDeviceId() {
      String rnd;
      if ((mFlags & 8) != 0 && !TextUtils.isEmpty(mRemoteRNDID)) {
         rnd = mRemoteRNDID;
      } else {
         if ((mFlags & 2) != 0 && !TextUtils.isEmpty(udid)) {
            rnd = udid;
         } else {
            if ((mFlags & 4) != 0) {
               boolean hashId = (mFlags & 16) != 0;
               boolean useSerial = (mFlags & 32) == 0;
               if (mImeis.size() > 0) {
                  rnd = mImeis.get(0);
                  if (useSerial) {
                     rnd = rnd + '#' + mSerial;
                  }
                  if (hashId) {
                     rnd = HashUtils.sha256Hex(rnd, null);
                  }
                  return rnd;
               }
               if (mMeids.size() > 0) {
                  rnd = mMeids.get(0);
                  if (useSerial) {
                     rnd = rnd + '#' + mSerial;
                  }
                  if (hashId) {
                     rnd = HashUtils.sha256Hex(rnd, null);
                  }
                  return rnd;
               }
            }

            if (!TextUtils.isEmpty(mRemoteRNDID)) {
               rnd = mRemoteRNDID;
            } else {
               if (mLocalRNDID != null) {
                  rnd = mLocalRNDID;
               } else {
                  rnd = Constants.ALL_ZEROS;
               }
            }
         }
      }
      return rnd;
   }

   /**
    * Resets every id field except mAltId to its unset value, then reads from the store under
    * mCacheKey, from properties with bit 128 and from preferences otherwise. Empty stored values
    * for serial, local random id and device id leave their reset markers in place, while udid and
    * the remote random id take the stored value even when it is null.
    */
   private void loadLocalIds(Context context) {
      mImeis.clear();
      mMeids.clear();
      mSerial = Constants.ALL_ZEROS;
      udid = null;
      mRemoteRNDID = null;
      mLocalRNDID = Constants.ALL_ZEROS;
      mId = Constants.ALL_ZEROS;
      // load

      String[] keys = { Constants.KEY_IMEIS, Constants.KEY_MEIDS, Constants.KEY_SERIAL, Constants.KEY_UDID,
            Constants.KEY_GRNDID, Constants.KEY_LRNDID, Constants.KEY_DID };
      String[] values = new String[keys.length];
      if ((mFlags & 128) != 0) {
         mStorage.readProperties(context, mCacheKey, keys, values);
      } else {
         mStorage.readPrefs(context, mCacheKey, keys, values);
      }

      HashUtils.splitIds(values[0], mImeis, true);
      HashUtils.splitIds(values[1], mMeids, true);

      String serial = values[2];
      if (!TextUtils.isEmpty(serial)) {
         mSerial = serial;
      }

      udid = values[3];
      mRemoteRNDID = values[4];

      String localRNDID = values[5];
      if (!TextUtils.isEmpty(localRNDID)) {
         mLocalRNDID = localRNDID;
      }

      String deviceId = values[6];
      if (!TextUtils.isEmpty(deviceId)) {
         mId = deviceId;
      }

   }

   /**
    * Writes MEIDs, serial, udid, both random ids and the device id under mCacheKey, to properties
    * with bit 128 and to preferences otherwise. Keys and values pair by position and must stay
    * aligned.
    */
   private void saveIds(Context context) {

      String[] keys = { Constants.KEY_MEIDS, Constants.KEY_SERIAL, Constants.KEY_UDID, Constants.KEY_GRNDID,
            Constants.KEY_LRNDID, Constants.KEY_DID };
      String[] values = { HashUtils.joinIds(mMeids), mSerial, udid, mRemoteRNDID, mLocalRNDID, mId };

      if ((mFlags & 128) != 0) {
         mStorage.writeProperties(context, mCacheKey, keys, values);
      } else {
         mStorage.writePrefs(context, mCacheKey, keys, values);
      }
   }

}
