package com.velbevik.view.component;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.tahiti.R;

/**
 * Controls an expandable Floating Action Button (FAB) menu with an overlay and animated sub-buttons.
 */
public final class FabMenu {

	/** The background view of the menu. Clicking this view collapses the expanded menu. */
	View overlayView;

	/** The FloatingActionButton that opens the menu. */
	FloatingActionButton mainFab;

	/** The label of the main FAB. */
	TextView iconText;

	/** The container holding the main FAB. */
	private View mainFabContainer;

	/** Animation to show a sub-button. */
	Animation openAnimation;

	/** Animation to hide a submenu item. */
	private Animation closeAnimation;

	/** Rotation animation used when collapsing the menu. */
	private Animation rotateClockwiseAnimation;

	/** Anticlockwise rotation animation. */
	Animation rotateAntiClockwiseAnimation;

	/** Fade-in animation. */
	Animation fadeInAnimation;

	/** Fade-out animation for overlay. */
	private Animation fadeOutAnimation;

	/** Tint applied to the main FAB when the menu collapses. */
	private ColorStateList activeTint;

	/** Light grey tint for the main FAB. */
	ColorStateList normalTint;

	/** Listener that receives sub-button click events. */
	public FabMenuItemListener itemListener;

	/** Indicates whether the FAB menu is currently expanded. */
	boolean expanded =false;

	public boolean fabVisible;

	/** Holds references to all sub-buttons by ID for quick access. */
	public SparseArray<View> subButtons = new SparseArray<>();

	/** Whether the label of the FAB is restored to its original text on collapse. */
	public boolean labelsChangeOnToggle;

	/** Stores the original label to restore on collapse. */
	public CharSequence originalIconText;

	/**
	 * Constructs the FabMenu with required views and sets up default animations and tint colors.
	 *
	 * @param overlay  Background view; clicking it collapses the expanded menu.
	 * @param fabLayout Root layout containing the FAB.
	 * @param context  Context used for loading animations and resources.
	 */
	public FabMenu(View overlay, View fabLayout, Context context) {
		openAnimation = AnimationUtils.loadAnimation(context, R.anim.fab_open);
		closeAnimation = AnimationUtils.loadAnimation(context, R.anim.fab_close);

		fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);

		rotateClockwiseAnimation = AnimationUtils.loadAnimation(context, R.anim.fab_rotate_clock);
		rotateAntiClockwiseAnimation = AnimationUtils.loadAnimation(context, R.anim.fab_rotate_anticlock);

		normalTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.lightGreyColor));
		activeTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.buttonMainColor));

		this.overlayView = overlay;

		// Setup overlay click-to-close behavior
		overlayView.setVisibility(View.GONE);
		// Overlay clicks collapse the menu only while it is expanded.
		overlayView.setOnClickListener(new FabMenuClickListener(this));

		// Initialize the main FAB and label
		this.mainFabContainer = fabLayout.findViewById(R.id.mainFABLL);
		this.mainFab = ((FloatingActionButton) fabLayout.findViewById(R.id.fab));

		mainFab.setOnClickListener(new ExpandOnClickListener(this));

		this.iconText = ((TextView) fabLayout.findViewById(R.id.fabIconTV));
		// Captured once here; collapse restores it only when labelsChangeOnToggle is true.
		originalIconText = iconText.getText();
	}

	/**
	 * Collapses the FAB menu and resets UI/animations.
	 */
	final void collapse() {
		mainFab.setBackgroundTintList(activeTint);
		if(labelsChangeOnToggle) {
			iconText.setText(originalIconText);
		}

		// The label rotates back on every collapse, whether or not its text changes.
		iconText.startAnimation(rotateClockwiseAnimation);
		overlayView.setVisibility(View.GONE);
		overlayView.startAnimation(fadeOutAnimation);

		// Hide all sub-buttons with animation
		for (int i = 0; i < subButtons.size(); i++) {
			View subButton = subButtons.valueAt(i);
			subButton.startAnimation(closeAnimation);
			// Collapsed sub-buttons stop taking clicks; their visibility is left as is.
			subButton.setClickable(false);
		}

		expanded = false;
		// Only listeners that also implement FabMenuStateListener are told of the collapse.
		if (itemListener instanceof FabMenuStateListener) {
			((FabMenuStateListener) itemListener).onCollapsed();
		}
	}

	/**
	 * Sets the visibility of the FAB and hides all sub-buttons.
	 *
	 * @param visibility Visibility constant (View.VISIBLE or View.GONE).
	 */
	public final void setMenuVisibility(int visibility) {
		setMainContainerVisibility(visibility);

		// Sub-buttons are hidden whatever visibility is passed, including VISIBLE.
		for (int i = 0; i < subButtons.size(); i++) {
			View subButton = subButtons.valueAt(i);
			subButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the visibility of the FAB main container only.
	 *
	 * @param visibility Visibility constant (View.VISIBLE or View.GONE).
	 */
	public final void setMainContainerVisibility(int visibility) {
		this.mainFabContainer.setVisibility(visibility);
	}

	/**
	 * Registers the first two given sub-buttons and sets their default behavior.
	 *
	 * @param menuItems Sub-buttons to register with the FAB.
	 */
	public final void addSubButtons(View... menuItems) {
		// Exactly two are read: fewer throws ArrayIndexOutOfBoundsException, extras are ignored.
		for (int i = 0; i < 2; i++) {
			View menuItem = menuItems[i];
			menuItem.setVisibility(View.GONE);
			menuItem.setOnClickListener(new CollapseOnClickListener(this));
			// Keyed by view id, so a second button with the same id replaces the first.
			this.subButtons.put(menuItem.getId(), menuItem);
		}
	}

	/**
	 * Clears all internal references held by this menu.
	 */
	public final void clearReferences() {
		// After this, collapse and setMenuVisibility fail with NullPointerException; the menu
		// cannot be reused.
		originalIconText = null;
		openAnimation = null;
		closeAnimation = null;
		mainFabContainer = null;
		itemListener = null;
		rotateClockwiseAnimation = null;
		rotateAntiClockwiseAnimation = null;
		fadeInAnimation = null;
		fadeOutAnimation = null;
		iconText = null;
		// The null check lets this be called more than once.
		if (subButtons != null) {
			subButtons.clear();
			subButtons = null;
		}
		overlayView = null;
		mainFab = null;
		normalTint = null;
		activeTint = null;
	}

	/**
	 * Listener interface for FAB sub-button click events.
	 */
	public interface FabMenuItemListener {
		void onItemClicked(View menuItem);
	}

	/**
	 * Listener interface for FAB expand/collapse state changes.
	 */
	public interface FabMenuStateListener extends FabMenuItemListener {
		void onExpanded();
		void onCollapsed();
	}
}
