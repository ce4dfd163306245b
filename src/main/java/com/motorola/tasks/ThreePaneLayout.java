/*
 * Tracks the visible panes as a bit mask of the PANE_ flags. setVisiblePanes stores a new mask,
 * shows or hides the left and right children to match, and tells the Callback which mask it
 * replaced. The middle child is never hidden. Each side pane has a fixed width and the middle has
 * weight 1, so the middle takes whatever width the shown side pane leaves.
 */
package com.motorola.tasks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Lays out its three children, the folder/tag pane, the task list and the task detail, side by
 * side. In the list state the left and middle panes show; in the detail state the middle and
 * right panes.
 */
public class ThreePaneLayout extends LinearLayout {

    /**
     * These are distinct powers of two, so states are ORed together and tested with &.
     */
    public static final int PANE_LEFT = 1;
    public static final int PANE_MIDDLE = 2;
    public static final int PANE_RIGHT = 4;

    public interface Callback {
        void onVisiblePanesChanged(int previousVisiblePanes);
    }

    /**
     * Starts in the list state. It is first applied in onFinishInflate, once the children exist.
     */
    private int mVisiblePanes = PANE_LEFT | PANE_MIDDLE;

    private Callback mCallback;

    public ThreePaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Expects exactly three children, in left, middle, right order, and replaces any layout
        // parameters given in XML.
        getChildAt(0).setLayoutParams(new LayoutParams(getResources().getDimensionPixelSize(
                R.dimen.foldertag_list_width), LayoutParams.MATCH_PARENT));
        // Width 0 with weight 1 makes this pane fill the width the other two leave.
        getChildAt(1).setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        getChildAt(2).setLayoutParams(new LayoutParams(getResources().getDimensionPixelSize(
                R.dimen.task_detail_width), LayoutParams.MATCH_PARENT));
        applyVisibility();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public int getLeftPaneId() {
        return R.id.left_pane;
    }

    public int getMiddlePaneId() {
        return R.id.middle_pane;
    }

    public int getRightPaneId() {
        return R.id.right_pane;
    }

    public int getVisiblePanes() {
        return mVisiblePanes;
    }

    public boolean isLeftPaneVisible() {
        return (mVisiblePanes & PANE_LEFT) != 0;
    }

    public boolean isRightPaneVisible() {
        return (mVisiblePanes & PANE_RIGHT) != 0;
    }

    /**
     * The list state: tags and tasks, no detail.
     */
    public void showLeftPane() {
        setVisiblePanes(PANE_LEFT | PANE_MIDDLE);
    }

    /**
     * The detail state: tasks and the detail.
     */
    public void showRightPane() {
        setVisiblePanes(PANE_MIDDLE | PANE_RIGHT);
    }

    /**
     * Steps back from the detail to the list state. Returns false when there is nothing to step
     * back to.
     */
    public boolean onBackPressed(boolean isSystemBackKey) {
        if (isRightPaneVisible()) {
            showLeftPane();
            return true;
        }
        return false;
    }

    private void setVisiblePanes(int panes) {
        int previous = mVisiblePanes;
        // Asking for the state already shown does nothing and does not call back.
        if (previous == panes) {
            return;
        }
        mVisiblePanes = panes;
        applyVisibility();
        if (mCallback != null) {
            // The callback gets the old mask; the new mask is available from getVisiblePanes.
            mCallback.onVisiblePanesChanged(previous);
        }
    }

    private void applyVisibility() {
        // GONE rather than INVISIBLE, so a hidden pane takes no width.
        getChildAt(0).setVisibility(isLeftPaneVisible() ? View.VISIBLE : View.GONE);
        getChildAt(2).setVisibility(isRightPaneVisible() ? View.VISIBLE : View.GONE);
    }
}
