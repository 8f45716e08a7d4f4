package cn.dradaria.neoshare;

/**
 * The same logger as {@link AppLog}, under the name that some screens use.
 */
public class Logger extends AppLog {
}
