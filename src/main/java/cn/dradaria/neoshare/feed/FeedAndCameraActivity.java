/*
 * Full-screen screen that pairs a first-page fragment, hosted in R.id.v1, with a sliding drawer
 * that shows a grid of camera-family members read from a content provider. MemberQueryHandler runs
 * the member query off the main thread. When it finishes, it appends a placeholder row so that the
 * last grid position is always the "add camera" tile. CameraFamilyAdapter draws that tile and each
 * member, and onItemClick launches either the camera or the intent encoded in a member's action
 * column. MemberObserver re-runs the same query whenever the provider changes. onDestroy sets the
 * shared destroyed flag so that a result arriving late is closed instead of shown.
 */
package cn.dradaria.neoshare.feed;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import cn.dradaria.neoshare.BaseFragmentActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.view.CloseCallback;
import cn.dradaria.neoshare.view.FixedGridView;
import cn.dradaria.neoshare.view.SildingFinishLayout;
import cn.dradaria.neoshare.view.WaterFallContainer;

import java.util.ArrayList;
import java.util.List;

public class FeedAndCameraActivity extends BaseFragmentActivity implements
        AdapterView.OnItemClickListener, SlidingDrawer.OnDrawerCloseListener,
        SlidingDrawer.OnDrawerOpenListener {

    private FixedGridView content;
    private SildingFinishLayout finishLayout;
    private SlidingDrawer drawer;
    private View handle;
    private WaterFallContainer waterFall;
    private MemberQueryHandler queryHandler;
    private CameraFamilyAdapter adapter;
    private MemberObserver observer;
    private boolean skipExitAnimation = false;
    private boolean destroyed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.feedandcamera);

        FragmentManager fm = getSupportFragmentManager();
        // After a recreate, the fragment manager already holds the fragment. It is shown again
        // rather than added a second time.
        Fragment fragment = fm.findFragmentById(R.id.v1);
        FragmentTransaction ft = fm.beginTransaction();
        if (fragment == null) {
            // Type 104 is used when a login is needed, and 103 otherwise.
            int type = LoginHelper.needsLogin(XApplication.getContext()) ? 104 : 103;
            fragment = FirstPageFragment.newInstance(type);
            ft.add(R.id.v1, fragment);
            ft.commit();
        } else {
            ft.show(fragment);
        }
        finishLayout = (SildingFinishLayout) findViewById(R.id.sildingfinish);
        drawer = (SlidingDrawer) findViewById(R.id.drawer);

        queryHandler = new MemberQueryHandler(getContentResolver());
        adapter = new CameraFamilyAdapter(this, new String[0], new int[0]);

        // The same id serves as the fragment container and as the WaterFallContainer. Its close
        // callback shuts the drawer.
        waterFall = (WaterFallContainer) findViewById(R.id.v1);
        waterFall.setCloseCallback(new CloseCallback() {

            @Override
            public final void onClose() {
                drawer.close();
            }
        });
        handle = findViewById(R.id.handle);
        content = (FixedGridView) findViewById(R.id.content);

        if (content != null) {
            TextView empty = (TextView) findViewById(R.id.emptyview);
            content.setEmptyView(empty);
        }

        content.setAdapter(adapter);
        content.setOnItemClickListener(this);
        drawer.setOnDrawerOpenListener(this);
        drawer.setOnDrawerCloseListener(this);
        // The drawer starts open, so onDrawerOpened marks waterFall as opened.
        drawer.open();
        // Token 0 tags this query, and cancelOperation(0) in onDestroy cancels it by the same
        // token.
        queryHandler.startQuery(0, null,
                Uri.parse("content://nubia.camera.family/member"), null,
                buildSelection(), null, null);

        observer = new MemberObserver(new Handler());
        getContentResolver().registerContentObserver(
                Uri.parse("content://nubia.camera.family/member"), false,
                observer);
    }

    /**
     * The provider is asked only for rows whose family_member_state is '1'.
     */
    private static String buildSelection() {
        StringBuilder whereString = new StringBuilder();
        whereString.append("family_member_state = '1'");
        return whereString.toString();
    }

    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition is called after super.finish so that it applies to this exit.
        // It uses the slide pair unless skipExitAnimation is set, in which case 0,0 turns the
        // animation off.
        if (!skipExitAnimation) {
            overridePendingTransition(R.anim.negative_activity_slide_left_enter_1,
                    R.anim.negative_activity_slide_right_exit_1);
        } else {
            overridePendingTransition(0,0);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Cursor cursor = adapter.getCursor();

        // The last tile is the "add camera" entry, which opens the camera app
        if (position == cursor.getCount() - 1) {
            Intent intent = new Intent();
            intent.setPackage("com.android.camera");
            intent.setAction(Intent.ACTION_MAIN);
            intent.putExtra("nubia.camera.family", true);
            startActivity(intent);
        } else {
            // Every position except the last maps to a provider row, so moveToPosition lands on a
            // real member.
            if (cursor != null && cursor.moveToPosition(position)) {
                String actionString = cursor.getString(cursor
                        .getColumnIndex("family_member_action"));
                int type = cursor.getInt(cursor
                        .getColumnIndex("family_member_type"));
                // Action format: package;action;extraKey
                String[] actions = actionString.split(";");
                // For example, "pkg;act;key" splits into three parts and launches act in pkg with
                // extra key set to the member's type. A string with fewer than three parts
                // launches nothing.
                if (actions.length > 2) {
                    Intent intent = new Intent();
                    intent.setPackage(actions[0]);
                    intent.setAction(actions[1]);
                    intent.putExtra(actions[2], type);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onDrawerClosed() {
        waterFall.setDrawerOpened(false);
    }

    @Override
    public void onDrawerOpened() {
        waterFall.setDrawerOpened(true);
    }

    /**
     * The body is empty, so the back key does not finish this activity.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Built with no cursor and empty from/to arrays, so SimpleCursorAdapter binds no columns on
     * its own. bindView fills each tile by hand.
     */
    final class CameraFamilyAdapter extends SimpleCursorAdapter {

        public CameraFamilyAdapter(Context context, String[] from, int[] to) {
            super(context, R.layout.cameraskill_item, null, from, to);
        }

        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent) {
            View item = super.newView(context, cursor, parent);

            // The holder caches the two child views on the item, so that bindView avoids calling
            // findViewById for recycled views.
            CameraItemHolder holder = new CameraItemHolder();
            holder.icon = (ImageView) item.findViewById(R.id.cameraitem);
            holder.info = (TextView) item.findViewById(R.id.info);

            item.setTag(holder);
            return item;
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            CameraItemHolder holder = (CameraItemHolder) view.getTag();

            // The last row is the placeholder added in onQueryComplete. It gets the add_camera
            // icon and no name.
            if (cursor.getPosition() == cursor.getCount() - 1) {
                holder.icon.setImageResource(R.drawable.add_camera);
                holder.info.setVisibility(View.GONE);
            } else {
                int iconColumnIndex = cursor
                        .getColumnIndex("family_member_icon");
                byte[] data = cursor.getBlob(iconColumnIndex);
                // A null blob clears the image. decodeByteArray returns null for bytes it cannot
                // decode, which also leaves the icon empty.
                holder.icon
                        .setImageBitmap((data != null) ? BitmapFactory
                                .decodeByteArray(data, 0, data.length) : null);

                int nameColumnIndex = cursor
                        .getColumnIndex("family_member_name");
                String name = cursor.getString(nameColumnIndex);
                holder.info.setVisibility(View.VISIBLE);
                holder.info.setText(name);
            }
        }

        final class CameraItemHolder {
            ImageView icon;
            TextView info;
        }
    }

    private final class MemberQueryHandler extends AsyncQueryHandler {
        public MemberQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected final void onQueryComplete(int token, Object cookie,
                Cursor cursor) {
            // Once the activity is destroyed, the cursor is closed here so that it is not leaked.
            // The adapter is left untouched.
            if (destroyed) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            if (cursor != null) {
                // Placeholder row appended after the members for the "add camera" tile
                MatrixCursor add = new MatrixCursor(cursor.getColumnNames());
                List<Object> addItem = new ArrayList<Object>(
                        cursor.getColumnNames().length);
                addItem.add(88);
                addItem.add(1);
                addItem.add(1);
                addItem.add(1);
                addItem.add("add");
                addItem.add(1);
                addItem.add("add".getBytes());
                addItem.add("add");
                add.addRow(addItem);
                MergeCursor result = new MergeCursor(new Cursor[] { cursor,
                        add });
                content.setVisibility(View.VISIBLE);
                // changeCursor closes the previous cursor. With the merged cursor, getCount is the
                // number of members plus one.
                adapter.changeCursor(result);
                adapter.notifyDataSetChanged();
            } else {
                // A null cursor hides the grid and drops the adapter's current cursor.
                content.setVisibility(View.GONE);
                adapter.changeCursor(null);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Created with a Handler from onCreate, so onChange runs on the main thread.
     */
    private final class MemberObserver extends ContentObserver {
        public MemberObserver(Handler h) {
            super(h);
        }

        @Override
        public final boolean deliverSelfNotifications() {
            // Returning true also triggers a requery on self-change notifications.
            return true;
        }

        @Override
        public final void onChange(boolean selfChange) {
            // Each change starts a fresh query with token 0. Its result replaces the adapter
            // cursor in onQueryComplete.
            queryHandler.startQuery(0, null,
                    Uri.parse("content://nubia.camera.family/member"), null,
                    buildSelection(), null, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops further requeries after the activity is gone; a query already in
        // flight is cancelled or its cursor closed when it completes.
        getContentResolver().unregisterContentObserver(observer);
        // The flag is set before the cancel. A query that cannot be cancelled will then see it in
        // onQueryComplete and close its cursor.
        destroyed = true;
        queryHandler.cancelOperation(0);
        // Closes the cursor the adapter currently holds.
        adapter.changeCursor(null);
    }

}
