/*
 * Ties the camera's lifetime to resume and pause, and the preview surface's lifetime to the
 * SurfaceHolder callbacks. Either the camera or the surface can be ready first, so onResume and
 * surfaceCreated each attach the display only when the other half already exists. Every preview
 * frame then goes to onPreviewFrame, which runs the shared QR reader on the frame and resets the
 * reader after each attempt. Frames keep arriving until a decode succeeds or the activity pauses.
 */
package com.taltarex.unity.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.taltarex.unity.util.Logger;

// A full-screen camera preview that reads QR codes. The first text found finishes it with RESULT_OK and the
// text under "result"; back finishes it with RESULT_CANCELED.
public class ActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback
{
	private final QRCodeReader reader = new QRCodeReader();
	private SurfaceHolder surfaceHolder = null;
	private Camera camera = null;
	/**
	 * Read once when the camera opens; onPreviewFrame uses it to know the width and height of
	 * every frame buffer.
	 */
	private Camera.Size size = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SurfaceView surfaceView = new SurfaceView(this);
		surfaceView.getHolder().addCallback(this);
		setContentView(surfaceView);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		try
		{
			camera = Camera.open();
			size = camera.getParameters().getPreviewSize();
			// This rotates only what is shown on screen; the bytes given to onPreviewFrame keep
			// the sensor's orientation.
			camera.setDisplayOrientation(90);
			// When the surface does not exist yet, surfaceCreated attaches it later.
			if (surfaceHolder != null)
			{
				camera.setPreviewDisplay(surfaceHolder);
			}
			camera.setPreviewCallback(this);
			camera.startPreview();
		}
		catch (Throwable e)
		{
			// If opening or setup fails, the error is only logged, the activity stays open and no
			// frames arrive.
			Logger.Error("ActivityCapture.onResume " + e.toString());
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (camera != null)
		{
			// The callback is removed before stopping and releasing, so this camera delivers no
			// further frames.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			// Setting the field to null tells surfaceCreated and later onPause calls that there is
			// no camera to use.
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// The holder is kept so a camera opened later in onResume can attach to it.
		surfaceHolder = holder;
		try
		{
			if (camera != null)
			{
				camera.setPreviewDisplay(holder);
			}
		}
		catch (Throwable e)
		{
			Logger.Error("ActivityCapture.surfaceCreated " + e.toString());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Forgetting the holder stops the next onResume from attaching a surface that has been
		// destroyed.
		surfaceHolder = null;
	}

	// Decodes the frame's luminance plane, the first width x height bytes of the NV21 preview.
	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		// The rectangle starts at 0,0 and covers the whole frame, not mirrored; a 640x480 preview
		// reads the first 307200 bytes.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
		try
		{
			String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			// Frames are stopped before finishing so only one result is ever set, even if another
			// frame is already on its way.
			camera.setPreviewCallback(null);
			Bundle bundle = new Bundle();
			bundle.putString("result", text);
			setResult(RESULT_OK, new Intent().putExtras(bundle));
			finish();
		}
		catch (ReaderException e)
		{
			// No code in this frame: wait for the next one.
		}
		finally
		{
			// The reader's state is cleared after every frame, whether the decode worked or not.
			reader.reset();
		}
	}
}
