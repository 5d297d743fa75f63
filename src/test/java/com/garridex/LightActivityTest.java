/*
 * Checks LightActivity under Robolectric. Each test gives the shadow camera the flash modes off
 * and torch, launches the activity through Launch.start, clicks its buttons, and then checks the
 * camera's flash mode, the button texts and backgrounds, the dialogs and the started intents. The
 * static LightActivity.camera is state the tests share with the activity, and flash() reads it.
 * The timer runs on the main looper, so its tests advance the looper's clock. SOS blinks on a
 * thread of its own, so those tests poll in real time.
 */
package com.garridex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.dradavik.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LightActivityTest {

	private ActivityController<LightActivity> controller;
	private LightActivity activity;

	@Before
	@SuppressWarnings("unchecked")
	public void launch() throws Exception {
		// Every click plays a MediaPlayer with no data source: behave as a device does.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow
				.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		// Set before launch, so the camera the activity opens on resume already lists torch.
		flashModes("off", "torch");
		// The cast holds only while the manifest's launcher activity is LightActivity.
		controller = (ActivityController<LightActivity>) Launch.start();
		activity = controller.get();
	}

	@After
	public void destroy() {
		// Some tests have already destroyed the activity themselves, so destroying it only when
		// still alive avoids a second teardown.
		if (!activity.isDestroyed()) {
			controller.destroy();
		}
	}

	/** Sets the flash modes that the device's camera lists; Robolectric's camera lists none. */
	private static Camera.Parameters flashModes(final String... modes) {
		// The camera is opened only to reach its shadow parameters and is released at once. The
		// parameters are returned so a test can read the flash mode that is set later.
		final Camera camera = Camera.open();
		final Camera.Parameters parameters = camera.getParameters();
		shadowOf(parameters).setSupportedFlashModes(modes);
		camera.release();
		return parameters;
	}

	private static String flash() {
		// This throws if the activity has let the camera go, so tests that expect no camera check
		// for null first.
		return LightActivity.camera.getParameters().getFlashMode();
	}

	private Button button(final int id) {
		return activity.findViewById(id);
	}

	private void click(final int id) {
		button(id).performClick();
	}

	private static int background(final View view) {
		// Gives the drawable resource the background was made from, so it compares directly with
		// R.drawable ids.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private static void idle(final long millis) {
		// Moves the main looper's clock forward and runs every task due by then. With 0 it runs
		// only what is already queued, such as broadcast deliveries.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void launchShowsMainScreenWithCameraOpenAndTorchOff() {
		assertNotNull(LightActivity.camera);
		assertEquals("off", flash());
		assertEquals(R.drawable.onoff, background(button(R.id.btnonoff)));
		assertEquals("60s", button(R.id.btn60s).getText().toString());
		assertEquals(R.drawable.sos, background(button(R.id.btnsos)));
	}

	@Test
	public void onOffTogglesTorch() {
		click(R.id.btnonoff);
		assertEquals("torch", flash());
		assertEquals(R.drawable.onoffon, background(button(R.id.btnonoff)));
		click(R.id.btnonoff);
		assertEquals("off", flash());
		assertEquals(R.drawable.onoff, background(button(R.id.btnonoff)));
	}

	@Test
	public void cameraWithoutTorchIsLetGoSoOnOffAsksForNoTorch() {
		controller.pause();
		final Camera.Parameters parameters = flashModes();
		controller.resume();
		assertNull(LightActivity.camera);
		click(R.id.btnonoff);
		assertNotEquals("torch", parameters.getFlashMode());
	}

	@Test
	public void timerCountsDownAndTurnsTorchOffAtTheEnd() {
		click(R.id.btn60s);
		assertEquals("torch", flash());
		assertEquals(R.drawable.saumuoion, background(button(R.id.btn60s)));
		// The checks fall just after one-second ticks: 5000 ms reads 56s, 59100 ms reads 1s with
		// the torch still on, and 60100 ms is back at 60s with the torch off.
		idle(5000);
		assertEquals("56s", button(R.id.btn60s).getText().toString());
		idle(54100);
		assertEquals("1s", button(R.id.btn60s).getText().toString());
		assertEquals("torch", flash());
		idle(1000);
		assertEquals("60s", button(R.id.btn60s).getText().toString());
		assertEquals(R.drawable.saumuoi, background(button(R.id.btn60s)));
		assertEquals("off", flash());
	}

	@Test
	public void timerEndsSteadyLightAndSosAndASecondPressCancelsIt() {
		click(R.id.btnonoff);
		click(R.id.btn60s);
		assertEquals(R.drawable.onoff, background(button(R.id.btnonoff)));
		assertEquals("torch", flash());
		// Three idle seconds after the cancel show that no countdown keeps ticking.
		click(R.id.btn60s);
		assertEquals("off", flash());
		idle(3000);
		assertEquals("60s", button(R.id.btn60s).getText().toString());
		assertEquals(R.drawable.saumuoi, background(button(R.id.btn60s)));

		click(R.id.btnsos);
		click(R.id.btn60s);
		assertEquals(R.drawable.sos, background(button(R.id.btnsos)));
		// Two seconds on, the torch is still on, so stopping SOS did not switch off the timer's
		// light.
		idle(2000);
		assertEquals("torch", flash());
	}

	@Test
	public void sosBlinksThreeShortThreeLongThreeShortThenPausesUntilPressedAgain()
			throws Exception {
		click(R.id.btnsos);
		assertEquals(R.drawable.soson, background(button(R.id.btnsos)));
		// Times each flash and the dark gap after the ninth, in steps of the thread's 180 ms.
		final List<Long> changes = new ArrayList<>();
		String last = flash();
		// The 9-second cap ends the loop if the blinking stalls. A short list then fails the
		// pattern check.
		final long end = System.currentTimeMillis() + 9000;
		while (changes.size() < 19 && System.currentTimeMillis() < end) {
			final String mode = flash();
			// Changes are ignored until the first switch to torch, so even indexes are flash
			// starts and odd ones are flash ends.
			if (!mode.equals(last) && (mode.equals("torch") || !changes.isEmpty())) {
				changes.add(System.currentTimeMillis());
			}
			last = mode;
			Thread.sleep(5);
		}
		final StringBuilder pattern = new StringBuilder();
		for (int i = 1; i < changes.size(); i += 2) {
			// Under 270 ms lies between one and two 180 ms steps, so it reads as a short flash.
			// For example, a 180 ms flash gives '.' and a 540 ms flash gives '-'.
			pattern.append(changes.get(i) - changes.get(i - 1) < 270 ? '.' : '-');
		}
		assertEquals("...---...", pattern.toString());
		// Index 17 is the ninth flash going dark and index 18 the next flash starting, so this is
		// the pause between rounds.
		assertTrue(changes.get(18) - changes.get(17) > 1000);

		click(R.id.btnsos);
		// 400 ms is longer than two 180 ms steps, so the thread has time to see the stop and turn
		// the torch off.
		Thread.sleep(400);
		assertEquals("off", flash());
		assertEquals(R.drawable.sos, background(button(R.id.btnsos)));
	}

	/** A camera that, on the SOS thread, takes 300 ms to hand out its parameters once. */
	@Implements(Camera.class)
	public static class SlowCamera extends ShadowCamera {
		/**
		 * The latch is counted down once, when the slow path is first entered, so the test knows
		 * the SOS thread is inside a step.
		 */
		static final CountDownLatch reached = new CountDownLatch(1);

		@Override
		@Implementation
		protected Camera.Parameters getParameters() {
			// The SOS thread has no looper and the main thread has one, so the activity's own
			// calls stay fast. Only the first such call sleeps.
			if (Looper.myLooper() == null && reached.getCount() > 0) {
				reached.countDown();
				try {
					Thread.sleep(300);
				} catch (final InterruptedException e) {
					throw new AssertionError(e);
				}
			}
			return super.getParameters();
		}
	}

	@Test
	@Config(shadows = SlowCamera.class)
	public void pauseInTheMiddleOfAnSosStepLeavesSosBlinkingAfterResume() throws Exception {
		click(R.id.btnsos);
		// This pauses while the SOS thread is stuck in its slow step. The 400 ms sleep outlasts
		// the 300 ms delay, so the step finishes while the activity is paused.
		assertTrue(SlowCamera.reached.await(9, TimeUnit.SECONDS));
		controller.pause();
		Thread.sleep(400);
		controller.resume();
		final long end = System.currentTimeMillis() + 3000;
		// Polls for up to 3 s because the light comes back on the SOS thread's own schedule.
		while (!flash().equals("torch") && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		assertEquals("torch", flash());
	}

	@Test
	public void sosEndsSteadyLightAndTimer() {
		click(R.id.btnonoff);
		click(R.id.btnsos);
		assertEquals(R.drawable.onoff, background(button(R.id.btnonoff)));
		assertEquals(R.drawable.soson, background(button(R.id.btnsos)));
		click(R.id.btnsos);

		click(R.id.btn60s);
		// Starting SOS while the timer runs resets the timer, and two idle seconds show it stays
		// stopped.
		click(R.id.btnsos);
		assertEquals("60s", button(R.id.btn60s).getText().toString());
		assertEquals(R.drawable.saumuoi, background(button(R.id.btn60s)));
		idle(2000);
		assertEquals("60s", button(R.id.btn60s).getText().toString());
	}

	@Test
	public void batteryShowsLevelWithTheIconOfItsRange() {
		// Each pair is a level and its expected icon, with 41/40 and 21/20 on either side of each
		// range limit.
		final int[][] cases = { { 41, R.drawable.battery }, { 40, R.drawable.medbattery },
				{ 21, R.drawable.medbattery }, { 20, R.drawable.lowbattery } };
		for (final int[] c : cases) {
			activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", c[0]));
			idle(0);
			assertEquals(c[0] + "%", button(R.id.battery).getText().toString());
			assertEquals(c[1], background(button(R.id.battery)));
		}
		// With no level extra, the activity shows 0% and the low icon.
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		idle(0);
		assertEquals("0%", button(R.id.battery).getText().toString());
		assertEquals(R.drawable.lowbattery, background(button(R.id.battery)));
	}

	private static AlertDialog clickDialog(final int which) {
		// Takes whichever dialog was shown last. idle(0) then runs any work the click posted, such
		// as showing the next dialog.
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		idle(0);
		return dialog;
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void backShowsRatePopUpOnceThenTheExitDialog() {
		// The first back shows the rate pop-up, and its "Later" leads to the exit dialog. The
		// second back goes straight to a new exit dialog.
		activity.onBackPressed();
		assertEquals("Rate this app?", dialogMessage());
		final AlertDialog rate = clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Exit?", dialogMessage());
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		assertNotSame(rate, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Exit?", dialogMessage());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rateOpensTheStorePage() {
		activity.onBackPressed();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		final Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The Utils stub builds this address from the activity's package name.
		assertEquals("market://details?id=com.dradavik", store.getDataString());
	}

	@Test
	public void pauseReleasesCameraResumeReopensItAndDestroyStopsSos() throws Exception {
		final Camera opened = LightActivity.camera;
		controller.pause();
		assertTrue(shadowOf(opened).isReleased());
		assertNull(LightActivity.camera);
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50));
		idle(0);
		// While paused, the activity does not show the broadcast level.
		assertFalse(button(R.id.battery).getText().toString().equals("50%"));

		controller.resume();
		assertEquals("off", flash());
		// The launch's resume and this resume each add one.
		assertEquals(2, activity.getSharedPreferences("ledflashlightdetails", Context.MODE_PRIVATE)
				.getInt("times_played", 0));

		click(R.id.btnsos);
		final List<Thread> sos = new ArrayList<>();
		for (final Thread thread : Thread.getAllStackTraces().keySet()) {
			for (final StackTraceElement frame : thread.getStackTrace()) {
				// The SOS thread is found by frames of LightActivity's nested or anonymous
				// classes, whose names contain '$'.
				if (frame.getClassName().startsWith(LightActivity.class.getName() + "$")) {
					sos.add(thread);
					break;
				}
			}
		}
		assertFalse(sos.isEmpty());
		controller.pause().destroy();
		assertNull(LightActivity.camera);
		for (final Thread thread : sos) {
			// Destroying the activity must stop each such thread within a second.
			thread.join(1000);
			assertFalse(thread.isAlive());
		}
	}
}
