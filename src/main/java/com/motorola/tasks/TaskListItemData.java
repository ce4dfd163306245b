package com.motorola.tasks;

/**
 * Per-row values filled by TaskListFragmentAdapter.bindView. The int flags use 1 for true and 0
 * for false.
 */
public class TaskListItemData {
    public String mTitle = null;
    public String mTagName = null;
    public String mDescription = null;
    public int mID = 0;
    public int mStarred = 0;
    public int mIsComplete = 0;
    public int mPriority = 0;
    public int mRemindStatus = 0;
    public long mDueDate = 0;
    public int mIsOverDue = 0;
    public String mSectionTitle = null;
    public Callback mCallback = null;
    /**
     * True only when the row has a non-empty URI of a known taskify type.
     */
    public boolean mIsTaskify = false;
    public int mColor = 0;
    public int mIsRepeat = 0;
    public int mIsExchangeRegenerate = 0;

    public interface Callback {
        /**
         * For the case when the task was marked as complete and the view
         * needs to advance to another task.
         * @param taskId - The task that needs to be advanced after the
         *                 current task is marked as complete.
         */
        public void onCompleteOpAccepted(long taskId);
    }
}
