/*
 * Shows a full-screen, transparent dialog that animates five stacked images around a chosen screen
 * point while a stamp sound plays. onCreate turns the point into an offset from the screen center,
 * adds the five images at that offset and builds every animation. startStampEffect shows the
 * dialog, plays the sound and runs the entry animations, which then give way to looping spins and
 * a pulse. endStampEffect runs the exit animations, dismisses the dialog and releases the sound.
 * The MediaPlayer is static, so all instances share one player, created when none exists and
 * released at the end; startTime links the two public calls.
 */
package com.nortadex.echosdk;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class StampEffectDialog extends Dialog {
	/**
	 * Kept after construction because onCreate, dpToPx and the sound copy all use it.
	 */
	private Context context;
	/**
	 * Holds a screen point in pixels on entry. onCreate rewrites it in place as an offset from the
	 * screen center, so the caller's object changes too.
	 */
	private Point centerPoint;
	ImageView stampMotion1, stampMotion2, stampMotion3, stampMotion4;
	private ImageView stampMotion5;
	private AnimationSet enterAnimation1 = null, enterAnimation2 = null,
			enterAnimation3 = null, enterAnimation4 = null;
	private RotateAnimation slowSpinAnimation = null, reverseSpinAnimation = null,
			spinAnimation = null;
	private AnimationSet pulseAnimation = null;
	private AnimationSet exitAnimation1 = null, exitAnimation2 = null,
			exitAnimation3 = null, exitAnimation4 = null;
	private static MediaPlayer mediaPlayer = null;
	/**
	 * Wall-clock time in milliseconds when startStampEffect last began; endStampEffect reads it to
	 * enforce a minimum display time.
	 */
	private long startTime = 0;

	public StampEffectDialog(final Context context, Point centerPoint) {
		super(context);
		this.context = context;
		this.centerPoint = centerPoint;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WindowManager.LayoutParams windowManagerParams = new WindowManager.LayoutParams();

		windowManagerParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		windowManagerParams.dimAmount = 0.8f;
		getWindow().setAttributes(windowManagerParams);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		setCanceledOnTouchOutside(false);
		FrameLayout stampMotionFrameLayout = new FrameLayout(context);
		setContentView(stampMotionFrameLayout);

		// The window fills the screen so the FrameLayout, and the Gravity.CENTER its images use,
		// line up with the display center.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);
		
		// convert the center point to an offset from the screen center
		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Example: on a 1080x1920 display, a point at (700, 800) becomes (160, -160), which
		// createStampView then applies as margins from the centered position.
		centerPoint.setX(centerPoint.getX() - SupportCompatibilityUtil.getWidth(display)/2);
		centerPoint.setY(centerPoint.getY() - SupportCompatibilityUtil.getHeight(display)/2);
		// Images 1-4 are 175dp squares and image 5 is 230dp. They are added in this order, so
		// later images draw on top of earlier ones.
		stampMotion1 = createStampView(context, stampMotionFrameLayout,
				"stamp_motion01", dpToPx(175));
		stampMotion2 = createStampView(context, stampMotionFrameLayout,
				"stamp_motion02", dpToPx(175));
		stampMotion3 = createStampView(context, stampMotionFrameLayout,
				"stamp_motion03", dpToPx(175));
		stampMotion4 = createStampView(context, stampMotionFrameLayout,
				"stamp_motion04", dpToPx(175));
		stampMotion5 = createStampView(context, stampMotionFrameLayout,
				"stamp_motion05", dpToPx(230));

		// sonar circle animation
		pulseAnimation = new AnimationSet(true);
		pulseAnimation.setDuration(1000);

		ScaleAnimation sonarScaleAnimation = new ScaleAnimation(0f, 1.2f, 0f,
				1.2f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		sonarScaleAnimation.setRepeatCount(Animation.INFINITE);
		sonarScaleAnimation.setRepeatMode(Animation.RESTART);

		pulseAnimation.addAnimation(sonarScaleAnimation);

		AlphaAnimation sonarAlphaAnimation = new AlphaAnimation(1f, 0f);
		sonarAlphaAnimation.setRepeatCount(Animation.INFINITE);
		sonarAlphaAnimation.setRepeatMode(Animation.RESTART);

		pulseAnimation.addAnimation(sonarAlphaAnimation);

		enterAnimation1 = createEnterAnimation();
		enterAnimation2 = createEnterAnimation();
		enterAnimation3 = createEnterAnimation();
		enterAnimation4 = createEnterAnimation();

		// Image 1 turns a full circle every 10 seconds, while images 2 and 3 turn once per second
		// in opposite directions. Image 4 gets no looping animation.
		slowSpinAnimation = new RotateAnimation(0f, 360f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		slowSpinAnimation.setDuration(10000);
		slowSpinAnimation.setRepeatCount(Animation.INFINITE);

		reverseSpinAnimation = new RotateAnimation(360f, 0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		reverseSpinAnimation.setDuration(1000);
		reverseSpinAnimation.setRepeatCount(Animation.INFINITE);

		spinAnimation = new RotateAnimation(0f, 360f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		spinAnimation.setDuration(1000);
		spinAnimation.setRepeatCount(Animation.INFINITE);

		exitAnimation1 = createExitAnimation();
		exitAnimation2 = createExitAnimation();
		exitAnimation3 = createExitAnimation();
		exitAnimation4 = createExitAnimation();
	}

	/**
	 * Scales by densityDpi/160 and truncates the result; at 480 dpi, 175dp gives 525 px.
	 */
	private int dpToPx(float dp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		return (int) (metrics.densityDpi / 160f * dp);
	}

	/**
	 * The margins come from centerPoint, so this must run after onCreate has converted it to a
	 * center offset. FIT_XY stretches the loaded image to fill the square.
	 */
	private ImageView createStampView(Context context,
			FrameLayout stampMotionFrameLayout, String imageName,
			int sizePx) {
		ImageView imageView = new ImageView(context);
		EchossManager.loadImage(context.getPackageName(), imageView, imageName);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sizePx, sizePx);
		lp.gravity = Gravity.CENTER;
		
		lp.leftMargin = (int) centerPoint.getX();
		lp.topMargin = (int) centerPoint.getY();
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		stampMotionFrameLayout.addView(imageView, lp);

		return imageView;
	}

	/**
	 * Must be called before endStampEffect. On the first call, show() runs onCreate, which builds
	 * the views and animations used below, so swapping these steps would reach null fields.
	 */
	public void startStampEffect() {
		show();

		// A player is built only when none exists; endStampEffect nulls it, so each start/end pair
		// creates a fresh one.
		if (mediaPlayer == null) {
			try {
				mediaPlayer = new MediaPlayer();

				ClassLoader classLoader = StampEffectDialog.class.getClassLoader();
				InputStream input = classLoader.getResourceAsStream("stamp_sound.mp3");

				// The sound ships as a classpath resource, but the player is fed a file
				// descriptor, so the sound is copied into app storage once and reused on later
				// runs.
				File sound = new File(context.getFilesDir() + "stamp_sound.mp3");

				if (!sound.exists()) {
					EchossLog.d("StampView", "File Not Exist");
					OutputStream output = new FileOutputStream(sound);
					byte[] buffer = new byte[1024];

					int size = 0;
					// Copies in 1 KB chunks and stops once read returns no more bytes.
					while ((size = input.read(buffer)) > 0) {
						output.write(buffer, 0, size);
					}

					output.close();
					input.close();
				}

				FileInputStream fis = new FileInputStream(sound);
				mediaPlayer.setDataSource(fis.getFD());
				fis.close();
				// Prepares synchronously, so start can follow straight after.
				mediaPlayer.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		mediaPlayer.setLooping(false);
		mediaPlayer.start();

		startTime = Calendar.getInstance().getTimeInMillis();

		// Only image 1's entry has a listener. All four entries last 300 ms and start together, so
		// its end marks the end of the whole entry. At that point the spins replace the entries,
		// and image 5 appears and starts pulsing.
		enterAnimation1.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				stampMotion5.setVisibility(View.VISIBLE);
				stampMotion1.startAnimation(slowSpinAnimation);
				stampMotion2.startAnimation(reverseSpinAnimation);
				stampMotion3.startAnimation(spinAnimation);
				stampMotion5.startAnimation(pulseAnimation);
			}
		});

		stampMotion1.startAnimation(enterAnimation1);
		stampMotion2.startAnimation(enterAnimation2);
		stampMotion3.startAnimation(enterAnimation3);
		stampMotion4.startAnimation(enterAnimation4);
		// Image 5 stays hidden during the entry; only the listener above shows it.
		stampMotion5.setVisibility(View.INVISIBLE);
	}

	public interface StampEffectListener {
		public void dismissStampEffectDialog();
	}
	
	/**
	 * Kept in a field so the exit callback can reach it after the delayed run.
	 */
	StampEffectListener listener = null;

	/**
	 * Hides image 5 and shrinks the other four images away. When the shrink on image 1 ends, it
	 * dismisses the dialog, stops and releases the shared player, and then calls the listener. The
	 * listener must not be null.
	 */
	public void endStampEffect(StampEffectListener listener) {
		this.listener = listener;
		int delayMillis = 0;
		long currentTime = Calendar.getInstance().getTimeInMillis();

		// let the enter animation run for at least one second
		if (currentTime - startTime <= 1000) {
			// Waits a full second rather than the remainder: ending 400 ms after the start runs
			// the exit 1400 ms after the start, while ending after 1200 ms runs it at once.
			delayMillis = 1000;
		}

		// Handler() binds to the calling thread's Looper, so endStampEffect must be called on a
		// thread that has one, normally the UI thread, since the views are touched from it.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				// The pulsing image has no exit animation, so GONE removes it at once.
				stampMotion5.setVisibility(View.GONE);

				// Set on image 1 only, because all four exits last 200 ms and start together.
				exitAnimation1.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						// Releasing and nulling the static player lets the next startStampEffect
						// create a new one.
						dismiss();
						if (mediaPlayer != null) {
							mediaPlayer.stop();
							mediaPlayer.release();
							mediaPlayer = null;
						}
						StampEffectDialog.this.listener.dismissStampEffectDialog();
					}
				});

				// Starting these replaces the looping spins on images 1-3.
				stampMotion1.startAnimation(exitAnimation1);
				stampMotion2.startAnimation(exitAnimation2);
				stampMotion3.startAnimation(exitAnimation3);
				stampMotion4.startAnimation(exitAnimation4);
			}
		}, delayMillis);
	}

	/**
	 * Called once per image, each getting its own instance. Each image starts at 3x its size about
	 * its center and fades in while shrinking to normal over 300 ms.
	 */
	private static AnimationSet createEnterAnimation() {
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.setDuration(300);
		animationSet.setRepeatCount(0);

		ScaleAnimation scaleAnimation = new ScaleAnimation(3f, 1f, 3f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animationSet.addAnimation(scaleAnimation);

		AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
		animationSet.addAnimation(alphaAnimation);

		return animationSet;
	}

	/**
	 * Shrinks an image to nothing about its center while fading it out, over 200 ms.
	 */
	private static AnimationSet createExitAnimation() {
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.setDuration(200);

		ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0f, 1f, 0f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animationSet.addAnimation(scaleAnimation);

		AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
		animationSet.addAnimation(alphaAnimation);

		return animationSet;
	}

}
