package com.ralravel.zalo.zalosdk.payment.direct;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

/**
 * Tells the camera pages how the device is held: 1 portrait, 2 landscape, 3 reverse landscape.
 */
public class OrientationManager extends OrientationEventListener {

	public interface OrientationChangeListener {
		void onOrientationChanged(int orientation);
	}

	private static OrientationManager instance;
	private OrientationChangeListener listener;
	private int screenOrientation;

	private OrientationManager(Context context) {
		super(context, SensorManager.SENSOR_DELAY_NORMAL);
	}

	public static synchronized OrientationManager getInstance(Context context) {
		if (instance == null)
			instance = new OrientationManager(context.getApplicationContext());
		return instance;
	}

	public void setOrientationChangedListener(OrientationChangeListener listener) {
		this.listener = listener;
	}

	/** Stops listening for the page that is going away, unless another page has taken over. */
	public void release(OrientationChangeListener listener) {
		if (this.listener == listener) {
			this.listener = null;
			disable();
		}
	}

	@Override
	public void onOrientationChanged(int degrees) {
		int orientation;
		if (degrees == ORIENTATION_UNKNOWN)
			return;
		if (degrees >= 330 || degrees <= 30)
			orientation = 1;
		else if (degrees >= 240 && degrees <= 300)
			orientation = 2;
		else if (degrees >= 60 && degrees <= 120)
			orientation = 3;
		else
			return;
		if (orientation != screenOrientation) {
			screenOrientation = orientation;
			if (listener != null)
				listener.onOrientationChanged(orientation);
		}
	}
}
