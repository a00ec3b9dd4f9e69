/*
 * Makes a RelativeLayout act as Checkable by passing the checked state to and from a child
 * CheckBox with id checkbox, which is looked up once inflation ends. Until then, or if no such
 * child exists, the layout reads as unchecked and setChecked and toggle do nothing.
 */
package com.fenrozo.epx.list.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.fenrozo.epx.list.R;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

    private CheckBox checkBox;

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return checkBox != null ? checkBox.isChecked() : false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Runs after all children are inflated, so the CheckBox can be found here but not in the
        // constructor.
        checkBox = (CheckBox) findViewById(R.id.checkbox);
    }

    @Override
    public void setChecked(boolean isChecked) {
        if (checkBox != null) {
            checkBox.setChecked(isChecked);
        }
    }

    @Override
    public void toggle() {
        if (checkBox != null) {
            checkBox.toggle();
        }
    }
}
