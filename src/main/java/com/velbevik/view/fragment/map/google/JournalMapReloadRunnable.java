package com.velbevik.view.fragment.map.google;

final class JournalMapReloadRunnable implements Runnable {

	/**
	 * Holds the fragment strongly until the delayed reload runs.
	 */
	private final JournalMapFragment	fragment;


	public JournalMapReloadRunnable(JournalMapFragment journalMapFragment) {
		this.fragment = journalMapFragment;
	}

	@Override
	public void run() {
		fragment.loadDataAsync();
	}
}
