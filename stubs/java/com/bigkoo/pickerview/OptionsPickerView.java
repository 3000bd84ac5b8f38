// Stand-in for the bigkoo pickerview library: a dialog that picks one item of a list.
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;

public class OptionsPickerView<T> {
	public interface OnOptionsSelectListener {
		void onOptionsSelect(int options1, int option2, int options3);
	}

	private final Context context;
	private final View.OnClickListener addListener;
	private boolean addVisible;
	private String title;
	private ArrayList<T> items = new ArrayList<T>();
	private int selected;
	private OnOptionsSelectListener listener;
	private AlertDialog dialog;

	public OptionsPickerView(Context c) {
		this(c, null);
	}

	// addListener runs from the "添加" button shown by setAddBtnVisibility(true)
	public OptionsPickerView(Context c, View.OnClickListener addListener) {
		context = c;
		this.addListener = addListener;
	}

	public void setAddBtnVisibility(boolean b) {
		addVisible = b;
	}

	public void setTitle(String t) {
		title = t;
	}

	public void setPicker(ArrayList<T> list) {
		items = list == null ? new ArrayList<T>() : list;
	}

	public void setSelectOptions(int i) {
		selected = i;
	}

	/**
	 * The real picker's cyclic setting makes its wheel wrap around; this stub ignores it.
	 */
	public void setCyclic(boolean b) {}

	public void setOnoptionsSelectListener(OnOptionsSelectListener l) {
		listener = l;
	}

	public boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}

	public void dismiss() {
		if (dialog != null) dialog.dismiss();
	}

	/**
	 * Shows a plain single-choice AlertDialog instead of the library's wheel picker, and always
	 * reports 0 as the second and third option.
	 */
	public void show() {
		dismiss();
		String[] names = new String[items.size()];
		for (int i = 0; i < names.length; i++) names[i] = String.valueOf(items.get(i));
		AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle(title)
				.setSingleChoiceItems(names, Math.min(Math.max(selected, 0), names.length - 1), null)
				.setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// the listener is read now: callers may set it after show()
						int p = ((AlertDialog) d).getListView().getCheckedItemPosition();
						if (listener != null && p >= 0 && p < items.size()) listener.onOptionsSelect(p, 0, 0);
					}
				});
		if (addVisible && addListener != null) b.setNeutralButton("添加", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				addListener.onClick(((AlertDialog) d).getButton(which));
			}
		});
		dialog = b.show();
	}
}
