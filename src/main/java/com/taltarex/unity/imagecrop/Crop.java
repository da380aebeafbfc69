/*
 * A fluent builder. of sets the source and destination, the optional calls add the extras that
 * CropImageActivity reads, and start launches it for a result, so every option must be set before
 * start. All calls write into the one Intent, so a second start sends the same settings.
 */
package com.taltarex.unity.imagecrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

// Builds the Intent that starts CropImageActivity. It ends with RESULT_OK, RESULT_CANCELED, or RESULT_ERROR with
// the Throwable as the Serializable extra "error".
public class Crop
{
	/**
	 * Distinct from RESULT_OK and RESULT_CANCELED, so a caller can tell a failure from a cancel.
	 */
	public static final int RESULT_ERROR = 404;

	static final String EXTRA_ASPECT = "aspect";
	static final String EXTRA_PNG = "asPng";
	static final String EXTRA_MAX_WIDTH = "maxWidth";
	static final String EXTRA_MAX_HEIGHT = "maxHeight";

	private final Intent cropIntent = new Intent();

	private Crop(Uri source, Uri destination)
	{
		// CropImageActivity uses only getPath of both URIs, so both must name files on disk.
		cropIntent.setData(source);
		cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, destination);
	}

	public static Crop of(Uri source, Uri destination)
	{
		return new Crop(source, destination);
	}

	// Without it the frame keeps the image's proportions.
	public Crop asSquare()
	{
		cropIntent.putExtra(EXTRA_ASPECT, 1f);
		return this;
	}

	public Crop asPng(boolean isPng)
	{
		cropIntent.putExtra(EXTRA_PNG, isPng);
		return this;
	}

	/**
	 * Zero or less in either value turns the limit off; otherwise the crop is shrunk to fit
	 * inside, keeping its proportions.
	 */
	public Crop withMaxSize(int width, int height)
	{
		cropIntent.putExtra(EXTRA_MAX_WIDTH, width);
		cropIntent.putExtra(EXTRA_MAX_HEIGHT, height);
		return this;
	}

	public void start(Activity activity, int requestCode)
	{
		// The result comes back to the caller's onActivityResult with this requestCode.
		cropIntent.setClass(activity, CropImageActivity.class);
		activity.startActivityForResult(cropIntent, requestCode);
	}
}
