/*
 * Shows the main voyage's documents as swipeable tabbed pages. Loader 0 reads the voyage's JSON
 * document list on a background thread and hands DocumentItem objects to onLoadFinished.
 * onLoadFinished installs a PagesAdapter, gives each tab a custom title view and selects the
 * starting page. Each page is a fragment from DocumentViewerDialog.createDocumentFragment; the
 * nested fragments render text, a single photo, a front and back photo pair, or a placeholder
 * whose buttons call DocumentApi and DocumentOpener. ShareClickListener reads the pager field and
 * the adapter's page list to share the current page.
 */
package com.velbevik.view.travel.document;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Priority;
import com.google.android.material.tabs.TabLayout;
import com.velbevik.ActivityNavigator;
import com.velbevik.api.DocumentApi;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.http.HttpResponse;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.tools.Typefaces;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.document.DocumentViewerDialog;
import com.velbevik.view.fragment.attachment.Attachment;
import com.velbevik.view.item.DocumentItem;
import com.tahiti.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.util.ArrayList;

@SuppressWarnings("ALL")
public class GuideVoyageDocumentsActivity extends BaseMtripActivity implements androidx.loader.app.LoaderManager.LoaderCallbacks {

	/**
	 * Page to jump to once after loading. It comes from the launch intent and is reset to -1 after
	 * use.
	 */
	private int selectedPage;
	private TextView pageNumberText;
	/**
	 * Package-visible so ShareClickListener can read the adapter and the current item. It is null
	 * after onDestroy.
	 */
	ViewPager pager;
	private TabLayout tabLayout;

	@Override
	public final void onLoadFinished(final androidx.loader.content.Loader loader, final Object data) {
		// The list comes from loadDocuments, which always returns a list, empty when the file is
		// missing or an error occurs.
		final ArrayList<DocumentItem> pages = (ArrayList<DocumentItem>) data;
		// Results can arrive after onDestroy has nulled pager, or while the activity is finishing;
		// in both cases they are dropped.
		if(pager == null || isFinishing()) return;

		// Every load installs a new adapter over the same list instance that ShareClickListener
		// later reads.
		pager.setAdapter(new PagesAdapter(getSupportFragmentManager(), pages));
		// Give the TabLayout the ViewPager
		tabLayout.setupWithViewPager(pager, false);

		// setupWithViewPager creates one tab per adapter page, so getTabAt(i) exists for each i.
		// An exception is logged and stops styling the remaining tabs, but page selection below
		// still runs.
		try {
			for (int i = 0; i < pages.size(); i++) {
				DocumentItem item = pages.get(i);
				//inflate layout
				@SuppressLint("InflateParams") final View tabView = LayoutInflater.from(this).inflate(R.layout.tab_title_small_layout, null);
				TextView tv = tabView.findViewById(R.id.titleTV);
				tv.setText(item.name);
				final Typeface templatePager = Typefaces.loadFont("OpenSans-Semibold.ttf", getApplicationContext());
				tv.setTypeface(templatePager);

				//get tab by index at set view to tab.
				final TabLayout.Tab tab = tabLayout.getTabAt(i);
				tab.setCustomView(tabView);
			}
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
		// Only positive values jump, so an extra of 0 or the reset value -1 leaves the pager where
		// it is. Resetting stops a later reload from jumping again. Example: extra 2 shows the
		// third page after the first load only.
		if (selectedPage > 0) {
			pager.setCurrentItem(selectedPage, false);
			selectedPage = -1;
		}
		// Posting delays the selection until the tab strip has handled the new tabs, so a
		// selection callback runs for the current tab.
		TabLayout.Tab tab = tabLayout.getTabAt(pager.getCurrentItem());
		if (tab != null) {
			tabLayout.post(new TabSelectRunnable(this, tab));
		}

	}

	@Override
	public final androidx.loader.content.Loader<ArrayList<DocumentItem>> onCreateLoader(final int id, final Bundle args) {
		// onStartLoading always calls forceLoad, so each start of the loader rereads the file
		// rather than reusing the previous list.
		return new androidx.loader.content.AsyncTaskLoader(this) {
			@Override
			public final Object loadInBackground() {
				return loadDocuments();
			}

			// Builds items from the main voyage's wiki configuration file. A missing file gives an
			// empty list, and an exception keeps the items already collected.
			private ArrayList<DocumentItem> loadDocuments() {
				final ArrayList<DocumentItem> documents = new ArrayList<>();
				try {
					final Context context = GuideVoyageDocumentsActivity.this.getApplicationContext();
					final StoragePaths storagePaths = StoragePaths.getInstance(context);
					final int voyageId = VoyageQueries.getMainVoyageId(SuggestionDao.getInstance(GuideVoyageDocumentsActivity.this.getApplicationContext()));
					MapManager.touch();
					final String jsonPath = storagePaths.wikiConfPath(voyageId, false);
					final File jsonFile = new File(jsonPath);
					if (!jsonFile.exists()) {
						return documents;
					}
					final org.json.JSONArray jsonArray = TripHelper.loadTripFromFile(jsonFile, context);
					final String graphicsDir = StoragePaths.getInstance(context).getGraphicsDir();
					for (int i = 0; i < jsonArray.length(); i++) {
						final org.json.JSONObject json = jsonArray.getJSONObject(i);
						// Only documents with a presigned url are listed
						if (json.has("presigned_url")) {
							final int documentId = json.optInt("id");
							final String presignedUrl = json.optString("presigned_url");
							final DocumentItem item = new DocumentItem();
							item.id = documentId;
							item.name = json.optString("name");
							// The type code is computed from the presigned URL string, as in
							// DocumentOpener.prepareDocument.
							item.type = Attachment.typeFromMime(presignedUrl);
							item.imageFileName = "doc_".concat(String.valueOf(documentId));
							item.url = presignedUrl;
							// Example: id 42 gives file name doc_42 in graphicsDir, while id -3
							// gives doc_-3 in graphicsDir/tmp.
							item.path = graphicsDir + (documentId < 0 ? "/tmp" : "");
							documents.add(item);
						}
					}
				} catch (Exception e) {
					ExceptionReporter.logException(e, false);
				}
				return documents;
			}

			@Override
			public final void onStartLoading() {
				super.onStartLoading();
				forceLoad();
			}
		};
	}

	@Override
	public final void onLoaderReset(final androidx.loader.content.Loader loader) {
		// Detaching the adapter lets the pager drop its references to the list being reset.
		if (pager != null && !isFinishing()) {
			pager.setAdapter(null);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Id 0 matches the loader started in onCreate. Destroying it stops results from being
		// delivered to this activity.
		getSupportLoaderManager().destroyLoader(0);
		if(pager != null) {
			pager = null;
		}
		pageNumberText = null;
		tabLayout = null;
		TripHelper.runGarbageCollection();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_voyage_documents_activity);
		final Context context = this.getApplicationContext();
		pager = findViewById(R.id.viewpager);
		// The page margin is in pixels and is drawn with the row background drawable.
		pager.setPageMargin(10);
		pager.setPageMarginDrawable(R.drawable.bkg_row_items);

		tabLayout = findViewById(R.id.tabs);

		final int selectedColor = androidx.core.content.ContextCompat.getColor(context, R.color.mainColor);
		final int unselectedColor = androidx.core.content.ContextCompat.getColor(context, R.color.mainColor_un_selected_tab);
		// Colours change only when the tab's custom view is a TextView; any other view keeps its own
		// colours. Two of the three callbacks use the selected colour and one uses the unselected
		// colour.
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				if(tab.getCustomView() instanceof TextView) {
					((TextView)tab.getCustomView()).setTextColor(selectedColor);
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				if(tab.getCustomView() instanceof TextView) {
					((TextView)tab.getCustomView()).setTextColor(unselectedColor);
				}
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				if(tab.getCustomView() instanceof TextView) {
					((TextView)tab.getCustomView()).setTextColor(selectedColor);
				}
			}
		});

		View shareBtn = findViewById(R.id.shareBtn);
		shareBtn.setOnClickListener(new ShareClickListener(this));

		pageNumberText = findViewById(R.id.titleNumberOfPage);
		pageNumberText.setText("");
		// The start page arrives as the int extra "facebook-session". It is 0 when absent, which
		// means no jump.
		selectedPage = getIntent().getIntExtra("facebook-session", 0);

		androidx.loader.app.LoaderManager lm = getSupportLoaderManager();
		// Starts loader 0, or reconnects to it, with this activity as callbacks; results arrive in
		// onLoadFinished.
		lm.initLoader(0, null, this);

	}


		/**
		 * Keeps the loaded list itself, which ShareClickListener casts and indexes with the
		 * pager's current item.
		 */
		public static final class PagesAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
			final ArrayList<DocumentItem> pages;

			public PagesAdapter(final FragmentManager fm, final ArrayList<DocumentItem> pages) {
				super(fm);
				this.pages = pages;
			}

			@Override
			public final androidx.fragment.app.Fragment getItem(final int position) {
				// DocumentViewerDialog picks the page fragment from the item. The state adapter
				// may destroy and recreate these fragments as the user swipes.
				return DocumentViewerDialog.createDocumentFragment(pages.get(position));
			}

			@Override
			public final int getCount() {
				// A null list counts as zero pages.
				return (pages != null) ? pages.size() : 0;
			}

			@Override
			public final CharSequence getPageTitle(final int position) {
				// Out-of-range positions and null names give an empty title instead of throwing.
				if (pages == null || position >= pages.size()) return "";
				return TextUtils2.emptyIfNull(pages.get(position).name);
			}

			@Override
			public final int getItemPosition(final Object object) {
				// POSITION_NONE: pages are always recreated
				return -2;
			}
		}

		/**
		 * Shows a stored text file. newInstance stores the arguments, and onAttach reads them.
		 * onActivityCreated starts the read on an AsyncTask, after onViewCreated has found the
		 * text view.
		 */
		public static class TextFragment extends MtripBaseFragment {
			String filePath;
			String fileName;

			public static TextFragment newInstance(final DocumentItem item) {
				final TextFragment fragment = new TextFragment();
				final Bundle args = new Bundle();
				args.putString("imageFileName", item.imageFileName);
				args.putString("path", item.path);
				fragment.setArguments(args);
				return fragment;
			}

			@Override
			public void onAttach(final Context context) {
				super.onAttach(context);
				final Bundle args = getArguments();
				filePath = (args != null) ? args.getString("path") : "";
				fileName = (args != null) ? args.getString("imageFileName") : "";
			}

			@Override
			public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
				return inflater.inflate(R.layout.guide_documents_txt_layout, container, false);
			}

			private TextView descriptionView;

			@Override
			public void onViewCreated(final View view, final Bundle savedInstanceState) {
				super.onViewCreated(view, savedInstanceState);
				descriptionView = view.findViewById(R.id.descriptionTV);
			}

			@Override
			public void onActivityCreated(final Bundle savedInstanceState) {
				super.onActivityCreated(savedInstanceState);

				new LoadTextTask().execute();
			}

			final class LoadTextTask extends AsyncTask<Void, Void, String> {
				@Override
				protected final String doInBackground(final Void[] params) {
					return loadText();
				}

				@Override
				protected final void onPostExecute(final String s) {
					super.onPostExecute(s);
					// The task can finish after the fragment has left its activity. The text is
					// set only when isActivityGone is false and the view exists.
					if (isActivityGone() || descriptionView == null) return;
					descriptionView.setText(TextUtils2.emptyIfNull(s));
				}

				private String loadText() {
					try {
						// Any read error becomes an empty string, which shows as empty text.
						return FileUtil.readFile(filePath + "/" + fileName);
					} catch (Exception e) {
						return "";
					}
				}
			}

}

		/**
		 * Shows one zoomable image, which ImageLoader loads from the file name, directory and URL
		 * passed in the arguments.
		 */
		public static class PhotoFragment extends MtripBaseFragment {
			String imageUrl;
			String filePath;
			String fileName;

			public static PhotoFragment newInstance(final DocumentItem item) {
				final PhotoFragment fragment = new PhotoFragment();
				final Bundle args = new Bundle();
				args.putString("imageFileName", item.imageFileName);
				args.putString("path", item.path);
				args.putString("url", item.url);
				fragment.setArguments(args);
				return fragment;
			}

			@Override
			public void onAttach(final Context context) {
				super.onAttach(context);
				final Bundle args = getArguments();
				filePath = (args != null) ? args.getString("path") : "";
				fileName = (args != null) ? args.getString("imageFileName") : "";
				imageUrl = (args != null) ? args.getString("url") : "";
			}

			@Override
			public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
				return inflater.inflate(R.layout.guide_voyage_documents_photos, container, false);
			}


			@Override
			public void onViewCreated(final View view, final Bundle savedInstanceState) {
				super.onViewCreated(view, savedInstanceState);
				ImageViewTouch picturePIV = view.findViewById(R.id.picturePIV);
				// FIT_IF_BIGGER scales large images down to fit and leaves smaller ones at their
				// own size.
				picturePIV.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
				// A blank file name clears the view instead of starting a load.
				if (TextUtils2.isBlank(fileName)) {
					picturePIV.setImageBitmap(null);
				} else {
					ImageLoader.loadFile(fileName,imageUrl,picturePIV,filePath, Priority.IMMEDIATE);
				}
			}


		}


		/**
		 * Shows front and back images stored base64-encoded inside the item's blobData JSON.
		 * Tapping either image opens the album dialog through the click listeners.
		 */
		public static class DoublePhotosFragment extends MtripBaseFragment {
			private ImageView frontImageView;
			private ImageView backImageView;

			public static DoublePhotosFragment newInstance(final DocumentItem item) {
				final DoublePhotosFragment fragment = new DoublePhotosFragment();
				final Bundle args = new Bundle();
				args.putString("imageFileName", item.imageFileName);
				args.putString("url", item.url);
				args.putString("blobData", item.blobData);
				fragment.setArguments(args);
				return fragment;
			}

			@Override
			public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
				return inflater.inflate(R.layout.guide_voyage_documents_double_photos, container, false);
			}

			@Override
			public void onViewCreated(final View view, final Bundle savedInstanceState) {
				super.onViewCreated(view, savedInstanceState);
				frontImageView = view.findViewById(R.id.pictureFrontIV);
				backImageView = view.findViewById(R.id.pictureBackIV);
				frontImageView.setOnClickListener(new PictureFrontClickListener(this));
				backImageView.setOnClickListener(new PictureBackClickListener(this));

				// The JSON is parsed off the main thread, and the result is applied only while the
				// fragment is still attached.
				AsyncRunner.runInBackground(new BackgroundTask() {
					@Override
					public Object compute() throws Exception {
						final Bundle args = getArguments();
						final String jsonString = args.getString("blobData");
						return new org.json.JSONObject(jsonString);
					}

					@Override
					public final void onResult(final Object o) {
						final org.json.JSONObject jsonObject = (org.json.JSONObject) o;
						super.onResult(jsonObject);
						if (isActivityGone() || jsonObject == null) return;

						// Missing keys give empty strings, which leave that image view hidden.
						loadBase64Image(frontImageView, jsonObject.optString("front_image"));

						loadBase64Image(backImageView, jsonObject.optString("back_image"));

					}
				});

			}

			@Override
			public void onDestroy() {
				super.onDestroy();
				frontImageView = null;
				backImageView = null;
			}
		}

		/**
		 * The view is hidden first, so a blank or failing string leaves it hidden. Flag 0 is
		 * Base64.DEFAULT. The view is shown again only after decoding and setting the bitmap both
		 * finish without an exception.
		 */
		public static void loadBase64Image(ImageView imageView, String base64) {
			try {
				imageView.setVisibility(View.GONE);
				if (TextUtils2.isBlank(base64)) return;

				byte[] decodedString = android.util.Base64.decode(base64, 0);
				Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
				imageView.setImageBitmap(bitmap);
				imageView.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				ExceptionReporter.logException(e, false);
			}
		}

		@Override
		public final void exitFlow() {
			ActivityNavigator.openVoyage(true, false, this);
		}

		/**
		 * Placeholder page for documents shown without an internal renderer. The download button
		 * opens a fresh presigned URL in a custom tab. The open button runs
		 * DocumentOpener.prepareDocument in the background, then calls OpenResult.open.
		 */
		public static class DocumentFragment extends MtripBaseFragment {
			String filePath;
			String fileName;
			String fileUrl;
			String title;
			int documentId;

			public static DocumentFragment newInstance(final DocumentItem item) {
				final DocumentFragment fragment = new DocumentFragment();
				final Bundle args = new Bundle();
				args.putString("imageFileName", item.imageFileName);
				args.putString("path", item.path);
				args.putString("url", item.url);
				args.putString("title", item.name);
				args.putInt("documentId", item.id);
				fragment.setArguments(args);
				return fragment;
			}

			@Override
			public void onAttach(final Context context) {
				super.onAttach(context);
				final Bundle args = getArguments();
				filePath = (args != null) ? args.getString("path") : "";
				fileName = (args != null) ? args.getString("imageFileName") : "";
				fileUrl = (args != null) ? args.getString("url") : "";
				title = (args != null) ? args.getString("title") : "";
				// -1 marks a missing id. With it, prepareDocument needs a usable URL before it can
				// download a missing file.
				documentId = (args != null) ? args.getInt("documentId", -1) : -1;
			}

			@Override
			public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
				return inflater.inflate(R.layout.guide_documents_no_internal_renderer_layout, container, false);
			}


			@Override
			public void onViewCreated(final View view, final Bundle savedInstanceState) {
				super.onViewCreated(view, savedInstanceState);
				TextView titleTV = view.findViewById(R.id.titleTv);
				titleTV.setText(title);

				// Download button:
				WaitingButton downloadBtn = view.findViewById(R.id.downloadValidationWaitingBtn);
				downloadBtn.setWaitingTask(new WaitingButton.WaitingTask() {
					@Override
					public final Object doInBackground() {
						// Requests a new presigned URL on each tap instead of reusing fileUrl.
						return DocumentApi.getPresignedUrl(documentId, getContext());
					}

					@Override
					public final boolean onResult(Object o) {
						// If there is no successful response or the screen is gone, nothing opens.
						// Otherwise the body is used as the URL string.
						if(isActivityGone() || !HttpResponse.isSuccessResponse((HttpResponse) o)) return false;
						HttpResponse response = (HttpResponse)o;
						ActivityNavigator.openCustomTab((String) response.body, (BaseMtripActivity)getActivity());
						return false;
					}

					@Override
					public final boolean isReady() {
						return true;
					}

					@Override
					public final void onPreExecute() {
					}
				});


				// Open button:
				final WaitingButton openBtn = view.findViewById(R.id.openWSAwaitingValidationBtn);
				final View openWithSystemAppBtn = view.findViewById(R.id.openWithSystemAppBtn);
				openBtn.setWaitingTask(new WaitingButton.WaitingTask() {
					@Override
					public final Object doInBackground() {
						// The local file is path, then "/", then the file name: the same path the
						// share button reads.
						return DocumentOpener.prepareDocument(documentId, fileUrl, filePath + "/" + fileName, getContext());
					}

					@Override
					public final boolean isReady() {
						return true;
					}

					@Override
					public final void onPreExecute() {
						// The system-app button is disabled while the document is prepared.
						// onResult enables it again when the fragment is still attached.
						openWithSystemAppBtn.setEnabled(false);
					}

					@Override
					public final boolean onResult(Object o) {
						if(isActivityGone() || o == null) return false;
						DocumentOpener.OpenResult result = (DocumentOpener.OpenResult)o;
						openWithSystemAppBtn.setEnabled(true);
						// docId -1 and no deep link mean an inline result opens the voyage
						// documents screen with id -1.
						result.open(getActivity(), -1, null);
						return false;
					}
				});
			}
		}
	}
