package cn.dradaria.neoshare.util;

import cn.dradaria.neoshare.utils.DateUtils2;

/** The dates of {@link DateUtils2} under the name some screens use. */
public class TimeFormatter extends cn.dradaria.neoshare.utils.TimeFormatter {
}
