package com.velbevik.osm.bounds;

import org.mapsforge.geo.GeoPoint;

/**
 * Adds to GeoPoint a distance value and the start and end node ids the point relates to.
 */
public final class NodeDistancePoint extends GeoPoint {
	
	public double distanceToNode;
	public int startNodeId;
	public int endNodeId;
	
	public NodeDistancePoint(double latitude, double longitude, double distance, int relatedStartNodeId, int relatedEndNodeId) {
		super(latitude, longitude);
		this.distanceToNode = distance;
		this.startNodeId = relatedStartNodeId;
		this.endNodeId = relatedEndNodeId;
	}

	@Override
	public String toString() {
		return "distanceToNode : " + distanceToNode 
				+ " relatedStartNodeId : " + startNodeId 
				+ " relatedEndNodeId: " + endNodeId;
	}

}
