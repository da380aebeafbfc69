/*
 * On start it decodes a screen-sized preview for display and opens a BitmapRegionDecoder on the
 * same file for the final cut; if either fails it ends at once with Crop.RESULT_ERROR. The inner
 * CropView keeps two rectangles in view pixels, image for where the preview is drawn and frame for
 * the crop, and touch events move or resize frame inside image. Confirm maps frame back to source
 * pixels through GetRegion, decodes only that region, shrinks it to the optional maximum and saves
 * it. Every exit sets a result before finishing.
 */
package com.taltarex.unity.imagecrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.taltarex.unity.util.BitmapUtil;

import java.io.FileNotFoundException;
import java.io.IOException;

// Shows the source image fitted to the screen under a frame that the user drags to place and drags at a corner
// to size. Confirm writes the framed region of the full-resolution image to the destination.
public class CropImageActivity extends Activity
{
	private String destination;
	private BitmapRegionDecoder decoder;
	private CropView cropView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		destination = ((Uri)intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		String sourcePath = intent.getData().getPath();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Fitted within the screen, not cropped, so the whole image shows and the preview keeps
		// the source's proportions up to rounding; GetRegion relies on that to scale by width
		// alone.
		Bitmap preview = BitmapUtil.GetThumbnail(sourcePath, metrics.widthPixels, metrics.heightPixels, false, false);
		try
		{
			// A null preview means the file is missing or can't be decoded. Throwing here sends it
			// through the same catch, and so the same RESULT_ERROR, as a decoder failure.
			if (preview == null)
			{
				throw new FileNotFoundException("can't read " + sourcePath);
			}
			decoder = BitmapRegionDecoder.newInstance(sourcePath, false);
		}
		catch (IOException e)
		{
			Fail(e);
			return;
		}

		// Without an aspect extra the frame takes the source's own ratio, e.g. 4000x3000 gives
		// about 1.333.
		float aspect = intent.getFloatExtra(Crop.EXTRA_ASPECT, (float)decoder.getWidth() / decoder.getHeight());
		cropView = new CropView(this, preview, aspect);

		Button cancel = new Button(this);
		cancel.setText("取消");
		cancel.setOnClickListener(v -> finish());
		Button confirm = new Button(this);
		confirm.setText("确定");
		confirm.setOnClickListener(v -> Confirm());

		LinearLayout buttons = new LinearLayout(this);
		buttons.addView(cancel);
		buttons.addView(confirm);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.BLACK);
		// Height 0 with weight 1 gives the crop view all the height the buttons leave.
		layout.addView(cropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		layout.addView(buttons);
		setContentView(layout);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (decoder != null)
		{
			// Null when onCreate failed before creating it; recycle frees the decoder's native
			// memory.
			decoder.recycle();
		}
	}

	private void Confirm()
	{
		try
		{
			// Only the framed region is decoded, at full resolution, so a large source is never
			// loaded whole.
			Bitmap bitmap = decoder.decodeRegion(cropView.GetRegion(decoder.getWidth(), decoder.getHeight()), new BitmapFactory.Options());
			int maxWidth = getIntent().getIntExtra(Crop.EXTRA_MAX_WIDTH, 0);
			int maxHeight = getIntent().getIntExtra(Crop.EXTRA_MAX_HEIGHT, 0);
			// Both limits must be positive and the crop larger on some side. E.g. 3000x3000 with a
			// 1024x1024 limit becomes 1024x1024, while 800x800 is kept as it is.
			if (maxWidth > 0 && maxHeight > 0 && (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight))
			{
				Bitmap scaled = BitmapUtil.GetThumbnail(bitmap, maxWidth, maxHeight, false);
				// The unscaled region is freed at once, since only the scaled copy is saved.
				bitmap.recycle();
				bitmap = scaled;
			}
			boolean saved = BitmapUtil.SaveBitmap(destination, bitmap, getIntent().getBooleanExtra(Crop.EXTRA_PNG, false));
			// Freed before the check, so the bitmap is released whether or not the write worked.
			bitmap.recycle();
			if (!saved)
			{
				// Thrown so that a failed write reaches Fail in the same way as any other error in
				// this block.
				throw new IOException("can't write " + destination);
			}
			setResult(RESULT_OK);
			finish();
		}
		catch (Throwable e)
		{
			// Catching Throwable also covers an OutOfMemoryError from decoding a large region.
			Fail(e);
		}
	}

	private void Fail(Throwable error)
	{
		// The caller reads the cause back with getSerializableExtra("error").
		setResult(Crop.RESULT_ERROR, new Intent().putExtra("error", error));
		finish();
	}

	/**
	 * Works only in view pixels. Each size change recomputes image and re-centres the frame.
	 */
	private static class CropView extends View
	{
		/**
		 * With no grab, touches are not consumed.
		 */
		private static final int NONE = -1;
		// Corners are 0..3: bit 0 set for the right side, bit 1 for the bottom. MOVE drags the whole frame.
		private static final int MOVE = 4;

		private final Bitmap preview;
		private final float aspect;
		/**
		 * Half the side of the square touch zone around each corner, 24 dp, e.g. 72 px at density
		 * 3; it also sets the minimum frame width to two handles.
		 */
		private final float handle;
		private final RectF image = new RectF();
		private final RectF frame = new RectF();
		private final Paint paint = new Paint();
		/**
		 * Set on ACTION_DOWN and kept until the next one, so later moves act on whatever was
		 * touched first.
		 */
		private int grab = NONE;
		/**
		 * The previous event's position; a move uses the difference from it.
		 */
		private float lastX, lastY;

		CropView(Context context, Bitmap preview, float aspect)
		{
			super(context);
			this.preview = preview;
			this.aspect = aspect;
			handle = 24 * context.getResources().getDisplayMetrics().density;
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3);
			paint.setColor(Color.WHITE);
		}

		// The image fitted to the view, and the largest frame that fits in it, centred.
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			// E.g. a 1080x1500 view and a 1000x750 preview give min(1.08, 2.0) = 1.08, a 1080x810
			// image starting 345 px down.
			float scale = Math.min((float)w / preview.getWidth(), (float)h / preview.getHeight());
			float width = preview.getWidth() * scale, height = preview.getHeight() * scale;
			image.set((w - width) / 2, (h - height) / 2, (w + width) / 2, (h + height) / 2);
			// The widest frame of the wanted ratio that fits the image; with aspect 1 the example
			// above gives min(1080, 810) = 810, an 810x810 square.
			float frameWidth = Math.min(image.width(), image.height() * aspect);
			float frameHeight = frameWidth / aspect;
			frame.set(image.centerX() - frameWidth / 2, image.centerY() - frameHeight / 2, image.centerX() + frameWidth / 2, image.centerY() + frameHeight / 2);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			// A null source rect draws the whole preview, stretched into image.
			canvas.drawBitmap(preview, null, image, null);
			canvas.drawRect(frame, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			float x = event.getX(), y = event.getY();
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				// A touch inside the frame grabs it for moving, and a corner hit overrides that.
				// Corners are tested in order, so where zones overlap on a small frame the last
				// match wins.
				grab = frame.contains(x, y) ? MOVE : NONE;
				for (int corner = 0; corner < 4; corner++)
				{
					if (Math.abs(x - CornerX(corner)) < handle && Math.abs(y - CornerY(corner)) < handle)
					{
						grab = corner;
					}
				}
			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE && grab == MOVE)
			{
				// Clamps the step so the frame stays inside the image: dx lies between image.left
				// - frame.left (at most 0) and image.right - frame.right (at least 0). E.g. 10 px
				// from the right edge, a drag of 30 moves only 10.
				float dx = Math.max(image.left - frame.left, Math.min(x - lastX, image.right - frame.right));
				float dy = Math.max(image.top - frame.top, Math.min(y - lastY, image.bottom - frame.bottom));
				frame.offset(dx, dy);
			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE && grab != NONE)
			{
				Resize(x, y);
			}
			// Updated on every event, the down included, so the first move is measured from the
			// touch point.
			lastX = x;
			lastY = y;
			invalidate();
			// Returning false on a down outside the frame and its corners gives up the gesture, so
			// the later moves of that gesture are not delivered here.
			return grab != NONE;
		}

		private float CornerX(int corner)
		{
			// Bit 0 picks the side: corners 0 and 2 give left, 1 and 3 give right.
			return (corner & 1) == 0 ? frame.left : frame.right;
		}

		private float CornerY(int corner)
		{
			// Bit 1 picks top for corners 0 and 1, bottom for 2 and 3.
			return (corner & 2) == 0 ? frame.top : frame.bottom;
		}

		// Moves the grabbed corner to (x, y), the opposite one fixed, keeping the proportions, within the image.
		private void Resize(float x, float y)
		{
			// XOR flips one bit to reach the opposite side. For corner 3 (bottom right), grab ^ 1
			// = 2 gives frame.left and grab ^ 2 = 1 gives frame.top, so the top-left corner stays
			// put.
			float anchorX = CornerX(grab ^ 1), anchorY = CornerY(grab ^ 2);
			boolean right = (grab & 1) != 0, bottom = (grab & 2) != 0;
			// The distance from the anchor to the image edge in the direction the grabbed corner
			// moves.
			float roomX = right ? image.right - anchorX : anchorX - image.left;
			float roomY = bottom ? image.bottom - anchorY : anchorY - image.top;
			// Takes whichever of the finger's horizontal or vertical distance asks for the bigger
			// frame, so the corner tracks the finger on both axes while the ratio holds.
			float width = Math.max(Math.abs(x - anchorX), Math.abs(y - anchorY) * aspect);
			// At least two handles wide and at most what fits both ways; e.g. aspect 1, roomX 500
			// and roomY 300 cap the width at 300.
			width = Math.max(2 * handle, Math.min(width, Math.min(roomX, roomY * aspect)));
			float height = width / aspect;
			// A right corner grows rightward from the anchor and a left one leftward; top and
			// bottom work the same way.
			float left = right ? anchorX : anchorX - width;
			float top = bottom ? anchorY : anchorY - height;
			frame.set(left, top, left + width, top + height);
		}

		// The frame in the full-resolution image's pixels.
		Rect GetRegion(int sourceWidth, int sourceHeight)
		{
			// One scale serves both axes because the preview keeps the source's proportions; e.g.
			// a source 4000 wide shown 1080 wide gives about 3.70.
			float scale = sourceWidth / image.width();
			Rect region = new Rect(Math.round((frame.left - image.left) * scale), Math.round((frame.top - image.top) * scale),
					Math.round((frame.right - image.left) * scale), Math.round((frame.bottom - image.top) * scale));
			// Trims any edge that rounding pushed past the source bounds.
			region.intersect(0, 0, sourceWidth, sourceHeight);
			return region;
		}
	}
}
