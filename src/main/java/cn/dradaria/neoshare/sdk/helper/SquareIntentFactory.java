/*
 * Builds an Intent for the main tab action with "jumpTab" set to 1, flagged to start in a new
 * task.
 */
package cn.dradaria.neoshare.sdk.helper;

import android.content.Intent;

public class SquareIntentFactory {
    private static void addNewTaskFlag(Intent intent) {
        // setFlags replaces any flags already on the Intent; it does not add to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static Intent createMainTabIntent() {
        Intent intent = new Intent("cn.dradaria.neoshare.action.mainTabActivity");
        intent.putExtra("jumpTab", 1);
        addNewTaskFlag(intent);

        return intent;
    }
}
