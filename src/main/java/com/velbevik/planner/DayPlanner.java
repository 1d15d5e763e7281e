/*
 * Builds a day-by-day visit plan for the current trip over a date range and writes it back as trip
 * visits. The constructor runs the whole job through buildPlan. buildPlan first turns settings,
 * vote totals and category data into a time budget for each category. It then creates one DayPlan
 * per day, seeds the days with kept visits, and fills them in a fixed series of passes that pick
 * POIs by preference, proximity, whether they are allowed on the day's date, and per-category
 * limits. Later passes move, trim and cap items, and the last step optimizes each day's route and
 * stores it, while the static cancelled flag is checked between passes.
 */
package com.velbevik.planner;

import android.content.Context;
import android.util.SparseArray;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.model.ComparisonResult;
import com.velbevik.model.TimeSlot;
import com.velbevik.poi.CategoryQueries;
import com.velbevik.poi.DayPlan;
import com.velbevik.poi.DefaultDoubleMap;
import com.velbevik.poi.DefaultIntMap;
import com.velbevik.poi.AccommodationPoint;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripVisitDao;
import com.velbevik.util.DateUtil;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TimeZone;

/**
 * All work happens inside the constructor; an instance holds only the database handle and the trip
 * it was created for.
 */
public final class DayPlanner {

	/**
	 * Trip that is current in the database when the planner is created; its pk, start day and
	 * default hotel day drive the day indexing and the visits written.
	 */
	private final Trip repository;

	/**
	 * Handle passed to every load, remove and append call, so all reads and writes of one run go
	 * through the same DatabaseAccess.
	 */
	private final DatabaseAccess database;

	/**
	 * Cross-thread stop flag. It is volatile so a write from another thread is seen by the loops
	 * here, which check it between and inside passes and skip the remaining work, including the
	 * final save, once it is true. Being static, it applies to whichever planner is running.
	 */
	public static volatile boolean cancelled = false;

	/**
	 * Runs the full planning synchronously, so construction returns only after the plan has been
	 * saved or abandoned. tryNumber selects the variant: 0 skips the preference-based steps, 1
	 * applies them, and 2 re-spreads the previously planned items instead of loading a fresh
	 * candidate list.
	 */
	public DayPlanner(final Context app, DatabaseAccess db, long startDate, long endDate, final int tryNumber) {

		database = db;
		repository = Trip.getCurrent(database);

		// Reset first so a cancel left over from an earlier run does not stop this one.
		cancelled = false;

		if (!cancelled) buildPlan(app, startDate, endDate, tryNumber);

	}

	/**
	 * Budget values share the unit of POI duration. Each day starts with a budget, and every
	 * placed item subtracts its duration from it. Most passes accept a POI only while the day's
	 * remaining budget exceeds 70% of that duration.
	 */
	private void buildPlan(final Context app, long startDate, long endDate, int tryNumber) {

		// Hard cap on items per day for the early passes; later passes use dayItemLimit, which
		// Step #1 may lower.
		final double itemsPerDay = 12;

		// Visits are removed and written only for POIs available for this id.
		final int shareId = AppSettings.getShareId(app);

		// Inclusive count of calendar days in the requested range, e.g. a start and end two days
		// apart give 3. Unlike maxDayIdx it is not capped at 15, so days beyond the cap are still
		// created but skipped by every later pass.
		final double totalDays = ((int) DateUtil.daysBetweenAbs(startDate, endDate)) + 1;

		// 1 (the default) means regenerate; 0 means keep the existing visits in range and plan
		// around them; other values take neither branch below.
		final int regenerateSetting = AppSettings.getIntSettingOr(app, "U_DO_REGENERATE", 1);

		AppSettings2.init(app);
		// The app name suffixes the arrival and departure setting keys, so each app keeps its own
		// values.
		final String appName = AppSettings2.getAppName();

		final int visitType = AppSettings.getIntSettingOr(app, "U_DO_VISIT_TYPE", 0);
		// intensity scales the daily budget and the suggested day count, and it gates several pass
		// conditions; 1.0 is the default.
		final float intensity = AppSettings.getFloat(app, "U_DO_INTENSITY", 1.0f);

		/* + Arrival & Departure times */

		final boolean arrivalMorning = AppSettings.getInstance(app).getBoolean(
				"is_arrival_in_morning_".concat(String.valueOf(appName)), true);

		// Negated read: true unless the departure is stored as being in the morning, so by default
		// the last day counts as a full day.
		final boolean departureAfternoonUi = !AppSettings.getInstance(app).getBoolean(
				"is_departure_in_morning_".concat(String.valueOf(appName)), false);

		/* - */

		final boolean regenerate = regenerateSetting == 1;

		// Day number used when a day has no accommodation of its own; it is looked up in the same
		// 1-based map as day + 1.
		final int defaultHotelDay = repository.defaultHotelDay;

		final long tripStartDate = DateUtil.startOfDayMillis(repository.getStartDay());
		final long originalStartDate = DateUtil.startOfDayMillis(startDate);
		final long endTime = DateUtil.startOfDayMillis(endDate);
		// Day indexes are 0-based offsets from the trip's first day, e.g. a trip starting on the
		// 1st and planned from the 3rd to the 5th gives minDayIdx 2 and maxDayIdx 4.
		final int minDayIdx = (int) DateUtil.daysBetweenAbs(tripStartDate, originalStartDate);
		int maxDayIdx = (int) DateUtil.daysBetweenAbs(originalStartDate, endTime) + minDayIdx;

		// Day span before capping; planningDays becomes this or 15, whichever is smaller.
		final double tmpTotal = maxDayIdx - minDayIdx + 1;

		double planningDays = 15;

		if (tmpTotal > 15) { // Limit to 15 days max
			// e.g. minDayIdx 2 with a 20-day range gives maxDayIdx 16.
			maxDayIdx = minDayIdx + 15 - 1;
		} else {
			planningDays = tmpTotal;
		}

		// Average number of votes per POI, shortening the planning when there are few votes
		int averageVotes;
		if (!cancelled) {
			try {
				// Only indexes 0, 1 and 2 are read: 0 and 2 give the average votes per POI, and 1
				// feeds the suggested day count.
				final int[] res = Poi.loadVoteTotals(database);

				// e.g. res[1] = 42 at intensity 1.0 suggests 4.2 days, which ceil turns into 5
				// when that is fewer than planningDays; a zero or larger suggestion keeps
				// planningDays.
				final double suggestedDays = res[1] / (10.0f * intensity);

				if (suggestedDays > 0.0 && suggestedDays < planningDays) {
					planningDays = (int) Math.ceil(suggestedDays);
				}

				double votes = res[0];
				double poiCount = res[2];
				// With no POIs both values become 1, giving an average of 1 instead of dividing by
				// zero.
				if (poiCount == 0.0) {
					votes = 1.0;
					poiCount = 1.0;
				}
				averageVotes = (int) (votes / poiCount);

			} catch (Exception err) {
				ExceptionReporter.logException(err, false);
				// A failed load keeps planningDays as computed so far and uses zero as the vote
				// average.
				averageVotes = 0;
			}
		} else {
			averageVotes = 0;
		}

		// Afternoon arrival and morning departure take half a day each
		if (!arrivalMorning) {
			// e.g. 5 planning days with an afternoon arrival and a morning departure become 4.
			planningDays -= 0.5;
		}

		if (!departureAfternoonUi) {
			planningDays -= 0.5;
		}

		// Per-day budget: 300 at intensity 1.0 and 800 at 1.5; it reaches zero at intensity 0.7.
		final double staticMinimum = intensity * 1000.0f - 700.0f;
		// Budget for the whole trip, e.g. 4.5 days × 300 = 1350.
		final double planningMinUsableDistanceInMeters = planningDays * staticMinimum;

		// Internal data structures
		final DefaultDoubleMap catTotalsPerDay = new DefaultDoubleMap();

		// Filled only when tryNumber > 0 with the favourites or genius picks that Step #1 spreads
		// by route; in re-spread mode it ends up holding the previous items still unplaced.
		ArrayList<Poi> alreadyPlanned = new ArrayList<Poi>();

		final SparseArray<CategoryQueries> categories = Poi.loadGeniusCategories(database);

		// Without categories nothing is planned and no visit is touched.
		if (categories.size() <= 0) {
			return;
		}

		/* + Plan distribution by Favorite Categories */

		if (!cancelled && tryNumber > 0) {

			// regenerateSetting 0 takes the user's favourites with each category's ratio; 1 takes
			// the genius picks with each category's sortWeight. Either way catTotalsPerDay and
			// alreadyPlanned are filled.
			final boolean wantNumVisits = regenerateSetting == 0;

			for (int l = 0, catTotal = categories.size(); l < catTotal; l++) {

				final CategoryQueries categoryToManage = categories.get(categories.keyAt(l));
				final int categoryId = categoryToManage.categoryId;

				if (wantNumVisits) {
					catTotalsPerDay.put(categoryId, categoryToManage.ratio);
				} else if (regenerate) {
					catTotalsPerDay.put(categoryId, categoryToManage.sortWeight);
				}
			}

			if (wantNumVisits) {
				alreadyPlanned = Poi.loadFavorites(database);
			} else if (regenerate) {
				alreadyPlanned = Poi.loadGeniusPicks(database);
			}

		}

		/* + Plan distribution by Genius Categories */

		final SparseArray<Double> neededForCategory = new SparseArray<Double>();

		double totalTime = 0;

		for (int l = 0, total = categories.size(); l < total; l++) {

			final CategoryQueries cat = categories.get(categories.keyAt(l));

			// A non-positive scale counts as 1, e.g. scale 0 and minimumValue 4 give a need of 4.
			double factor = (cat.scale > 0) ? cat.scale : 1;
			double needed = factor * cat.minimumValue;

			neededForCategory.put(cat.categoryId, needed);

			totalTime += needed;
		}

		/* + Calculate Scaling Factor for each Status */

		final DefaultDoubleMap distResults = new DefaultDoubleMap();

		for (int l = 0; l < neededForCategory.size(); l++) {
			// Share of the total need, e.g. needs 2 and 6 give 0.25 and 0.75; the shares sum to 1.
			distResults.put(neededForCategory.keyAt(l), neededForCategory.valueAt(l) / totalTime);
		}

		/* + Calculate Time rate for each Status */

		final DefaultDoubleMap timeResults = new DefaultDoubleMap();

		for (Map.Entry<Integer, Double> entry : distResults.entrySet()) {
			// Splits the total budget by share: 1350 with shares 0.25 and 0.75 gives 337.5 and
			// 1012.5.
			timeResults.put(entry.getKey(), entry.getValue() * planningMinUsableDistanceInMeters);
		}

		/* + Calculate Total Visits rate for each USER Status */

		if (!cancelled && tryNumber > 0) {

			double totalRemaining = planningMinUsableDistanceInMeters;

			for (Map.Entry<Integer, Double> entry : catTotalsPerDay.entrySet()) {

				final Double value = entry.getValue();
				final Integer key = entry.getKey();

				// A category whose user total already reaches its computed time drops out: its
				// need becomes 0 and its total comes off the remaining budget. e.g. a total of 400
				// against 337.5 removes that category and leaves 950.
				if (value - timeResults.getDoubleOrZero(key) >= 0) {
					neededForCategory.put(key, 0.0);
					totalRemaining -= value;
				}
			}

			/* + Calculate Scaling Factor for each USER Status */
			if (planningMinUsableDistanceInMeters != totalRemaining) {

				// Recomputed only when some category dropped out; shares are taken over the needs
				// left, so the dropped categories get share 0.
				double remainingNeeded = 0;

				for (int l = 0; l < neededForCategory.size(); l++) {
					remainingNeeded += neededForCategory.valueAt(l);
				}

				for (int l = 0; l < neededForCategory.size(); l++) {
					distResults.put(neededForCategory.keyAt(l), neededForCategory.valueAt(l) / remainingNeeded);
				}

				for (Map.Entry<Integer, Double> entry : distResults.entrySet()) {
					timeResults.put(entry.getKey(), entry.getValue() * totalRemaining);
				}
			}

			// Runs whether or not the shares changed and overwrites timeResults: each category's
			// time is its share of what remains minus its own user total. e.g. 1.0 × 950 − 0 = 950
			// for the only remaining category and 0 × 950 − 400 = −400 for the dropped one.
			for (Map.Entry<Integer, Double> entry : distResults.entrySet()) {
				final Integer key = entry.getKey();
				timeResults.put(key, entry.getValue() * totalRemaining - catTotalsPerDay.getDoubleOrZero(key));
			}
		}

		final ArrayList<DayPlan> currentDays = new ArrayList<DayPlan>();

		// Accommodations are keyed by 1-based day number, hence day + 1 below.
		final SparseArray<AccommodationPoint> hotelLookup = Trip.getAccommodationsByDay(database, repository.pk);

		if (!cancelled) {

			/* + Create Plan Days */

			final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			// Starts from the raw startDate, not its start of day, and counts in GMT, so each date
			// is startDate plus whole days.
			calendar.setTimeInMillis(startDate);

			// Creates consecutive plans starting at minDayIdx, so currentDays.get(dayId -
			// minDayIdx) finds a day's plan; a cancel part-way leaves fewer plans.
			for (int day = minDayIdx; day <= minDayIdx + totalDays - 1 && !cancelled; day++) {

				// Setting what day is a half day
				TimeSlot planTimeOfDay = TimeSlot.ALL;
				double usable;
				// A day is full unless it is the first day with an afternoon arrival, or the last
				// day with a morning departure. The last day counts only when the range was not
				// capped at 15, since otherwise maxDayIdx is not the real end. e.g. with an
				// afternoon arrival the first day gets staticMinimum / 2 and the AFTERNOON slot.
				if ((day != minDayIdx || arrivalMorning)
						&& (day != maxDayIdx || maxDayIdx - minDayIdx + 1 != totalDays || departureAfternoonUi)) {
					usable = staticMinimum;
				} else {
					usable = staticMinimum / 2;
					planTimeOfDay = (day == minDayIdx && !arrivalMorning) ? TimeSlot.AFTERNOON : TimeSlot.MORNING;
				}

				AccommodationPoint hotelIndexedPoint = hotelLookup.get(day + 1);

				if (hotelIndexedPoint == null) {
					// No hotel for this day, fall back to the default one
					hotelIndexedPoint = hotelLookup.get(defaultHotelDay);
				}

				// Invalid accommodations are passed as null, so the day is created without one.
				final DayPlan dayPlan = new DayPlan(
						hotelIndexedPoint != null && hotelIndexedPoint.isValid() ? hotelIndexedPoint : null,
						day, usable, calendar.getTime(), planTimeOfDay);

				currentDays.add(dayPlan);

				// The calendar moves after it is read, so each plan's date is startDate plus its
				// position.
				calendar.add(Calendar.DATE, 1);
			}
		}

		// Stays empty when cancelled, so the save step then has no rows to remove.
		ArrayList<TripVisitDao> planningVisits = new ArrayList<TripVisitDao>();

		if (!cancelled) {

			/* + Add Planned Visits to Plan Days */

			planningVisits = TripVisitDao.loadVisits(database);

			for (TripVisitDao visitRow : planningVisits) {

				// visitId is used as a 1-based day number, e.g. 3 refers to dayId 2.
				final int visitIdx = visitRow.visitId - 1;

				if (visitIdx >= minDayIdx && visitIdx <= maxDayIdx) {

					// Keeping visits: the POI goes into its day, and its duration comes off both
					// the day budget and its category's time, so the filling passes plan around
					// it.
					if (regenerateSetting == 0) {

						currentDays.get(visitIdx - minDayIdx).addItem(visitRow.poi);

						currentDays.get(visitIdx - minDayIdx).addDistance(-visitRow.poi.duration);

						timeResults.put(visitRow.poi.categoryId,
								timeResults.getDoubleOrZero(visitRow.poi.categoryId) - visitRow.poi.duration);

					} else if (visitRow.poi != null && visitRow.poi.isAvailableFor(shareId)) {

						// Regenerating: in-range visits whose POI is available for this share id
						// are deleted before planning; the others stay.
						TripVisitDao.removeVisit(visitRow.poi.id, visitRow.visitId, visitRow.periodType,
								false, false, repository.pk, false, false, database);

					}
				}
			}

			// Runs whenever any visit row was loaded, even if none fell in range.
			if (!planningVisits.isEmpty()) {
				Trip.touchMainTrips(database);
			}
		}

		double customMultiplier;
		// Scales category time into the budget used to pick categories. More than 2 and at most 4
		// days give 2.5, 5 or more give 2.0, and anything else gives 3.0, including 4.5.
		if (2 < planningDays && planningDays <= 4) {
			customMultiplier = 2.5;
		} else if (5 <= planningDays) {
			customMultiplier = 2.0;
		} else {
			customMultiplier = 3.0;
		}

		final DefaultDoubleMap categoryBudget = new DefaultDoubleMap();

		for (Map.Entry<Integer, Double> entry : timeResults.entrySet()) {

			final Integer key = entry.getKey();

			final CategoryQueries findDimension = categories.get(key);

			// e.g. time 950 × 2.5 over a 30-day window gives about 79.2. Only its sign matters
			// below, because the budget is reset to timeResults before filling.
			categoryBudget.put(key, entry.getValue() * customMultiplier
					/ (findDimension != null ? findDimension.windowDays : 30.0));
		}

		final String appType;
		// visitType 1 selects the alternative mode and every other value selects popular; the
		// string also picks RankComparator's branch and the trim rules.
		if (visitType != 1) {
			appType = "popular";
		} else {
			appType = "alternative";
		}

		ArrayList<Poi> favoritesList = new ArrayList<Poi>();

		final ArrayList<Poi> thirdList = new ArrayList<Poi>();

		if (!cancelled && tryNumber == 2) { // Slightly modify previous planning

			// Re-spread mode: the previous plan becomes the candidate list, and alreadyPlanned is
			// emptied; that empty list later serves as leftovers.
			favoritesList = (ArrayList<Poi>) alreadyPlanned.clone();

			alreadyPlanned.clear();

		} else if (!cancelled) { // Create Planning List

			final ArrayList<Integer> catIds = new ArrayList<Integer>();

			for (Map.Entry<Integer, Double> entry : categoryBudget.entrySet()) {

				if (!cancelled && entry.getValue() > 0) {
					// Only categories with a positive scaled budget are loaded.
					catIds.add(categories.get(entry.getKey()).categoryId);
				}
			}

			if (appType.equalsIgnoreCase("alternative")) {

				// The vote average scales both loads: for an average of 40 the bounds passed are
				// 10 and 40, then 4, 10 and 40.
				final double top = averageVotes;

				favoritesList = Poi.loadByCategoriesAndVotes(catIds, top * 0.25, top, database);

				final ArrayList<Poi> otherPois = Poi.loadByCategoriesAndPopularity(catIds, top * 0.1, top * 0.25,
						top, database);

				// Sort both
				try {
					// Each list is ranked on its own and the second is appended, so every
					// first-load POI comes before every second-load one. A failed sort is reported
					// and the lists are used in their current order.
					Collections.sort(favoritesList, new RankComparator(appType, averageVotes));
					Collections.sort(otherPois, new RankComparator(appType, averageVotes));
				} catch (Exception err) {
					ExceptionReporter.reportException(err, false, "DCC4");
				}

				favoritesList.addAll(otherPois);
				otherPois.clear();

			} else {

				favoritesList = Poi.loadByCategories(catIds, database);

			}
		}

		/* + Allowed maximum number of POIs per day based on Category */

		final DefaultIntMap catMaxPerDay = new DefaultIntMap();

		for (Map.Entry<Integer, Double> entry : distResults.entrySet()) {

			final CategoryQueries findDimension = categories.get(entry.getKey());

			if (findDimension != null) {

				// A category holding more than 80% of the need may take one extra stop per day,
				// and very low intensity (below 0.25) allows one fewer.
				if (entry.getValue() > 0.8) {
					catMaxPerDay.put(entry.getKey(), findDimension.maxResults + 1);
				} else if (intensity < 0.25) {
					catMaxPerDay.put(entry.getKey(), findDimension.maxResults - 1);
				} else {
					catMaxPerDay.put(entry.getKey(), findDimension.maxResults);
				}
			}
		}

		double dayItemLimit = itemsPerDay;

		if (!cancelled) {

			for (Map.Entry<Integer, Double> entry : categoryBudget.entrySet()) {
				// From here on each category's budget is its unscaled time from timeResults; the
				// passes subtract durations from it as they place items.
				entry.setValue(timeResults.getDoubleOrZero(entry.getKey()));
			}

			// + Priority #1: Populate to a good level based on Preference & Proximity
			final ArrayList<Poi> placed = new ArrayList<Poi>();

			// Priority #1 walks the candidates in list order and gives each one at most one day.
			for (Poi currentItem : favoritesList) {

				if (placed.contains(currentItem)) {
					continue;
				}

				double bestDistance = 10000000;

				int freeDayIdx = -1;
				int nearestDayIdx = -1;
				boolean freeFound = false;

				// Scans the days in order. The first empty day that fits is remembered. Among
				// non-empty fitting days, the one whose nearest item is closest wins, and ties go
				// to the earlier day.
				for (int d = 0, total = currentDays.size(); d < total; d++) {

					final DayPlan candidate = currentDays.get(d);

					if (candidate.dayId < minDayIdx) {
						continue;
					}
					if (candidate.items.size() >= itemsPerDay) { // Over allowed total items per day
						continue;
					}
					if (candidate.dayId > maxDayIdx) {
						break;
					}

					// A day fits when its remaining budget exceeds 70% of the item's duration and
					// the item is allowed on that date, e.g. a budget of 100 accepts a duration
					// below about 143.
					if (!(candidate.distance > (currentItem.duration * 0.7))
							|| !currentItem.isAllowed(candidate.date, database)) {
						continue;
					}

					if (!freeFound && candidate.items.size() == 0) { // Empty days get priority
						freeFound = true;
						freeDayIdx = d;
					} else if (candidate.items.size() != 0) {
						final double dist = candidate.nearestItemDistance(currentItem);
						if (dist < bestDistance) {
							bestDistance = dist;
							nearestDayIdx = d;
						}
					}
				}

				if (!freeFound && nearestDayIdx == -1) {
					continue;
				}

				DayPlan candidate = freeFound ? currentDays.get(freeDayIdx) : currentDays.get(nearestDayIdx);
				// An empty day is used only when no non-empty day has an item within 500, e.g. a
				// best distance of 300 puts the item next to that neighbour instead.
				if (!freeFound || bestDistance < 500) {
					candidate = currentDays.get(nearestDayIdx);
					freeFound = false;
				}

				boolean addItem = false;

				// Distance to Camp
				final double campDist = candidate.farthestItemDistance(currentItem);

				// On a non-empty day a new item must stay close to everything already there. A
				// rating of 4 or more allows the farthest item up to 3500 away. Lower ratings need
				// the nearest within 1000 and the farthest within 3000. An empty day skips these
				// rating rules.
				if (campDist > 100000) {
					addItem = false;
				} else if ((currentItem.rating >= 4.0 && !freeFound && campDist > 3500)
						|| (currentItem.rating < 4.0 && !freeFound && (bestDistance > 1000 || campDist > 3000))) {
					// Not allowed as nearest items
					addItem = false;
				} else {
					final int subCat = currentItem.categoryId;

					final Double dimension = categoryBudget.getDoubleOrZero(subCat);
					// The item must also fit its category: the budget is still positive and the
					// day is below its per-category stop limit.
					if (dimension > 0
							&& candidate.stopCounts.getIntOrZero(subCat) < catMaxPerDay.getIntOrZero(subCat)) {

						categoryBudget.put(subCat, dimension - currentItem.duration);

						addItem = true;
					}
				}

				if (addItem) {

					candidate.addDistance(-currentItem.duration);
					candidate.addItem(currentItem);

					placed.add(currentItem);

					// On trips of at least 3 days at near-full intensity, a placed item pulls in
					// further candidates within 500 of the day's items. They must be rated above
					// 3.5, have above-average votes, and pass the same budget and limit checks.
					if (planningDays >= 3 && intensity >= 0.95) { // Add nearest items

						int counter = 0;

						for (Poi item2 : favoritesList) {

							if (!placed.contains(item2)
									&& candidate.distance > (item2.duration * 0.7)
									&& item2.isAllowed(candidate.date, database)
									&& item2.rating > 3.5
									&& item2.votesCount > averageVotes
									&& candidate.nearestItemDistance(item2) < 500) {

								final int subCat = item2.categoryId;

								final Double dimension2 = categoryBudget.getDoubleOrZero(subCat);

								if (dimension2 != null && dimension2 > 0
										&& candidate.stopCounts.getIntOrZero(subCat) < catMaxPerDay
												.getIntOrZero(subCat)) {

									categoryBudget.put(subCat, dimension2 - item2.duration);

									candidate.addDistance(-item2.duration);
									candidate.addItem(item2);
									placed.add(item2);
								}
							}

							counter++;

							// With exactly 3 planning days the sweep looks at about half the list
							// at most, e.g. with 40 candidates it stops after checking the 21st.
							if (planningDays == 3 && counter > (favoritesList.size() / 2)) {
								break;
							}

							if (candidate.items.size() >= itemsPerDay) {
								break;
							}
						}
					}
				}
			}

			TripHelper.removeItemsAndClear(favoritesList, placed);
			placed.clear();
			// -
		}

		// + Priority #2: Populate to fill leftover time in each day
		if (!cancelled) {

			// Priority #2 first gives each day one more item within 3000 whose category has a
			// positive minimumValue. It then adds items within 1000 until the day is out of budget
			// or holds 12 items.
			fill: for (DayPlan currentDay : currentDays) {

				if (currentDay.dayId < minDayIdx) {
					continue;
				}
				if (currentDay.dayId > maxDayIdx) {
					break;
				}

				if (!cancelled && currentDay.distance > 0 && currentDay.items.size() < itemsPerDay) {

					Poi remove = null;
					int index = 0;

					for (Poi currentItemE : favoritesList) {

						if (currentDay.distance > currentItemE.duration * 0.7
								&& currentDay.nearestItemDistance(currentItemE) <= 3000
								&& currentItemE.isAllowed(currentDay.date, database)) {

							final int categoryId = currentItemE.categoryId;
							final Double candidateDimension = categoryBudget.getDoubleOrZero(categoryId);

							if (candidateDimension > 0) {

								final CategoryQueries dimension = categories.get(categoryId);

								if (dimension != null && dimension.minimumValue > 0
										&& currentDay.stopCounts.getIntOrZero(categoryId) < catMaxPerDay
												.getIntOrZero(categoryId)) {

									categoryBudget.put(categoryId, candidateDimension - currentItemE.duration);
									remove = currentItemE;
									break;
								}
							}
						}

						index++;
					}

					// When no item qualifies for a day, the whole pass ends, including for all
					// later days.
					if (remove == null) {
						break fill;
					}

					currentDay.addDistance(-remove.duration);
					currentDay.addItem(remove);
					// index counts the entries before the match, because the loop breaks before
					// incrementing it, so this removes exactly the chosen item. Removing after the
					// for-each ends avoids a ConcurrentModificationException.
					favoritesList.remove(index);
				}

				// A tighter 1000 radius for the rest of the day.
				while (!cancelled && currentDay.distance > 0 && currentDay.items.size() < itemsPerDay) {

					Poi remove = null;
					int index = 0;

					for (Poi currentItemE : favoritesList) {

						if (currentDay.distance > currentItemE.duration * 0.7
								&& currentDay.nearestItemDistance(currentItemE) <= 1000
								&& currentItemE.isAllowed(currentDay.date, database)) {

							final int categoryId = currentItemE.categoryId;
							final Double candidateDimension = categoryBudget.getDoubleOrZero(categoryId);

							if (candidateDimension > 0
									&& currentDay.stopCounts.getIntOrZero(categoryId) < catMaxPerDay
											.getIntOrZero(categoryId)) {

								categoryBudget.put(categoryId, candidateDimension - currentItemE.duration);
								remove = currentItemE;
								break;
							}
						}

						index++;
					}

					if (remove == null) {
						break;
					}

					currentDay.addDistance(-remove.duration);
					currentDay.addItem(remove);
					favoritesList.remove(index);
				}
			}
		}
		// -

		// When slightly modifying the previous planning its items are placed by route instead
		ArrayList<Poi> leftovers;
		// In re-spread mode leftovers is the emptied alreadyPlanned, and the unplaced previous
		// items go to Step #1 to be placed by route; otherwise the unplaced favourites become the
		// leftovers.
		if (!cancelled && tryNumber == 2) {
			leftovers = alreadyPlanned;
			alreadyPlanned = favoritesList;
		} else {
			leftovers = favoritesList;
		}

		if (!cancelled && tryNumber > 0) {

			int plannedVisits = 0;
			for (DayPlan day : currentDays) {
				plannedVisits += day.items.size();
			}

			// Lowers the per-day limit by the average load, e.g. 20 planned items plus 10 pending
			// over 5 days gives 12 − 6 = 6.
			dayItemLimit = itemsPerDay - (plannedVisits + alreadyPlanned.size()) / planningDays;

			// + Step #1 Hole in 1 - Date assists in Route Optimization
			for (Poi itemC : alreadyPlanned) {

				final LinkedList<Number[]> remLists = new LinkedList<Number[]>();
				final LinkedList<Number[]> addLists = new LinkedList<Number[]>();

				// Each list keeps only its best day so far: a new entry replaces the last one only
				// when its distance is strictly smaller.
				for (DayPlan bestGuess : currentDays) {

					if (bestGuess.dayId < minDayIdx) {
						continue;
					}
					if (bestGuess.dayId > maxDayIdx) {
						break;
					}

					if (itemC.isAllowed(bestGuess.date, database)) {

						double dist = bestGuess.nearestItemDistance(itemC);

						// Check number of items & add candidates based on their distance
						if (bestGuess.items.size() <= dayItemLimit) {

							if (addLists.size() == 0 || dist < addLists.getLast()[1].doubleValue()) {

								if (addLists.size() != 0) {
									addLists.removeLast();
								}

								addLists.add(new Number[] { bestGuess.dayId, Double.valueOf(dist) }); // day, distance
							}

						} else {

							// Penalize days holding more items than allowed
							dist += (bestGuess.items.size() - dayItemLimit) * dist / 4;

							if (remLists.size() == 0
									|| dist < remLists.getLast()[1].doubleValue()) {

								if (remLists.size() != 0) {
									remLists.removeLast();
								}

								remLists.add(new Number[] { bestGuess.dayId, Double.valueOf(dist) });
							}
						}
					}
				}

				// Days within the limit are preferred. An over-limit day is used only when no day
				// within the limit allows the item, and an item allowed on no day is left out of
				// the plan.
				if (addLists.size() > 0) { // There are available neighbours

					// dayId − minDayIdx is the day's position in currentDays.
					final int guess = addLists.getLast()[0].intValue() - minDayIdx;

					currentDays.get(guess).addDistance(-itemC.duration);
					currentDays.get(guess).addItem(itemC);

				} else if (remLists.size() > 0) { // Force Add, to swap in next Step

					final int guess = remLists.getLast()[0].intValue() - minDayIdx;

					currentDays.get(guess).addDistance(-itemC.duration);
					currentDays.get(guess).addItem(itemC);
				}

				remLists.clear();
				addLists.clear();
			}
			// -
		}

		final ArrayList<Poi> workingList2 = new ArrayList<Poi>();

		// Fills days from leftovers within 1000, without the budget or stop-limit checks for
		// adding. Each day's picks are collected in workingList2 and handed to
		// TextUtils2.removeAll after the loop, so leftovers is not changed while it is being
		// iterated.
		if (!cancelled && tryNumber < 2) {
			// + Populate to full level based on Proximity (without any rules)
			for (DayPlan currentDay : currentDays) {

				if (currentDay.dayId < minDayIdx) {
					continue;
				}
				if (currentDay.items.size() >= dayItemLimit) { // Filled Day
					continue;
				}
				if (currentDay.dayId > maxDayIdx) {
					break;
				}
				if (currentDay.distance <= 0) {
					continue;
				}

				for (Poi currentItem2 : leftovers) {

					if (!currentItem2.isAllowed(currentDay.date, database)) {
						continue;
					}

					if ((currentDay.distance > (currentItem2.duration * 0.7))
							&& (currentDay.nearestItemDistance(currentItem2) < 1000)) {

						// Add POI to day
						currentDay.addDistance(-currentItem2.duration);
						currentDay.addItem(currentItem2);
						workingList2.add(currentItem2);

						final int subCat = currentItem2.categoryId;

						// The category budget is charged only while the day is under its
						// per-category stop limit; the item is added either way.
						if (currentDay.stopCounts.getIntOrZero(subCat) < catMaxPerDay.getIntOrZero(subCat)) {
							categoryBudget.put(subCat, categoryBudget.getDoubleOrZero(subCat) - currentItem2.duration);
						}
					}
				}

				TextUtils2.removeAll(leftovers, workingList2);
				workingList2.clear();
			}
			// -
		}

		workingList2.clear();

		if (!cancelled && tryNumber < 2) {
			// + Populate to full level based on wider Proximity (without any rules)
			for (DayPlan currentDay : currentDays) {

				if (currentDay.dayId < minDayIdx) {
					continue;
				}
				if (currentDay.items.size() >= dayItemLimit) { // Filled Day
					continue;
				}
				if (currentDay.dayId > maxDayIdx) {
					break;
				}

				// Uses a wider 2000 radius, but only for days with at least a third of a full
				// day's budget left, e.g. 100 at staticMinimum 300.
				if (currentDay.distance < staticMinimum / 3) {
					continue;
				}

				for (Poi currentItem2 : leftovers) {

					if (currentDay.distance > (currentItem2.duration * 0.7)
							&& currentItem2.isAllowed(currentDay.date, database)
							&& currentDay.nearestItemDistance(currentItem2) < 2000) {

						// Add POI to day
						currentDay.addDistance(-currentItem2.duration);
						currentDay.addItem(currentItem2);
						workingList2.add(currentItem2);

						final int subCat = currentItem2.categoryId;

						if (currentDay.stopCounts.getIntOrZero(subCat) < catMaxPerDay.getIntOrZero(subCat)) {
							categoryBudget.put(subCat, categoryBudget.getDoubleOrZero(subCat) - currentItem2.duration);
						}
					}
				}

				TextUtils2.removeAll(leftovers, workingList2);
				workingList2.clear();
			}
			// -
		}

		// + Move items of nearly full days to days where they are closer to the other items
		for (DayPlan currentDay : currentDays) {

			// This rebalancing pass runs for every tryNumber and has no cancel check. For each day
			// under the item limit, it looks at the other days whose budget has fallen below 15%
			// of a full day (45 at 300) and pulls over items that sit much closer to this day.
			if (currentDay.dayId < minDayIdx) {
				continue;
			}

			if (currentDay.items.size() >= dayItemLimit) {
				continue;
			}

			if (currentDay.dayId > maxDayIdx) {
				break;
			}

			for (DayPlan currentDay2 : currentDays) {

				if (currentDay2.dayId < minDayIdx) {
					continue;
				}
				if (currentDay2.dayId > maxDayIdx) {
					break;
				}

				final double threshold = staticMinimum * 0.15;

				if (currentDay2.distance < threshold && currentDay2 != currentDay) {

					boolean finishEarly = true;

					// Moves continue until the source day is back at the threshold or no item
					// qualifies.
					while (finishEarly && currentDay2.distance < threshold) {

						Poi swapMe = null;

						for (Poi item1 : currentDay2.items) {

							final double ranking1 = currentDay.nearestItemDistance(item1);
							final double ranking2 = currentDay2.nearestItemDistance(item1);

							// An item moves when it fits here and is allowed on this date, and
							// when either its nearest neighbour here is over 500 closer, or that
							// neighbour is under 500 away and at least 250 closer. e.g. 400 here
							// against 700 there moves it.
							if (currentDay.distance >= item1.duration * 0.7
									&& item1.isAllowed(currentDay.date, database)
									&& (ranking2 > (ranking1 + 500) || (ranking1 < 500 && (ranking2 - ranking1) > 250))
									&& currentDay.distance >= 0) {

								// The scan stops at the first match, so the items list is changed
								// only after iteration ends.
								swapMe = item1;
								break;
							}
						}

						if (swapMe != null) {

							currentDay2.removeItem(swapMe);
							currentDay2.addDistance(swapMe.duration);

							currentDay.addItem(swapMe);
							currentDay.addDistance(-swapMe.duration);

							finishEarly = true;
						} else {
							finishEarly = false;
						}
					}
				}
			}
		}
		// -

		// + Step #2: Fill days with a lot of time left
		if (!cancelled && tryNumber < 2) {

			for (DayPlan currentDay : currentDays) {

				if (currentDay.dayId < minDayIdx) {
					continue;
				}
				if (currentDay.dayId > maxDayIdx) {
					break;
				}

				// Days with more than 20% of a full day left get one item from anywhere within
				// 100000, with no budget check. When none fits, the day is skipped entirely,
				// including the 1000-radius fill below.
				if (!cancelled && currentDay.distance > 0.2 * staticMinimum) {

					Poi remove = null;
					int index = 0;

					for (Poi itemF : leftovers) {

						if (currentDay.distance >= itemF.duration * 0.7
								&& currentDay.nearestItemDistance(itemF) <= 100000
								&& itemF.isAllowed(currentDay.date, database)) {

							final int categoryId = itemF.categoryId;

							if (currentDay.stopCounts.getIntOrZero(categoryId) < catMaxPerDay
									.getIntOrZero(categoryId)) {

								categoryBudget.put(categoryId, categoryBudget.getDoubleOrZero(categoryId) - itemF.duration);
								remove = itemF;
								break;
							}
						}

						index++;
					}

					if (remove == null) {
						continue;
					}

					currentDay.addDistance(-remove.duration);
					currentDay.addItem(remove);
					leftovers.remove(index);
				}

				// Then items within 1000 are added until the day is out of budget or at
				// dayItemLimit.
				while (!cancelled && currentDay.distance > 0 && currentDay.items.size() < dayItemLimit) {

					Poi remove = null;
					int index = 0;

					for (Poi itemG : leftovers) {

						if (currentDay.distance >= itemG.duration * 0.7
								&& currentDay.nearestItemDistance(itemG) <= 1000
								&& itemG.isAllowed(currentDay.date, database)) {

							final int categoryId = itemG.categoryId;

							if (currentDay.stopCounts.getIntOrZero(categoryId) < catMaxPerDay
									.getIntOrZero(categoryId)) {

								categoryBudget.put(categoryId, categoryBudget.getDoubleOrZero(categoryId) - itemG.duration);
								remove = itemG;
								break;
							}
						}

						index++;
					}

					if (remove == null) {
						break;
					}

					currentDay.addDistance(-remove.duration);
					currentDay.addItem(remove);
					leftovers.remove(index);
				}
			}
		}
		// -

		// + Priority #4: Trim far away items from days that are short of time
		if (!cancelled && tryNumber < 2) {
			// Trim repeats on each day with two or more items until no item qualifies. Each
			// removal breaks out of the item loop and restarts it, since items has changed.
			trim: for (DayPlan currentDay2 : currentDays) {

				if (currentDay2.dayId < minDayIdx || currentDay2.items.size() < 2) {
					continue trim;
				}

				if (currentDay2.dayId > maxDayIdx) {
					break trim;
				}

				boolean repeat = true; // Continue until no more POIs can be removed
				while (repeat) {

					repeat = false;

					pois: for (Poi currentItem1 : currentDay2.items) {

						final double dist = currentDay2.nearestItemDistance(currentItem1);

						// Trimming needs a non-favourite item not used in the trip, on a day below 15% of its
						// budget whose nearest neighbour is over 2000 away.
						if (currentItem1.favorite || !(currentDay2.distance < staticMinimum * 0.15)
								|| currentItem1.usedInTrip || !(dist > 2000)) {
							continue pois;
						} // ITEM not valid for trimming

						// An eligible item is kept unless it is over 4000 away or fails its mode's
						// bar: popular needs a rating of 3.6 and at least the average votes,
						// alternative a rating of 4.0 and the average votes. e.g. in popular mode
						// an item 3000 away rated 3.2 is removed.
						if (!(dist > 4000)
								&& (!appType.equalsIgnoreCase("popular")
										|| (!(currentItem1.rating < 3.6) && currentItem1.votesCount >= averageVotes))
								&& (!appType.equalsIgnoreCase("alternative")
										|| (!(currentItem1.rating < 4.0f) && currentItem1.votesCount >= averageVotes))) {
							continue pois;
						}

						// Put item time back in availability scheme
						currentDay2.addDistance(currentItem1.duration);
						// Its duration goes back to both the day and its category budget.
						currentDay2.removeItem(currentItem1);

						final int categoryId = currentItem1.categoryId;
						categoryBudget.put(categoryId, categoryBudget.getDoubleOrZero(categoryId) + currentItem1.duration);

						repeat = true;
						break pois;
					}
				}
			}
		}
		// -

		workingList2.clear();

		// + Priority #5: Populate based on close Proximity
		if (!cancelled && tryNumber < 2) {
			// Priority #5 and the pass after it repeat the proximity fill with radii 500 and then
			// 1000.
			for (DayPlan currentDay2 : currentDays) {

				if (currentDay2.dayId < minDayIdx) {
					continue;
				}
				if (currentDay2.items.size() >= dayItemLimit) {
					continue;
				} // Filled Day
				if (currentDay2.dayId > maxDayIdx) {
					break;
				}
				if (currentDay2.distance <= 0) {
					continue;
				} // Day is full

				for (Poi currentItem1 : leftovers) {

					if (currentItem1.isAllowed(currentDay2.date, database)
							&& currentDay2.distance > (currentItem1.duration * 0.7)
							&& currentDay2.nearestItemDistance(currentItem1) < 500) {

						currentDay2.addDistance(-currentItem1.duration);
						currentDay2.addItem(currentItem1);
						workingList2.add(currentItem1); // Removed after the loop is done

						final int categoryId = currentItem1.categoryId;

						if (currentDay2.stopCounts.getIntOrZero(categoryId) < catMaxPerDay.getIntOrZero(categoryId)) {
							categoryBudget.put(categoryId, categoryBudget.getDoubleOrZero(categoryId) - currentItem1.duration);
						}
					}
				}

				TextUtils2.removeAll(leftovers, workingList2);
				workingList2.clear();
			}
		}
		// -

		workingList2.clear();

		if (!cancelled && tryNumber < 2) {
			// Same fill with a 1000 radius, picking up leftovers the 500 pass did not reach.
			for (DayPlan currentDay2 : currentDays) {

				if (currentDay2.dayId < minDayIdx) {
					continue;
				}
				if (currentDay2.items.size() >= dayItemLimit) {
					continue;
				} // Filled Day
				if (currentDay2.dayId > maxDayIdx) {
					break;
				}
				if (currentDay2.distance <= 0) {
					continue;
				} // Day is full

				for (Poi currentItem1 : leftovers) {

					if (currentItem1.isAllowed(currentDay2.date, database)
							&& currentDay2.distance > (currentItem1.duration * 0.7)
							&& currentDay2.nearestItemDistance(currentItem1) < 1000) {

						currentDay2.addDistance(-currentItem1.duration);
						currentDay2.addItem(currentItem1);
						workingList2.add(currentItem1);

						final int categoryId = currentItem1.categoryId;

						if (currentDay2.stopCounts.getIntOrZero(categoryId) < catMaxPerDay.getIntOrZero(categoryId)) {
							categoryBudget.put(categoryId, categoryBudget.getDoubleOrZero(categoryId) - currentItem1.duration);
						}
					}
				}

				TextUtils2.removeAll(leftovers, workingList2);
				workingList2.clear();
			}
		}

		// thirdList gathers, through listForCategory, the POIs of every category whose budget is
		// still positive; it is the only source for Priority #6.
		if (!cancelled && tryNumber < 2) {
			// Load every POI of the categories that still have time left
			for (Map.Entry<Integer, Double> entry : categoryBudget.entrySet()) {

				if (entry.getValue() > 0) {
					final CategoryQueries searchCategory = categories.get(entry.getKey());

					if (searchCategory != null) {
						thirdList.addAll(Poi.listForCategory(searchCategory.categoryId, database));
					}
				}
			}
		}

		// + Priority #6: Populate empty days based on Proximity & Availability
		if (!cancelled && tryNumber < 2) {
			empty: for (DayPlan currentDay2 : currentDays) {

				if (currentDay2.dayId < minDayIdx) {
					continue;
				}
				if (currentDay2.dayId > maxDayIdx) {
					break;
				}

				final double threshold = staticMinimum * 0.15;

				// Only empty days with more than 15% of a full day left take this seed item, which
				// needs its full duration to fit rather than 70%.
				if (currentDay2.distance > threshold && currentDay2.items.size() < dayItemLimit
						&& currentDay2.items.size() == 0) {

					try {
						// An empty day has no anchors, so every POI scores the same gap of 1E8,
						// and the stable sort leaves thirdList in its order.
						Collections.sort(thirdList, new ProximityComparator(currentDay2.items));
					} catch (Exception err) {
						ExceptionReporter.reportException(err, false, "DCC");
					}

					Poi remove = null;
					int index = 0;

					for (Poi currentItem2 : thirdList) {

						if (currentDay2.distance >= currentItem2.duration
								&& currentItem2.isAllowed(currentDay2.date, database)) {

							final int categoryId = currentItem2.categoryId;

							if (categoryBudget.getDoubleOrZero(categoryId) > 0
									&& currentDay2.stopCounts.getIntOrZero(categoryId) < catMaxPerDay
											.getIntOrZero(categoryId)) {

								categoryBudget.put(categoryId, categoryBudget.getDoubleOrZero(categoryId) - currentItem2.duration);
								remove = currentItem2;
								break;
							}
						}

						index++;
					}

					if (remove == null) {
						// Finding no seed for an empty day ends the pass for all later days.
						break empty;
					}

					currentDay2.addDistance(-remove.duration);
					currentDay2.addItem(remove);
					thirdList.remove(index);
				}

				// Runs for every day in range, not only empty ones. Before each pick it re-sorts
				// thirdList by nearness to the day's current items, and it stops when the day
				// drops to 15% of a full budget, reaches dayItemLimit, or nothing within 1000
				// qualifies.
				while (currentDay2.distance > threshold && currentDay2.items.size() < dayItemLimit) {

					// Reorder items based on proximity to the day's items
					try {
						Collections.sort(thirdList, new ProximityComparator(currentDay2.items));
					} catch (Exception err) {
						ExceptionReporter.reportException(err, false, "DCC2");
					}

					Poi remove = null;
					int index = 0;

					for (Poi currentItem2 : thirdList) {

						if (currentDay2.nearestItemDistance(currentItem2) <= 1000
								&& currentDay2.distance >= currentItem2.duration * 0.7
								&& currentItem2.isAllowed(currentDay2.date, database)) {

							final int categoryId = currentItem2.categoryId;

							if (categoryBudget.getDoubleOrZero(categoryId) > 0
									&& currentDay2.stopCounts.getIntOrZero(categoryId) < catMaxPerDay
											.getIntOrZero(categoryId)) {

								categoryBudget.put(categoryId, categoryBudget.getDoubleOrZero(categoryId) - currentItem2.duration);
								remove = currentItem2;
								break;
							}
						}

						index++;
					}

					if (remove == null) {
						break;
					}

					currentDay2.addDistance(-remove.duration);
					currentDay2.addItem(remove);
					thirdList.remove(index);
				}
			}
		}
		// -

		// + Priority #7: Add extra items to short days
		if (!cancelled && tryNumber < 2) {
			for (DayPlan currentDay2 : currentDays) {

				if (currentDay2.dayId < minDayIdx) {
					continue;
				}
				if (currentDay2.dayId > maxDayIdx) {
					break;
				}

				// Days with fewer than 4 items and over 20% of a full budget left get one leftover
				// from within 100000; the 1000-radius fill below runs only after that succeeds.
				if (!cancelled && currentDay2.distance > (staticMinimum * 0.2) && currentDay2.items.size() < 4) {

					Poi remove = null;
					int index = 0;

					for (Poi currentItem2 : leftovers) {

						// OK as long as poi doesn't require too many kilometers
						if (currentDay2.distance >= currentItem2.duration * 0.7
								&& currentDay2.nearestItemDistance(currentItem2) <= 100000
								&& currentItem2.isAllowed(currentDay2.date, database)) {

							final int categoryId = currentItem2.categoryId;

							if (currentDay2.stopCounts.getIntOrZero(categoryId) < catMaxPerDay.getIntOrZero(categoryId)) {
								categoryBudget.put(categoryId, categoryBudget.getDoubleOrZero(categoryId) - currentItem2.duration);
								remove = currentItem2;
								break;
							}
						}

						index++;
					}

					if (remove == null) {
						continue;
					}

					currentDay2.addDistance(-remove.duration);
					currentDay2.addItem(remove);
					leftovers.remove(index);
				}

				while (!cancelled && currentDay2.distance > 0 && currentDay2.items.size() < dayItemLimit) {

					Poi remove = null;
					int index = 0;

					for (Poi currentItem2 : leftovers) {

						if (currentDay2.distance >= currentItem2.duration * 0.7
								&& currentDay2.nearestItemDistance(currentItem2) <= 1000
								&& currentItem2.isAllowed(currentDay2.date, database)) {

							final int categoryId = currentItem2.categoryId;

							if (currentDay2.stopCounts.getIntOrZero(categoryId) < catMaxPerDay.getIntOrZero(categoryId)) {
								categoryBudget.put(categoryId, categoryBudget.getDoubleOrZero(categoryId) - currentItem2.duration);
								remove = currentItem2;
								break;
							}
						}

						index++;
					}

					if (remove == null) {
						break;
					}

					currentDay2.addDistance(-remove.duration);
					currentDay2.addItem(remove);
					leftovers.remove(index);
				}
			}
		}
		// -

		// + Priority #8: Days with too many items are still out of control
		if (!cancelled && tryNumber < 2) {
			for (DayPlan currentDay2 : currentDays) {

				if (currentDay2.dayId < minDayIdx) {
					continue;
				}
				if (currentDay2.dayId > maxDayIdx) {
					break;
				}

				// The threshold is negative: a day is overbooked when its budget is below −15% of
				// a full day, e.g. −45 at staticMinimum 300.
				final double threshold = -staticMinimum * 0.15;

				// Day has too much to do still
				if (currentDay2.distance < threshold) {

					final ArrayList<Poi> day = new ArrayList<Poi>();

					for (Poi itemE : currentDay2.items) {
						if (!itemE.usedInTrip && !itemE.favorite) {
							day.add(itemE);
						}
					}

					try {
						Collections.sort(day, new RankComparator(appType, averageVotes));
					} catch (Exception err) {
						ExceptionReporter.reportException(err, false, "DCC3");
					}

					// Lowest-ranked free items are dropped from the end until the day is back
					// within the threshold, keeping at least two; trip and favourite items are then
					// appended after them.
					while (currentDay2.distance < threshold && day.size() > 2) {
						currentDay2.addDistance(day.get(day.size() - 1).duration);
						day.remove(day.size() - 1);
					}

					for (Poi itemE : currentDay2.items) {
						if (itemE.usedInTrip || itemE.favorite) {
							day.add(itemE);
						}
					}

					// The day's items are replaced with the trimmed list; the dropped items'
					// durations were returned to the day budget but not to their category budgets.
					currentDay2.items = day;
				}
			}
		}
		// -

		if (!cancelled) {

			// When visits were kept, their rows in range are deleted now; the plan days still hold
			// those POIs, so they are written again below along with the rest of each day.
			if (regenerateSetting == 0) { // Remove previous visits

				for (TripVisitDao visitRowDB : planningVisits) {

					final int visitOrder = visitRowDB.visitId - 1;

					if (visitOrder >= minDayIdx && visitOrder <= maxDayIdx
							&& visitRowDB.poi.isAvailableFor(shareId)) {

						TripVisitDao.removeVisit(visitRowDB.poi.id, visitRowDB.visitId, visitRowDB.periodType,
								true, false, repository.pk, false, false, database);
					}
				}

				if (!planningVisits.isEmpty()) {
					Trip.touchMainTrips(database);
				}
			}

			// + Save route to the database

			for (DayPlan currentDay2 : currentDays) {

				if (currentDay2.dayId < minDayIdx) {
					continue;
				}
				if (currentDay2.dayId > maxDayIdx || cancelled) {
					break;
				}

				// optimizeRoute is called twice for each day; fillCategories then fills
				// itemsByCategory, keyed by time slot, which the loop below saves.
				currentDay2.optimizeRoute();
				currentDay2.optimizeRoute();

				currentDay2.fillCategories();

				for (final Map.Entry<TimeSlot, ArrayList<Poi>> entry : currentDay2.itemsByCategory.entrySet()) {

					if (cancelled) {
						break;
					}

					for (final Poi poi : entry.getValue()) {

						if (cancelled) {
							break;
						}

						if (poi.isAvailableFor(shareId)) {

							// Each visit is stored with the 1-based day number (dayId + 1) and the
							// slot's idMtrip; POIs not available for this share id are not
							// written.
							TripVisitDao.appendVisit(poi.id, currentDay2.dayId + 1,
									entry.getKey().idMtrip, repository.pk, false, database);
						}
					}
				}

				// The cache is cleared after each day's writes.
				Trip.clearCache();
			}
			// -
		}

		// The plan is not returned; its only lasting result is the visit rows written above.
		currentDays.clear();
		leftovers.clear();
		thirdList.clear();
		alreadyPlanned.clear();
	}

	/**
	 * Compares two POIs by rating and vote count. The mode decides how a higher rating is weighed
	 * against more votes, and window is the average vote count that scales vote differences.
	 */
	static final class RankComparator implements Comparator {

		private final String mode;
		private final int window;

		RankComparator(final String mode, final int window) {
			this.mode = mode;
			this.window = window;
		}

		@Override
		public final int compare(Object arg0, Object arg1) {

			Poi list1 = (Poi) arg0;
			Poi list2 = (Poi) arg1;

			// Nulls: two nulls are equal, a null arg1 gives Descending and a null arg0 gives
			// Ascending.
			if (list1 == null && list2 == null) {
				return ComparisonResult.NSOrderedSame.id;
			} else if (list2 == null) {
				return ComparisonResult.NSOrderedDescending.id;
			} else if (list1 == null) {
				return ComparisonResult.NSOrderedAscending.id;
			}

			int votes1 = list1.votesCount;
			double ranking1 = list1.rating;
			int votes2 = list2.votesCount;
			double ranking2 = list2.rating;

			if (ranking1 == ranking2 && votes1 == votes2) {
				return ComparisonResult.NSOrderedSame.id;
			}

			// A POI at least as good on both rating and votes gets Ascending, and the reverse
			// gives Descending. Otherwise a rating lead of 2.0 or more decides, and a null mode
			// falls back to Ascending.
			if (ranking1 >= ranking2 && votes1 >= votes2) {
				return ComparisonResult.NSOrderedAscending.id;
			} else if (ranking2 >= ranking1 && votes2 >= votes1) {
				return ComparisonResult.NSOrderedDescending.id;
			} else if (ranking2 >= ranking1 + 2.0) {
				return ComparisonResult.NSOrderedDescending.id;
			} else if (ranking1 >= ranking2 + 2.0 || mode == null) {
				return ComparisonResult.NSOrderedAscending.id;
			}

			// Here arg0 has the higher rating but fewer votes.
			if (ranking1 > ranking2 && votes1 < votes2) {
				// No call in buildPlan passes top. The rating lead sets how large a vote deficit,
				// as a share of window, makes arg1 win: 35% under 1 point, rising to 55% at 4
				// points or more.
				if (mode.equalsIgnoreCase("top")) {

					final double diff = ranking1 - ranking2;

					if (diff < 1) {
						if (!((votes2 - votes1) < (window * .35))) {
							return ComparisonResult.NSOrderedDescending.id;
						}
					} else if (diff < 2) {
						if (!((votes2 - votes1) < (window * .40))) {
							return ComparisonResult.NSOrderedDescending.id;
						}
					} else if (diff < 3) {
						if (!((votes2 - votes1) < (window * 0.44999999999999996))) {
							return ComparisonResult.NSOrderedDescending.id;
						}
					} else if (diff < 4) {
						if (!((votes2 - votes1) < (window * .50))) {
							return ComparisonResult.NSOrderedDescending.id;
						}
					} else { // way higher
						if (!((votes2 - votes1) < (window * .55))) {
							return ComparisonResult.NSOrderedDescending.id;
						}
					}
					return ComparisonResult.NSOrderedAscending.id;

				} else if (mode.equalsIgnoreCase("popular")) {

					// Integer division: with window 10, a deficit of 5 gives 0, so any rating lead
					// keeps arg0 Ascending, while a deficit of 25 gives 2, so a lead of 1.5 gives
					// Descending. A window of 0 throws ArithmeticException, which the sorting
					// callers catch and report.
					if (!((ranking1 - ranking2) > ((votes2 - votes1) / window))) {
						return ComparisonResult.NSOrderedDescending.id;
					}
					return ComparisonResult.NSOrderedAscending.id;

				} else if (mode.equalsIgnoreCase("alternative")) {

					// A lead of at most 1.0 loses when arg1 has at least 10 more votes, e.g. 4.5
					// with 20 votes against 4.0 with 35.
					if (!((ranking1 - ranking2) > 1.00) && (votes2 - votes1) >= 10) {
						return ComparisonResult.NSOrderedDescending.id;
					}
					return ComparisonResult.NSOrderedAscending.id;
				}
			}

			// Here arg1 has the higher rating but fewer votes.
			if (ranking2 > ranking1 && votes1 > votes2) {
				if (mode.equalsIgnoreCase("top")) {

					final double diff = ranking2 - ranking1;

					if (diff < 1) {
						if ((votes1 - votes2) < (window * .35)) {
							return ComparisonResult.NSOrderedDescending.id;
						}
					} else if (diff < 2) {
						if ((votes1 - votes2) < (window * .40)) {
							return ComparisonResult.NSOrderedDescending.id;
						}
					} else if (diff < 3) {
						if ((votes1 - votes2) < (window * 0.44999999999999996)) {
							return ComparisonResult.NSOrderedDescending.id;
						}
					} else if (diff < 4) {
						if ((votes1 - votes2) < (window * .50)) {
							return ComparisonResult.NSOrderedDescending.id;
						}
					} else { // way higher
						if ((votes1 - votes2) < (window * .55)) {
							return ComparisonResult.NSOrderedDescending.id;
						}
					}
					return ComparisonResult.NSOrderedAscending.id;

				} else if (mode.equalsIgnoreCase("popular")) {

					// e.g. with window 10, a vote lead of 5 for arg0 gives 0, so any rating lead
					// of arg1 gives Descending; a vote lead of 25 gives 2, so a rating gap up to 2
					// gives Ascending.
					if ((ranking2 - ranking1) > ((votes1 - votes2) / window)) {
						return ComparisonResult.NSOrderedDescending.id;
					}
					return ComparisonResult.NSOrderedAscending.id;

				} else if (mode.equalsIgnoreCase("alternative")) {

					// Under alternative, arg0 keeps Ascending when the rating gap is at most 1.0
					// and it leads by 10 or more votes.
					if (!((ranking2 - ranking1) > 1.00) && (votes1 - votes2) >= 10) {
						return ComparisonResult.NSOrderedAscending.id;
					}
					return ComparisonResult.NSOrderedDescending.id;
				}
			}

			// Reached only for a mode other than top, popular or alternative.
			return ComparisonResult.NSOrderedAscending.id;
		}

	}

	/**
	 * Orders POIs by their smallest distanceTo any anchor POI. The anchors list is held by
	 * reference, so it reflects the day's items at sort time.
	 */
	public static final class ProximityComparator implements Comparator {

		private final ArrayList<Poi> anchors;

		private ProximityComparator(ArrayList<Poi> anchors) {
			this.anchors = anchors;
		}

		@Override
		public final int compare(Object arg0, Object arg1) {

			Poi list1 = (Poi) arg0;
			Poi list2 = (Poi) arg1;

			if (list1 == null && list2 == null) {
				return ComparisonResult.NSOrderedSame.id;
			} else if (list2 == null) {
				return ComparisonResult.NSOrderedDescending.id;
			} else if (list1 == null) {
				return ComparisonResult.NSOrderedAscending.id;
			}

			// 1E8 is the gap when there are no anchors, so an empty list makes every pair equal.
			double gap1 = 1E8;
			double gap2 = 1E8;

			for (Poi anchor : anchors) {
				gap1 = Math.min(list1.distanceTo(anchor), gap1);
				gap2 = Math.min(list2.distanceTo(anchor), gap2);
			}

			// The smaller gap gets Ascending, e.g. gaps 300 and 800 give Ascending for arg0.
			if (gap1 > gap2) {
				return ComparisonResult.NSOrderedDescending.id;
			} else if (gap1 < gap2) {
				return ComparisonResult.NSOrderedAscending.id;
			} else {
				return ComparisonResult.NSOrderedSame.id;
			}
		}

	}

}
