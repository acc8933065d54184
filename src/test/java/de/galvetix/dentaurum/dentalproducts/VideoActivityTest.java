/*
 * Starts VideoActivity with a VIDEO_PATH extra. It checks that an existing file plays from its
 * file path and that a missing file leaves no fragment in the container. tearDown uses the
 * controller that start sets, so every test must call start.
 */
package de.galvetix.dentaurum.dentalproducts;

import android.content.Intent;
import android.os.Looper;
import android.widget.VideoView;

import com.actionbarsherlock.R;

import de.galvetix.dentaurum.dentalproducts.kiosk.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

	private ActivityController<VideoActivity> controller;

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	private VideoActivity start(String path) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
				.putExtra(Constants.Extras.VIDEO_PATH, path);
		controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
		// Idles the looper so the work the activity posts has run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** The player plays the local file given by the catalog screen. */
	@Test
	public void playsLocalVideoFile() {
		String path = new File("stubs/catalog/issue1/res/videos/v1.mp4").getAbsolutePath();
		VideoActivity activity = start(path);
		VideoView videoView = (VideoView) activity.findViewById(R.id.video_view);
		assertEquals("file://" + path, shadowOf(videoView).getVideoPath());
		assertTrue(videoView.isPlaying());
	}

	/** A missing file closes the player. */
	@Test
	public void missingFileClosesPlayer() {
		VideoActivity activity = start(new File("stubs/catalog/issue1/res/videos/none.mp4").getAbsolutePath());
		// No fragment in the container means the player was not kept for a missing file.
		assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.container));
	}
}
