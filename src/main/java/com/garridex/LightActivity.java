/*
 * Runs a full-screen flashlight with three flash modes, all driven through the
 * android.hardware.Camera torch: steady on/off, a 60-second countdown, and a repeating SOS blink
 * stepped by a background thread. The turnon, countdown and SOS flags record which mode owns the
 * flash, and each click handler clears the other modes before taking it. The blink thread and the
 * synchronized methods lock the activity while they change parameters on the static camera.
 * onResume opens the camera through initCamera and registers the battery receiver, and onPause
 * releases both, so camera is null while paused. On Motorola devices the flash is also switched
 * through DroidLED.
 */
package com.garridex;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.alex.games.utils.AdmobLoader;
import com.customdialogs.Utils;
import com.dradavik.R;

import custom.online.adslib.TaskFragment;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Implements SurfaceHolder.Callback so that, once initCamera registers this activity on the
 * holder, surfaceCreated can attach the camera preview.
 */
public class LightActivity extends FragmentActivity implements SurfaceHolder.Callback {

	/**
	 * play() starts this player at the beginning of every button click; onPause stops it and
	 * onDestroy releases it.
	 */
	MediaPlayer mp = new MediaPlayer();
	int backPressCount = 0;
	final Context mContext = this;
	/**
	 * Stays null when the reflective DroidLED constructor throws, and every use checks for that.
	 */
	private DroidLED led;

	/**
	 * Shared by the UI thread and the SOS thread; null means no usable torch, and every flash
	 * change checks it first.
	 */
	static Camera camera;
	private static SurfaceView surfaceView;
	private static SurfaceHolder surfaceHolder;
	private boolean supportTorch = false;
	private final static String LOG_TAG = "LEDFlashlightSOS";

	/**
	 * Mode flags: turnon is the steady light, countdown the 60 s timer, SOS the blink cycle; the
	 * click handlers leave at most one of them set.
	 */
	Boolean turnon = false;
	Boolean countdown = false;
	/**
	 * volatile so the SOS thread sees a click's change on its next step.
	 */
	volatile Boolean SOS = false;
	Boolean soson = false;
	/**
	 * Set in onDestroy; the SOS thread checks it before and after each sleep and then ends its
	 * loop.
	 */
	volatile Boolean exit = false;
	/**
	 * Length of the SOS cycle in 180 ms steps, so one full repeat takes 30 × 180 = 5400 ms.
	 */
	int durationSOS = 30;
	/**
	 * Step within the cycle, 0 to durationSOS - 1; the SOS thread advances it and the SOS click
	 * resets it.
	 */
	int time;

	private Button btn60s;
	private Button sos;
	private Button btnturnonoff;
	private Button downloadOther;
	CountDownTimer counter, soscouter;

	/**
	 * Activity-private preferences, read by onBackPressed for the rate counter and passed to the
	 * rate popup.
	 */
	public static SharedPreferences preferences;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		preferences = getPreferences(MODE_PRIVATE);
		TaskFragment.StartAddRequest(this);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);
		surfaceView = findViewById(R.id.surfaceview);

		// Lowercased once so each Motorola check is a plain substring test.
		manuName = Build.MANUFACTURER.toLowerCase();
		camera = null;

		admobLoader = new AdmobLoader(findViewById(R.id.ad), this);
		admobLoader.setInterstetialKey(getResources().getString(
				R.string.key_interstetial));
		admobLoader.loadBanner();
		admobLoader.loadOnlyInterestetial();

		// If the reflective lookup fails, the exception is printed and led stays null, so the
		// later led calls do nothing.
		try {
			led = new DroidLED();
			if (led != null) {
				led.enable(false);
			}

		} catch (final Exception e) {
			e.printStackTrace();
		}
		if (led != null) {
			led.enable(true);
		}

		appearance_delay_count = 0;
		opacity = 0;
		red = 255;
		blue = 0x00ff0000;
		green = 0x0000ff00;
		which_color = 1;
		up_down = true;
		bg_layout = findViewById(R.id.bg_layout);

		// Applied to the countdown and battery buttons at the end of onCreate.
		final Typeface tf = Typeface.createFromAsset(getAssets(),
				"fonts/impact.ttf");

		btnturnonoff = findViewById(R.id.btnonoff);
		btnturnonoff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				play();
				if (turnon) {
					turnOff();
				} else {
					turnOn();
				}
			}
		});

		// Steps through the SOS blink pattern, one step every 180 ms
		new Thread(new Runnable() {

			@Override
			public void run() {
				// exit is read again after the sleep, so a destroy during the sleep skips the last
				// step.
				while (exit != true) {

					try {
						Thread.sleep(180);
					} catch (final InterruptedException e) {
						e.printStackTrace();
					}
					if (exit == true) {
						break;
					}
					// Wraps from 29 back to 0, so the pattern repeats for as long as SOS stays
					// set.
					time = (time + 1) % durationSOS;

					// Camera.Parameters are changed from this background thread while the click
					// handlers change them on the UI thread; both read and write the same static
					// camera, so each step holds the activity's lock, as initCamera, releaseCamera,
					// turnOn, turnOff and the SOS stop do, and a pause never releases the camera in
					// the middle of a step.
					synchronized (LightActivity.this) {
						if (SOS) {

							// Off steps. With the on steps below, the torch shows three 180 ms
							// flashes (on at 1, 3, 5; off at 2, 4, 6), three 360 ms flashes (on at
							// 8, 11, 14; off at 10, 13, 16), then three 180 ms flashes (18–19,
							// 20–21, 22–23), and stays dark from 23 until step 1 of the next
							// cycle.
							if (((time == 2) || (time == 4) || (time == 6)
									|| (time == 10) || (time == 13) || (time == 16)
									|| (time == 19) || (time == 21) || (time == 23))) {
								if (camera != null) {
									final Camera.Parameters parameters = camera
											.getParameters();
									parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
									camera.setParameters(parameters);
								}
								// On Motorola devices the hardware-service LED is switched as well
								// as the camera flash.
								if (manuName.contains("motorola")) {
									try {
										if (led != null) {
											led.enable(false);
										}
									} catch (final Exception e) {
										e.printStackTrace();
									}
								}
								soson = false;

							}
							// On steps of the pattern traced above.
							if (((time == 1) || (time == 3) || (time == 5)
									|| (time == 8) || (time == 11) || (time == 14)
									|| (time == 18) || (time == 20) || (time == 22))) {
								if (camera != null) {
									final Camera.Parameters parameters = camera
											.getParameters();
									parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
									camera.setParameters(parameters);
								}
								soson = true;
								if (manuName.contains("motorola")) {
									try {
										if (led != null) {
											led.enable(true);
										}
									} catch (final Exception e) {
										e.printStackTrace();
									}
								}

							}

						}
					}

				}
			}
		}).start();

		btn60s = findViewById(R.id.btn60s);
		btn60s.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				play();
				// A live counter means this click stops the countdown; otherwise it clears steady
				// light and SOS and then starts one.
				if (counter != null) {
					if (camera != null) {
						final Camera.Parameters parameters = camera
								.getParameters();
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						camera.setParameters(parameters);
					}

					btn60s.setBackgroundResource(R.drawable.saumuoi);
					btn60s.setText("60s");

					if (counter != null) {
						counter.cancel();
						counter = null;
					}
					countdown = false;
				} else {
					if (turnon) {
						turnOff();

					}
					if (SOS) {
						SOS = false;
						sos.setBackgroundResource(R.drawable.sos);
						turnOff();
					}
					if (camera != null) {
						final Camera.Parameters parameters = camera
								.getParameters();
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						camera.setParameters(parameters);
					}
					btn60s.setBackgroundResource(R.drawable.saumuoion);
					countdown = true;
					// Runs 60 s and ticks every 100 ms; the label rounds up, so 59950 ms left
					// shows "60s" and 950 ms left shows "1s".
					counter = new CountDownTimer(60000, 100) {

						@Override
						public void onTick(final long millisUntilFinished) {

							// Once another handler has cleared countdown, the timer stops on its
							// next tick.
							if (countdown == false) {
								cancel();
								return;
							}
							btn60s.setBackgroundResource(R.drawable.saumuoion);
							btn60s.setText((1 + millisUntilFinished / 1000) + "s");
						}

						@Override
						public void onFinish() {

							if (camera != null) {
								final Camera.Parameters parameters = camera
										.getParameters();
								parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
								camera.setParameters(parameters);
							}
							btn60s.setBackgroundResource(R.drawable.saumuoi);
							btn60s.setText("60s");
							// Clearing counter makes the next click take the start branch again.
							counter = null;
							countdown = false;

						}
					};
					counter.start();
				}
			}
		});
		sos = findViewById(R.id.btnsos);
		sos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				play();
				// Starting or stopping SOS always ends a running countdown and the steady light
				// first.
				if (countdown) {
					if (camera != null) {
						final Camera.Parameters parameters = camera
								.getParameters();
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						camera.setParameters(parameters);
					}

					btn60s.setBackgroundResource(R.drawable.saumuoi);
					btn60s.setText("60s");

					if (counter != null) {
						counter.cancel();
						counter = null;
					}
					countdown = false;
				}
				if (turnon) {
					turnOff();
				}
				// Starting at 28 makes the next steps 29, 0, 1, so the first flash comes about
				// three steps (roughly 540 ms) after the click.
				time = durationSOS - 2;
				SOS = !SOS;
				if (SOS) {
					sos.setBackgroundResource(R.drawable.soson);
				} else {

					// Taken after SOS is cleared, so a step already in progress finishes first,
					// this then turns the torch off, and later steps see SOS false and leave the
					// flash alone.
					synchronized (LightActivity.this) {
						if (camera != null) {
							final Camera.Parameters parameters = camera
									.getParameters();
							parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
							camera.setParameters(parameters);
						}
					}

					btn60s.setBackgroundResource(R.drawable.saumuoi);
					btn60s.setText("60s");
					counter = null;
					countdown = false;
					sos.setBackgroundResource(R.drawable.sos);
				}
			}
		});

		btn60s.setTypeface(tf);
		final Button batery = findViewById(R.id.battery);
		batery.setTypeface(tf);

	}

	/**
	 * Opens the camera on every resume and leaves the flash off; if opening fails, or the camera
	 * has no torch mode, camera ends up null and every flash call elsewhere is skipped.
	 */
	public synchronized void initCamera() {
		Log.d("TaserStunGun", "InitCamera called.");
		camera = null;
		try {
			camera = Camera.open();
		} catch (final Exception e) {
			Log.e(LOG_TAG, "Impossible d'ouvrir la camera");
		}
		// supportTorch is true only when the camera lists FLASH_MODE_TORCH among its supported
		// flash modes; a null list counts as no torch.
		if (camera != null) {
			final List<String> flashModes = camera.getParameters().getSupportedFlashModes();
			supportTorch = flashModes != null
					&& flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
		} else {
			supportTorch = false;

		} // Set surface holder callback,
			// which calls surfaceCreated(..) after its creation.
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceHolder.addCallback(this);
		// With torch support the camera is kept open with the flash off; otherwise it is released,
		// so camera stays null until the next resume.
		if (supportTorch == true) {

			// Switch off the torch
			final Camera.Parameters params = camera.getParameters();
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(params);
			camera.stopPreview();
		} else if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	static int prior1, flash1, moving1, txt_speed1, progress1;
	static String priority;
	static int appearance_delay_count;
	static final int appearance_delay = 2;
	static int opacity;
	static int red;
	static int green;
	static int blue;
	static int which_color;
	static boolean image_loaded;
	static Bitmap image;
	static boolean up_down;
	static int row;
	static int type1;
	static float calctxt_speed;
	static String message;
	static String message1;
	static String text;
	static String text1;
	static String link, apppackage, priority1, apppackage1;
	static int show_dialog;
	static int rated;
	static boolean done = false;
	AdmobLoader admobLoader;

	RelativeLayout bg_layout;
	String manuName;
	boolean loaded1, loaded;

	@Override
	public void onBackPressed() {
		backPressCount++;
		// Once show_rate_counter reaches 1 the rate popup is skipped; before that, the exit dialog
		// only opens from the popup's click listener.
		if (preferences.getInt("show_rate_counter", 0) >= 1) {
			admobLoader.showExitDialogWInterestetial(this);
			return;
		}

		Utils.ShowRatePopUp(preferences, this, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				admobLoader.showExitDialogWInterestetial(LightActivity.this);

			}
		});

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Only runs after initCamera has added this activity as the holder's callback; without a
		// camera there is nothing to preview.
		if (null != camera) {
			try {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}

	private synchronized void releaseCamera() {
		Log.d("TaserStunGun", "releaseCamera called.");
		if (camera != null) {
			try {
				// reconnect is attempted before release, and its IOException is only printed, so
				// release still happens.
				camera.reconnect();
			} catch (final IOException e) {
				e.printStackTrace();
			}
			camera.release();
			// Nulling the static field makes every later flash call skip until initCamera runs
			// again on resume.
			camera = null;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Set first so the SOS thread stops on its next check even if a later step here
			// throws.
			exit = true;
			if (countdown) {
				if (counter != null) {
					counter.cancel();
				}
				counter = null;
				countdown = false;
			}
			if (SOS) {

				if (soscouter != null) {
					soscouter.cancel();
				}
				soscouter = null;
				SOS = false;
			}
			// Resets only the background, the on/off button and turnon; the camera is released
			// separately below.
			turnOffScreen();
			if (camera != null) {
				camera.release();
				camera = null;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}

		if (mp != null && mp.isPlaying()) {
			mp.stop();
		}
		if (mp != null) {
			mp.release();
		}

	}

	@Override
	protected void onStop() {

		super.onStop();

	}

	@Override
	public void onResume() {
		super.onResume();

		// Paired with unregisterReceiver in onPause; unregistering a receiver that is not
		// registered throws IllegalArgumentException, so the two must stay balanced.
		registerReceiver(mBatInfoReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));

		initCamera();
		Log.d("LED Flashlight w/ SOS", "Taser thread started.");

		// A separate preferences file from the activity-private one, holding a per-resume play
		// counter that is incremented and committed synchronously on every resume.
		final SharedPreferences preferences = getSharedPreferences(
				"ledflashlightdetails", MODE_PRIVATE);
		int times_played = preferences.getInt("times_played", 0);
		rated = preferences.getInt("rated", 0);
		times_played++;

		final SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("times_played", times_played);
		editor.commit();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mp != null && mp.isPlaying()) {
			mp.stop();
		}

		releaseCamera();
		unregisterReceiver(mBatInfoReceiver);

	}

	/**
	 * Updates the battery button's text and icon on each ACTION_BATTERY_CHANGED broadcast; a
	 * missing level extra reads as 0.
	 */
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			int icon;

			final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			final Button batery = findViewById(R.id.battery);
			batery.setText(String.valueOf(level) + "%");

			final int[] iconsbat = new int[] { R.drawable.battery,
					R.drawable.lowbattery, R.drawable.medbattery };

			// Levels up to 20 pick index 1 (low), up to 40 pick index 2 (medium), and higher
			// levels pick index 0; for example, 35 picks medbattery.
			if (level <= 20) {
				icon = 1;
			} else if (level <= 40) {
				icon = 2;
			} else {
				icon = 0;
			}

			batery.setBackgroundResource(iconsbat[icon]);
		}
	};

	// Controls the flash LED through the hidden hardware service via reflection
	class DroidLED {
		private Object svc = null;

		private Method getFlashlightEnabled = null;

		private Method setFlashlightEnabled = null;

		/**
		 * Looks up the "hardware" service binder through ServiceManager, turns it into the
		 * IHardwareService interface, and caches its flashlight getter and setter; any failure
		 * becomes one generic exception.
		 */
		public DroidLED() throws Exception {

			try {
				final Class<?> sm = Class.forName("android.os.ServiceManager");
				final Method getService = sm.getMethod("getService",
						String.class);
				final Object hwBinder = getService.invoke(null, "hardware");
				final Class<?> hwsstub = Class
						.forName("android.os.IHardwareService$Stub");
				final Method asInterface = hwsstub.getMethod("asInterface",
						IBinder.class);

				svc = asInterface.invoke(null, hwBinder);
				final Class proxy = svc.getClass();

				getFlashlightEnabled = proxy.getMethod("getFlashlightEnabled");
				setFlashlightEnabled = proxy.getMethod("setFlashlightEnabled",
						Boolean.TYPE);
			} catch (final Exception e) {
				throw new Exception("LED could not be initialized");
			}

		}

		/**
		 * Returns false when the call fails or the service reports anything other than true.
		 */
		public boolean isEnabled() {
			boolean res = false;
			try {
				final Object ret = getFlashlightEnabled.invoke(svc);
				res = ret.equals(true);
			} catch (final Exception e) {
			}

			return res;
		}

		/**
		 * Failures are swallowed, so callers cannot tell whether the LED changed.
		 */
		public void enable(final boolean tf) {
			try {
				setFlashlightEnabled.invoke(svc, tf);
			} catch (final Exception e) {
			}
		}
	}

	public void loadAd() throws Exception {
	}

	/**
	 * Called first in every click handler.
	 */
	private void play() {
		if (mp != null) {
			mp.start();
		}
	}

	/**
	 * Ends any countdown, then lights the torch and, on Motorola devices, the LED; SOS is cleared
	 * before the flash is set, so a blink step that runs afterwards sees SOS false and does not
	 * turn the flash off.
	 */
	private synchronized void turnOn() {
		if (countdown) {
			if (camera != null) {

				final Camera.Parameters parameters = camera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(parameters);
			}

			btn60s.setBackgroundResource(R.drawable.saumuoi);
			btn60s.setText("60s");

			if (counter != null) {
				counter.cancel();
			}
			counter = null;
			countdown = false;
		}

		if (manuName.contains("motorola")) {

			try {

				if (led != null) {
					led.enable(true);
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}

		}
		if (SOS) {
			SOS = false;
			sos.setBackgroundResource(R.drawable.sos);
		}
		if (camera != null) {

			final Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			camera.setParameters(parameters);
		}

		btnturnonoff.setBackgroundResource(R.drawable.onoffon);

		turnon = true;
		// Leaves steady light as the only active mode.
		countdown = SOS = false;
	}

	/**
	 * Turns the camera flash off, and on Motorola devices the LED too; the countdown and SOS flags
	 * are left for the callers to handle.
	 */
	private synchronized void turnOff() {
		if (camera != null) {
			final Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(parameters);
		}
		turnon = false;
		if (manuName.contains("motorola")) {

			try {

				if (led != null) {
					led.enable(false);
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}

		}

		try {
			btnturnonoff.setBackgroundResource(R.drawable.onoff);
		} catch (final Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Changes only the background, the button and turnon; it never touches the camera.
	 */
	private void turnOffScreen() {
		bg_layout.setBackgroundResource(R.drawable.bg);

		turnon = false;
		try {
			btnturnonoff.setBackgroundResource(R.drawable.onoff);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false instead of throwing when no activity can handle the intent.
	 */
	private boolean MyStartActivity(final Intent aIntent) {
		try {
			startActivity(aIntent);
			return true;
		} catch (final ActivityNotFoundException e) {
			return false;
		}
	}

}
