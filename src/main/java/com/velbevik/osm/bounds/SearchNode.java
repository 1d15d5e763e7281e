/*
 * Record for one node in a path search: its g and f scores, the start and end node ids it relates
 * to, and a parent link for walking a found path back.
 */
package com.velbevik.osm.bounds;

public final class SearchNode {
	public Integer nodeId;
	public double gScore;
	public double fScore;
	public int startNodeId;
	public int endNodeId;
	public SearchNode parent;
	
	

	public SearchNode(int nodeId, double gScore, double fScore, int relatedStartNodeId, int relatedEndNodeId, SearchNode parent) {
		super();
		this.nodeId = nodeId;
		this.gScore  = gScore;
		this.fScore = fScore;
		this.startNodeId = relatedStartNodeId;
		this.endNodeId = relatedEndNodeId;
		this.parent = parent;
	}
	
	@Override
	public String toString() {
		return "nodeId : " + nodeId + " gScore: " + gScore + " fScore: " + fScore;
	}

}
