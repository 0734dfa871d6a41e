/*
 * Builds a list of the device's image file paths, newest first, and shows it as single- or
 * multiple-choice depending on whether the launching intent's action is ACTION_MULTIPLE_PICK. The
 * same mPaths list backs the adapter and turns clicked or checked positions into paths, so row
 * positions and list indexes always agree. In single mode a row click finishes at once; in
 * multiple mode the Done button collects the checked rows.
 */
package net.quanebex.lnwmobile.imagepick;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.quanebex.lnwmobile.R;

/**
 * Lists the pictures on the device and returns the chosen files' paths as the String[] extra
 * "all_path": one picture for ACTION_PICK, any number for ACTION_MULTIPLE_PICK.
 */
public class ImagePickActivity extends Activity {
	public static final String ACTION_MULTIPLE_PICK = "net.quanebex.lnwmobile.imagepick.ACTION_MULTIPLE_PICK";

	private final List<String> mPaths = new ArrayList<String>();
	private ListView mLvImages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_pick);

		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		// A null cursor leaves mPaths empty, so an empty list is shown rather than failing.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Column 0 is the DATA column, the only one in the projection.
				mPaths.add(cursor.getString(0));
			}
			cursor.close();
		}

		final boolean multiple = ACTION_MULTIPLE_PICK.equals(getIntent().getAction());
		mLvImages = (ListView) findViewById(R.id.lv_images);
		mLvImages.setChoiceMode(multiple ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
		mLvImages.setAdapter(new ArrayAdapter<String>(this,
				multiple ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_single_choice, mPaths));
		mLvImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!multiple) {
					finishWithPaths(new String[] { mPaths.get(position) });
				}
			}
		});

		View btnDone = findViewById(R.id.btn_done);
		btnDone.setVisibility(multiple ? View.VISIBLE : View.GONE);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<String> chosen = new ArrayList<String>();
				// Positions never checked are absent from the array and read as false, so looping
				// over every index yields the checked paths in list order; with nothing checked
				// the result is an empty array, still returned with RESULT_OK.
				SparseBooleanArray checked = mLvImages.getCheckedItemPositions();
				for (int i = 0; i < mPaths.size(); i++) {
					if (checked.get(i)) {
						chosen.add(mPaths.get(i));
					}
				}
				finishWithPaths(chosen.toArray(new String[chosen.size()]));
			}
		});
	}

	private void finishWithPaths(String[] paths) {
		Intent data = new Intent();
		data.putExtra("all_path", paths);
		setResult(RESULT_OK, data);
		finish();
	}
}
