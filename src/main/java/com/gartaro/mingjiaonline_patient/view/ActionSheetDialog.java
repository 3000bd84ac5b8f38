/*
 * Full-width dialog pinned to the bottom of the screen, with one action button and one cancel
 * button; subclasses supply onAction. The constructor stores the button caption. onCreate inflates
 * the layout, sets both buttons to call this dialog's onClick, and then resizes the window.
 */
package com.gartaro.mingjiaonline_patient.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.gartaro.mingjiaonline_patient.R;

/**
 * 类描述: 从底部弹出的操作Dialog
 * 
 */
public abstract class ActionSheetDialog extends Dialog implements View.OnClickListener {

	private TextView mDeleteRecord;
	private TextView mCancel;
	/**
	 * Held until onCreate, because the button does not exist before the layout is inflated.
	 */
	private String mDes;
	private Context mContext;

	public ActionSheetDialog(Context context, String des) {
		super(context, R.style.Theme_Action_SheetDialog);
		this.mContext = context;
		this.setCanceledOnTouchOutside(true);
		this.mDes = des;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_action_sheet);

		initViews();
		initValues();
	}

	/**
	 * 初始化组件
	 */
	private void initViews() {
		mDeleteRecord = (TextView) findViewById(R.id.bt_delete_record);
		mDeleteRecord.setText(mDes);
		mDeleteRecord.setOnClickListener(this);
		mCancel = (TextView) findViewById(R.id.bt_cancel);
		mCancel.setOnClickListener(this);
	}

	/**
	 * 初始化对话框设置
	 */
	private void initValues() {
		// Runs after setContentView. It sets the window width to the display width in pixels (1080
		// on a 1080-pixel-wide screen) and anchors the window to the bottom edge.
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		DisplayMetrics d = mContext.getResources().getDisplayMetrics();
		lp.width = d.widthPixels;
		lp.gravity = Gravity.BOTTOM;
		dialogWindow.setAttributes(lp);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_delete_record:
			// Dismisses before calling onAction, so the dialog is already closed when the subclass
			// code runs.
			dismiss();
			onAction();
			break;
		case R.id.bt_cancel:
			dismiss();
			break;
		default:
			break;
		}
	}
	
	public abstract void onAction();

}
