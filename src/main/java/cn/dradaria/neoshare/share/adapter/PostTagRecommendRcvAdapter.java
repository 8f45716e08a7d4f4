/*
 * Shows recommended tags as LabelView items in a RecyclerView and keeps the tags the user has
 * checked, capped at five. Items come from CommonRcvAdapter's dataList. Binding sets each label's
 * checked state by looking up its id in selectedTags. The check listener adds or removes the
 * ContestDetail read from the button's tag. selectedTags is created on the first check.
 */
package cn.dradaria.neoshare.share.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.model.ContestDetail;
import cn.dradaria.neoshare.utils.AppLog;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.LabelView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.recyclerviewheaderfooter.CommonRcvAdapter;

import java.util.ArrayList;
import java.util.List;

public class PostTagRecommendRcvAdapter extends CommonRcvAdapter<ContestDetail> {
    private String logTag;


    private TagSelectionListener selectionListener;

    /**
     * Checked tags, tested by id in containsTagId; null until the first check, and the listener
     * keeps it at five or fewer entries.
     */
    private List<ContestDetail> selectedTags;

    @Override
    public final RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup viewGroup, int viewType) {
        // Every item is a new LabelView built in code; viewType is ignored.
        return new TagViewHolder(new LabelView(getContext()));
    }

    @Override
    public final void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int groupPos, int arrayPos) {
        super.onBindItemViewHolder(viewHolder, groupPos, arrayPos);
        TagViewHolder tagViewHolder = (TagViewHolder) viewHolder;
        final ContestDetail contestDetail = dataList.get(arrayPos);
        LabelView labelView = (LabelView) tagViewHolder.itemView;
        // Left and right padding are 5dp and bottom padding is 12dp, converted to pixels through
        // dip2px.
        labelView.setPadding(CommonUtils.dip2px(getContext(), 5.0F),0, CommonUtils.dip2px(getContext(), 5.0F), CommonUtils.dip2px(getContext(), 12.0F));
        labelView.setLabelData(contestDetail);
        labelView.setLabelEditable(false);
        // The checked state comes from id membership rather than from the view, so a recycled
        // label shows the state of the item now bound to it.
        if (containsTagId(contestDetail.getId())) {
            labelView.setLabelChecked(true);
        }else {
            labelView.setLabelChecked(false);
        }

        labelView.setOnLabelCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The item comes from the button's tag, not from the contestDetail captured when
                // binding.
                ContestDetail item = (ContestDetail) compoundButton.getTag();
                if (isChecked) {
                    AppLog.log(logTag,"tag add");
                    if (selectedTags == null)
                        selectedTags = new ArrayList<>();
                    // At five tags, checking a sixth is undone with setChecked(false) and a toast.
                    // An already selected id is left alone, so the list never grows past five.
                    if (selectedTags.size() == 5) {
                        //不能再增加了
                        if (!containsTagId(item.getId())) {
                            compoundButton.setChecked(false);
                            ToastUtil.show(R.string.label_max_num);
                        }
                    } else {
                        // Checking a tag whose id is already present does not add it twice.
                        if (!containsTagId(item.getId()))
                            selectedTags.add(item);
                    }
                } else {
                    AppLog.log(logTag, "tag remove");
                    // remove matches with ContestDetail.equals, while containsTagId compares ids.
                    selectedTags.remove(item);
                }

                AppLog.log(logTag, "size: "+selectedTags.size()+" "+selectedTags);
                if (selectionListener != null) {
                    // 监听接口没有回调方法，这里不做通知
                }
            }
        });
    }

    /**
     * 判断是否包含tag
     *
     * @param tagId tag标识
     * @return true 包含 false 不包含
     */
    private boolean containsTagId(int tagId) {
        // Linear scan by id; a null or empty list gives false.
        if (selectedTags == null || selectedTags.size() == 0) {
            return false;
        } else {
            for (ContestDetail contestDetail : selectedTags) {
                if (contestDetail.getId() == tagId)
                    return true;
            }
            return false;
        }
    }

    protected PostTagRecommendRcvAdapter() {
        // Starts the adapter with null data; the protected constructor limits creation to
        // subclasses and this package.
        super(null);
    }

    public interface TagSelectionListener {
    }

    final class TagViewHolder extends RecyclerView.ViewHolder {
        public TagViewHolder(View itemView) {
            super(itemView);
        }
    }

}
