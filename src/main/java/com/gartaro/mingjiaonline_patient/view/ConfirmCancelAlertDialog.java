/*
 * Confirm/cancel dialog that subclasses complete with clickCallBack. onCreate inflates the layout,
 * looks up the cancel, confirm and title views, sets this dialog as the listener for both buttons,
 * and sets a default title. Confirm runs clickCallBack and then dismisses; cancel only dismisses.
 */
package com.gartaro.mingjiaonline_patient.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gartaro.mingjiaonline_patient.R;

/**
 * 带有确定取消的dialog
 */
public abstract class ConfirmCancelAlertDialog extends AlertDialog implements
        View.OnClickListener {

	private TextView cancel, sure, info;

	protected ConfirmCancelAlertDialog(Context context) {
        super(context);
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_canel_and_sure_layout);

        cancel = (TextView) findViewById(R.id.cancle_tv);
        sure = (TextView) findViewById(R.id.tv_sure);
        info = (TextView) findViewById(R.id.title);
        cancel.setOnClickListener(this);
        sure.setOnClickListener(this);

        // Default title; a setInfoText call made after creation replaces it.
        info.setText(R.string.sure_del_record);

        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View v) {
        if (v == cancel) {
            dismiss();
        }
        if (v == sure) {
            clickCallBack();
            dismiss();
        }
    }

    /**
     * The setters use views that are looked up in onCreate, so they work only once the dialog has
     * been created, for example after show().
     */
    public void setCancelText(String text) {
        cancel.setText(text);
    }

    public void setCancelText(int id) {
        cancel.setText(id);
    }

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
    
    public abstract void clickCallBack();

}
