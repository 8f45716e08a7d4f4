package cn.dradaria.neoshare;

/**
 * The same log as {@link AppLog}, under the name that some screens use.
 */
public class XLog extends AppLog {
}
