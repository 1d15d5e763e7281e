/*
 * Keeps one day's ordered list of places, with per-category counts and a running distance, and
 * reorders that list into a short route from an origin point. optimizeRoute groups nearby places
 * into clusters, then orders the clusters by nearest neighbour (up to four clusters) or by two
 * passes of cheapest insertion. It then improves the cluster order and each cluster's inner order
 * with swap and move passes, flattens the clusters back into items and swaps adjacent places.
 * itemsByCategory is rebuilt only by fillCategories or refresh, so it does not match items after
 * addItem, removeItem or optimizeRoute until one of them runs. The distance helpers return 1e8
 * when there is nothing to measure.
 */
package com.velbevik.poi;

import com.velbevik.model.TimeSlot;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.mapsforge.geo.GeoPoint;

public final class DayPlan {
	/**
	 * Visit order of the day; optimizeRoute rewrites it and fillCategories reads it in this order.
	 */
	public ArrayList<Poi> items;
	public Integer dayId;
	public DefaultIntMap stopCounts; // number of Poi Occurences by Category Id
	/**
	 * Only the constructor and addDistance change it; optimizeRoute does not recompute it.
	 */
	public double distance; // total distance for this day
	/**
	 * Buckets per time slot, built by fillCategories from items.
	 */
	public HashMap<TimeSlot, ArrayList<Poi>> itemsByCategory;
	public Date date;
	/**
	 * ALL makes fillCategories spread items over every auto-fillable slot; any other value puts
	 * all items into that one slot.
	 */
	public TimeSlot category;
	/**
	 * When null, origin distances come back as 1e8, so the nearest-neighbour start falls back to
	 * the first cluster.
	 */
	GeoPoint origin; // start point of the route

	/**
	 * Starts with no items, empty buckets and zero counts; distance starts at the given value
	 * rather than zero.
	 */
	public DayPlan(GeoPoint origin, int dayId, double _distance, Date date,
			TimeSlot category) {
		this.dayId = dayId;
		this.origin = origin;
		this.distance = _distance;
		this.category = category;
		this.date = date;

		items = new ArrayList<Poi>();
		itemsByCategory = new HashMap<TimeSlot, ArrayList<Poi>>();
		stopCounts = new DefaultIntMap();
	}

	/** -------------------------- ITEMS -------------------------- */

	public final void addDistance(double d) {
		distance += d;
	}

	/**
	 * Counts the place under its categoryId before appending; a repeated place is appended and
	 * counted again.
	 */
	public final void addItem(Poi poi) {
		stopCounts.put(poi.categoryId,
				stopCounts.getIntOrZero(poi.categoryId) + 1);
		items.add(poi);
	}

	/**
	 * The count drops by one on every call, while items.remove takes out only the first entry
	 * equal to poi, if any.
	 */
	public final void removeItem(Poi poi) {
		int categoryId = poi.categoryId;
		stopCounts.put(categoryId, stopCounts.getIntOrZero(categoryId) - 1);
		items.remove(poi);
	}

	public final void optimizeRoute() {

		// Returning here matters because the later steps read route.get(0).
		if (items.size() == 0)
			return;

		// first, cluster items into groups
		ArrayList<ArrayList<Poi>> clusters = new ArrayList<ArrayList<Poi>>();

		int i = -1;
		StringBuilder dbgLog = new StringBuilder();
		dbgLog.append(dayId + " ");

		for (Poi poi : items) {
			int ci = -1;
			// A place joins the cluster whose nearest member is at most 500 away, the later
			// cluster winning ties because of <=; otherwise it starts a new cluster.
			double minDist = 500;
			i = 0;

			for (ArrayList<Poi> cluster : clusters) {
				// minDistanceToList ignores members at the very same coordinates, so a place
				// sharing a spot with a lone member gets 1e8 and starts its own cluster; the merge
				// pass below uses minDistanceBetweenLists, which counts zero, and joins them.
				double dist = minDistanceToList(poi, cluster);

				if (dist <= minDist) {
					ci = i;
					minDist = dist;
				}

				++i;
			}

			if (ci == -1) {
				// new cluster
				ArrayList<Poi> cluster = new ArrayList<Poi>();
				cluster.add(poi);
				clusters.add(cluster);
			} else {
				clusters.get(ci).add(poi);
			}
		}

		// check if clusters can be joined together
		boolean run = true;

		while (run) {
			run = false;

			outerloop: for (ArrayList<Poi> cluster1 : clusters) {
				for (ArrayList<Poi> cluster2 : clusters) {
					if (cluster1 == cluster2)
						continue;

					if (minDistanceBetweenLists(cluster1, cluster2) <= 500) {
						cluster1.addAll(cluster2);
						clusters.remove(cluster2);
						run = true;
						// Leaving both loops right after removing from clusters stops the for-each
						// iterators from continuing over a changed ArrayList, which throws
						// ConcurrentModificationException; the while loop rescans until no pair is
						// within 500.
						break outerloop;
					}
				}
			}
		}

		// order the clusters into a route
		ArrayList<ArrayList<Poi>> route = new ArrayList<ArrayList<Poi>>();

		// nearest neighbor
		if (clusters.size() <= 4) {
			// with few clusters, go to the nearest
			int j = -1;
			double dist = 1000000;

			for (i = 0; i < clusters.size(); ++i) {
				double d_ = minDistanceFromOrigin(origin, clusters.get(i));

				if (d_ < dist) {
					j = i;
					dist = d_;
				}
			}

			// With a null origin every distance is 1e8, which never beats 1000000, so j stays -1
			// and the first cluster is used.
			if (j == -1)
				j = 0;

			route.clear();
			route.add(clusters.get(j));
			clusters.remove(j);

			// Each step appends the remaining cluster closest to the last appended one.
			while (clusters.size() > 0) {
				int k = -1;
				dist = 1000000;

				for (i = 0; i < clusters.size(); ++i) {
					double d_ = minDistanceBetweenLists(
							route.get(route.size() - 1), clusters.get(i));

					if (dist > d_) {
						dist = d_;
						k = i;
					}
				}

				if (k == -1)
					k = 0;

				route.add(clusters.get(k));
				clusters.remove(k);
			}

			clusters.clear();

		} else {
			/* Insertion Heuristic */
			route.clear();
			// Cheapest insertion: each remaining cluster goes where it adds least, treating the
			// route as a loop that starts and ends at origin, so both ends cost an origin leg.
			route.add(clusters.get(0));
			clusters.remove(0);

			for (ArrayList<Poi> cluster : clusters) {
				int j = -1;
				double dist = 1000000;

				for (i = 0; i <= route.size(); ++i) {
					/* insert at position 0 */
					if (i == 0) {
						// Example: origin to route[0] is 800, origin to cluster 300, cluster to
						// route[0] 200, so delta is -800+300+200 = -300 and inserting in front
						// shortens the loop.
						double delta_i = -minDistanceFromOrigin(origin,
								route.get(0))
								+ minDistanceFromOrigin(origin, cluster)
								+ minDistanceBetweenLists(cluster, route.get(0));

						if (delta_i < dist) {
							j = i;
							dist = delta_i;
						}
					} else if (i == route.size()) {
						/* insert at last position */
						double delta_i = -minDistanceFromOrigin(origin,
								route.get(route.size() - 1))
								+ minDistanceFromOrigin(origin, cluster)
								+ minDistanceBetweenLists(cluster, route
										.get(route.size() - 1));

						if (delta_i < dist) {
							j = i;
							dist = delta_i;
						}
					} else {
						/* insert directly */
						double delta_i = -minDistanceBetweenLists(route
								.get(i - 1), route.get(i))
								+ minDistanceBetweenLists(route.get(i - 1),
										cluster)
								+ minDistanceBetweenLists(cluster, route.get(i));

						if (delta_i < dist) {
							j = i;
							dist = delta_i;
						}
					}
				}

				if (j == -1) {
					j = 0;
				}

				route.add(j, cluster);
			}

			// A second insertion pass rebuilds the route, taking clusters in the order the first
			// pass produced instead of their clustering order.
			clusters.clear();
			clusters.addAll(route);
			route.clear();
			route.add(clusters.get(0));
			clusters.remove(0);

			for (ArrayList<Poi> cluster : clusters) {
				int j = -1;
				double dist = 1000000;

				for (i = 0; i <= route.size(); ++i) {
					/* insert at position 0 */
					if (i == 0) {
						double delta_i = -minDistanceFromOrigin(origin,
								route.get(0))
								+ minDistanceFromOrigin(origin, cluster)
								+ minDistanceBetweenLists(cluster, route.get(0));

						if (delta_i < dist) {
							j = i;
							dist = delta_i;
						}
					} else if (i == route.size()) {
						/* insert at last position */
						double delta_i = -minDistanceFromOrigin(origin,
								route.get(route.size() - 1))
								+ minDistanceFromOrigin(origin, cluster)
								+ minDistanceBetweenLists(cluster, route
										.get(route.size() - 1));

						if (delta_i < dist) {
							j = i;
							dist = delta_i;
						}
					} else {
						/* insert directly */
						double delta_i = -minDistanceBetweenLists(route
								.get(i - 1), route.get(i))
								+ minDistanceBetweenLists(route.get(i - 1),
										cluster)
								+ minDistanceBetweenLists(cluster, route.get(i));

						if (delta_i < dist) {
							j = i;
							dist = delta_i;
						}
					}
				}

				if (j == -1) {
					j = 0;
				}

				route.add(j, cluster);
			}

			clusters.clear();
		}

		/* 2-opt */
		// apply 2opt, clusters
		if (route.size() > 2) {
			boolean stuck = false;

			while (!stuck) {
				stuck = true;

				// Cost of the closed loop origin, first cluster, ..., last cluster, origin.
				double best = minDistanceFromOrigin(origin, route.get(0))
						+ minDistanceFromOrigin(origin, route
								.get(route.size() - 1));

				for (i = 0; i < route.size() - 1; ++i) {
					best += minDistanceBetweenLists(route.get(i), route
							.get(i + 1));
				}

				int ri = -1;
				int rj = -1;

				// Index 0 is never swapped, so the first cluster stays fixed; every pair is tried,
				// only the single best improving swap is applied, and the pass repeats until none
				// improves.
				for (i = 1; i < route.size() - 1; ++i) {
					for (int j = i + 1; j < route.size(); ++j) {
						swapItems(route, i, j);

						double dist = minDistanceFromOrigin(origin, route
								.get(0))
								+ minDistanceFromOrigin(origin, route
										.get(route.size() - 1));

						for (int k = 0; k < route.size() - 1; ++k) {
							dist += minDistanceBetweenLists(route.get(k),
									route.get(k + 1));
						}

						if (dist < best) {
							best = dist;
							stuck = false;
							ri = i;
							rj = j;
						}

						// undo
						swapItems(route, i, j);
					}
				}

				if (!stuck) {
					swapItems(route, ri, rj);
					dbgLog.append(ri + ":" + rj);
				}
			}
		}

		dbgLog.append(route.size());

		// swap items within each cluster (2-opt // or-opt)
		dbgLog.append(route.size());

		// Per cluster, in route order: fix an entry place at index 0, then an exit place at the
		// end, then improve the middle.
		for (int k = 0; k < route.size(); ++k) {
			ArrayList<Poi> cluster = route.get(k);

			// move nearest item to first place
			int j = 0;
			int nearest = -1;
			double nearestDist = 1000000;

			for (Poi i_ : cluster) {
				double d_ = 10000;

				// The first cluster is entered from origin, each later one from the last place of
				// the cluster before it, which this loop has already ordered.
				if (k == 0) {
					d_ = i_.distanceToLocation(origin);

					if (d_ < nearestDist) {
						nearestDist = d_;
						nearest = j;
					}
				} else {
					d_ = i_.distanceTo(route.get(k - 1).get(
							route.get(k - 1).size() - 1));

					if (d_ < nearestDist) {
						nearestDist = d_;
						nearest = j;
					}
				}

				++j;
			}

			if (nearest != -1) {
				Poi tPoi = cluster.get(nearest);
				cluster.remove(nearest);
				cluster.add(0, tPoi);
			}

			if (cluster.size() > 2) {
				// For the last cluster the exit is the place farthest from origin, a maximum
				// search from 0; for the others it is the place closest to the next cluster, a
				// minimum search from 1000000.
				double farthest = (k == route.size() - 1 ? 0 : 1000000);
				int ci = 0;
				int ri = -1;

				for (Poi i_ : cluster) {
					// the start poi is already fixed, do not check it
					if (ci == 0) {
						++ci;
						continue;
					}

					if (k == route.size() - 1) {
						// far away from the
						// START position
						double d_ = i_.distanceToLocation(origin);

						if (d_ > farthest) {
							farthest = d_;
							ri = ci;
						}
					} else {
						if (minDistanceToList(i_, route.get(k + 1)) < farthest) {
							farthest = minDistanceToList(i_, route.get(k + 1));
							ri = ci;
						}
					}

					++ci;
				}

				if (ri != -1) {
					Poi tPoi = cluster.get(ri);
					cluster.remove(ri);
					// ri is at least 1, so moving it to the end leaves the entry place at index 0.
					cluster.add(tPoi);
					dbgLog.append(tPoi.id);
				}
			}

			if (cluster.size() > 3) {
				boolean stuck = false;

				while (!stuck) {
					stuck = true;

					double best = 0;

					for (i = 0; i < cluster.size() - 1; ++i) {
						best += cluster.get(i).distanceTo(cluster.get(i + 1));
					}

					int ri = -1;
					int rj = -1;

					// Bounds keep index 0 and the last index fixed, so only interior places are
					// swapped; path cost here is open, without origin legs.
					for (i = 1; i < cluster.size() - 2; ++i) {
						for (int k1 = i + 1; k1 < cluster.size() - 1; ++k1) {
							if (k1 == i)
								continue;

							swapItems(cluster, i, k1);
							double dist = 0;

							for (int l = 0; l < cluster.size() - 1; ++l)
								dist += cluster.get(l).distanceTo(
										cluster.get(l + 1));

							if (dist < best) {
								best = dist;
								ri = i;
								rj = k1;
								stuck = false;
							}

							swapItems(cluster, i, k1);
						}
					}

					if (!stuck) {
						swapItems(cluster, ri, rj);
					}
				}
			}

			// move an item next to an earlier item that is much closer
			boolean stuck = false;

			while (!stuck) {
				int size = cluster.size();
				stuck = true;
				int bestI = 0;
				int bestJ = 0;

				// j1 runs from 1 to i1-2, so nothing is moved in front of the first place; a place
				// at i1 is pulled forward when it lies closer to j1 than half the gap from j1 to
				// j1+1.
				for (int i1 = 2; i1 < size; ++i1) {
					double best = 1000000;

					for (int j1 = 0; j1 <= i1 - 2; ++j1) {
						if (j1 == 0)
							continue;

						double dist = cluster.get(i1).distanceTo(
								cluster.get(j1));

						// Example: j1 and j1+1 are 400 apart and place i1 is 150 from j1; 150 <
						// 200, so it is inserted at index j1, just before that place, shifting the
						// rest right.
						if ((dist < cluster.get(j1).distanceTo(
								cluster.get(j1 + 1)) / 2)
								&& (dist < best)) {
							bestI = i1;
							bestJ = j1;
							best = dist;
						}
					}

					// best is reset per i1, so a value below 1000000 means bestI and bestJ were
					// set for this i1; remove plus add keeps size unchanged, so the loop bound
					// stays valid.
					if (best < 1000000) {
						Poi xPoi = cluster.get(bestI);
						cluster.remove(bestI);
						cluster.add(bestJ, xPoi);

						dbgLog.append(bestI + " " + bestJ + " " + best + " "
								+ xPoi.id);
						stuck = false;
					}
				}
			}
		}

		// re add route, cluster->item
		items.clear();

		// Flattening keeps the cluster order, and each cluster's inner order, as the final visit
		// order.
		for (ArrayList<Poi> cluster : route) {
			items.addAll(cluster);
		}

		route.clear();

		boolean stuck = false;

		int best_i = -1;
		int best_j = -1;

		// 2-opt items
		while (!stuck) {
			stuck = true;

			// Swaps neighbours i1 and i1+1 when that shortens the path; index 0 stays first, and
			// for the last pair origin stands in as the closing neighbour.
			for (int i1 = 1; i1 < items.size() - 1; ++i1) {
				int j = i1 + 1;
				// Example: prev to A 300, prev to B 100, B to next 200, A to next 50 gives
				// 300-100+200-50 = 350, so swapping to prev, B, A, next saves 350.
				double improve_min = 0.0F;

				if (i1 != 0) {
					Poi iPrev = items.get(i1 - 1);
					improve_min += items.get(i1).distanceTo(iPrev)
							- items.get(j).distanceTo(iPrev);
				} else {
					improve_min += items.get(i1).distanceToLocation(origin)
							- items.get(j).distanceToLocation(origin);
				}

				if (j != items.size() - 1) {
					Poi iNext = items.get(j + 1);
					improve_min += items.get(j).distanceTo(iNext)
							- items.get(i1).distanceTo(iNext);
				} else {
					improve_min += items.get(j).distanceToLocation(origin)
							- items.get(i1).distanceToLocation(origin);
				}

				// improve_min > 0 -> improvement
				if (improve_min > 0) {
					best_i = j;
					best_j = i1;

					swapItems(items, best_i, best_j);
					stuck = false;
				}
			}
		}
	}

	/**
	 * Smallest distance from i1 to a list member, skipping members at exactly i1's latitude and
	 * longitude; 1e8 when i1 is null, the list is empty or every member shares that spot.
	 */
	private static double minDistanceToList(Poi i1, ArrayList<Poi> list) {
		double dist = 1e8;

		if (i1 == null)
			return dist;

		for (Poi i2 : list) {
			// skip entries at the same position
			if ((i2 != null)
					&& (i2.getLatitude() == i1.getLatitude())
					&& (i2.getLongitude() == i1.getLongitude()))
				continue;

			dist = Math.min(i1.distanceTo(i2), dist);
		}

		return dist;
	}

	/**
	 * Smallest distance over all pairs across the two lists, with no same-position skip; 1e8 if
	 * either list is empty.
	 */
	private static double minDistanceBetweenLists(ArrayList<Poi> clust1,
			ArrayList<Poi> clust2) {
		double dist = 1e8;

		for (Poi i1 : clust1) {
			for (Poi i2 : clust2) {
				dist = Math.min(i1.distanceTo(i2), dist);
			}
		}

		return dist;
	}

	/**
	 * Smallest distance from origin to a list member, skipping any member origin.equals matches;
	 * 1e8 for a null origin or when no member remains.
	 */
	private static double minDistanceFromOrigin(GeoPoint origin,
			ArrayList<Poi> clust) {
		double dist = 1e8;

		if (origin == null)
			return dist;

		for (Poi i1 : clust) {
			if (origin.equals(i1))
				continue;

			dist = Math.min(origin.distanceToPoint(i1), dist);
		}

		return dist;

	}

	private static <T> void swapItems(List<T> list, int i, int j) {
		// indices outside the list are ignored
		if ((i >= 0) && (i < list.size()) && (j >= 0) && (j < list.size())) {
			T eI = list.get(i);
			T eJ = list.get(j);
			list.set(j, eI);
			list.set(i, eJ);
		}
	}

	/** ---------------------------- FILL/COLLECT -------------------------------- **/

	/**
	 * 
	 * re-/fill categories
	 * 
	 */
	public final void refresh() {
		fillCategories();
	}

	public final void fillCategories() {
		// Rebuilt from scratch on each call, so the buckets follow the current order of items.
		itemsByCategory.clear();

		if (category != TimeSlot.ALL) {
			// present this day only within its own category
			itemsByCategory.put(category, new ArrayList<Poi>());
			itemsByCategory.get(category).addAll(items);

			return;
		} else {
			// all days in ALL
			TimeSlot[] dayParts = TimeSlot.values();
			int duration = 0; // total duration of this day

			for (Poi item : items) {
				duration += item.duration;
			}

			int numCategories = 0;
			for (TimeSlot dp : dayParts)
				if (dp.canAutoFill)
					++numCategories;

			// Targets per slot: 5 items and 3 auto-fillable slots give ceil(5/3) = 2 items;
			// durations 30, 60, 30, 90, 30 total 240 and give ceil(240/3) = 80.
			int nItemsPerCategory = (int) Math.ceil((double) items.size()
					/ numCategories);
			int durationPerCategory = (int) Math
					.ceil((double) duration / numCategories);
			int durationOfDay = 0;

			// iterate through all day parts, skip those that cannot be
			// auto-filled
			int currentItem = 0;
			ArrayList<Integer> included = new ArrayList<Integer>();

			for (TimeSlot dp : dayParts) {
				if (!dp.canAutoFill)
					continue;

				if (!itemsByCategory.containsKey(dp))
					itemsByCategory.put(dp, new ArrayList<Poi>());

				// distribute places to the parts of the day
				durationOfDay = 0;

				// currentItem carries over between slots, so each slot resumes at the place the
				// previous one stopped on; places left after the last slot get no bucket.
				for (; currentItem < items.size(); ++currentItem) {
					Poi poi = items.get(currentItem);

					// A place whose id was already placed is skipped, so a repeated id lands in
					// one bucket only.
					if (included.contains(poi.id))
						continue;

					// decide by item count and duration whether the item
					// still fits into this category
					if ((itemsByCategory.get(dp).size() >= nItemsPerCategory)
							&& (durationOfDay > 0)
							&& (durationOfDay + poi.duration >= durationPerCategory))
					{
						// A slot closes only when it has its item target, has nonzero duration and
						// the next place would reach the duration target; in the example, slot one
						// takes 30 and 60, then 90+30 = 120 >= 80 ends it, slot two takes 30 and
						// 90, and slot three gets the last place.
						break;
					} else if ((dp.maxItems >= 0)
							&& (itemsByCategory.get(dp).size() >= dp.maxItems)) {
						// A non-negative maxItems caps the slot regardless of duration; a negative
						// value means no cap.
						break;
					}

					durationOfDay += poi.duration;
					itemsByCategory.get(dp).add(poi);
					included.add(poi.id);
				}
			}

			included.clear();
		}
	}

	/** -------------------------- ITEMS EXTRA -------------------------- */
	/**
	 * 
	 * returns the distance to the nearest item
	 * 
	 */
	public final double nearestItemDistance(Poi poi) {
		// Skips places equal to poi and also counts origin when set; 1e8 if nothing remains to
		// compare.
		double dist = 1e8;

		for (Poi i : items) {
			if (!poi.equals(i)) {
				double d = poi.distanceTo(i);

				if (d < dist) {
					dist = d;
				}
			}
		}

		return (origin != null ? Math.min(poi.distanceToLocation(origin), dist)
				: dist);
	}

	/**
	 * 
	 * returns the distance to the farthest item
	 * 
	 */
	public final double farthestItemDistance(Poi poi) {
		// Result is 0 when no other place is in items and origin is null.
		double dist = 0;

		for (Poi i : items) {
			if (!poi.equals(i)) {
				double d = poi.distanceTo(i);

				if (d > dist) {
					dist = d;
				}
			}
		}

		return (origin != null ? Math.max(poi.distanceToLocation(origin), dist)
				: dist);
	}
}
