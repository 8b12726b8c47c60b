/*
 * Connects a SurfaceView's holder to a Camera so that the preview starts once both exist,
 * whichever comes first. setCamera and surfaceCreated both call setPreviewDisplay once the other
 * half is ready, and mSurfaceCreated records which half that is. surfaceChanged starts the preview
 * and surfaceDestroyed stops it. doFocusOne asks for a single autofocus.
 */
package net.drasalin.massivedocumentscanner;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Lies over the SurfaceView to take the taps, and shows the camera's preview on its surface
 */
class Preview extends ViewGroup implements SurfaceHolder.Callback {
	private static final String TAG = "Preview";

	SurfaceHolder mHolder;
	Camera mCamera;
	/**
	 * True from surfaceCreated until surfaceDestroyed. setCamera checks it, so a camera set before
	 * the surface exists waits for surfaceCreated to get its display.
	 */
	boolean mSurfaceCreated = false;

	Preview(Context context, SurfaceView sv) {
		super(context);
		mHolder = sv.getHolder();
		mHolder.addCallback(this);
	}

	public void setCamera(Camera camera) {
		mCamera = camera;
		if (mCamera != null && mSurfaceCreated) {
			setPreviewDisplay();
		}
	}

	private void setPreviewDisplay() {
		try {
			mCamera.setPreviewDisplay(mHolder);
		} catch (IOException e) {
			// A failure is only logged, so the preview stays blank and the user sees no error.
			Log.e(TAG, "IOException caused by setPreviewDisplay()", e);
		}
	}

	// Focus once, on a tap
	public void doFocusOne() {
		if (mCamera != null) {
			// The null callback means the result of the focus is not reported back.
			mCamera.autoFocus(null);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceCreated = true;
		if (mCamera != null) {
			setPreviewDisplay();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (mCamera != null) {
			mCamera.startPreview();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceCreated = false;
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}
}
