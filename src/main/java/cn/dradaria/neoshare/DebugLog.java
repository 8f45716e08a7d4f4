package cn.dradaria.neoshare;

/**
 * The same debug log as {@link AppLog}, under the name that some screens use.
 */
public class DebugLog extends AppLog {
}
