package com.ralravel.zalo.zalosdk.payment.direct;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.ralravel.zalo.nineoldandroids.view.ViewHelper;
import com.ralravel.zalo.zalosdk.common.DimensionHelper;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.resource.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes the card photo with the device camera inside the card frame, then opens ReviewActivity.
 */
public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback,
		OrientationManager.OrientationChangeListener {
	private static final int RC_CAMERA = 40003;
	private Camera camera;
	private SurfaceHolder holder;
	private int accType;
	private ViewGroup.LayoutParams frameParams;
	private View captureButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.camera);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Intent intent = getIntent();
		accType = intent.getIntExtra("accType", 0);

		View frame = findViewById(R.id.frame_camera);
		frameParams = frame.getLayoutParams();
		frameParams.width = intent.getIntExtra("width", (int) DimensionHelper.getPixelPadding(this) * 200);
		frameParams.height = intent.getIntExtra("height", (int) DimensionHelper.getPixelPadding(this) * 300);
		frame.setLayoutParams(frameParams);

		((SurfaceView) findViewById(R.id.camera_preview)).getHolder().addCallback(this);
		captureButton = findViewById(R.id.button_capture);
		captureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
			}
		});
		OrientationManager orientationManager = OrientationManager.getInstance(this);
		orientationManager.setOrientationChangedListener(this);
		orientationManager.enable();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, RC_CAMERA);
			return;
		}
		openCamera();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != RC_CAMERA)
			return;
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			openCamera();
		else
			finish();
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		OrientationManager.getInstance(this).release(this);
		super.onDestroy();
	}

	private void openCamera() {
		if (camera != null)
			return;
		try {
			camera = Camera.open();
			camera.setDisplayOrientation(90);
			startPreview();
		} catch (RuntimeException e) {
			Toast("Không mở được máy ảnh", Toast.LENGTH_SHORT);
			finish();
		}
	}

	private void startPreview() {
		if (camera == null || holder == null)
			return;
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e(e);
		}
	}

	private void takePhoto() {
		if (camera == null)
			return;
		captureButton.setEnabled(false);
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera c) {
				File file = new File(getFilesDir(), "card_" + System.currentTimeMillis() + ".jpg");
				try {
					FileOutputStream out = new FileOutputStream(file);
					try {
						out.write(data);
					} finally {
						out.close();
					}
				} catch (IOException e) {
					Log.e(e);
					startPreview();
					captureButton.setEnabled(true);
					return;
				}
				Intent intent = new Intent(CameraActivity.this, ReviewActivity.class);
				intent.putExtra("path", file.getAbsolutePath());
				intent.putExtra("width", frameParams.width);
				intent.putExtra("height", frameParams.height);
				intent.putExtra("accType", accType);
				startActivity(intent);
				finish();
			}
		});
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		holder = surfaceHolder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		holder = null;
	}

	@Override
	public void onOrientationChanged(int orientation) {
		ViewHelper.setRotation(captureButton, orientation == 2 ? 270f : orientation == 3 ? 90f : 0f);
	}
}
