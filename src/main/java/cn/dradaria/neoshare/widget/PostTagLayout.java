/*
 * Shows a flow of selectable post labels, limited to two lines and led by an add-more button.
 * setLabels merges chosen labels in front of the shown ones, dropping matches by id or name, caps
 * the list at 12 and rebuilds the child views; a label view is checked when its id is in
 * selectedLabels. Checking and unchecking edit selectedLabels, capped at five, and report each
 * change through CheckUpdateListener; unchecking an in-vote label first asks for confirmation in a
 * dialog that needs an Activity context.
 */
package cn.dradaria.neoshare.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.FlowLayout;
import cn.dradaria.neoshare.view.LabelView;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PostTagLayout extends FlowLayout {

    private static final String TAG = PostTagLayout.class.getSimpleName();
    /**
     * Label spacing in pixels, 4dp left and right and 8dp bottom, set in init from the device
     * density.
     */
    private int paddingLeft;
    private int paddingRight;
    private int paddingBottom;
    private CheckUpdateListener checkUpdateListener;
    /**
     * Selection by id; setLabels stores the caller's list itself, so later adds and removes change
     * that list too.
     */
    private List<NeoLabel> selectedLabels = new ArrayList<>();
    /**
     * Labels currently shown, at most 12; may be a subList view of a longer list.
     */
    private List<NeoLabel> labelList;
    private Dialog warnDialog;

    public PostTagLayout(Context context) {
        super(context);
        init();
    }

    public PostTagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PostTagLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setMaxLines(2);
        paddingLeft = CommonUtils.dipToPx(getContext(), 4);
        paddingRight = paddingLeft;
        paddingBottom = CommonUtils.dipToPx(getContext(), 8);
    }

    /**
     * Example: shown [A, B, C] and labels [B, D] give allLabels [A, C] and then [B, D, A, C].
     * removeDuplicates edits allLabels in place, which is labelList itself when one is set; its
     * return value is not used.
     */
    public void setLabels(List<NeoLabel> labels) {
        selectedLabels = labels;
        List<NeoLabel> allLabels = null;
        if (getList() == null) {
            allLabels = new ArrayList<>();
        } else {
            allLabels = getList();
        }

        logLabels(allLabels);
        for (NeoLabel label : labels) {
            removeDuplicates(label, allLabels);
        }
        logLabels(allLabels);

        List<NeoLabel> list = new ArrayList<NeoLabel>();
        for (NeoLabel label : labels) {
            list.add(label);
        }

        list.addAll(allLabels);
        setLimitedList(list);
        logLabels(list);
    }

    /**
     * A null list is ignored and the views stay as they are; above 12 only the first 12 are kept,
     * as a view backed by the given list.
     */
    public void setLimitedList(List<NeoLabel> selectedLabels) {
        if (selectedLabels != null) {
            if (selectedLabels.size() > 12) {
                setList(selectedLabels.subList(0, 12));
            } else {
                setList(selectedLabels);
            }
        }
    }

    private List<NeoLabel> getList() {
        return labelList;
    }

    private void setList(List<NeoLabel> list) {
        this.labelList = list;
        refreshViews(list);
    }

    /**
     * minShowCount starts at 1 and adds one per shown label that is selected, e.g. 3 selected
     * labels give 4. Views are rebuilt from scratch with the add button first, then each label in
     * list order.
     */
    private void refreshViews(List<NeoLabel> list) {
        int minShowCount = 1;
        for (NeoLabel label : list) {
            if (containsId(label.getId())) {
                minShowCount++;
            }
        }

        setMinShowCount(minShowCount);
        removeAllViews();
        addView(createAddButton());
        for (NeoLabel label : list) {
            LabelView labelView = createLabelView(label);
            if (containsId(label.getId())) {
                labelView.setChecked(true);
            }
            addView(labelView);
        }
    }

    /**
     * Confirm runs the uncheck through onLabelChecked; cancel sets the button back to checked. The
     * context is cast to Activity for the dialog.
     */
    private void showWarnDialog(final CompoundButton button, final boolean isChecked, final NeoLabel label) {
        warnDialog = null;
        warnDialog = DialogUtils.newMessageDialog((Activity) getContext(), XApplication.getContext().getString(R.string.tip_warn_in_vote),
                XApplication.getContext().getString(R.string.comfirm), XApplication.getContext().getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CrashTrail.getInstance().onClickEventEnter(v, PostTagLayout.class);
                        onLabelChecked(button, false, label);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CrashTrail.getInstance().onClickEventEnter(v, PostTagLayout.class);
                        button.setChecked(true);
                    }
                });
    }

    /**
     * The change listener reads the label from the button's tag; only unchecking an in-vote label
     * goes through the warning dialog, other changes apply directly.
     */
    private LabelView createLabelView(NeoLabel label) {
        LabelView labelView = new LabelView(getContext());
        labelView.setDefaultBackground();
        labelView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        labelView.setPadding(paddingLeft, 0, paddingRight, paddingBottom);
        labelView.setLabel(label);
        labelView.setShowDelete(false);
        labelView.setLabelCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final NeoLabel neoLabel = (NeoLabel) buttonView.getTag();
                NeoLog.debug(TAG, "isChecked: " + isChecked + " id: " + neoLabel.getId() + " name: " + neoLabel.getName() + " inVote: " + neoLabel.isInVote());
                if (neoLabel.isInVote() && !isChecked) {
                    NeoLog.debug(TAG, "---> 1");
                    showWarnDialog(buttonView, isChecked, neoLabel);
                } else {
                    NeoLog.debug(TAG, "---> 2");
                    onLabelChecked(buttonView, isChecked, neoLabel);
                }

            }
        });

        return labelView;
    }

    /**
     * At five selected, checking a new label unchecks it again and shows a toast without adding;
     * below five, a label is added only if its id is absent. Removal uses List.remove, which
     * matches by equals rather than by id. The listener is told after every call, even when
     * nothing changed.
     */
    private void onLabelChecked(CompoundButton buttonView, boolean isChecked, NeoLabel neoLabel) {
        if (isChecked) {
            NeoLog.debug(TAG, "tag add");
            if (selectedLabels == null) {
                selectedLabels = new ArrayList<>();
            }

            if (selectedLabels.size() == 5) {
                if (!containsId(neoLabel.getId())) {
                    buttonView.setChecked(false);
                    ToastUtil.showToast(R.string.label_max_num);
                }
            } else {
                if (!containsId(neoLabel.getId()))
                    selectedLabels.add(neoLabel);
            }
        } else {
            NeoLog.debug(TAG, "tag remove");
            selectedLabels.remove(neoLabel);
        }

        NeoLog.debug(TAG, "size: " + selectedLabels.size() + " " + selectedLabels);
        if (checkUpdateListener != null) {
            checkUpdateListener.onLabelsChanged(selectedLabels);
        }
    }

    /**
     * Styled as a label but bound to none; a tap only forwards to onAddMoreClick when a listener
     * is set.
     */
    private LabelView createAddButton() {
        LabelView increaseLabelView = new LabelView(getContext());
        increaseLabelView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        increaseLabelView.setPadding(paddingLeft, 0, paddingRight, paddingBottom);
        increaseLabelView.setLabelBackground(R.drawable.bg_corner_100_stroke_b0b0b0_ff4e4e);
        increaseLabelView.setLabelText(R.string.post_add_more_tag);
        increaseLabelView.setLabelTextColor(ContextCompat.getColor(getContext(), R.color.cb0b0b0));
        increaseLabelView.setShowDelete(false);
        increaseLabelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, PostTagLayout.class);
                if (checkUpdateListener != null) {
                    checkUpdateListener.onAddMoreClick();
                }
            }
        });

        return increaseLabelView;
    }

    private void logLabels(List<NeoLabel> labels) {
        if (labels != null) {
            for (NeoLabel label : labels) {
                NeoLog.debug(TAG, label.getName());
            }
        }
    }

    /**
     * Iterator.remove deletes during the scan without a ConcurrentModificationException; a label
     * matches by equal id or equal name. Returns a copy, or null when allLabels is null.
     */
    private ArrayList<NeoLabel> removeDuplicates(NeoLabel label, List<NeoLabel> allLabels) {
        if (allLabels == null) return null;

        Iterator<NeoLabel> iterator = allLabels.iterator();
        while (iterator.hasNext()) {
            NeoLabel item = iterator.next();
            if (item.getId() == label.getId() || item.getName().equals(label.getName())) {
                iterator.remove();
            }
        }
        return new ArrayList<>(allLabels);
    }

    /**
     * Linear scan by id; a null or empty selection gives false.
     */
    private boolean containsId(int id) {
        List<NeoLabel> list = this.selectedLabels;
        if (list == null || list.size() == 0) {
            return false;
        }

        for (NeoLabel label : list) {
            if (label.getId() == id) {
                return true;
            }
        }

        return false;
    }

    public void setCheckUpdateListener(CheckUpdateListener checkUpdateListener) {
        this.checkUpdateListener = checkUpdateListener;
    }

    /**
     * onLabelsChanged receives the live selectedLabels list, not a copy.
     */
    public interface CheckUpdateListener {
        void onLabelsChanged(List<NeoLabel> labelList);
        void onAddMoreClick();
    }
}
