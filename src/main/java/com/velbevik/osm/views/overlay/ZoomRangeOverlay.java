package com.velbevik.osm.views.overlay;

//  the overlay class to support temporary visibility between zoom levels
public final class ZoomRangeOverlay<T extends ItemOverlay> extends ItemListOverlay<T> {
	
    private int lowerZoom = -1;
    private int upperZoom = -1;

    public ZoomRangeOverlay() {
        // -1 turns off the base class's minZoom check; 5 is the priority.
        super(-1,5);// zoom and priority
    }
	
	public void setZoomRange(int __lower, int __upper) {
		this.lowerZoom = __lower;
		this.upperZoom = __upper;
	}
	
	// override
	
    @Override
    protected final boolean isVisibleAtZoom(final byte zoomLevel) {
        // lowerZoom is inclusive and upperZoom is exclusive. A negative bound leaves that side
        // of the range open.
        if (this.lowerZoom>=0 && zoomLevel < this.lowerZoom) return false;
        if (this.upperZoom>=0) return zoomLevel < this.upperZoom;
        return true;
    }

    /**
     * Selection is ignored, so selected stays null and every item is drawn through the
     * non-selected branch.
     */
    @Override
    public final void setSelectedItem(T selected) {
        // DO NOTHING
    }

}
