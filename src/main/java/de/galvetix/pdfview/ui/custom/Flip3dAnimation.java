/*
 * View animation that builds a 3D rotation matrix with a Camera on every frame and re-centres it
 * on the given pivot.
 */
package de.galvetix.pdfview.ui.custom;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about its vertical axis through (centerX, centerY) from fromDegrees to toDegrees.
 * At 90 degrees the view is seen edge on, so 90 to 0 flips it in and 0 to 90 flips it out.
 */
public class Flip3dAnimation extends Animation {
	private final float fromDegrees;
	private final float toDegrees;
	private final float centerX;
	private final float centerY;
	/**
	 * One Camera is reused across frames. save and restore stop rotations from adding up between
	 * frames.
	 */
	private final Camera camera = new Camera();

	public Flip3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.centerX = centerX;
		this.centerY = centerY;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear in interpolatedTime: going from 90 to 0, time 0.25 gives 67.5 degrees.
		float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
		Matrix matrix = t.getMatrix();

		camera.save();
		camera.rotateY(degrees);
		// Overwrites the frame's matrix with the camera rotation.
		camera.getMatrix(matrix);
		camera.restore();

		// The camera turns about the origin, so the centre is moved there and back.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
