/*
 * Lets the rows of a list be reordered by dragging. startDrag snapshots the row under the last
 * touch-down point into a bitmap, hides the real row, and dispatchDraw paints the bitmap over the
 * list. On ACTION_MOVE the image follows the finger. reorderDragged swaps the dragged item with a
 * neighbour through SwappableListAdapter once the image passes that neighbour's top, and
 * autoScrollToRect scrolls when the image touches an edge. On lift the image animates onto the
 * row's place; during a scroll the scroll listener finishes this once scrolling stops. Items are
 * tracked by id, not position, so the adapter needs stable ids.
 */
package com.velbevik.view.component;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.velbevik.tools.ExceptionReporter;
import com.tahiti.R;

/**
 * A ListView whose rows can be picked up with a long press and dragged as a floating image,
 * scrolling the list when the image reaches its top or bottom edge.
 */
public class TouchInterceptor extends ListView {

	/**
	 * Distance in dp for each auto-scroll step. initialize turns it into scrollDistancePx.
	 */
	final private int scrollTriggerDp = 15;
	/**
	 * Duration of the slide that moves a swapped neighbour row into its new place.
	 */
	final private int animationDurationMs = 150;
	final private int scrollSpeedDp = 15;
	/**
	 * setAdapter rejects any adapter that does not implement it; reorderDragged swaps through it.
	 */
	public interface SwappableListAdapter {
		/**
		 * Swaps the items at the two positions and notifies the list that its data changed.
		 */
		void swapItems(int positionOne, int positionTwo);
	}
	/**
	 * -1 stands for no pointer and no item. The id fields start at this value and go back to it
	 * when a drag ends.
	 */
	final private int invalidPosition = -1;
	final private int invalidItemId = -1;
	/**
	 * Ids of the items directly above and below the dragged one. They are refreshed after each
	 * swap or scroll, and reorderDragged tests the hover image against these rows.
	 */
	private long aboveItemId = invalidItemId;
	private int activePointerId = invalidPosition;
	private long belowItemId = invalidItemId;
	/**
	 * Snapshot of the dragged row. dispatchDraw paints it over the children whenever it is
	 * non-null.
	 */
	BitmapDrawable dragDrawable;
	boolean dragging = false;
	/**
	 * Last touch-down point. startDrag picks its row from it, and each swap moves downY to the
	 * current finger so deltaY restarts from zero.
	 */
	int downX = -1;
	int downY = -1;
	public TouchInterceptor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}


	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}
	/**
	 * Interpolates each edge of a Rect linearly. For example, top 100 to 300 at fraction 0.25
	 * gives 150. It animates the image's bounds when a drag settles.
	 */
	private static final TypeEvaluator<Rect> rectEvaluator = new TypeEvaluator() {
		@Override
		public Object evaluate(float fraction, Object startValueObj, Object endValueObj) {
			Rect startValue = (Rect) startValueObj;
			Rect endValue = (Rect) endValueObj;
			int left = interpolate(startValue.left, endValue.left, fraction);
			int top = interpolate(startValue.top, endValue.top, fraction);
			int right = interpolate(startValue.right, endValue.right, fraction);
			int bottom = interpolate(startValue.bottom, endValue.bottom, fraction);
			return new Rect(left, top, right, bottom);
		}

		private int interpolate(int start, int end, float fraction) {
			return (int) (start + fraction * (end - start));
		}
	};
	/**
	 * True when the last edge check started a scroll step. The scroll listener then repeats the
	 * step once scrolling goes idle.
	 */
	private boolean autoScrolling = false;
	/**
	 * Set when the finger lifts while the list is still scrolling, so the settle runs after
	 * scrolling becomes idle.
	 */
	private boolean settlePending = false;

	private final AdapterView.OnItemLongClickListener longClickListener = new ItemLongClickListener(this);



	private void initialize(Context context) {
		setOnItemLongClickListener(longClickListener);
		setOnScrollListener(scrollListener);
		final float density = context.getResources().getDisplayMetrics().density;
		// Truncates to whole pixels: 15 dp at density 1.5 gives 22 px.
		scrollDistancePx = (int) (scrollTriggerDp * density);
	}


	@Override
	public void setAdapter(ListAdapter adapter) {
		// The checks below run after the adapter is passed to ListView. A null adapter skips them.
		super.setAdapter(adapter);

		if (adapter == null) {
			return;
		}

		// ListView should have stable IDs to enable editing.
		if (!adapter.hasStableIds()) {
			throw new IllegalArgumentException("adapter must have stable ids");
		}

		// The adapter must be marked as a SwappableListAdapter.
		if (!(adapter instanceof SwappableListAdapter)) {
			throw new IllegalArgumentException("adapter must implement SwappableListAdapter");
		}
	}

	/**
	 * Bounds of the dragged row when the drag began. hoverRect starts as a copy, follows the
	 * finger, and is where the image is drawn.
	 */
	Rect originalRect;
	Rect hoverRect;
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		if (dragDrawable != null) {
			dragDrawable.draw(canvas);
		}
	}

	/**
	 * Finds the dragged row among the visible children. It then stores the adapter ids at the
	 * positions just before and after it.
	 */
	final void updateAdjacentIds(long draggedId) {
		View draggedView = findViewForItemId(draggedId);
		int draggedPosition = draggedView == null
				? invalidPosition
				: getPositionForView(draggedView);
		ListAdapter adapter = getAdapter();
		aboveItemId   = adapter.getItemId(draggedPosition - 1);
		belowItemId   = adapter.getItemId(draggedPosition + 1);
	}
	/**
	 * Scans only attached children, mapping child i to position firstVisiblePosition + i (first
	 * visible 10, child 3 gives 13). It returns null for items scrolled off screen.
	 */
	public final View findViewForItemId(long itemId) {
		int firstVisiblePosition = getFirstVisiblePosition();
		ListAdapter adapter = getAdapter();
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			int position = firstVisiblePosition + i;
			long id = adapter.getItemId(position);
			if (id == itemId) {
				return v;
			}
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Exceptions are logged, and the event still reaches super.onTouchEvent.
		try{
			final int action = ev.getAction();
			switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					downX = (int) ev.getX();
					downY = (int) ev.getY();
					activePointerId = ev.getPointerId(0);
					break;

				case MotionEvent.ACTION_UP:
					animateDragEnd();
					break;

				case MotionEvent.ACTION_MOVE:
					// Moves are ignored until a touch-down has recorded a pointer.
					if (activePointerId == invalidPosition) break;
					int pointerIndex = ev.findPointerIndex(activePointerId);
					lastY = (int) ev.getY(pointerIndex);
					int deltaY = lastY - downY;
					if (dragging) {
						int left = originalRect.left;
						// The image top is the row's starting top, plus travel banked before
						// earlier swaps (dragOffsetY), plus travel since the last swap. For
						// example, 200 + 60 + 25 places it at 285.
						int top = originalRect.top + deltaY + dragOffsetY;

						hoverRect.offsetTo(left, top);

						if (dragDrawable != null) {
							dragDrawable.setBounds(hoverRect);
						}
						invalidate();

						reorderDragged();
						// Cleared first so the flag reflects only this move's edge check.
						autoScrolling = false;
						updateAutoScroll();
						// Returning false skips super.onTouchEvent, so the list does not scroll
						// itself under the finger while a row is dragged.
						return false;
					}
					break;

				case MotionEvent.ACTION_CANCEL:
					cancelDrag();
					break;

				case MotionEvent.ACTION_POINTER_UP:
					// Reads which pointer went up from the action bits. Only losing the pointer
					// that started the gesture ends the drag.
					pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					int pointerId = ev.getPointerId(pointerIndex);
					if (pointerId == activePointerId) {
						animateDragEnd();
					}
					break;
			}
		}catch(Exception e){
			ExceptionReporter.logException(e, false);
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Takes one scrollDistancePx step up when the image reaches the top and the list is past its
	 * start. It steps down when the image's bottom reaches the view height and content remains
	 * below (offset + extent < range). Returns whether a step started.
	 */
	private boolean autoScrollToRect(Rect rect) {
		int scrollOffset = computeVerticalScrollOffset();
		int height = getHeight();

		int extent  = computeVerticalScrollExtent();
		int range   = computeVerticalScrollRange();

		int hoverTop = rect.top;
		int hoverHeight = rect.height();

		if (hoverTop <= 0 && scrollOffset > 0) {
			smoothScrollBy(-scrollDistancePx, 0);
			return true;
		}

		if (hoverTop + hoverHeight >= height && (scrollOffset + extent) < range) {
			smoothScrollBy(scrollDistancePx, 0);
			return true;
		}
		return false;
	}

	/**
	 * Finger travel banked across swaps. Each swap resets downY, and the pre-draw callback adds
	 * the consumed deltaY here so the image does not jump.
	 */
	int dragOffsetY = 0;
	/**
	 * A swap happens when the image top goes below the lower neighbour's top, or above the upper
	 * neighbour's top. For example, with the lower neighbour's top at 300, an image top of 301
	 * swaps with belowItemId.
	 */
	private void reorderDragged() {
		try {
			int deltaY = lastY - downY;
			int top = originalRect.top + dragOffsetY + deltaY;

			View current = findViewForItemId(draggedItemId);

			View belowView   = findViewForItemId(belowItemId);
			boolean isBelow     = (belowView != null) && (top > belowView.getTop());
			View aboveView   = findViewForItemId(aboveItemId);
			boolean isAbove     = (aboveView != null) && (top < aboveView.getTop());
			boolean hasMoved    = isBelow || isAbove;

			if (hasMoved) {
				long otherId = isBelow       ? belowItemId : aboveItemId;
				View otherView  = isBelow ? belowView   : aboveView;

				int draggedPosition = getPositionForView(current);
				final ListAdapter adapter = getAdapter();
				// With no neighbour view to swap with, only the neighbour ids are refreshed.
				if (otherView == null) {
					updateAdjacentIds(draggedItemId);
					return;
				}
				int otherPosition = getPositionForView(otherView);
				((SwappableListAdapter) adapter).swapItems(draggedPosition, otherPosition);

				// Neighbour's top before the layout that applies the swap. The pre-draw callback
				// uses it as the slide's start offset.
				int otherTop = otherView.getTop();
				downY = lastY;

				// With stable ids each row view keeps its item after the swap, so the dragged row's
				// view stays hidden and the other row's stays shown.
				current.setVisibility(View.INVISIBLE);
				otherView.setVisibility(View.VISIBLE);
				updateAdjacentIds(draggedItemId);

				// Slide the swapped row into its new place on the next draw.
				final ViewTreeObserver observer = getViewTreeObserver();
				final long capturedId = otherId;
				if (observer != null) {
					observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							// Runs once, because the listener removes itself on the first pre-draw
							// after the swap.
							observer.removeOnPreDrawListener(this);
							final View other = findViewForItemId(capturedId);
							if (other == null) {
								// Returning false cancels this frame's drawing when the neighbour
								// has left the screen.
								return false;
							}

							dragOffsetY += deltaY;
							int newTop = other.getTop();
							// Starts the neighbour at its old place and animates translation back
							// to 0, so it slides into its slot. Old top 300 and new top 200 give a
							// start offset of 100.
							other.setTranslationY(otherTop - newTop);
							ObjectAnimator animator = ObjectAnimator.ofFloat(
									other, View.TRANSLATION_Y, 0f);
							animator.setDuration(animationDurationMs);
							animator.start();
							return true;
						}
					});
				}
			}
		}catch (Exception e){

		}
	}

	/**
	 * Animates the image from where the finger left it onto the dragged row's current top, then
	 * shows the row and clears drag state. The list is disabled while this runs. With no drag and
	 * no pending settle it falls back to cancelDrag.
	 */
	private void animateDragEnd() {
		try{
			final View current      = findViewForItemId(draggedItemId);
			if (!dragging && !settlePending) {
				cancelDrag();
				return;
			}

			dragging = false;
			settlePending = false;
			autoScrolling = false;
			activePointerId = invalidPosition;

			// While the list is scrolling, settling is deferred. The scroll listener calls back
			// here when the state returns to idle.
			if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				settlePending = true;
				return;
			}

			// If the row has scrolled off screen there is no target, so the image is dropped at
			// once.
			if (current == null) {
				aboveItemId = invalidItemId;
				draggedItemId = invalidItemId;
				belowItemId = invalidItemId;
				dragDrawable = null;
				invalidate();
				return;
			}
			int top = current.getTop();
			hoverRect.offsetTo(originalRect.left, top);
			final ListAdapter adapter = getAdapter();
			// Animates the drawable's bounds from their current value to hoverRect using
			// rectEvaluator.
			ObjectAnimator hoverViewAnimator = ObjectAnimator.ofObject(dragDrawable, "bounds", rectEvaluator, hoverRect);
			hoverViewAnimator.addUpdateListener(new InvalidateOnUpdateListener(this));
			hoverViewAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					setEnabled(false);
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					aboveItemId = invalidItemId;
					draggedItemId = invalidItemId;
					belowItemId = invalidItemId;
					current.setVisibility(View.VISIBLE);
					dragDrawable = null;
					setEnabled(true);
					invalidate();
				}
			});
			hoverViewAnimator.start();
		}catch (Exception e){

		}
	}

	/**
	 * Id of the dragged item, or invalidItemId when none. It stays valid across swaps because the
	 * item is tracked, not its position.
	 */
	long draggedItemId = invalidItemId;
	/**
	 * Ends a drag without animation. It shows the hidden row if it is on screen and drops the
	 * image. The pointer and flags are reset even when no drag was running.
	 */
	private void cancelDrag() {
		View current = findViewForItemId(draggedItemId);

		if (dragging) {
			aboveItemId = invalidItemId;
			draggedItemId = invalidItemId;
			belowItemId = invalidItemId;
			if (current != null) {
				current.setVisibility(View.VISIBLE);
			}
			dragDrawable = null;
			invalidate();
		}

		dragging = false;
		autoScrolling = false;
		activePointerId = invalidPosition;
	}

	private void updateAutoScroll() {
		autoScrolling = autoScrollToRect(hoverRect);
	}
	private int lastY = -1;

	/**
	 * Latest state from the scroll listener. animateDragEnd reads it to decide whether to settle
	 * now.
	 */
	private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	/**
	 * Keeps the drag in step with scrolling. When scrolling stops, it takes another auto-scroll
	 * step or finishes a deferred settle. When the visible window shifts, it refreshes the
	 * neighbour ids and checks again for a swap.
	 */
	private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		private int firstVisibleItem;
		private int visibleItemCount;
		private int scrollStateValue;
		private int previousFirstVisible = -1;
		private int previousVisibleCount = -1;

		@Override
		public void onScrollStateChanged(AbsListView view, int newState) {
			scrollStateValue = newState;
			scrollState = newState;

			// A zero count means onScroll has reported no visible rows yet, so nothing is done.
			if (visibleItemCount > 0 && scrollStateValue == SCROLL_STATE_IDLE) {
				if (TouchInterceptor.this.dragging && TouchInterceptor.this.autoScrolling) {
					TouchInterceptor.this.updateAutoScroll();
				} else if (TouchInterceptor.this.settlePending) {
					TouchInterceptor.this.animateDragEnd();
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			this.firstVisibleItem = firstVisibleItem;
			this.visibleItemCount = visibleItemCount;
			// On the first call, the previous values are seeded with the current ones, so no shift
			// is reported.
			int previousFirst = previousFirstVisible == -1 ? firstVisibleItem : previousFirstVisible;
			previousFirstVisible = previousFirst;
			int previousCount = previousVisibleCount == -1 ? visibleItemCount : previousVisibleCount;
			previousVisibleCount = previousCount;
			if (firstVisibleItem != previousFirst) {
				if (TouchInterceptor.this.dragging && TouchInterceptor.this.draggedItemId != invalidItemId) {
					TouchInterceptor.this.updateAdjacentIds(TouchInterceptor.this.draggedItemId);
					TouchInterceptor.this.reorderDragged();
				}
			}
			// Compares the index just past the last visible row. For example, rows 5 + 10 changing
			// to 5 + 11 counts as a shift even though the first row stayed.
			if (this.firstVisibleItem + visibleItemCount != previousFirst + previousCount) {
				if (TouchInterceptor.this.dragging && TouchInterceptor.this.draggedItemId != invalidItemId) {
					TouchInterceptor.this.updateAdjacentIds(TouchInterceptor.this.draggedItemId);
					TouchInterceptor.this.reorderDragged();
				}
			}
			previousFirstVisible = this.firstVisibleItem;
			previousVisibleCount = visibleItemCount;

		}
	};

	private int scrollDistancePx = 0;
	/**
	 * Begins a drag on the row under the last touch-down point. It draws that row into a bitmap
	 * over a translucent background colour, hides the row, and records its bounds and neighbours.
	 * It returns true whether or not a row was found.
	 */
	static boolean startDrag(TouchInterceptor t) {
		t.dragOffsetY = 0;
		int position = t.pointToPosition(t.downX, t.downY);
		// pointToPosition gives -1 off any row. getChildAt returns null for an out-of-range index,
		// which skips the drag.
		final View v = t.getChildAt(position - t.getFirstVisiblePosition());

		if (v != null) {
			t.draggedItemId = t.getAdapter().getItemId(position);
			Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			int top = v.getTop();
			int left = v.getLeft();

			int width = v.getWidth();
			int height = v.getHeight();
			Drawable drawable = v.getBackground();
			// The background is replaced only for the snapshot and restored right after v.draw, so
			// the row keeps its look.
			v.setBackgroundDrawable(null);

			v.setBackgroundColor(ContextCompat.getColor(t.getContext(), R.color.MainBackGroundcolor_translucent));
			v.draw(canvas);
			v.setBackgroundDrawable(drawable);
			BitmapDrawable hoverDrawable = new BitmapDrawable(t.getResources(), bitmap);
			t.originalRect = new Rect(left, top, left + width, top + height);
			hoverDrawable.setBounds((t.hoverRect = new Rect(t.originalRect)));
			t.dragDrawable = hoverDrawable;
			v.setVisibility(INVISIBLE);
			t.dragging = true;
			t.updateAdjacentIds(t.draggedItemId);
		}
		return true;
	}
}
