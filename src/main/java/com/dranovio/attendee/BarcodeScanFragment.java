/*
 * Runs a camera preview that detects barcodes and hands the first accepted value to a callback.
 * onResume calls startScanning, which starts the camera source on the preview and restarts the
 * ScanTracker and a fresh BeepPlayer. Detector results arrive in onBarcodeScanned through the
 * BarcodeTrackerFactory built in createCameraSource. ScanTracker gets this fragment as its
 * ReceiverRegistrar. When unregisterAll is called, it stops feedback and shows a dialog whose Yes
 * button calls startScanning again. The static timeoutShown flag is shared by every instance and
 * blocks startScanning while that dialog is up; pinch zoom, tap and the flash toggle act on the
 * same camera source.
 */
package com.dranovio.attendee;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dranovio.attendee.feedback.BeepPlayer;
import com.dranovio.attendee.feedback.DialogCloseListener;
import com.dranovio.attendee.feedback.ScanTracker;
import com.dranovio.attendee.feedback.ReceiverRegistrar;
import com.dranovio.attendee.feedback.callback.StringCallback;
import com.dranovio.attendee.ui.BarcodeGraphic;
import com.dranovio.attendee.ui.BarcodeTrackerFactory;
import com.dranovio.attendee.ui.CameraSource;
import com.dranovio.attendee.ui.CameraSourcePreview;
import com.dranovio.attendee.ui.GraphicOverlay;
import com.dranovio.csattendee.e685a.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.util.HashMap;

public final class BarcodeScanFragment extends Fragment implements ReceiverRegistrar, BarcodeTrackerFactory.ScanListener {
	/**
	 * Looked up in onActivityCreated and hidden when the device reports no camera flash.
	 */
	ImageButton flashButton;

	private GestureDetector tapDetector;

	private ScaleGestureDetector scaleDetector;

	private BeepPlayer scanSoundPlayer;

	private ScanTracker scanTracker;

	/**
	 * Set only by newInstance and not kept in the arguments Bundle, so it is null when the
	 * fragment is built any other way, and then accepted scans reach no callback.
	 */
	StringCallback listener;

	TextView statusView;

	CameraSourcePreview cameraPreview;

	CameraSource cameraSource;

	HashMap<String, com.google.android.gms.vision.barcode.Barcode> detectedBarcodes = new HashMap<String, com.google.android.gms.vision.barcode.Barcode>();

	/**
	 * Toggled by the flash button and passed to createCameraSource when the camera is rebuilt.
	 */
	boolean flashOn = false;

	LinearLayout topLayout;

	private Handler handler = new Handler();

	/**
	 * Given to the tracker factory and to the preview; onTap reads its first graphic.
	 */
	private GraphicOverlay<BarcodeGraphic> barcodeOverlay;

	/**
	 * Zoom is applied once, at the end of the pinch.
	 */
	private final class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// Because onScale returns false, the detector keeps measuring from the start of the
			// pinch, so this is the whole gesture's factor: a span growing from 100 to 200 pixels
			// passes 2.0.
			cameraSource.zoom(detector.getScaleFactor());
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Returning true lets the detector go on tracking the gesture.
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			return false;
		}
	}

	/**
	 * Stops the preview and pauses tracking and sound; onResume restarts them through
	 * startScanning.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (cameraPreview != null) {
			Log.e("VisionFragment", "onPause************preview stop");
			cameraPreview.stop();
		}
		releaseResources();
	}

	/**
	 * Views are touched here, so the work is posted to the UI thread; timeoutShown keeps a second
	 * call from stacking another dialog.
	 */
	@Override
	public void unregisterAll() {
		releaseResources();
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (!timeoutShown) {
					timeoutShown = true;
					statusView.setVisibility(View.GONE);
					topLayout.setVisibility(View.GONE);
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
					// Setting Dialog Title
					alertDialog.setTitle(getString(R.string.app_name));

					// Setting Dialog Message
					alertDialog.setMessage(R.string.scan_timeout_message);
					// Yes clears the flag before startScanning, which does nothing while the flag
					// is set.
					alertDialog.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							timeoutShown = false;
							dialog.dismiss();
							startScanning();
						}
					});
					alertDialog.setNegativeButton(R.string.no_button, new DialogCloseListener(getActivity()));
					// Not cancelable, so the user must choose Yes or No.
					alertDialog.setCancelable(false);
					alertDialog.show();
				}
			}
		});
	}

	@Override
	public void register(BroadcastReceiver receiver) {
		getActivity().registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	public void unregister(BroadcastReceiver receiver) {
		getActivity().unregisterReceiver(receiver);
	}

	/**
	 * Resets the shared timeoutShown flag, so a new fragment can scan even if an earlier dialog
	 * was left open.
	 */
	public static BarcodeScanFragment newInstance(StringCallback listener) {
		BarcodeScanFragment fr = new BarcodeScanFragment();
		Bundle b = new Bundle();
		fr.setArguments(b);

		fr.listener = listener;
		Log.e("VisionFragment", "newInstance.");
		timeoutShown = false;
		return fr;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both detectors are built here, before onCreateView installs the touch listener that
		// feeds them.
		tapDetector = new GestureDetector(getActivity(), new TapGestureListener());
		scaleDetector = new ScaleGestureDetector(getActivity(), new ScaleGestureListener());

		scanTracker = new ScanTracker(this);
		scanSoundPlayer = new BeepPlayer(getActivity());

		Log.e("VisionFragment", "onCreate************");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View frame = inflater.inflate(R.layout.capture, container, false);
		cameraPreview = (CameraSourcePreview) frame.findViewById(R.id.preview);
		topLayout = (LinearLayout) frame.findViewById(R.id.topLayout);
		barcodeOverlay = (GraphicOverlay<BarcodeGraphic>) frame.findViewById(R.id.graphicOverlay);
		statusView = (TextView) frame.findViewById(R.id.status_view);

		// Must come after the overlay lookup, because the tracker factory is built with
		// barcodeOverlay.
		createCameraSource(false);
		frame.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Both results are computed before the ||, so each event reaches both detectors.
				boolean scaled = scaleDetector.onTouchEvent(event);
				boolean tapped = tapDetector.onTouchEvent(event);
				return scaled || tapped;
			}
		});
		Log.e("VisionFragment", "onCreateView");
		return frame;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		startScanning();
	}

	@Override
	public void onDestroy() {
		// Tracker is destroyed before super.onDestroy and the preview is released afterwards.
		scanTracker.destroy();
		Log.e("VisionFragment", "onDestroy************preview destroy");
		super.onDestroy();
		if (cameraPreview != null) {
			cameraPreview.release();
		}
	}

	/**
	 * Creates the barcode detector and the camera source around it; {@code flash} turns the torch on.
	 */
	@SuppressLint("InlinedApi")
	private void createCameraSource(boolean flash) {
		Context context = getActivity().getApplicationContext();
		// Format mask 257 covers the two formats accepted in onBarcodeScanned (256 and 1).
		com.google.android.gms.vision.barcode.BarcodeDetector.Builder detectorBuilder = new com.google.android.gms.vision.barcode.BarcodeDetector.Builder(context);
		detectorBuilder.setBarcodeFormats(257);
		com.google.android.gms.vision.barcode.BarcodeDetector detector = detectorBuilder.build();

		BarcodeTrackerFactory trackerFactory = new BarcodeTrackerFactory(this, barcodeOverlay);
		detector.setProcessor(new com.google.android.gms.vision.MultiProcessor.Builder<>(trackerFactory).build());

		// If the detector is not yet usable, the camera is still built, and a low-storage toast is
		// shown when storage is low.
		if (!detector.isOperational()) {
			Log.w("VisionFragment", "Detector dependencies are not yet available.");
			// Check for low storage.
			IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
			// Registering a null receiver returns the current sticky broadcast; a non-null result
			// means the low-storage broadcast is present.
			boolean hasLowStorage = getActivity().registerReceiver(null, lowstorageFilter) != null;
			if (hasLowStorage) {
				Toast.makeText(getActivity(), R.string.low_storage_error, Toast.LENGTH_LONG).show();
				Log.w("VisionFragment", getString(R.string.low_storage_error));
			}
		}

		// Build the camera source around the detector.
		CameraSource.CameraSourceBuilder builder = new CameraSource.CameraSourceBuilder(getActivity().getApplicationContext(), detector);
		// Preview size, facing, frame rate and auto focus are preset before the focus, flash and
		// frame-processor settings below.
		CameraSource.presetPreviewSize(builder.cameraSource);
		CameraSource.presetFacing(builder.cameraSource);
		CameraSource.presetFrameRate(builder.cameraSource);
		CameraSource.presetAutoFocus(builder.cameraSource);

		// Continuous picture focus is only requested on API 14 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			CameraSource.initFocusMode(builder.cameraSource, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}

		// A null flash mode leaves the torch off.
		String flashMode = flash ? Camera.Parameters.FLASH_MODE_TORCH : null;
		CameraSource.initFlashMode(builder.cameraSource, flashMode);
		CameraSource.initFrameProcessor(builder.cameraSource, builder.cameraSource.new FrameProcessor(builder.detector));

		// The field is replaced only after every setting is applied.
		cameraSource = builder.cameraSource;
	}

	/**
	 * Callback for when a barcode is detected.
	 * 
	 * @param barcode
	 *            barcode detected
	 */
	@Override
	public void onBarcodeScanned(final com.google.android.gms.vision.barcode.Barcode barcode) {
		Log.e("VisionFragment", "barcodeResult");
		// Runs for every detection, including formats that are then ignored.
		scanTracker.markScanned();
		// Only formats 256 and 1 beep and reach the listener; others are only counted by
		// markScanned.
		if (barcode.format == 256 || barcode.format == 1) {

			scanSoundPlayer.playFeedback();
			// The preview is stopped and displayValue is passed on from the UI thread.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					Log.e("VisionFragment", "barcodeResult *************preview stop");
					if (cameraPreview != null) {
						cameraPreview.stop();
					}
					if (listener != null) {
						StringCallback callback = listener;
						String value = barcode.displayValue;
						if (barcode.format != 256) {
							int format = barcode.format;
						}
						callback.onResult(value);
					}
				}
			});
		}
	}

	private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Falls back to the default handling when no barcode is returned.
			return onTap(e.getRawX(), e.getRawY()) || super.onSingleTapConfirmed(e);
		}
	}

	/**
	 * Returns the barcode of the first graphic on the overlay to the activity and finishes it.
	 */
	private boolean onTap(float rawX, float rawY) {
		BarcodeGraphic graphic = barcodeOverlay.getFirstGraphic();
		com.google.android.gms.vision.barcode.Barcode barcode;
		if (graphic != null) {
			barcode = graphic.barcode;
			if (barcode != null) {
				Intent data = new Intent();
				data.putExtra("Barcode", barcode);
				getActivity().setResult(Activity.RESULT_CANCELED, data);
				getActivity().finish();
			} else {
				Log.d("VisionFragment", "barcode data is null");
			}
		} else {
			Log.d("VisionFragment", "no barcode detected");
			barcode = null;
		}
		return barcode != null;
	}

	/**
	 * Starts the camera source on the preview once play services are available.
	 */
	final void startCameraSource() {
		// check that the device has play services available.
		int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity().getApplicationContext());
		// Without Play services an error dialog with request code 9001 is shown and the camera is
		// not started.
		if (code != ConnectionResult.SUCCESS) {
			Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), code, 9001, null);
			dlg.show();
		} else {
			Log.e("VisionFragment", "startCameraSource *************");
			if (cameraSource != null) {
				try {
					Log.e("VisionFragment", "startCameraSource *************start");
					// The preview gets the overlay and camera source, then is flagged as requested
					// and asked to start.
					cameraPreview.overlay = barcodeOverlay;
					if (cameraSource == null) {
						cameraPreview.stop();
					}
					cameraPreview.cameraSource = cameraSource;
					if (cameraPreview.cameraSource != null) {
						cameraPreview.startRequested = true;
						cameraPreview.startIfReady();
					}
				} catch (IOException e) {
					Log.e("VisionFragment", "Unable to start camera source.", e);
					// The source is released and nulled, so later calls here do nothing until
					// createCameraSource builds another.
					cameraSource.release();
					cameraSource = null;
				}
			}
		}
	}

	/**
	 * Static, so shared by every instance; true while the timeout dialog is showing.
	 */
	static boolean timeoutShown = false;

	/**
	 * Needs the views from onCreateView, so it is only valid once the view exists. It locks
	 * portrait, restarts the tracker and replaces the beep player.
	 */
	public void startScanning() {
		if (!timeoutShown) {
			statusView.setVisibility(View.VISIBLE);
			topLayout.setVisibility(View.VISIBLE);

			startCameraSource();
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			statusView.setText(R.string.msg_default_status_part3);
			statusView.setVisibility(View.VISIBLE);
			topLayout.setVisibility(View.VISIBLE);
			scanTracker.start();
			// The previous player is closed before each start builds a fresh one.
			scanSoundPlayer.close();
			scanSoundPlayer = new BeepPlayer(getActivity());
		}
	}

	/**
	 * Shared by onPause and unregisterAll; pauses the tracker rather than destroying it.
	 */
	private void releaseResources() {
		scanTracker.pause();
		scanSoundPlayer.close();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Hides the soft keyboard if some view still has focus.
		View view = getActivity().getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		// getView is available here because onActivityCreated runs after onCreateView.
		flashButton = (ImageButton) getView().findViewById(R.id.cameraFlash);

		if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			flashButton.setVisibility(View.GONE);
		} else {
			flashButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips the state and icon, then rebuilds the camera: the old preview is
					// stopped and released, a new source is built with the torch setting and
					// started again.
					flashOn = !flashOn;
					if (flashOn) {
						flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_on_white_36dp));
					} else {
						flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_off_white_36dp));
					}

					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							if (cameraPreview != null) {
								cameraPreview.stop();
								cameraPreview.release();
							}
							createCameraSource(flashOn);
							cameraSource.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH : null);
							startCameraSource();

						}
					});
				}
			});
		}
	}
}
