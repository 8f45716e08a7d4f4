package cn.dradaria.neoshare;

/**
 * The same log helper as {@link AppLog}, under the name that some screens use.
 */
public class LogUtil extends AppLog {
}
