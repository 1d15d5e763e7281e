/*
 * Full-screen viewer for the pictures of one point of interest, whose id comes from the ID_POI_KEY
 * argument. A loader queries the pictures into a cursor, and onLoadFinished wraps it in the inner
 * PhotoCursorPager. For each photo the pager moves the cursor, loads the image, updates the
 * "n/total" counter and shows or hides the edit, delete and info buttons. Several click listeners
 * in this package read photoAdapter and gestureDetector directly. Deletion and photo import both
 * query again and hand the new cursor to the pager.
 */
package com.velbevik.view.fragment.poidetail.album;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.ImportMapTask;
import com.velbevik.dao.BitmapHelper;
import com.velbevik.dao.MapDao;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.model.Picture;
import com.velbevik.share.ShareHelper;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.StringFormatter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ZoomableImageView;
import com.velbevik.view.component.navigation.CursorNavigator;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.dialog.PhotoSourceDialog;
import com.velbevik.view.fragment.dialog.ValueChangeListener;
import com.velbevik.view.fragment.note.NoteEditDialog;
import com.velbevik.view.task.CursorLoader;
import com.tahiti.R;

import java.text.DateFormat;

public class PoiPhotoFragment extends MtripBaseFragment implements GestureDetector.OnGestureListener,
		LoaderManager.LoaderCallbacks<Cursor>, ImportMapTask.ImportListener, NoteEditDialog.OnNoteSaveListener,
		ValueChangeListener, PhotoSourceDialog.PhotoSourceListener {
	
	
	private View deleteButton;
	private View editCaptionButton;
	private ZoomableImageView photoView;
	private View previousButton;
	private View nextButton;
	private DateFormat dateFormat;
	private TextView photoCountText;
	private View locateButton;
	private View infoButton;
	/**
	 * Package-private so the click listeners can read the current file name; null until the first
	 * load finishes and again after onDestroy.
	 */
	PhotoCursorPager photoAdapter;
	/**
	 * True while the window is fullscreen and both banners are hidden; each single tap flips it.
	 */
	private boolean chromeHidden;
	/**
	 * Index of the first photo to show, taken from the current_selection argument.
	 */
	private int startIndex;
	/**
	 * Package-private so PhotoTouchListener can feed it touch events; this fragment receives its
	 * callbacks.
	 */
	GestureDetector gestureDetector;
	
	/**
	 * Binds the cursor row at the current position to the photo view and buttons; columnName
	 * (ZIMAGEFILENAME here) holds each file name and ZIDMTRIP the trip id.
	 */
	final class PhotoCursorPager extends CursorNavigator {

		public PhotoCursorPager(Cursor cursor, View prevButton, View nextButton,
				int startIndex, String imageFileNameColumn) {
			super(cursor, prevButton, nextButton, startIndex, imageFileNameColumn);
			// position here is the inherited field, not the startIndex parameter, so the start
			// photo is shown as soon as the pager exists.
			setPosition(position);
		}

		@Override
		public final void setCursor(Cursor cursor, int position) {
			// Positions from 0 up to and including the row count pass. With 3 rows, 3 is clamped
			// to 2. A null or empty cursor, or any other position, leaves the old cursor in place.
			if (cursor != null && cursor.getCount() != 0 && position >= 0 && position <= cursor.getCount()) {
				// One past the last row (the last photo was shown and the list shrank) shows the new last photo.
				position = Math.min(position, cursor.getCount() - 1);
				cursor.moveToPosition(position);
				bindPhotoInfo(
						cursor.getString(cursor.getColumnIndex(columnName)),
						cursor.getInt(cursor.getColumnIndex("ZIDMTRIP"))
						);
				// The counter is refreshed only after super.setCursor, since it reads
				// getPosition().
				super.setCursor(cursor, position);
				onCursorReady();
				
			}
		}

		private void bindPhotoInfo(final String imageFileName,
				final int currentTripId) {
			ImageLoader.load(photoView, imageFileName, currentTripId);
			if (locateButton != null) {
				locateButton.setVisibility(View.GONE);
			}
			try {
				final String copyrightInfo = Picture.getCopyrightInfo(
						SuggestionDao.getInstance(getContext()), imageFileName);
				infoButton.setVisibility(TextUtils2.isBlank(copyrightInfo) ? View.GONE : View.VISIBLE);
				
				// Pictures that belong to a trip cannot be edited or deleted here
				if(currentTripId > 0){
					deleteButton.setVisibility(View.GONE);
					editCaptionButton.setVisibility(View.GONE);
				} else {
					deleteButton.setVisibility(View.VISIBLE);
					editCaptionButton.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				if (infoButton != null) {
					infoButton.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Unlike setCursor, this loads the image through ImageLoader.loadImage and leaves button
		 * visibility unchanged.
		 */
		@Override
		public final void setPosition(int position) {
			if (cursor != null && cursor.getCount() != 0) {
				cursor.moveToPosition(position);
				ImageLoader.loadImage(
						cursor.getString(cursor.getColumnIndex(columnName)),
						photoView, false);
				onCursorReady();
				super.setPosition(position);
				
			}
		}

		/**
		 * Shows a 1-based "position/total", for example 3/5 for the third of five photos; an empty
		 * cursor or a position past the end clears the text.
		 */
		@Override
		public final void onCursorReady(){
			final int count = cursor.getCount();
			int currentPosition = getPosition()+1;
			if (count <= 0 || currentPosition > count) {
				photoCountText.setText("");
			} else {
				final String cp = StringFormatter.format(photoCountText.getContext(), "%d/%d", currentPosition, count);
				photoCountText.setText(cp);
			}
		}

		@Override
		public final void onPreviousSelected() {
			showCurrentPhoto();
			onCursorReady();
		}

		/**
		 * With no cursor the trip id is -1, so the photo counts as editable and deletable.
		 */
		private void showCurrentPhoto() {
			int tripId = cursor != null ? cursor.getInt(cursor.getColumnIndex("ZIDMTRIP"))  : -1;
			bindPhotoInfo(getCurrent(), tripId);
		}

		@Override
		public final void onNextSelected() {
			showCurrentPhoto();
			onCursorReady();
		}

		@Override
		public final void stylePrevArrow(View buttonCont, boolean enabled) {
			// The arrow TextView is recoloured only when the container is a ViewGroup; the
			// container's enabled state is set either way.
			if (buttonCont instanceof ViewGroup) {
				TextView button = (TextView) buttonCont.findViewById(R.id.nextPictureIV);
				if (enabled) {
					button.setTextColor(activeColor);
				} else {
					button.setTextColor(inactiveColor);
				}
			}
			buttonCont.setEnabled(enabled);
		}

		@Override
		public final void styleNextArrow(View buttonCont, boolean enabled) {
			// Same as stylePrevArrow, but looks up previousPictureIV inside the container.
			if (buttonCont instanceof ViewGroup) {
				TextView button = (TextView) buttonCont
						.findViewById(R.id.previousPictureIV);
				if (enabled) {
					button.setTextColor(activeColor);
				} else {
					button.setTextColor(inactiveColor);
				}
			}
			buttonCont.setEnabled(enabled);
		}
	}
	
	/**
	 * Notified after photos are added or deleted; the activity is checked first, then the
	 * grandparent fragment.
	 */
	public interface OnPhotosChangedListener {
		public void onPhotosChanged();
	}

	/**
	 * The first load builds the pager at startIndex; later loads swap in the new cursor at the
	 * pager's current position. Nothing happens once the activity is gone.
	 */
	@Override
	public final void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (!isActivityGone()) {
			if (photoAdapter == null) {
				photoAdapter = new PhotoCursorPager(data, previousButton,
						nextButton, startIndex, "ZIMAGEFILENAME");
			} else {
				photoAdapter.setCursor(data, photoAdapter.getPosition());
			}
		}

	}
	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 View view = inflater.inflate(R.layout.guide_poi_photo_activity_new,
				container, false);
		return view;
	}
	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final Context context = getContext();
		view.findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(this));
		dateFormat  = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.LONG, java.text.DateFormat.SHORT);
		locateButton = view.findViewById(R.id.locateOnMapIV);
		editCaptionButton = view.findViewById(R.id.editCaptionIV);
		deleteButton = view.findViewById(R.id.deleteIV);
		infoButton = view.findViewById(R.id.infoIB);
		infoButton.setOnClickListener(new InfoClickListener(this));
		infoButton.setVisibility(View.GONE);
		photoView = (ZoomableImageView) view.findViewById(R.id.photoImageView);
		chromeHidden = false;
		// PhotoTouchListener routes photo touches to this detector, which calls back onDown,
		// onSingleTapUp and onFling here.
		gestureDetector = new GestureDetector(context, this);
		view.findViewById(R.id.takePictureBtn).setOnClickListener(new TakePictureClickListener(this));
		photoCountText = (TextView) view.findViewById(R.id.titleNumberOfPhotos);
		previousButton = view.findViewById(R.id.previousPictureRL);
		nextButton = view.findViewById(R.id.nextPictureRL);
        
        photoView.setOnTouchListener(new PhotoTouchListener(this));
        
        locateButton.setOnClickListener(new LocateClickListener(this));
        editCaptionButton.setOnClickListener(new EditCaptionClickListener(this));
        deleteButton.setOnClickListener(new DeleteClickListener(this));
        view.findViewById(R.id.shareIV).setOnClickListener(new ShareClickListener(this));
        
		// Loader 0 delivers its cursor to onLoadFinished and is destroyed in onDestroy.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The loader runs the same query that the import and delete paths call directly through
		// loadPhotoCursor.
		return new CursorLoader(getActivity()){
			
			@Override
			public final Object loadInBackground(){
				return loadPhotoCursor();
			}
			
		};
	}

	protected Cursor loadPhotoCursor() {
		// A missing ID_POI_KEY value gives -1.
		final int idPoi = getArguments().getInt("ID_POI_KEY", -1);
        return Picture.queryByPoi(idPoi, SuggestionDao.getInstance(getContext()));
	}

	/**
	 * Closes the pager when the loader resets, unless the activity is gone.
	 */
	@Override
	public final void onLoaderReset(Loader<Cursor> loader) {
		if (!isActivityGone()) {
			if (photoAdapter != null) {
				photoAdapter.close();
			}
		}
	}
	
	
	/**
	 * Reports the import as aborted once the activity is gone.
	 */
	@Override
	public final boolean isAborted() {
		return isActivityGone();
	}

	@Override
	public final void onImportFinished(Integer result, String fileName) {
			// A result of -110 skips the refresh. Any other result queries again and moves the
			// pager to the imported file; if that file is not in the new cursor, the cursor is
			// closed and the pager keeps its old one. showMessage(145) runs in every case, pairing
			// with showStatus(145) at start.
			if(result != -110){
				final Cursor loadPhotoCursor = loadPhotoCursor();
				final int importedIndex = Picture.indexOfFileName(fileName, loadPhotoCursor);
				if (importedIndex < 0 && loadPhotoCursor != null) {
					loadPhotoCursor.close();
				} else {
					photoAdapter.setCursor(loadPhotoCursor, importedIndex);
				}
				// Tells the activity if it implements OnPhotosChangedListener, otherwise the
				// grandparent fragment.
				if(getActivity() instanceof OnPhotosChangedListener){
					((OnPhotosChangedListener)getActivity()).onPhotosChanged();
				} else if(getParentFragment() != null && getParentFragment().getParentFragment() instanceof OnPhotosChangedListener){
					((OnPhotosChangedListener)getParentFragment().getParentFragment()).onPhotosChanged();
				}
			}
			showMessage(145);
		
	}

	@Override
	public final void onImportStarted() {
		showStatus(145);
	}

	
	/**
	 * Handles two tags, each the string resource its dialog was opened with: the delete
	 * confirmation and the outside-the-map prompt.
	 */
	@Override
	public final void logError(int tag, String message, Object arg2) {
		super.logError(tag, message, arg2);
		switch (tag) {
		case R.string.Are_you_sure_to_delete_this_picture:
			int deletedItemPosition = photoAdapter.getPosition();
			int count = photoAdapter.getCount();
			// Picks the photo to show after deletion: the last of several moves back one, and any
			// other keeps its index. With count 4, position 3 gives 2 and position 1 gives 1.
			int newItemPosition = deletedItemPosition == count - 1 && count > 1? deletedItemPosition -1 : Math.min(deletedItemPosition, count -1);
			String imageFileName = photoAdapter.getCurrent();
			Picture.deleteByFileName(imageFileName, SuggestionDao.getInstance(getContext()));
			BitmapHelper.deleteThumbnailPair(imageFileName, getContext());
			TripHelper.showShortToastRes(R.string.Done, getActivity());
			if(getActivity() instanceof OnPhotosChangedListener){
				((OnPhotosChangedListener)getActivity()).onPhotosChanged();
			} else if(getParentFragment() != null && getParentFragment().getParentFragment() instanceof OnPhotosChangedListener){
				((OnPhotosChangedListener)getParentFragment().getParentFragment()).onPhotosChanged();
			}
			// Deleting the only photo leaves nothing to show, so the viewer closes the same way
			// BackClickListener does.
			if (count == 1) {
				if(getParentFragment() instanceof DialogFragment){
					((DialogFragment)getParentFragment()).dismiss();
				} else {
					((BaseMtripActivity)getActivity()).exitFlow();
				}
			} else {
				photoAdapter.setCursor(loadPhotoCursor(), newItemPosition);
			}

			break;
		case R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map:
			// Only a true result from showNoInternet goes on to open a maps URL.
			if (!showNoInternet()) {
				break;
			}
			try {
				// The message carries "latitude;longitude" when the dialog was opened for a known location
				final String[] coordinates = message != null ? message.split(";") : null;
				if (coordinates != null && coordinates.length == 2) {
					ActivityNavigator.openUrlWithIntent(MapDao.mapsUrlFromStrings(coordinates[0], coordinates[1]), (Activity)getActivity());
				} else {
					final Picture currentPhoto = Picture.findByFileName(SuggestionDao.getInstance(getContext()), photoAdapter.getCurrent());
					ActivityNavigator.openUrlWithIntent(MapDao.searchUrlForPoint(currentPhoto), (Activity)getActivity());
				}
			} catch (Exception e) {
				// Any failure while building or opening the URL is logged and the action is
				// dropped.
				ExceptionReporter.logException(e, false);
			}

			break;

		default:
			break;
		}

	}

	
	/**
	 * Only RESULT_OK is handled. Request 81 imports the Uri in the intent, and request 84 imports
	 * the camera image Uri, both for the current point of interest, with this fragment as the
	 * task's ImportListener. Request 304 saves the returned centre as the current picture's
	 * coordinates.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if(resultCode != Activity.RESULT_OK ){
			return;
		}
		switch (requestCode) {
		case 81:
			if(intent != null){
				new ImportMapTask( 83, this, getContext()).execute(intent.getData()
						, getArguments().getInt("ID_POI_KEY", -1));
			}
			break;
		case 84:
			new ImportMapTask( 83, this, getContext())
			.execute(CommonUtils.getCameraImageUri(getContext()),
					getArguments().getInt("ID_POI_KEY", -1));
			break;
		case 304:
			if(intent != null){
				Bundle  extras = intent.getBundleExtra("LOCATION_BUNDLE_KEY");
				if(extras != null){
					// Bundle.getDouble gives 0.0 for a missing key.
					double lat = extras.getDouble("center_latitude_key");
					double lng = extras.getDouble("center_longitude_key");
					
					Picture currentPicture = Picture.findByFileName(SuggestionDao.getInstance(getContext()), photoAdapter.getCurrent());
					
					currentPicture.setLatitude(lat);
					currentPicture.setLongitude(lng);	
					Picture.save(currentPicture, false, SuggestionDao.getInstance(getContext()));
				}			
			}
			return;
		}
	}

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		getContext();
		AnalyticsReporter.logActivityView("Poi-Photo");

		Bundle bundle = getArguments();

		// With no arguments or no key, viewing starts at the first photo; negative indexes are
		// raised to 0.
		startIndex = bundle != null ? bundle.getInt(
				"current_selection", 0) : 0;
		if (startIndex < 0)
			startIndex = 0;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Destroying loader 0 first stops further load callbacks before the pager is closed and
		// released.
		getLoaderManager().destroyLoader(0);
		if(photoAdapter != null){
			photoAdapter.close();
			photoAdapter = null;
		}
		
		dateFormat = null;
		
		deleteButton = null;
		editCaptionButton = null;
		locateButton = null;
		infoButton = null;
		
		photoCountText = null;
		
		gestureDetector = null;
		photoView = null;
		previousButton = null;
		nextButton = null;
	}

	/**
	 * Returns an empty string before the first load and after onDestroy.
	 */
	public final String getCurrentPhotoPath() {
		return photoAdapter == null ? "" : photoAdapter.getCurrent();
	}

	
	


	/**
	 * Each tap switches between fullscreen with both banners hidden and normal mode with them
	 * shown; the two window flags are set and cleared in pairs so only one applies.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		chromeHidden = !chromeHidden;
		View bannerDown = getView().findViewById(R.id.bannerDownGuidePhotoLL);
		View bannerTop = getView().findViewById(R.id.bannerTopGuidePhotoLL);
		Window window = getActivity().getWindow();
		if (chromeHidden) {
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			bannerTop.setVisibility(View.GONE);
			bannerDown.setVisibility(View.GONE);
		} else {
			window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			bannerTop.setVisibility(View.VISIBLE);
			bannerDown.setVisibility(View.VISIBLE);
		}
		return true;
	}

	@Override
	public boolean onFling(final MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A fling counts only when vertical travel is at most 250 px, horizontal travel is over
		// 120 px and horizontal speed is over 200 px/s. For example, x going from 400 to 200 at
		// -900 px/s moves to the next photo. The result is always false.
		float delta = 250;
		if (java.lang.Math.abs(e1.getY() - e2.getY()) > delta) {
			return false;
		}
		if ((e1.getX() - e2.getX()) > 120 && java.lang.Math.abs(velocityX) > 200) {
			//Fling left
			if (photoAdapter != null) {
				photoAdapter.moveToNext();
			}
		} else if ((e2.getX() - e1.getX()) > 120 && java.lang.Math.abs(velocityX) > 200) {
			//Fling Right
			if (photoAdapter != null) {
				photoAdapter.moveToPrevious();
			}
		} else if ((e1.getY() - e2.getY()) > 120 && java.lang.Math.abs(velocityX) > 200) {
			//Fling up
		} else if ((e2.getY() - e1.getY()) > 120 && java.lang.Math.abs(velocityX) > 200) {
			//Fling down
		}
		return false;
	}
	
	/**
	 * Under dialog tag 1046, value 12111111 opens the postcard screen for the current picture and
	 * 12111112 shares it; other tags and values are ignored.
	 */
	@Override
	public final void onValueChanged(int dialogTag, int value) {
		if(dialogTag == 1046){
			switch (value) {
			case 12111111:
				ActivityNavigator.openPostCardPicture(getArguments().getInt("ID_POI_KEY", -1)
						, photoAdapter.getCurrent(), getActivity().getIntent(), getActivity());
				break;
			case 12111112:
				ShareHelper.shareTripPicture((BaseMtripActivity) getActivity(), photoAdapter.getCurrent());
				break;
			default:
				break;
			}
		}
		
	}

	

	/**
	 * Returning true lets GestureDetector go on to report taps and flings for this touch.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}
	
	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}


	/**
	 * Writes the new caption and date to the picture found by file name, then refreshes only the
	 * counter; the image and buttons are not rebound.
	 */
	@Override
	public final void onNoteSaved(String imageFileName, String note, long date) {
		final SuggestionDao suggestionDao = SuggestionDao.getInstance(getContext());
		final Picture picture = Picture.findByFileName(suggestionDao, imageFileName);
		picture.setDate(date);
		picture.caption = note;
		Picture.save(picture, false, suggestionDao);
		if(photoAdapter != null){
			photoAdapter.onCursorReady();
		}
	}

	/**
	 * Choice 0 opens the image picker and 1 starts the camera with request 84, which
	 * onActivityResult imports; other values do nothing.
	 */
	@Override
	public final void onPhotoSourceChosen(int which) {
		if (which == 0) {
			ActivityNavigator.openImagePicker(false, this);
		} else if(which == 1) {
			ActivityNavigator.takePhoto(84, (androidx.lifecycle.LifecycleOwner)this);
		}
	}
	
}
