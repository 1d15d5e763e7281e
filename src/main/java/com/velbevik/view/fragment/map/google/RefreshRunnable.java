/*
 * Runs loadDataAsync on the journal map, posted one second after the counts refresh.
 */
package com.velbevik.view.fragment.map.google;

final class RefreshRunnable implements Runnable {

	private final JournalMapFragment	fragment;


	public RefreshRunnable(JournalMapFragment journalMapFragment) {
		this.fragment = journalMapFragment;
	}

	@Override
	public void run() {
		fragment.loadDataAsync();
	}
}
