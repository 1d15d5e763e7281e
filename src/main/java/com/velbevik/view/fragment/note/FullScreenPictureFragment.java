/*
 * Shows the pictures of a cursor one at a time, with swipe and arrow navigation, a position
 * counter and optional caption, delete, share and map actions. onCreate reads the point id and
 * start position from the arguments. onViewCreated wires the views and listeners and starts loader
 * 0, whose load calls the subclass's getCursor. onLoadFinished passes each cursor to bindCursor,
 * which creates or updates the CursorPictureAdapter held in pictureNavigator. The listener classes
 * in this package reach back into these fields and the abstract hooks, and dialog and activity
 * outcomes return through logError, onValueChanged and onActivityResult.
 */
package com.velbevik.view.fragment.note;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.background.ImportMapTask;
import com.velbevik.dao.BitmapHelper;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.MapDao;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.share.ShareHelper;
import com.velbevik.poi.JournalEntryQueries;
import com.velbevik.model.Picture;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.StringFormatter;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ZoomableImageView;
import com.velbevik.view.component.navigation.CursorNavigator;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.dialog.ValueChangeListener;
import com.velbevik.view.fragment.journal.list.dialog.JournalCursorFragmentBase;
import com.velbevik.view.fragment.journal.list.JournalEntryListFragment.JournalHost;
import com.velbevik.view.postcard.PostCardJournalActivity;
import com.velbevik.view.task.CursorLoader;
import com.tahiti.R;

public abstract class FullScreenPictureFragment extends MtripBaseFragment implements
		GestureDetector.OnGestureListener, androidx.loader.app.LoaderManager.LoaderCallbacks, ImportMapTask.ImportListener,
		NoteEditDialog.OnNoteSaveListener, ValueChangeListener {
	/**
	 * Created in onViewCreated and fed each touch on the photo by GestureTouchListener, with this
	 * fragment as its listener for taps and flings.
	 */
	GestureDetector gestureDetector;
	protected TextView titleCounter;
	public ZoomableImageView photoImageView;

	protected int poiId;
	/**
	 * Flipped by single taps. While it is true the banners are hidden and onExtraLoaded skips
	 * rebinding picture details.
	 */
	private boolean fullScreen;
	protected View previousPictureView;
	protected View nextPictureView;
	/**
	 * Start index from the arguments, used only when bindCursor first creates the navigator.
	 */
	protected int currentPosition;
	/**
	 * Null until the first load finishes and again after onDestroy, so code outside the load path
	 * checks it before use.
	 */
	protected CursorNavigator pictureNavigator;
	protected View editCaptionView;
	protected View deleteView;

	@Override
	public void onLoadFinished(androidx.loader.content.Loader loader, Object cursor) {
		this.bindCursor((Cursor) cursor);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savecFInstance) {
		return inflater.inflate(R.layout.more_album_picture_full_sreen_activity, container,
				false);
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savecFInstance) {
		super.onViewCreated(view, savecFInstance);
		final Context context = getContext();
		
		 previousPictureView = view.findViewById(R.id.previousPictureRL);
		 nextPictureView = view.findViewById(R.id.nextPictureRL);
		 
		photoImageView = view.findViewById(R.id.photoImageView);
		fullScreen = false;
		gestureDetector = new GestureDetector(context, this);

		View takePictureBtn = view.findViewById(R.id.takePictureBtn);
		CommonUtils.hasCamera(context);
		takePictureBtn.setVisibility(View.INVISIBLE);
		takePictureBtn.setOnClickListener(new TakePictureClickListener(this));
        titleCounter = view.findViewById(R.id.titleNumberOfPhotos);
    	photoImageView.setOnTouchListener(new GestureTouchListener(this));
        
        View img;
    	img = view.findViewById(R.id.locateOnMapIV);
        // The locate icon keeps its listener in both cases and is only hidden when canLocateOnMap
        // is false. The edit, delete and share buttons below get a listener only when their hook
        // allows it, and are removed from the layout otherwise.
        if(canLocateOnMap()) {
            img.setVisibility(View.VISIBLE);
            
        } else {
            img.setVisibility(View.GONE);
        }
        img.setOnClickListener(new LocateOnMapClickListener(this));
        editCaptionView = view.findViewById(R.id.editCaptionIV);
		if(canEditCaption()) {
			editCaptionView.setOnClickListener(new EditCaptionClickListener(this));
		} else {
			editCaptionView.setVisibility(View.GONE);
		}

		deleteView = view.findViewById(R.id.deleteIV);
		if(canDelete()) {
			deleteView.setOnClickListener(new DeleteClickListener(this));
		} else {
			deleteView.setVisibility(View.GONE);
		}

		if(canShare()) {
			view.findViewById(R.id.shareIV).setOnClickListener(new ShareClickListener(this));
		} else {
			view.findViewById(R.id.shareIV).setVisibility(View.GONE);
		}
		View sendByMailLL = view.findViewById(R.id.saveIV);
		if(sendByMailLL != null) {
			sendByMailLL.setVisibility(View.GONE);
		}
		
		// Loader 0 builds its cursor through onCreateLoader and delivers it to onLoadFinished.
		// onDestroy destroys the same id.
		getLoaderManager().initLoader(0, null, this);
	}
	
	protected final String getFileName() {
		if(pictureNavigator != null) {
			return pictureNavigator.getCurrent();
		}
		return "";
	}
	
	/**
	 * Handles the picture-options choice. Only the two intent codes below act, and any other type
	 * or code is ignored.
	 */
	@Override
	public final void onValueChanged(int type, int intent) {
		// picture options: make a post card or send by e-mail
		if (type == 1046) {
			switch (intent) {
			case 12111111:
				// Journal fragments build the post card intent themselves with the point id and
				// current file name. Other fragments delegate to ActivityNavigator and pass along
				// the host activity's own intent.
				if(this instanceof JournalCursorFragmentBase) {
					int poiId = this.poiId;
					String pictureName = pictureNavigator.getCurrent();
					FragmentActivity activity = getActivity();
					Intent intent2 = new Intent(activity, PostCardJournalActivity.class);
					intent2.putExtra("ID_POI_KEY", poiId);
					intent2.putExtra("is_picture", true);
					
					intent2.putExtra("file_name_key", pictureName);
					ActivityNavigator.startActivityIntent(intent2, false, activity);
				} else {
					ActivityNavigator.openPostCardPicture(poiId, pictureNavigator.getCurrent(), ((BaseMtripActivity) getActivity()).getIntent(), getActivity());
				}
				break;

			case 12111112:
				// The share intent is prepared in SendPictureTask from the current file name, so
				// the file lookup stays off the main thread.
				if (pictureNavigator != null) {
					new SendPictureTask().execute(pictureNavigator.getCurrent());
				}
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * Builds a share intent for one picture in the background and starts it on the main thread.
	 * onPreExecute shows a status, and onPostExecute shows the message with the same id once the
	 * intent is launched.
	 */
	public final class SendPictureTask extends AsyncTask {

		@Override
		protected final void onPreExecute() {
			if(isActivityGone()) {
				return;
			}
			if(!showNoInternet()) {
				return;
			}
			showStatus(143);
		}

		@Override
		protected final Object doInBackground(Object[] params) {

			// Without a file name there is nothing to attach. The null result is skipped in
			// onPostExecute, which still logs the share and shows the message.
			if(params == null || params.length <= 0) {
				return null;
			}
			
			Context context = FullScreenPictureFragment.this.getContext();
			String pictureName = (String) params[0];
			if(FullScreenPictureFragment.this instanceof JournalCursorFragmentBase) {
				String path = StoragePaths.getInstance(context).journalPicPath(pictureName);
				return ShareHelper.createImageIntent(path, context);
			}
			String dbName = pictureName;
			if (BitmapHelper.hasFile(dbName, context)) {
				String path = BitmapHelper.buildPath(dbName, context);
				return ShareHelper.createImageIntent(path, context);
			}
			
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("image/*");
			return intent;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Intent emailIntent = (Intent) result;
			// The fragment may have lost its activity while the task ran, so the UI is not touched
			// in that case.
			if(isActivityGone()) {
				return;
			}

			AnalyticsHelper.logShare(getContext(), "picture", "email", -1);

			if (emailIntent != null) {
				startActivity(emailIntent);
			}
			showMessage(143);
		}
	}
	

	/**
	 * Receives dialog outcomes keyed by string id: the delete confirmation, the out-of-map
	 * location prompt, and everything else, which goes to the base class.
	 */
	@Override
	public final void logError(int type, String messageToDisplay, Object dataSource) {
		
		if (type == R.string.Are_you_sure_to_delete_this_picture) {
			// The position to show next is computed before deleting. With 5 pictures, deleting
			// index 4 (the last) moves to 3, while deleting index 2 stays at 2, where the
			// following picture slides in.
			int position = pictureNavigator.getPosition();
			final int count = pictureNavigator.getCount();
			final int last = count - 1;
			final int newPosition;
			if(position == last && count > 1) {
				newPosition = position - 1;
			} else {
				newPosition = Math.min(position, last);
			}
			if(!deletePicture(pictureNavigator.getCurrent())) {
				BaseMtripActivity context = (BaseMtripActivity) getActivity();
	        	context.showMessage(R.string.The_picture_can_t_be_deleted__Please_try_later);
	        }
	   		// Owners are told the data changed: a JournalHost activity closes its journal,
	   		// otherwise a parent implementing OnDataChangedListener is notified.
	   		if(getActivity() instanceof JournalHost) {
	   			((JournalHost) getActivity()).onJournalClosed();
	   		} else if(getParentFragment() instanceof OnDataChangedListener) {
	   			((OnDataChangedListener) getParentFragment()).onDataChanged();
	   		}
	   		
	   		// count is the size before deletion. Removing the only picture leaves nothing to show,
	   		// so the parent dialog is dismissed or the activity exits its flow. Otherwise the
	   		// navigator gets a fresh cursor at the computed position.
	   		if(count == 1) {
	   			if(getParentFragment() instanceof androidx.fragment.app.DialogFragment) {
		   			((androidx.fragment.app.DialogFragment)(getParentFragment())).dismiss();
	   			} else {
		   			BaseMtripActivity activity = (BaseMtripActivity) getActivity();
		   			activity.exitFlow();
	   			}
	   		} else if(pictureNavigator != null) {
	   			pictureNavigator.setCursor(getCursor(), newPosition);
	   		}
		} else if(type == R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map) {
			if(!showNoInternet()) {
				return;
			}
			try {
				// The message carries the coordinates as "lat;lon", as LocateOnMapClickListener
				// builds it. With exactly two parts, a maps URL for that point is opened.
				if(messageToDisplay != null) {
					String[] latLong = messageToDisplay.split(";");
					if(latLong.length == 2) {
						String latitude = latLong[0];
						String longitude = latLong[1];
						String mapIntent = MapDao.mapsUrlFromStrings(latitude, longitude);
				        ActivityNavigator.openUrlWithIntent(mapIntent, getActivity());
				        return;
					}
				} 
				// When no coordinates can be read, the subclass's fallback point is searched
				// instead, and a null fallback opens nothing.
				org.mapsforge.geo.GeoPoint fallbackLocation = getFallbackLocation();
				if(fallbackLocation != null) {
					String url = MapDao.searchUrlForPoint(fallbackLocation);
					ActivityNavigator.openUrlWithIntent(url, getActivity());
				}
		        
			} catch (Exception e) {
				// Failures while building or opening the URL are reported instead of propagating.
				ExceptionReporter.logException(e, false);
			}
			
		} else {
			super.logError(type, messageToDisplay, dataSource);
		}
 
	}
	
	/**
	 * Point searched in the external maps when the out-of-map message holds no usable coordinates;
	 * it may be null.
	 */
	protected abstract org.mapsforge.geo.GeoPoint getFallbackLocation();
	
	/**
	 * Only successful results are handled. Code 304 matches the map picker started by
	 * LocateOnMapClickListener, and 84 matches the camera request from TakePictureClickListener.
	 */
	@Override
	public void onActivityResult(int type, int code, Intent intent) {
		 super.onActivityResult(type, code, intent);
		 if(code == Activity.RESULT_OK) {
		 	// location picked on the map
		 	if (type == 304) {
				if(intent != null) {
					// The picked center comes back in a nested bundle under the same center keys
					// that were sent to the picker, and it is applied to the current picture.
					Bundle b = intent.getBundleExtra("LOCATION_BUNDLE_KEY");
					if(b != null) {
						double latitude = b.getDouble("center_latitude_key");
						double longitude = b.getDouble("center_longitude_key");
						onLocationPicked(latitude, longitude, pictureNavigator.getCurrent());
						
					}
				}
			// picture taken with the camera
			} else if(type == 84) {
				// A new intent pointing at CommonUtils' camera image URI is passed on, so
				// subclasses read the photo from that URI whatever the camera returned.
				Intent takePictureIntent = new Intent();
				takePictureIntent.setData(CommonUtils.getCameraImageUri(getContext()));
				onIntentResult(takePictureIntent);
			}
			
		}

	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extra = this.getArguments();
		// Without arguments the point id is -1 and the start position 0. With arguments but no
		// point key, Bundle.getInt gives 0.
		poiId =  extra != null ? extra.getInt("id_poi_key_of_br") : -1;
		currentPosition = extra != null ? extra.getInt("current_selection", 0) : 0;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Teardown stops the loader, closes the navigator's cursor and then drops all view
		// references, so the fragment holds no views after destruction.
		getLoaderManager().destroyLoader(0);
		if(pictureNavigator != null) {
			pictureNavigator.close();
			pictureNavigator = null;
		}
		titleCounter = null;
		photoImageView = null;
		gestureDetector = null;
		previousPictureView = null;
		nextPictureView = null;
		editCaptionView = null;
		deleteView = null;
	}

	@Override
	public final androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle bundles) {
		// The anonymous loader's loadInBackground simply delegates to the subclass's getCursor.
		return new CursorLoader(getActivity()) {

			@Override
			public final Object loadInBackground() {
				return FullScreenPictureFragment.this.getCursor();
			}
		};
	}


	/**
	 * The first cursor creates the adapter at the start position read in onCreate. Later cursors
	 * keep the navigator's current position.
	 */
	public void bindCursor(Cursor cursor) {
		if(isActivityGone()) {
			return;
		}
		if(pictureNavigator == null) {
			pictureNavigator = new CursorPictureAdapter(cursor,  previousPictureView,
					nextPictureView, currentPosition, "ZIMAGEFILENAME");
		} else {
			pictureNavigator.setCursor(cursor, pictureNavigator.getPosition());
		}
	}



	@Override
	public final void onLoaderReset(androidx.loader.content.Loader loader) {
		if(isActivityGone()) {
			return;
		}
		if(pictureNavigator != null) {
			pictureNavigator.close();
		}
	}

	/**
	 * Each single tap flips full screen: the window flags are swapped, the top and bottom banners
	 * are hidden or shown, and the tap is consumed.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		// toggle full screen
		fullScreen = !fullScreen;

		View down = getView().findViewById(R.id.bannerDownGuidePhotoLL);
		View top = getView().findViewById(R.id.bannerTopGuidePhotoLL);

		Window window = getActivity().getWindow();
		if (fullScreen) {
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			top.setVisibility(View.GONE);
			down.setVisibility(View.GONE);
		} else {
			window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			top.setVisibility(View.VISIBLE);
			down.setVisibility(View.VISIBLE);
		}

		return true;
	}

	/**
	 * Returning true from onDown lets GestureDetector go on to report the tap or fling of the same
	 * gesture.
	 */
	@Override
	public boolean onDown(MotionEvent arg0) {
		return true;
	}
	/**
	 * Swipes with more than 250 px of vertical travel are ignored. Otherwise, at least 120 px of
	 * horizontal travel at over 200 px/s moves the picture. For example, a fling from x=400 to
	 * x=250 at 300 px/s goes to the next picture, and the reverse goes to the previous one.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// ignore swipes with too much vertical movement
		float swipeValueY = Math.abs(e1.getY() - e2.getY());
		if (swipeValueY > 250.0F) {
			return false;
		}

		// right to left swipe
		if (e1.getX() - e2.getX() > 120.0F
				&& Math.abs(velocityX) > 200.0F) {
			if(pictureNavigator != null) {
				pictureNavigator.moveToNext();
			}
		} else if (e2.getX() - e1.getX() > 120.0F
				&& Math.abs(velocityX) > 200.0F) {
			if(pictureNavigator != null) {
				pictureNavigator.moveToPrevious();
			}
		} else if (e1.getY() - e2.getY() > 120.0F
				&& Math.abs(velocityX) > 200.0F) {
		} else if (e2.getY() - e1.getY() > 120.0F
				&& Math.abs(velocityX) > 200.0F) {
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	/**
	 * Loads the named image into the zoomable view, telling the loader whether this is a journal
	 * fragment.
	 */
	public void showPicture(String pictureName, final Cursor cursor) {

		ImageLoader.loadImage(pictureName, photoImageView, this instanceof JournalCursorFragmentBase);
		
	}
	
	/**
	 * Implemented by a parent fragment that must refresh after a picture is deleted here.
	 */
	public interface OnDataChangedListener {
		void onDataChanged();
	}
	
	protected boolean canShare() {
		return true;
	}

	/**
	 * Subclass hooks. The can* checks decide which buttons onViewCreated keeps, findPicture and
	 * loadPicture look pictures up by file name, and updateSelection runs after a picture's
	 * location has been stored as the map position.
	 */
	protected abstract void bindPicture(Picture picture);

	protected abstract void updateSelection(int newPosition, Picture picture);

	protected abstract void onLocationPicked(double latitude, double longitude, String fileName);

	protected abstract boolean deletePicture(String pictureName);

	protected abstract void onIntentResult(Intent intent);

	protected abstract Cursor getCursor();

	protected abstract boolean hasPicture(String name);
	
	protected abstract boolean canDelete();

	protected abstract boolean canEditCaption();
	
	protected abstract boolean canLocateOnMap();

	protected abstract Picture findPicture(String pictureName);
	
	protected abstract Picture loadPicture(String pictureName);

	/**
	 * Applies an edited caption and date in the background: the picture is reloaded by name,
	 * updated and written back through JournalEntryQueries. A missing picture yields null and no
	 * write.
	 */
	@Override
	public final void onNoteSaved(final String pictureName, final String caption, final long dateTaken) {
		AsyncRunner.runInBackground(new BackgroundTask() {
			// Caption was saved
			@Override
			public final Object compute() throws Exception {
				Picture pic = loadPicture(pictureName);
				if(pic == null) {
					return null;
				}
				pic.setDateFromTimestamp(dateTaken);
				pic.caption = caption;
				JournalEntryQueries.updateEntryTextAndTime(pic.imageFileName, pic.caption, pic.dateTaken, SuggestionDao.getInstance(getContext()));
				return pic;
			}

			@Override
			public final void onResult(Object result) {
				// Unless the fragment is gone, the counter is refreshed and the details are
				// rebound. onExtraLoaded skips the binding while in full screen.
				Picture currentPicture = (Picture) result;
				if(pictureNavigator != null) {
					if(!isActivityGone()) {
						pictureNavigator.onCursorReady();
						pictureNavigator.onExtraLoaded(currentPicture);
					}
				}
			}
		});
	}

	@Override
	public final boolean isAborted() {
		return isActivityGone();
	}

	/**
	 * After an import, any status other than -110 reloads the cursor and jumps to the imported
	 * file's index.
	 */
	@Override
	public final void onImportFinished(Integer urgent, String fileName) {
		if(urgent.intValue() != -110) {
			Cursor cursor = getCursor();
			int pos = Picture.indexOfFileName(fileName, cursor);
			pictureNavigator.setCursor(cursor, pos);
			
		}
	}

	@Override
	public final void onImportStarted() {
		showStatus(145);
	}

	/**
	 * Navigator over the picture cursor that keeps the photo, the position counter and the arrow
	 * styles in step with each move.
	 */
	final class CursorPictureAdapter extends CursorNavigator {


		public CursorPictureAdapter(Cursor cursor, View previousView, 
				View nextView, int startPosition, String fileColumn){
			super(cursor, previousView, nextView, startPosition, fileColumn);
			// Shows the picture and counter at the inherited position as soon as the adapter
			// exists.
			setPosition(position);
			
		}
		
		@Override
		public final void setCursor(Cursor cursor, int newPosition) {
			// Empty cursors and out-of-range positions are rejected and the current cursor stays
			// in use. An incoming cursor that will not be kept is closed.
			if(cursor == null || cursor.getCount() == 0 || newPosition < 0 || newPosition >= cursor.getCount()) {
				if(cursor != null && cursor != this.cursor) {
					cursor.close();
				}
				return;
			}
			// The picture is shown from the new cursor before the base class adopts it, and the
			// counter is then refreshed from the adopted cursor.
			cursor.moveToPosition(newPosition);
			showPicture(DatabaseAccess.getString(cursor, columnName), cursor);
			super.setCursor(cursor, newPosition);
			onCursorReady();
		}
		
		@Override
		public final void setPosition(int newPosition) {
			if(cursor == null || cursor.getCount() == 0) {
				return;
			}
			cursor.moveToPosition(newPosition);
			showPicture(DatabaseAccess.getString(cursor, columnName), cursor);
			onCursorReady();
			super.setPosition(newPosition);
		}

		/**
		 * The counter is one-based, so position 0 of 3 pictures shows "1 / 3". An empty cursor or
		 * a position past the end clears it.
		 */
		@Override
		public final void onCursorReady() {
			int size = cursor.getCount();
			int actualPosition = this.getPosition() + 1;
			if(size == 0 || actualPosition > size) {
				titleCounter.setText("");
			} else {
				titleCounter.setText(StringFormatter.format(FullScreenPictureFragment.this.getContext(), "%d / %d",
						Integer.valueOf(actualPosition), Integer.valueOf(size)));
			}

		}

		@Override
		public final void onExtraLoaded(Picture currentPicture) {
			// Picture details are not rebound while in full screen.
			if(fullScreen) {
				return;
			}
			bindPicture(currentPicture);
		}
		@Override
		public final void onPreviousSelected() {
			reloadPicture();
			onCursorReady();
		}

		private void reloadPicture() {
			showPicture((String) getCurrent(), cursor);
		}

		@Override
		public final void onNextSelected() {
			reloadPicture();
			onCursorReady();
		}

		/**
		 * Each arrow uses the active colour and is enabled when fade is true, and uses the
		 * inactive colour and is disabled otherwise.
		 */
		@Override
		public final void stylePrevArrow(View prevArrow, boolean fade) {
			if(prevArrow instanceof ViewGroup) {
				TextView prevIV = (TextView) ((ViewGroup) prevArrow).findViewById(R.id.nextPictureIV);
				if(fade) {
					 prevIV.setTextColor(activeColor);
				} else {
					 prevIV.setTextColor(inactiveColor);
				}
			}
			prevArrow.setEnabled(fade);
			
		}

		@Override
		public final void styleNextArrow(View nextArrow, boolean fade) {
			if(nextArrow instanceof ViewGroup) {
				TextView nextIV = (TextView) ((ViewGroup) nextArrow).findViewById(R.id.previousPictureIV);
				if(fade) {
					 nextIV.setTextColor(activeColor);
				} else {
					 nextIV.setTextColor(inactiveColor);
				}
			}
			nextArrow.setEnabled(fade);
		}
		
	}
}
