package cn.dradaria.neoshare;

/**
 * The activity tracker under the name that some screens use: it hands out {@link ActivityStack}.
 */
public class AppManager {

    public static ActivityStack getInstance() {
        return ActivityStack.getInstance();
    }
}
