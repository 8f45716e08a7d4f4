package cn.dradaria.componentsdk.pay;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The pay screen's waiting dialog, e.g. while the pay result is being confirmed; its button closes
 * it.
 */
class PayDialog extends Dialog {

    private final TextView messageView;

    PayDialog(Context context) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(48, 48, 48, 48);
        messageView = new TextView(context);
        root.addView(messageView);
        Button button = new Button(context);
        button.setText("关闭");
        button.setOnClickListener(new DialogClickListener(this));
        root.addView(button);
        setContentView(root);
        setCancelable(false);
    }

    void setMessage(String message) {
        messageView.setText(message);
    }

    void handleClick() {
        dismiss();
    }
}
