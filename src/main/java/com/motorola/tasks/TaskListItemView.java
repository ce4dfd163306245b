/*
 * Renders one task row. bind copies a TaskListItemData into the row's child views: the title
 * style, the due-date line, the details, the tags, the color bar, the checkbox and the status
 * icons. It then installs a checkbox listener. A click goes to saveCompleteInfo, which changes the
 * held data, redraws the text through setupItemText, and stores the new state either through
 * TaskUtility.setTaskCompleted or through a direct content-provider update. When the warning
 * setting is on and the task has mIsExchangeRegenerate set to 1, completing is held back until
 * RegenerateWarningDialog reports continue.
 */
package com.motorola.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.motorola.tasks.provider.Tasks;

public class TaskListItemView extends LinearLayout {

    private Context mContext = null;
    /**
     * Data shown by this row, replaced on each bind. saveCompleteInfo changes its mIsComplete in
     * place, so the object the caller passed in sees that change too.
     */
    private TaskListItemData mItemData = null;
    private Drawable mNormalSelector;
    private Drawable mCurentBackground = null;

    public TaskListItemView(Context context) {
        super(context);
        mContext = context;
    }

    public TaskListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Each branch below sets its view's state explicitly (checked or unchecked, visible or
     * hidden), so nothing from an earlier bind of this view is left behind.
     */
    public void bind(TaskListItemData itemdata) {

        mItemData = itemdata;

        // Must run after mItemData is assigned, because it reads every text field from it.
        setupItemText();

        // Color bar part
        View view = findViewById(R.id.tasks_list_details_color);
        // The stored color is converted by TaskUtility before use, so the raw mColor value is not
        // applied directly.
        view.setBackgroundColor(TaskUtility.getDisplayColorFromColor(mItemData.mColor));

        // Tick part
        CheckBox checkBox = (CheckBox)findViewById(R.id.tasks_list_details_checkbox);
        // Only the value 1 counts as complete; any other value, including unexpected ones, leaves
        // the box unchecked.
        if (1 == mItemData.mIsComplete) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        // Priority part
        ImageView imgView = (ImageView)findViewById(R.id.tasks_list_details_icon_priority);
        // High and low priority get their own icon. Any other value hides the icon with INVISIBLE,
        // which keeps its space in the layout, unlike the GONE used for the icons below.
        if (Tasks.Events.VALUE_PRIORITY_HIGH == mItemData.mPriority) {
            imgView.setImageResource(R.drawable.ic_list_importance_high);
            imgView.setVisibility(View.VISIBLE);
        } else if (Tasks.Events.VALUE_PRIORITY_LOW == mItemData.mPriority) {
            imgView.setImageResource(R.drawable.ic_list_importance_low);
            imgView.setVisibility(View.VISIBLE);
        } else {
            imgView.setVisibility(View.INVISIBLE);
        }

        // Repeat Part
        imgView = (ImageView)findViewById(R.id.tasks_list_details_icon_repeat);
        // Any nonzero repeat value shows the icon, whereas the star below needs exactly 1.
        if (0 != mItemData.mIsRepeat) {
            imgView.setVisibility(View.VISIBLE);
        } else {
            imgView.setVisibility(View.GONE);
        }

        // Star Part
        imgView = (ImageView)findViewById(R.id.tasks_list_details_icon_started);
        if (1 == mItemData.mStarred) {
            imgView.setVisibility(View.VISIBLE);
        } else {
            imgView.setVisibility(View.GONE);
        }

        // Taskify Part
        imgView = (ImageView)findViewById(R.id.tasks_list_details_icon_taskify);
        if (mItemData.mIsTaskify) {
            imgView.setVisibility(View.VISIBLE);
        } else {
            imgView.setVisibility(View.GONE);
        }

        // Reminder Part
        imgView = (ImageView)findViewById(R.id.tasks_list_details_icon_reminder);
        // The reminder icon appears only for VALUE_ALARM_TO_RAISE; every other remind status hides
        // it.
        if (Tasks.Events.VALUE_ALARM_TO_RAISE == mItemData.mRemindStatus) {
            imgView.setVisibility(View.VISIBLE);
        } else {
            imgView.setVisibility(View.GONE);
        }

        // Sections Part
        TextView txtView = (TextView)findViewById(R.id.tasks_list_sections_header);
        // Only null hides the header; an empty title still makes it visible.
        if (null != mItemData.mSectionTitle) {
            txtView.setText(itemdata.mSectionTitle);
            txtView.setVisibility(View.VISIBLE);
        } else {
            txtView.setVisibility(View.GONE);
        }

        // By the time onClick runs, the CheckBox has already toggled itself, so isChecked is the
        // new state the user asked for.
        checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean isChecked = ((CheckBox)v).isChecked();
                boolean isShow = TaskUtility.getShowWarningDialog(mContext,
                        TaskUtility.REGENERATE_COMPLETE);

                // Ticking a regenerating task while the warning is enabled puts the box back to
                // unchecked and defers the save to the dialog. Unticking, or ticking any other
                // task, is saved immediately.
                if (isChecked && isShow && mItemData.mIsExchangeRegenerate == 1) {
                    ((CheckBox)v).setChecked(false);
                    showRegenerateWarningDialog();
                } else {
                    saveCompleteInfo(isChecked);
                }
            }
        });
    }

    /**
     * onContinue applies the same save as a direct tick. onCancel does nothing, so the box stays
     * unchecked and mItemData is unchanged.
     */
    private void showRegenerateWarningDialog() {
        RegenerateWarningDialog.CallBack complete = new RegenerateWarningDialog.CallBack() {

            public void onContinue() {
                saveCompleteInfo(true);
            }

            public void onCancel() {
            }
        };

        RegenerateWarningDialog dialog = new RegenerateWarningDialog(mContext,
                TaskUtility.REGENERATE_COMPLETE, complete);
        dialog.show();
    }

    /**
     * Called from bind and again from saveCompleteInfo, so the strike-through and the overdue
     * label follow the completion state as soon as it changes.
     */
    private void setupItemText() {
        // Title part
        TextView txtView = (TextView)findViewById(R.id.tasks_list_descriptions_data1);

        // Completion is checked before overdue, so a completed overdue task gets the completed
        // style. The strike-through flag is cleared explicitly in the other branches because it
        // stays on the TextView's paint.
        if (mItemData.mIsComplete == 1) {
            txtView.getPaint().setStrikeThruText(true);
            txtView.setTextAppearance(mContext, R.style.TextAppearance_ListItem_TitleCompleted);
        } else if (mItemData.mIsOverDue == 1) {
            txtView.getPaint().setStrikeThruText(false);
            txtView.setTextAppearance(mContext, R.style.TextAppearance_ListItem_TitleOverdue);
        } else {
            txtView.getPaint().setStrikeThruText(false);
            txtView.setTextAppearance(mContext, R.style.TextAppearance_ListItem_TitleNormal);
        }
        txtView.setText(mItemData.mTitle);

        // Due date, overdue or no due date part
        txtView = (TextView)findViewById(R.id.tasks_list_descriptions_data2);
        SpannableStringBuilder bld = new SpannableStringBuilder();
        // A due date of VALUE_NO_DATE or 0 both count as absent and fall through to the "no due
        // date" label.
        if (Tasks.Events.VALUE_NO_DATE != mItemData.mDueDate && 0 != mItemData.mDueDate) {
            String descStr;
            // The overdue label is shown only for incomplete tasks; a completed overdue task shows
            // the "due on" form instead.
            if (mItemData.mIsOverDue == 1 && mItemData.mIsComplete == 0) {
                // For "Overdue" label of overdue task
                descStr = mContext.getResources().getQuantityString(R.plurals.Overdue_list, 1) + ": ";
                TextAppearanceSpan span = new TextAppearanceSpan(mContext,
                        R.style.TextAppearance_ListItem_DateOverdue);
                bld.append(descStr);
                // The span covers only the label. For a 9-character label it spans 0 to 9, and
                // with EXCLUSIVE_EXCLUSIVE the date appended next does not inherit the style.
                bld.setSpan(span, 0, descStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                bld.append(convertDateToString(mContext, mItemData.mDueDate));
                txtView.setText(bld);
            } else {
                // For "due on" label
                TextAppearanceSpan span = new TextAppearanceSpan(mContext,
                        R.style.TextAppearance_ListItem_DateDueDate);
                descStr = mContext.getString(R.string.due_on) + " ";
                bld.append(descStr);
                bld.setSpan(span, 0, descStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                bld.append(convertDateToString(mContext, mItemData.mDueDate));
                txtView.setText(bld);
            }
            txtView.setVisibility(View.VISIBLE);
        } else {
            // For "no due date" label
            TextAppearanceSpan span = new TextAppearanceSpan(mContext,
                    R.style.TextAppearance_ListItem_DateDueDate);
            String descStr = mContext.getString(R.string.no_due_date);
            bld.append(descStr);
            bld.setSpan(span, 0, descStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtView.setText(bld);
            txtView.setVisibility(View.VISIBLE);
        }

        txtView = (TextView)findViewById(R.id.tasks_list_descriptions_details);
        boolean isExtendTagviewForSection = false;
        // Details are shown only when the text is non-null and not just whitespace.
        if (null != mItemData.mDescription && mItemData.mDescription.trim().length() != 0) {
            // "Details"
            String descStr = mContext.getString(R.string.description_details) + " ";
            TextAppearanceSpan span = new TextAppearanceSpan(mContext,
                    R.style.TextAppearance_ListItem_Details);
            SpannableStringBuilder bld1 = new SpannableStringBuilder();
            bld1.append(descStr);
            bld1.setSpan(span, 0, descStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            bld1.append(mItemData.mDescription);
            txtView.setText(bld1);
            txtView.setVisibility(View.VISIBLE);
        } else {
            // Both branches hide the details view. With a section header present, the flag makes
            // the tags line below add an extra line break.
            if (null != mItemData.mSectionTitle) {
                isExtendTagviewForSection = true;
                txtView.setVisibility(View.GONE);
            } else {
                txtView.setVisibility(View.GONE);
            }
        }

        // Tags
        txtView = (TextView)findViewById(R.id.tasks_list_descriptions_data3);

        if (null != mItemData.mTagName) {
            if (isExtendTagviewForSection) {
                // Adds the platform line separator after the tag name, giving the tag view one
                // extra line when the details line is missing.
                txtView.setText(mItemData.mTagName + System.getProperty("line.separator"));
            } else {
                txtView.setText(mItemData.mTagName);
            }
            txtView.setVisibility(View.VISIBLE);
        } else {
            txtView.setVisibility(View.GONE);
        }
    }

    /**
     * Converts the box state to 0 or 1 and does nothing when that equals the stored value, so a
     * repeated identical save is a no-op. The in-memory data and the text are updated before
     * anything is persisted.
     */
    private void saveCompleteInfo(boolean isChecked) {
        int iChecked = 0;
        if (isChecked) {
            iChecked = 1;
        }
        if (mItemData.mIsComplete != iChecked) {
            mItemData.mIsComplete = iChecked;
            setupItemText();
            // Appends the task id to the events URI, for example id 42 becomes CONTENT_URI/42.
            // Only the uncomplete branch uses it.
            Uri uri = Tasks.Events.CONTENT_URI.buildUpon()
                    .appendEncodedPath("" + mItemData.mID).build();

            if (mItemData.mIsComplete == 1) {
                // The list callback is notified before TaskUtility marks the task completed.
                mItemData.mCallback.onCompleteOpAccepted(mItemData.mID);
                TaskUtility.setTaskCompleted(mContext, mItemData.mID);
            } else {
                // Unticking resets the stored row: is_completed becomes 0, the percentage goes
                // back to the start value, and completed_date is cleared to null.
                ContentValues values = new ContentValues();
                values.put("is_completed", mItemData.mIsComplete);
                values.put("percentage_complete", Tasks.Events.VALUE_PERCENTAGE_START);
                values.putNull("completed_date");
                mContext.getContentResolver().update(uri, values, null, null);
            }
        }
    }

    /**
     * dueDate is in epoch milliseconds. The flags give an abbreviated weekday and month with the
     * date and year, and no time of day.
     */
    private String convertDateToString(Context context, long dueDate) {
        int flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_WEEKDAY
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_SHOW_WEEKDAY;
        return DateUtils.formatDateTime(context, dueDate, flags);
    }

    /**
     * Returns the live bound object, or null before the first bind.
     */
    public TaskListItemData getItemData() {
        return mItemData;
    }

}
