/*
 * Plays a local video file in a dialog that a touch outside does not close. newInstance puts the
 * path into the arguments, and onCreate reads it back and dismisses the dialog if no file exists
 * at that path. onCreateView binds a VideoView with a MediaController to the file and starts from
 * the position saved under "pos", or from 0. onSaveInstanceState stores the current position, and
 * onDismiss stops playback before the dialog goes away.
 */
package de.galvetix.dentaurum.dentalproducts.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.SherlockDialogFragment;

import de.galvetix.dentaurum.dentalproducts.kiosk.Constants;

import java.io.File;

public class VideoFragment extends SherlockDialogFragment {
	
	private static final String TAG = VideoFragment.class.getSimpleName();
	private static final String FILE_SCHEME = "file://";

	private String videoFilePath;
	private VideoView videoView;
	private MediaController controller;

	private View rootView;
	
	/**
	 * The path travels in the arguments, so onCreate can read it again when the fragment is
	 * recreated.
	 */
	public static VideoFragment newInstance(String videoFilePath){
		VideoFragment fragment = new VideoFragment();
		
		Bundle args = new Bundle();
		args.putString(Constants.Extras.VIDEO_PATH, videoFilePath);
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		videoFilePath = getArguments().getString(Constants.Extras.VIDEO_PATH);
		
		File videoFile = new File(videoFilePath);
		if (!videoFile.exists()){
			Log.e(TAG, "Video file not found");
			// The dialog is dismissed as soon as the file is found to be missing.
			dismiss();
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Halts playback so the video stops when the dialog closes.
		videoView.stopPlayback();
		super.onDismiss(dialog);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_video, container, false);
		
		videoView = (VideoView) rootView.findViewById(R.id.video_view);
		videoView.setVideoPath(FILE_SCHEME + videoFilePath);
		
		controller = new MediaController(getActivity());
		// Keeps the screen on while the controller's view is shown.
		controller.setKeepScreenOn(true);
		videoView.setMediaController(controller);
		videoView.requestFocus();
		
		int pos = 0;
		if (savedInstanceState != null){
			// Playback position in milliseconds, written by onSaveInstanceState.
			pos = savedInstanceState.getInt("pos");
		}
		
		playVideoFromPos(pos);
		
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the position in milliseconds, so a recreated dialog resumes from the same point.
		outState.putInt("pos", videoView.getCurrentPosition());
	}

	private void playVideoFromPos(int pos) {
		videoView.seekTo(pos);
		videoView.start();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		// Only touches outside are ignored; the dialog can still be closed in other ways.
		dialog.setCanceledOnTouchOutside(false);
		
		return dialog;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	
}
