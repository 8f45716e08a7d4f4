/*
 * Builds Bundles tagged by a "type" string: one asks for the white sheet, and the other carries a
 * list of ReportInfoBean under the same key as its type, together with an urgent flag.
 */
package cn.dradaria.analytics.util;

import android.content.Context;
import android.os.Bundle;

import cn.dradaria.trafficcontrol.bean.ReportInfoBean;

import java.util.ArrayList;

public class ReportBundles {

	public static Bundle createWhiteSheetBundle() {
		Bundle b = new Bundle();
		b.putString("type", "fetchWhiteSheet");
		b.putBoolean("urgent", false);
		return b;
	}

	public static Bundle createReportBundle(Context context,
			ArrayList<ReportInfoBean> beans) {

		// Non-urgent by default.
		return createReportBundle(context, beans, false);
	}

	public static Bundle createReportBundle(Context context,
			ArrayList<ReportInfoBean> beans, boolean urgent) {
		Bundle b = new Bundle();
		b.putString("type", "reyunbatchData");
		b.putParcelableArrayList("reyunbatchData", beans);
		b.putBoolean("urgent", urgent);
		return b;
	}

}
