/*
 * Video screen without a title bar. It inflates activity_video and, on first creation only, adds a
 * VideoFragment for the file path passed in VIDEO_PATH.
 */
package de.galvetix.dentaurum.dentalproducts;

import android.os.Bundle;
import android.view.Window;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.galvetix.dentaurum.dentalproducts.kiosk.Constants;
import de.galvetix.dentaurum.dentalproducts.ui.fragment.VideoFragment;

public class VideoActivity extends SherlockFragmentActivity {

    private VideoFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature must run before setContentView, or Android throws an
        // AndroidRuntimeException.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_video);

        // Getting video file path from intent
        String videoFilePath = getIntent().getStringExtra(Constants.Extras.VIDEO_PATH);

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy. The field stays null in that case.
        if (savedInstanceState == null) {
            // Add video fragment
            fragment = VideoFragment.newInstance(videoFilePath);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }
}
