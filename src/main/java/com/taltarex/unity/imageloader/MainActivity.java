/*
 * LoadImages fills images once in onCreate. The grid adapter shows them, decoding a square
 * thumbnail for each cell as it is drawn and framing the paths found in selected. Taps go to
 * Toggle, which adds or removes a path, keeps selected no larger than maxSelection and reframes
 * only the tapped cell. Confirm returns selected as it stands, which may be empty.
 */
package com.taltarex.unity.imageloader;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.taltarex.unity.util.BitmapUtil;

import java.util.ArrayList;
import java.util.List;

// Lets the user pick up to "maxSelection" images of the device's MediaStore. Confirm finishes with RESULT_OK and
// the chosen paths, in the order chosen, as the String[] extra "Files"; back finishes with RESULT_CANCELED.
public class MainActivity extends Activity
{
	private static final int COLUMNS = 3;

	private final List<String> images = new ArrayList<>();
	private final List<String> selected = new ArrayList<>();
	private int maxSelection;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Defaults to 1 when the caller passes none; 0 or less lets nothing be chosen.
		maxSelection = getIntent().getIntExtra("maxSelection", 1);
		LoadImages();

		// Three equal square columns across the screen width, e.g. 1080 / 3 = 360 px.
		final int cellSize = getResources().getDisplayMetrics().widthPixels / COLUMNS;
		BaseAdapter adapter = new BaseAdapter()
		{
			@Override
			public int getCount()
			{
				return images.size();
			}

			@Override
			public Object getItem(int position)
			{
				return images.get(position);
			}

			@Override
			public long getItemId(int position)
			{
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Each call builds a new cell and decodes its thumbnail at the cell size, cropped
				// to fill it.
				ImageView imageView = new ImageView(MainActivity.this);
				imageView.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setImageBitmap(BitmapUtil.GetThumbnail(images.get(position), cellSize, cellSize, true, false));
				// Rebuilt cells get their frame back from selected, so a choice survives
				// scrolling.
				Frame(imageView, selected.contains(images.get(position)));
				return imageView;
			}
		};

		GridView gridView = new GridView(this);
		gridView.setNumColumns(COLUMNS);
		gridView.setAdapter(adapter);
		// view is the cell shown for this position, so Toggle can reframe it directly.
		gridView.setOnItemClickListener((parent, view, position, id) -> Toggle(view, images.get(position)));

		Button confirm = new Button(this);
		confirm.setText("确定");
		confirm.setOnClickListener(v ->
		{
			// Paths stay in the order they were chosen, because selected is a list that is only
			// appended to.
			setResult(RESULT_OK, new Intent().putExtra("Files", selected.toArray(new String[0])));
			finish();
		});

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(gridView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		layout.addView(confirm, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(layout);
	}

	// The file paths of the device's images, newest first.
	private void LoadImages()
	{
		String[] projection = {MediaStore.Images.Media.DATA};
		// Try-with-resources closes the cursor; a null cursor leaves images empty.
		try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC"))
		{
			while (cursor != null && cursor.moveToNext())
			{
				images.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
			}
		}
	}

	// Only the tapped cell is redrawn, so no other thumbnail is decoded again.
	private void Toggle(View view, String path)
	{
		// remove returns true when the path was already chosen, so one call both tests and
		// unselects.
		if (!selected.remove(path))
		{
			// At the limit a new choice is refused with a toast and the cell stays as it is.
			if (selected.size() >= maxSelection)
			{
				Toast.makeText(this, "最多只能选择" + maxSelection + "张图片", Toast.LENGTH_SHORT).show();
				return;
			}
			selected.add(path);
		}
		Frame(view, selected.contains(path));
	}

	// A chosen image is framed in blue.
	private static void Frame(View view, boolean chosen)
	{
		// 8 px of padding lets the blue background show as a border around the image; 0 hides it.
		int frame = chosen ? 8 : 0;
		view.setPadding(frame, frame, frame, frame);
		view.setBackgroundColor(chosen ? Color.rgb(0x1E, 0x88, 0xE5) : Color.TRANSPARENT);
	}
}
