package com.welvilio.dns;

import com.welvilio.agent.android.util.StringUtils;

import java.util.Comparator;

/**
 * <p>
 * 1. 排序优先级:先按照域名升序排列, 再按照 startTime 降序排列
 * </p>
 * data
 * ___________________
 * A~100
 * B~100
 * A~200
 * B~200
 * 按照如上 4 条 entries 进行排序, 最终结果应该为
 * data
 * ___________________
 * A~200
 * A~100
 * B~200
 * B~100
 */
final class DnsComparator implements Comparator {
	
	private NetCollector store;
	
	DnsComparator(final NetCollector store) {
		this.store = store;
	}
	
	/**
	 * <p>
	 * 1. 排序优先级:先按照域名升序排列, 再按照 time 降序排列
	 * </p>
	 *
	 * @param leftEntry  example: host~1494930957576
	 * @param rightEntry example: host~1494930957627
	 * @return example: 正数, 即 rightEntry 排在 leftEntry 之前
	 */
	@Override
	public final int compare(final Object leftEntry, final Object rightEntry) {
		// Entries must be Strings; any other type throws ClassCastException.
		return compareDnsEntries((String) leftEntry, (String) rightEntry);
	}
	
	/**
	 * 原始entity为 example~1494930957576
	 * 按照域名的升序排列, 再按照startTime降序排列
	 * 任一 entry 为空时返回 0, 格式不符时按整串比较
	 */
	private int compareDnsEntries(final String leftEntry, final String rightEntry) {
		int ret = 0;
		// An empty entry compares equal to everything, which breaks transitivity when such entries
		// are mixed with others.
		if (StringUtils.isEmpty(leftEntry) || StringUtils.isEmpty(rightEntry)) {
			return ret;
		}
		final String[] leftHostItemKeys = leftEntry.split("~");
		final String[] rightHostItemKeys = rightEntry.split("~");
		// Splitting on "~" must give exactly host and time; "a~b~1" falls back to plain string
		// order.
		if (leftHostItemKeys.length == 2 && rightHostItemKeys.length == 2) {
			final String leftItemHost = leftHostItemKeys[0];
			final String rightItemHost = rightHostItemKeys[0];
			if (StringUtils.isEmpty(leftItemHost) || StringUtils.isEmpty(rightItemHost)) {
				ret = leftEntry.compareTo(rightEntry);
				return ret;
			}
			if (!StringUtils.equals(leftItemHost, rightItemHost)) {
				ret = leftItemHost.compareTo(rightItemHost);
				return ret;
			}
			final String leftItemTime = leftHostItemKeys[1];
			final String rightItemTime = rightHostItemKeys[1];
			if (StringUtils.isEmpty(leftItemTime) || StringUtils.isEmpty(rightItemTime)) {
				ret = leftEntry.compareTo(rightEntry);
				return ret;
			}
			try {
				final Long leftTime = Long.parseLong(leftItemTime);
				final Long rightTime = Long.parseLong(rightItemTime);
				// Arguments are swapped so a later time sorts first, e.g. A~200 comes before
				// A~100.
				ret = rightTime.compareTo(leftTime);
			} catch (NumberFormatException e) {
				store.log.error("parse dns start time exception in dnsComparator", e);
				// An unparsable time, such as A~x, is logged and ordered by the whole string
				// instead.
				ret = leftEntry.compareTo(rightEntry);
			}
		} else {
			ret = leftEntry.compareTo(rightEntry);
		}
		return ret;
	}
	
}
