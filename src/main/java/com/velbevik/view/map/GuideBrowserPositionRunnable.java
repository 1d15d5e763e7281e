/*
 * Runnable that captures an activity and a list position when it is built and, when run, passes
 * both to the static BaseGuideBrowserMapActivity.showPlaceByPosition.
 */
package com.velbevik.view.map;

final class GuideBrowserPositionRunnable implements Runnable {

	private final BaseGuideBrowserMapActivity activity;
	
	private final int position;
	
	public GuideBrowserPositionRunnable(BaseGuideBrowserMapActivity activity,
			int position) {
		this.activity = activity;
		this.position = position;
	}

	@Override
	public final void run() {
		BaseGuideBrowserMapActivity.showPlaceByPosition(activity, position);
	}

}
