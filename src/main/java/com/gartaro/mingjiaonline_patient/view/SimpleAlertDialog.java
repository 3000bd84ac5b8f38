/*
 * Single-button dialog with a title, content text and a confirm button; subclasses supply
 * clickCallBack. onCreate inflates the layout, looks up the three views, and sets this dialog as
 * the confirm listener. A confirm click runs clickCallBack and then dismisses.
 */
package com.gartaro.mingjiaonline_patient.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gartaro.mingjiaonline_patient.R;

/**
 * 只有一个确定的dialog
 */
public abstract class SimpleAlertDialog extends AlertDialog implements
        View.OnClickListener {

	private TextView content, sure, info;

	protected SimpleAlertDialog(Context context, int theme) {
        super(context, theme);
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_normal_layout);

        sure = (TextView) findViewById(R.id.tv_sure);
        info = (TextView) findViewById(R.id.title);
        content = (TextView) findViewById(R.id.content);
        sure.setOnClickListener(this);

        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View v) {
        if (v == sure) {
            clickCallBack();
            dismiss();
        }
    }

    /**
     * Like every setter here, this works only after onCreate has looked up the views.
     */
    public void setSureText(String text) {
        sure.setText(text);
    }

    public void setSureText(int id) {
        sure.setText(id);
    }

    public void setInfoText(String text) {
        info.setText(text);
    }

    public void setInfoText(int id) {
        info.setText(id);
    }

    public void setContentText(String text) {
        content.setText(text);
    }

    /**
     * Replaces this dialog as the confirm listener, so clickCallBack and the automatic dismiss no
     * longer run on that click.
     */
    public void setConfirmClickListener(View.OnClickListener confrimClickListener) {
        sure.setOnClickListener(confrimClickListener);
    }
    
    public abstract void clickCallBack();

}
