/*
 * Builds a two-button warning whose message depends on the type and whose outcome goes back to the
 * caller through CallBack. Continue may first store, for this type, that the warning should no
 * longer show, and then calls onContinue. Cancel only calls onCancel.
 */
package com.motorola.tasks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Warns before a regenerating task is edited (type TaskUtility.REGENERATE_EDIT) or completed
 * (TaskUtility.REGENERATE_COMPLETE). Its check box stops the warning of that type.
 */
public class RegenerateWarningDialog extends AlertDialog {

    public interface CallBack {
        void onContinue();

        void onCancel();
    }

    public RegenerateWarningDialog(final Context context, final int type, final CallBack callBack) {
        super(context);
        // Any type other than REGENERATE_EDIT gets the completion message.
        View content = LayoutInflater.from(context).inflate(R.layout.regenerate_warning_content,
                null);
        ((TextView) content.findViewById(R.id.message))
                .setText(type == TaskUtility.REGENERATE_EDIT
                        ? R.string.create_regeneration_rule_message
                        : R.string.complete_regeneration_task_message);
        final CheckBox doNotShow = (CheckBox) content.findViewById(R.id.check_box);
        setTitle(R.string.warning_title);
        setView(content);
        setButton(BUTTON_POSITIVE, context.getString(R.string.CONTINUE),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The check box is read only when Continue is pressed, so ticking it and
                        // then cancelling stores nothing.
                        if (doNotShow.isChecked()) {
                            TaskUtility.setShowWarningDialog(context, type, false);
                        }
                        callBack.onContinue();
                    }
                });
        setButton(BUTTON_NEGATIVE, context.getString(R.string.CANCEL),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog sets no cancel listener, so closing it in any way other than
                        // this button does not reach onCancel.
                        callBack.onCancel();
                    }
                });
    }
}
