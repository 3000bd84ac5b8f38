// Stand-in for the MultiImageSelector library: ticks images found in DCIM and Pictures and returns their paths.
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class MultiImageSelectorActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * EXTRA_SHOW_CAMERA and EXTRA_SELECT_MODE are never read here, so there is no camera entry and
	 * no single-pick mode, unlike the library, which honours both.
	 */
	public static final String EXTRA_SHOW_CAMERA = "show_camera", EXTRA_SELECT_COUNT = "max_select_count",
			EXTRA_SELECT_MODE = "select_count_mode", EXTRA_DEFAULT_SELECTED_LIST = "default_list",
			EXTRA_RESULT = "select_result";
	public static final int MODE_MULTI = 1;

	private final ArrayList<String> paths = new ArrayList<String>(), picked = new ArrayList<String>();
	private ListView list;
	private Button ok;
	private int max;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		max = getIntent().getIntExtra(EXTRA_SELECT_COUNT, 9);
		ArrayList<String> def = getIntent().getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST);
		if (def != null) picked.addAll(def);
		list = new ListView(this);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setOnItemClickListener(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, paths) {
			@Override
			public View getView(int p, View v, ViewGroup parent) {
				// the row shows a small thumbnail beside the path
				TextView t = (TextView) super.getView(p, v, parent);
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(paths.get(p), o);
				o.inSampleSize = Math.max(1, Math.max(o.outWidth, o.outHeight) / 120);
				o.inJustDecodeBounds = false;
				Bitmap bm = BitmapFactory.decodeFile(paths.get(p), o);
				t.setCompoundDrawablesWithIntrinsicBounds(bm == null ? null : new BitmapDrawable(getResources(), bm), null, null, null);
				t.setCompoundDrawablePadding(16);
				return t;
			}
		});
		ok = new Button(this);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT, picked));
				finish();
			}
		});
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
		root.addView(ok);
		setContentView(root);
		load();
		if (Build.VERSION.SDK_INT >= 23)
			requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_MEDIA_IMAGES"}, 1);
	}

	@Override
	public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
		load();
	}

	private void load() {
		paths.clear();
		paths.addAll(picked);
		// Walks only DCIM and Pictures for .jpg, .jpeg and .png files, where the library queries
		// the system media store, so images kept elsewhere never appear.
		find(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
		find(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
		((ArrayAdapter<?>) list.getAdapter()).notifyDataSetChanged();
		for (int i = 0; i < paths.size(); i++) list.setItemChecked(i, picked.contains(paths.get(i)));
		ok.setText("确定(" + picked.size() + "/" + max + ")");
	}

	private void find(File dir) {
		File[] fs = dir.listFiles();
		if (fs == null) return;
		Arrays.sort(fs);
		for (File f : fs) {
			if (f.isDirectory()) find(f);
			else if (f.getName().toLowerCase().matches(".*\\.(jpe?g|png)") && !paths.contains(f.getAbsolutePath()))
				paths.add(f.getAbsolutePath());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int p, long id) {
		String s = paths.get(p);
		if (!picked.remove(s)) {
			if (picked.size() < max) picked.add(s);
			else Toast.makeText(this, "最多选择" + max + "张图片", Toast.LENGTH_SHORT).show();
		}
		list.setItemChecked(p, picked.contains(s));
		ok.setText("确定(" + picked.size() + "/" + max + ")");
	}
}
