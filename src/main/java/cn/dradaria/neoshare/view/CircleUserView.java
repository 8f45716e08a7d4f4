/*
 * Frame that wraps an avatar CircleView and a role icon inflated from a layout. setCircleRole
 * shows the creator or master icon for roles 1 and 2 and hides the icon for any other value.
 * setLevel is passed on to the avatar, which picks its badge from it.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.dradaria.neoshare.R;

import com.welvilio.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class CircleUserView extends FrameLayout {

    private ImageView roleIcon;
    private CircleView avatarView;
    //1 creator, 2 master
    private int role = 3;

    private Resources resources;

    public CircleUserView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        resources = context.getResources();
        initViews(context);
    }

    public CircleUserView(Context context) {
        this(context, null);
    }

    public CircleUserView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initViews(Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the root's XML layout_ attributes are dropped and addView
        // gives it FrameLayout's default match_parent params.
        final View root = inflater.inflate(R.layout.circle_user_view, null);
        roleIcon = (ImageView) root.findViewById(R.id.circle_role);
        avatarView = (CircleView) root.findViewById(R.id.circle_avator);
        addView(root);
    }

    /**
     * Exposes the inner avatar so callers can load images into it.
     */
    public CircleView getAvator() {
        return avatarView;
    }

    public void setCircleRole(int role) {
        this.role = role;
        updateRole();
    }

    public void setLevel(int level) {
        avatarView.setLevel(level);
    }

    private void updateRole() {
        switch (role) {
            case 1:
                roleIcon.setVisibility(View.VISIBLE);
                // The icon bitmap is decoded from resources again on each call.
                roleIcon.setImageBitmap(BitmapFactoryInstrumentation.decodeResource(resources, R.drawable.circle_creator));
                break;
            case 2:
                roleIcon.setVisibility(View.VISIBLE);
                roleIcon.setImageBitmap(BitmapFactoryInstrumentation.decodeResource(resources, R.drawable.circle_master));
                break;
            default:
                roleIcon.setVisibility(View.GONE);
                break;
        }
    }
}
