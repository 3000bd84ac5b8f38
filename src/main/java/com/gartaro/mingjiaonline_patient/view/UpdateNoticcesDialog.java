/*
 * A dialog from dialog_update_notice whose install button gets the listener stored by
 * setOffOnClickListener.
 */
package com.gartaro.mingjiaonline_patient.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.gartaro.mingjiaonline_patient.R;

/**
 * 新版本下载完成，提示安装
 */
public class UpdateNoticcesDialog extends Dialog {

	private View.OnClickListener mListener;

	public UpdateNoticcesDialog(Context context, int theme) {
		super(context, theme);
	}

	// 安装按钮的监听，须在 show() 之前设置
	public void setOffOnClickListener(View.OnClickListener listener) {
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_update_notice);
		// onCreate runs once, on the first show(), so a listener set after that never reaches the
		// button.
		findViewById(R.id.btn_install).setOnClickListener(mListener);
	}
}
