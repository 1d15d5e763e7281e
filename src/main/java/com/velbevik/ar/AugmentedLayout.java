/*
 * Overlay view that projects each ArPoiManager point onto the screen and draws it. For each point,
 * onDraw sizes the shared static ArPointItem.camera to the canvas and moves the point from
 * ArPointItem.origin by its offset. It then rotates the point by ArPoiManager.getRotation() and
 * applies a perspective projection, storing the screen position in the point. An on-screen test
 * against the point's label size decides drawing, and the selected point gets a FocusMarker and is
 * drawn even when not visible.
 */
package com.velbevik.ar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.velbevik.ar.camera.ArCamera;
import com.velbevik.ar.math.ArVector;
import com.velbevik.ar.views.ArPointItem;
import com.velbevik.ar.views.marker.FocusMarker;

public class AugmentedLayout extends View {
	FocusMarker marker;
	private boolean drawing = false;

	public AugmentedLayout(final Context ctx, final AttributeSet attrs,
						   final int defStyle) {
		super(ctx, attrs, defStyle);
		setWillNotDraw(false);
	}

	public AugmentedLayout(final Context ctx, final AttributeSet attrs) {
		super(ctx, attrs);
		setWillNotDraw(false);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		// The drawing flag makes a nested call return at once while a pass is still running.
		if (canvas == null || drawing) {
			return;
		}
		drawing = true;

		final int selectedPoiId = ArPoiManager.getSelectedPoiId();
		for (final ArPointItem point : ArPoiManager.getPoints()) {
			if (canvas != null) {
				if (ArPointItem.camera == null) {
					ArPointItem.camera = new ArCamera(
							canvas.getWidth(), canvas.getHeight());
				}
				ArPointItem.camera.setSize(
						canvas.getWidth(), canvas.getHeight());

				// Focal length from the view angle and the view width
				final ArCamera viewCamera = ArPointItem.camera;
				// f = (width / 2) / tan(viewAngle / 2); for example, a width of 1080 with a view
				// angle of pi/2 gives 540 / tan(pi/4) = 540.
				viewCamera.focalLength = (float) (viewCamera.width / 2)
						/ (float) Math.tan(ArCamera.viewAngle / 2.0F);

				final ArCamera poiCamera = ArPointItem.camera;

				if (poiCamera != null) {
					// location is rebuilt from origin on every pass, so offsets and rotation do
					// not pile up across frames.
					point.location.set(ArPointItem.origin);

					// Shift by the point's own offset
					final ArVector center = point.offset;

					if (center != null) {
						final float offX = center.x;
						final float offY = center.y;
						final float offZ = center.z;

						point.location.x += offX;
						point.location.y += offY;
						point.location.z += offZ;
					}

					point.location.multiply(ArPoiManager.getRotation());
					final ArVector poiTrans = point.location;

					final ArVector poiRot = point.projection;


					// Perspective projection onto the screen plane

					poiTrans.copyTo(ArCamera.transformed);

					// Points in front of the camera have negative z, so dividing by -z keeps the
					// sign of x and y; for example, f = 540, x = 2 and z = -10 give 108.
					ArCamera.projected[0] = (poiCamera.focalLength
							* ArCamera.transformed[0])
							/ -ArCamera.transformed[2];
					ArCamera.projected[1] = (poiCamera.focalLength
							* ArCamera.transformed[1])
							/ -ArCamera.transformed[2];
					ArCamera.projected[2] = ArCamera.transformed[2];

					// Move the origin to the screen center, y pointing down
					ArCamera.projected[0] += (0f)
							+ ((poiCamera.width)
							/ 2);
					ArCamera.projected[1] = -ArCamera.projected[1]
							+ (0f)
							+ ((poiCamera.height) / 2);

					poiRot.setFrom(ArCamera.projected);

					point.screenLocation.set(point.projection);
				}

				point.update();


				point.onScreen = false;
				if (point.visible) {
					point.screenLocation.copyTo(point.screenCoords);
					float x = point.screenCoords[0];
					float y = point.screenCoords[1];
					// A projected z of -1 or more counts as behind or too close to the camera, so
					// the point stays off screen.
					boolean diff = point.screenCoords[2] >= -1f;
					if (!diff) {
						// Half-size margin: the larger of the wider label width and the two label
						// heights summed, plus 25, then halved, or 12.5 when either label is
						// missing. The point is on screen when this box overlaps the canvas,
						// allowing 1 pixel past the left and top edges.
						float w = (Math.max(point.upperLabel != null && point.lowerLabel != null
										? Math.max(point.lowerLabel.width, point.upperLabel.width) : 0f,
								point.upperLabel != null && point.lowerLabel != null
										? (point.upperLabel.height + point.lowerLabel.height) : 0f) + 25f);
						w /= 2f;
						if (x + w >= -1f && x - w <= (ArPointItem.camera.width) && y + w >= -1f
								&& y - w <= (ArPointItem.camera.height)) {
							point.onScreen = true;
						}
					}
				}
			}

			// The selected point gets the focus marker
			if (selectedPoiId > 0 && point.poi != null && selectedPoiId == point.poi.id) {
				// The marker position from getMarkerLocation overwrites the screenCoords filled
				// above.
				point.getMarkerLocation().copyTo(point.screenCoords);
				float x = point.screenCoords[0];
				point.getMarkerLocation().copyTo(point.screenCoords);
				float y = point.screenCoords[1];

				// The marker is made once, then moved on later passes.
				if (marker == null) {
					marker = new FocusMarker(x, y);
				}
				marker.setPosition(x, y);
				marker.draw(canvas);

				point.draw(canvas);
				continue;
			}
			if (point.visible) {
				if (point.onScreen) {
					point.draw(canvas);
				}
			}

		}
		drawing = false;
	}
}
