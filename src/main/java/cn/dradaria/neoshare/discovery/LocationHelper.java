/*
 * Wraps the Tencent location SDK in one shared instance that performs one-shot location lookups
 * for any number of weakly held listeners. requestLocation registers the listener and starts
 * periodic updates; the SDK listener drops the first callback, passes the next result (or null on
 * error) to every live listener, then stops updates. callCount is the state linking these steps:
 * requestLocation and stopLocation reset it to zero and the first callback raises it to one.
 * Listeners stay registered after a result, so they also receive results of later requests until
 * removed.
 */
package cn.dradaria.neoshare.discovery;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.NetworkUtils;

import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.map.geolocation.TencentPoi;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 定位帮助类，仅提供外部简单的获取定位信息功能。支持多个监听者。
 */
public class LocationHelper {
    private static final String TAG = LocationHelper.class.getSimpleName();
    /**
     * Created eagerly when the class loads, so the constructor reads XApplication.getContext at
     * that moment.
     */
    private static LocationHelper instance = new LocationHelper();
    private TencentLocationManager locationManager;
    private TencentLocationListener locationListener;
    //用于跳过第一次定位回调
    private int callCount;
    /**
     * Weak references let listeners be collected without being removed; the copy-on-write list
     * lets a listener add or remove entries while notifyListeners is iterating.
     */
    private List<WeakReference<LocationResultListener>> listeners = new CopyOnWriteArrayList<>();

    /**
     * 定位监听结果回调，结果为null表示定位失败
     */
    public interface LocationResultListener {
        void onLocationResult(TencentLocation location);
    }

    private LocationHelper() {
        NeoLog.debug(TAG, "定位初始化");
        locationManager = TencentLocationManager.getInstance(XApplication.getContext());
        //设置坐标系为国测局坐标
        locationManager.setCoordinateType(TencentLocationManager.COORDINATE_TYPE_GCJ02);
        locationListener = new TencentLocationListener() {
            @Override
            public void onLocationChanged(TencentLocation tencentLocation, int error, String reason) {
                // After requestLocation resets callCount to 0, the first callback only raises it
                // to 1; the second callback is reported, and stopLocation sets it back to 0 for
                // the next request.
                if (callCount == 0) {
                    //第一次回调的结果不使用
                    callCount++;
                    NeoLog.debug(TAG, "定位第一次回调，放弃。");
                } else {
                    if (error == TencentLocation.ERROR_OK && tencentLocation != null) {
                        String formatLocation = formatLocation(tencentLocation, TencentLocationRequest.REQUEST_LEVEL_POI);
                        NeoLog.debug(TAG, "定位成功：" + formatLocation);
                        notifyListeners(tencentLocation);
                    } else {
                        NeoLog.debug(TAG, "定位失败 error：" + error + "--reason：" + reason);
                        notifyListeners(null);
                    }
                    // Stopping after the first reported result makes each request one-shot even
                    // though the request asks for repeated updates.
                    stopLocation();
                }
            }

            @Override
            public void onStatusUpdate(String name, int status, String desc) {
                NeoLog.debug(TAG, "定位状态更新 name：" + name + "--status：" + status + "--desc：" + desc);
            }
        };
    }

    public static LocationHelper getInstance() {
        return instance;
    }

    /**
     * Iterates a snapshot of the list; entries whose referent was collected are skipped but left
     * in place.
     */
    private void notifyListeners(TencentLocation location) {
        NeoLog.debug(TAG, "notifyListeners,size=" + listeners.size());
        for (WeakReference<LocationResultListener> listener : listeners) {
            if (listener.get() != null) {
                listener.get().onLocationResult(location);
            }
        }
    }

    public boolean containsListener(LocationResultListener listener) {
        if (listener == null) {
            NeoLog.error(TAG, "LocateResultListener is null.");
            return false;
        }
        for (WeakReference<LocationResultListener> locationResultListenerWeakReference : listeners) {
            // Matches by identity, not equals, so only the same instance counts as already
            // registered.
            if (locationResultListenerWeakReference.get() != null && locationResultListenerWeakReference.get() == listener) {
                return true;
            }
        }
        return false;
    }

    public void addListener(LocationResultListener listener) {
        if (listener == null) {
            NeoLog.error(TAG, "LocateResultListener cannot be null.");
            return;
        } else if (!containsListener(listener)) {
            listeners.add(new WeakReference<LocationResultListener>(listener));
        }
        NeoLog.debug(TAG, "mResultListeners" + listeners.size());
    }

    public void removeListener(LocationResultListener listener) {
        NeoLog.debug(TAG, "removeLocateResultListener");
        if (listener == null) {
            NeoLog.error(TAG, "LocateResultListener is null.");
            return;
        }
        // Only the first entry referring to this instance is removed; entries whose referent was
        // collected stay in the list.
        WeakReference<LocationResultListener> toBeRemoved = null;
        for (WeakReference<LocationResultListener> locationResultListenerWeakReference : listeners) {
            if (locationResultListenerWeakReference.get() != null && locationResultListenerWeakReference.get() == listener) {
                toBeRemoved = locationResultListenerWeakReference;
                break;
            }
        }
        if (toBeRemoved != null) {
            listeners.remove(toBeRemoved);
        }
        NeoLog.debug(TAG, "mResultListeners" + listeners.size());
    }

    /**
     * 请求定位
     * @param listener 监听
     * @return 是否成功执行定位
     */
    public boolean requestLocation(LocationResultListener listener) {
        // Without a network the listener receives null immediately and is not registered, and no
        // update request is made.
        if (!NetworkUtils.isNetworkAvailable()) {
            listener.onLocationResult(null);
            return false;
        }
        addListener(listener);
        TencentLocationRequest request = TencentLocationRequest.create();
        request.setInterval(5000);
        request.setRequestLevel(TencentLocationRequest.REQUEST_LEVEL_POI);
        // A return code of 0 means the update request was accepted; any other value is handled as
        // failure below.
        int err = locationManager.requestLocationUpdates(request, locationListener);
        // Resetting here makes the first callback of this request the one that is discarded.
        callCount = 0;
        String requestString = request.toString() + "，坐标系=" + coordinateTypeName(locationManager.getCoordinateType());
        NeoLog.debug(TAG, "定位参数：" + requestString);
        boolean ret;
        // On failure the listener is removed again, even if it had been registered before this
        // call.
        if (err != 0) {
            removeListener(listener);
            ret = false;
        } else {
            ret = true;
        }
        return ret;
    }

    public static String coordinateTypeName(int coordinateType) {
        String type;
        // Any value other than the two handled constants falls to the default label.
        switch (coordinateType) {
            case TencentLocationManager.COORDINATE_TYPE_GCJ02:
                type = "国测局坐标(火星坐标)";
                break;
            case TencentLocationManager.COORDINATE_TYPE_WGS84:
                type = "WGS84坐标(GPS坐标, 地球坐标)";
                break;
            default:
                type = "非法坐标";
        }
        return type;
    }

    /**
     * 将定位信息格式化成字符串
     *
     * @param loc 定位结果
     * @param requestLevel 定位请求类别
     * @return 格式化后的定位结果
     */
    private static String formatLocation(TencentLocation loc, int requestLevel) {
        if (loc == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("latitude=").append(loc.getLatitude()).append(",");
        sb.append("longitude=").append(loc.getLongitude()).append(",");
        sb.append("altitude=").append(loc.getAltitude()).append(",");
        sb.append("accuracy=").append(loc.getAccuracy()).append(",");

        // Levels 3, 4 and 7 add the address fields, level 1 adds only name and address, and any
        // other level leaves just the four coordinate fields; every field ends with a comma.
        switch (requestLevel) {
            case 3:
            case 4:
            case 7: {
                sb.append("nation=").append(loc.getNation()).append(",");
                sb.append("province=").append(loc.getProvince()).append(",");
                sb.append("city=").append(loc.getCity()).append(",");
                sb.append("district=").append(loc.getDistrict()).append(",");
                sb.append("town=").append(loc.getTown()).append(",");
                sb.append("village=").append(loc.getVillage()).append(",");
                sb.append("street=").append(loc.getStreet()).append(",");
                sb.append("streetNo=").append(loc.getStreetNo()).append(",");
                sb.append("name=").append(loc.getName()).append(",");
                sb.append("address=").append(loc.getAddress()).append(",");

                // 显示最邻近的POI
                if (requestLevel == TencentLocationRequest.REQUEST_LEVEL_POI) {
                    List<TencentPoi> poiList = loc.getPoiList();
                    if (poiList != null) {
                        int poiCount = poiList.size();
                        int maxPoiCount = 3;
                        // At most three POIs are listed, each on its own line: with five POIs only
                        // poi[0] to poi[2] appear, and with two only poi[0] and poi[1].
                        for (int i = 0; i < maxPoiCount && i < poiCount; i++) {
                            sb.append("\n");
                            sb.append("poi[" + i + "]=")
                                    .append(formatPoi(poiList.get(i))).append(",");
                        }
                    }
                }
                break;
            }
            case 1: {
                sb.append("name=").append(loc.getName()).append(",");
                sb.append("address=").append(loc.getAddress()).append(",");
                break;
            }
            default:
                break;
        }

        return sb.toString();
    }

    private static String formatPoi(TencentPoi poi) {
        // A null entry in the POI list is written as an empty string after its poi[i]= label.
        if (poi == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("name=").append(poi.getName()).append(",");
        sb.append("address=").append(poi.getAddress()).append(",");
        sb.append("catalog=").append(poi.getCatalog()).append(",");
        sb.append("distance=").append(poi.getDistance()).append(",");
        sb.append("latitude=").append(poi.getLatitude()).append(",");
        sb.append("longitude=").append(poi.getLongitude()).append(",");

        return sb.toString();
    }

    /**
     * Leaves every listener registered; only the update stream ends, and the reset counter makes
     * the next request skip its first callback again.
     */
    public void stopLocation() {
        callCount = 0;
        locationManager.removeUpdates(locationListener);
    }

}
