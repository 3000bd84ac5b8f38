/*
 * Builds a dialog from dialog_custom that the back key cannot cancel, with a message text and one
 * confirm button. A subclass supplies onSure, and the button calls it.
 */
package com.gartaro.mingjiaonline_patient.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.gartaro.mingjiaonline_patient.R;

/**
 * 只有一个确定按钮的提示框，默认提示重新登录
 */
public abstract class CustomDialog extends Dialog {

	private TextView mContent;

	public CustomDialog(Context context) {
		super(context, R.style.dialog);
		setContentView(R.layout.dialog_custom);
		setCancelable(false);
		mContent = (TextView) findViewById(R.id.tv_content);
		findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button never dismisses the dialog itself, so onSure must dismiss it if the
				// dialog should close.
				onSure();
			}
		});
	}

	public void setmContent(String content) {
		mContent.setText(content);
	}

	protected abstract void onSure();
}
