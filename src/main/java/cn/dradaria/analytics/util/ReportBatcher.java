/*
 * Splits a list of JSON records into batches of ReportInfoBean for sending, with every bean from
 * one call sharing the appId, the creation time and the batch id. Records are grouped until their
 * summed length passes MAX_PAYLOAD_BYTES. A record longer than that limit is cut into parts, and
 * each part goes alone into its own batch carrying split markers.
 */
package cn.dradaria.analytics.util;

import android.content.Context;
import android.text.TextUtils;

import cn.dradaria.analytics.core.AnalyticsConfig;
import cn.dradaria.trafficcontrol.bean.ReportInfoBean;

import java.util.ArrayList;
import java.util.List;

public class ReportBatcher {
    private static final int MAX_PAYLOAD_BYTES = 2048;

    /**
     * Produces a three-digit random suffix from 100 to 999: Math.random()*900 truncates to 0..899
     * before 100 is added.
     */
    private static String generateBatchId() {
        int rand = (int) (Math.random() * 900) + 100;
        return String.valueOf(rand);
    }

    /**
     * 将jsonArray按MaxPayloadBytes阈值分组 当批量json中一条过长时，需要先根据阈值分割，再分组
     */
    public static ArrayList<ArrayList<ReportInfoBean>> buildReportBatches(Context context, List<String> jsonArray) {
        ArrayList<ArrayList<ReportInfoBean>> beansBatches = new ArrayList<>();

        // A null or empty list, or an unset appId, yields an empty list, not null.
        if (jsonArray == null || jsonArray.size() <= 0)
            return beansBatches;

        String appId = AnalyticsConfig.appId;
        if (TextUtils.isEmpty(appId)) {
            return beansBatches;
        }

        long curTime = System.currentTimeMillis();
        String batchId = curTime + "_" + generateBatchId();
        ArrayList<ReportInfoBean> beans = new ArrayList<ReportInfoBean>();
        int payloadBytes = 0;
        for (int i = 0; i < jsonArray.size(); i++) {
            String json = jsonArray.get(i);

            // Length is counted in UTF-16 chars, not encoded bytes, and is added to the running
            // total before the code decides which path applies.
            int jsonBytes = json.length();
            payloadBytes += jsonBytes;
            if (jsonBytes > MAX_PAYLOAD_BYTES) {
                if (beans.size() > 0) {
                    beansBatches.add(beans);
                    beans = new ArrayList<ReportInfoBean>();
                }
                // The part count is rounded up, e.g. 5000 chars give two full 2048-char parts plus
                // a last part of 904 chars, taken from ranges 0..2048, 2048..4096 and 4096..5000.
                int subRecordCount = jsonBytes / MAX_PAYLOAD_BYTES;
                if (jsonBytes % MAX_PAYLOAD_BYTES > 0) {
                    ++subRecordCount;// 含有余项，即追加一条子json
                }

                for (int j = 0; j < subRecordCount; j++) {
                    ReportInfoBean bean = new ReportInfoBean();
                    bean.setBatchId(batchId);
                    bean.setAppId(appId);
                    bean.setCreateTime(curTime);

                    bean.setIndex(j + 1);// index 从1开始
                    bean.setSplitFlag(1);// 含有子json标志

                    if (j == 0) {// 第一条
                        bean.setPartPosition(0);
                        bean.setContent(json.substring(j * MAX_PAYLOAD_BYTES, (j + 1) * MAX_PAYLOAD_BYTES));
                    } else if (j == subRecordCount - 1) {// 最后一条
                        bean.setPartPosition(2);// 最后一条标志
                        bean.setContent(json.substring(j * MAX_PAYLOAD_BYTES));
                    } else {
                        bean.setPartPosition(1);// 中间记录标志
                        bean.setContent(json.substring(j * MAX_PAYLOAD_BYTES, (j + 1) * MAX_PAYLOAD_BYTES));
                    }

                    ArrayList<ReportInfoBean> list = new ArrayList<ReportInfoBean>();
                    list.add(bean);
                    beansBatches.add(list);

                    // Each split record starts the following group from zero.
                    payloadBytes = 0;
                    if (j == subRecordCount - 1) {
                        beans.clear();
                    }
                }

            } else {
                ReportInfoBean bean = new ReportInfoBean();
                // payloadBytes already includes this record, so an overflow closes the current
                // group first and this record opens the next one, e.g. 1500 then 700 totals 2200
                // and starts a new group counted at 700.
                if (payloadBytes > MAX_PAYLOAD_BYTES) {
                    beansBatches.add(beans);
                    beans = new ArrayList<ReportInfoBean>();
                    payloadBytes = jsonBytes;
                }
                bean.setBatchId(batchId);
                bean.setAppId(appId);
                bean.setCreateTime(curTime);
                bean.setSplitFlag(0);// 不含子json的消息
                bean.setContent(json);
                beans.add(bean);
            }

        }

        if (beans.size() > 0) {
            // 最后一组不够阈值
            beansBatches.add(beans);
        }

        return beansBatches;
    }

}
