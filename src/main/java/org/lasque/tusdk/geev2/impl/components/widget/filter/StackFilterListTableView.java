/*
 * A list view that shows GroupFilterItem entries as StackFilterItemView cells. The action handler,
 * selection-icon flag, filter task and cell width are held on the list and copied into each cell
 * only when that cell is created, so they should be set before cells are built. Binding re-applies
 * only the selection state, from the list's selected position.
 */
package org.lasque.tusdk.geev2.impl.components.widget.filter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import org.lasque.tusdk.core.task.FilterTaskInterface;
import org.lasque.tusdk.core.view.recyclerview.TuSdkTableView;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterItem;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterItemViewInterface;

/**
 * 堆叠滤镜列表视图
 * 
 */
public class StackFilterListTableView extends TuSdkTableView<GroupFilterItem, StackFilterItemView>
{
    public StackFilterListTableView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public StackFilterListTableView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public StackFilterListTableView(Context context)
    {
        super(context);
    }

    /** 列表动作管理器 */
    private GroupFilterItemViewInterface.GroupFilterAction action;

    /** 是否显示选中图标 */
    private boolean displaySelectionIcon;

    /** 滤镜堆叠任务 */
    private FilterTaskInterface filterTask;

    /** 滤镜单元格宽度 */
    private int filterCellWidth;

    /**
     * 列表动作管理器
     *
     * @return the action
     */
    public GroupFilterItemViewInterface.GroupFilterAction getAction()
    {
        return action;
    }

    /**
     * 列表动作管理器
     *
     * @param action the action to set
     */
    public void setAction(GroupFilterItemViewInterface.GroupFilterAction action)
    {
        this.action = action;
    }

    /**
     * 是否显示选中图标
     *
     * @return the displaySelectionIcon
     */
    public boolean isDisplaySelectionIcon()
    {
        return displaySelectionIcon;
    }

    /**
     * 是否显示选中图标
     *
     * @param displaySelectionIcon the displaySelectionIcon to set
     */
    public void setDisplaySelectionIcon(boolean displaySelectionIcon)
    {
        this.displaySelectionIcon = displaySelectionIcon;
    }

    /**
     * 滤镜堆叠任务
     *
     * @param filterTask the filterTask to set
     */
    public void setFilterTask(FilterTaskInterface filterTask)
    {
        this.filterTask = filterTask;
    }

    /**
     * 滤镜单元格宽度
     *
     * @return the filterCellWidth
     */
    public int getFilterCellWidth()
    {
        return filterCellWidth;
    }

    /**
     * 滤镜单元格宽度
     *
     * @param filterCellWidth the filterCellWidth to set
     */
    public void setFilterCellWidth(int filterCellWidth)
    {
        this.filterCellWidth = filterCellWidth;
    }

    @Override
    public void loadView()
    {
        super.loadView();
        // Tells the inherited view that its size does not depend on the list's contents, so data
        // changes need not trigger a re-measure of the whole view.
        setHasFixedSize(true);
    }

    /**
     * 实例化单元格
     *
     * @param cellView
     */
    @Override
    protected void onViewCreated(StackFilterItemView cellView, ViewGroup viewGroup,
                                 int viewType)
    {
        // These values are read only when a cell is created, so later setter calls reach new cells
        // but not cells that already exist.
        cellView.setAction(getAction());
        cellView.setDisplaySelectionIcon(isDisplaySelectionIcon());
        cellView.setFilterTask(filterTask);
        // The field defaults to 0, so a cell keeps its own width unless a positive width has been
        // set.
        if(getFilterCellWidth() > 0)
        cellView.setWidth(getFilterCellWidth());
    }

    /**
     * 更新数据
     *
     * @param cellView
     * @param dataIndex
     */
    @Override
    protected void onViewBinded(StackFilterItemView cellView, int dataIndex)
    {

        // Cells are reused, so both branches are needed: without the deselect call, a reused cell
        // would keep the old selection. For example, with selected position 3, index 3 calls
        // onCellSelected(3) and index 5 calls onCellDeselected().
        if(getSelectedPosition() == dataIndex){
            cellView.onCellSelected(dataIndex);
        }else{
            cellView.onCellDeselected();
        }
    }
}
