package cn.dradaria.neoshare.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.dradaria.neoshare.utils.DialogUtils;

/** The dialogs of {@link DialogUtils} under the name some screens use. */
public class DialogFactory {

    /** A dialog that shows only the view, e.g. a loading spinner. */
    public static Dialog createDialog(Activity activity, android.view.View view) {
        return DialogUtils.newViewDialog(activity, view);
    }

    /** A list to pick from; a tap on an item goes to the listener. */
    public static Dialog showListDialog(Context context, String title, ListView listView,
                                        AdapterView.OnItemClickListener listener) {
        return DialogUtils.newListDialog(context, title, null, listView, null, null, null, null, listener);
    }
}
