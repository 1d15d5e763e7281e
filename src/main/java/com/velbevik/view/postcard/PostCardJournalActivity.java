/*
 * Postcard editor screen that loads a place, or a standalone picture file, and lets the user pick
 * a picture from the place, the camera or the gallery and edit a message. It then renders both
 * onto a background asset and shares the result. initGeneratedState loads the place and wires the
 * listeners. onPhotoSourceChosen and onActivityResult update pictureUri, mtripPicture and the
 * preview. sharePostCard checks storage permission, then runs drawPostCard followed by
 * buildShareIntent in a background task. mtripPicture, pictureUri, licence and fileName are shared
 * by the picker results, the renderer and the share intent, and the picture source and message are
 * kept across recreation through the instance state bundle.
 */
package com.velbevik.view.postcard;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.BitmapHelper;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.helpers.permissions.PermissionRationaleDialogs;
import com.velbevik.share.ShareHelper;
import com.velbevik.poi.GuideQueries;
import com.velbevik.model.Picture;
import com.velbevik.poi.Poi;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.PermissionUtils;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.tools.Typefaces;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.fragment.dialog.PhotoSourceDialog;
import com.tahiti.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/*
 * Postcard editor.
 * The user chooses an image and writes a message in it.
 * The postcard is shared as HTML text with the rendered image attached.
 *
 * */
public class PostCardJournalActivity extends BaseMtripActivity implements PhotoSourceDialog.PhotoSourceListener {
	
	/**
	 * Passed to the storage rationale dialog; when this code comes back through
	 * onLocationCancelled or onActivityResult, sharePostCard is tried again.
	 */
	private static final int REQUEST_SHARE=21;
	/**
	 * Equals the code 80 that WriteMessageClickListener uses to start the message editor, so a
	 * result with this code carries the edited message, not a picture.
	 */
	private final int CHANGE_PIC_REQUEST = 80;
	/**
	 * Package-private so WriteMessageClickListener can read the current message to prefill the
	 * editor.
	 */
	TextView messageView;

	
	/**
	 * Used as the share subject and as the MediaStore description of the attached image.
	 */
	private String subject;
	private String licence;
	/**
	 * Name under which drawPostCard saves the render and buildShareIntent looks it up;
	 * sharePostCard replaces it before each share.
	 */
	private String fileName;
	/**
	 * True while the place picture is the source; a camera or gallery result sets it false so
	 * drawPostCard uses pictureUri instead.
	 */
	private boolean mtripPicture;
	private TextView licenceOwnerView;
	/**
	 * Preview size in pixels, from 230 x 140 dp; used only to scale the fallback image when a
	 * picked picture fails to decode.
	 */
	private int thumbWidth,thumbHeight;
	private Uri pictureUri;
	private ImageView pictureView;
	
	/**
	 * Package-private so PickPictureClickListener can check whether the place has a picture.
	 */
	Poi poi;


	@Override
	public final void onLocationCancelled(int requestCode) {
		super.onLocationCancelled(requestCode);
		// A dismissed REQUEST_SHARE retries the share, which shows the rationale again if storage
		// permission is still missing.
		if(requestCode==REQUEST_SHARE){
			sharePostCard();
		}
	}


	/**
	 * Builds and shares the postcard in a background task.
	 * */
	@SuppressWarnings("deprecation")
	final void sharePostCard() {
		// Without storage permission nothing is rendered; the share resumes when REQUEST_SHARE
		// comes back through onActivityResult or onLocationCancelled.
		if(!PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
			PermissionRationaleDialogs.showStorageRationale(REQUEST_SHARE,getSupportFragmentManager(),getApplicationContext());
			return;
		}
		// A new random name for each share, so each render is saved under its own file.
		fileName = UUID.randomUUID().toString() + ".png";
		startShareTask();
	}
	/**
	 * Posted before the background task starts and again once its result arrives.
	 */
	private static final int SHARING_PROGRESS = 143;

	/**
	 * compute builds the intent in the background; onResult opens the chooser only when an intent
	 * came back and the activity is not finishing.
	 */
	private void startShareTask() {
		AsyncRunner.runInBackground(new BackgroundTask() {

			@Override
			public Object compute() throws Exception {
				return buildShareIntent();
			}

			@Override
			public void onResult(Object result) {
				Intent shareIntent=(Intent) result;
				if (isFinishing())
					return;
				if(shareIntent!=null){
					String channel = "email";
					AnalyticsHelper.logShare(getApplicationContext(), "postcard", channel, -1);
					ShareHelper.startChooser(shareIntent,PostCardJournalActivity.this);
				}
				// Posted whether or not an intent came back.
				postMessageWithArg(SHARING_PROGRESS);
			}

			@Override
			public void onPrepare() {
				if (isFinishing())
					return;
				postEmptyMessage(SHARING_PROGRESS);
			}
			/**
			 * Get the images and the HTML and creates a shareIntent
			 * */
			private Intent buildShareIntent() {
				// Must run first: it saves the render under fileName, which the hasFile check
				// below looks for. If rendering failed, no image is attached and the intent is
				// shared as text only.
				drawPostCard();
					// set the forward intent
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("text/html");
					StringBuilder htmlTxt = new StringBuilder();
					Context context=getApplicationContext();
					String message;
					// A place without a name, such as the standalone picture whose name is set to
					// empty, falls back to the selected guide's name.
					if(poi.name!=null && poi.name.length()>0){
						message = getString(R.string.Postcard_from_STRING, poi.name);
					}else{
					  String guideName = GuideQueries.getSelectedGuideName(true, SuggestionDao.getInstance(context));
                        message = getString(R.string.Postcard_from_STRING, guideName);
                    }
					htmlTxt.append(message);
					htmlTxt.append(String.format("<br/><hr> %s",TripHelper.getDownloadGuideText(SuggestionDao.getInstance(context))));
					// A null or empty licence, including a cleared "creative_common" one, adds no
					// licence line to the text.
					if (licence != null && licence.length() > 0) {
						htmlTxt.append(String.format("<br/><span style=\"font-family:Arial, Helvetica, sans-serif;font-size: 7px;font-weight: normal;color: #999;text-decoration: none;\">%s</span>", licence));
					}
					final String htmlString = htmlTxt.toString();
					share.putExtra(Intent.EXTRA_TEXT, CommonUtils.fromHtmlPlain(htmlString));
					share.putExtra(Intent.EXTRA_SUBJECT, subject);
					// Only when the render exists and decodes is it copied into MediaStore and
					// attached; otherwise the intent keeps type text/html and has no stream.
					boolean hasFile = BitmapHelper.hasFile(fileName, context);
					if (hasFile) {
						Bitmap bitmap=BitmapHelper.loadBitmap(fileName, context);
						if (bitmap != null) {
							try {
								String thumbPath = StoragePaths.getInstance(getApplicationContext()).getPicturesDir() + File.separator + fileName;
								ContentValues values = new ContentValues();
								values.put(MediaStore.Images.Media.TITLE, fileName);
								// RELATIVE_PATH is only available from Android Q, where it puts
								// the image in a Pictures subfolder named after the app_icone_name
								// string.
								if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
									values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + getString(R.string.app_icone_name));
								}
								values.put(MediaStore.Images.Media.DESCRIPTION, subject);
								values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
								Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
								OutputStream outStream = getContentResolver().openOutputStream(uri);
								bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
								outStream.close();
								// After the copy, the rendered file is deleted and only the
								// MediaStore copy remains.
								File thumb = new File(thumbPath);
								// Only the MediaStore copy is kept, so the render saved under
								// fileName is removed once copied.
								thumb.delete();
								// Attaching switches the type to an image and lets the receiving
								// app read the content URI.
								share.putExtra(Intent.EXTRA_STREAM, uri);
								share.setType("image/jpg");
								share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							} catch (IOException e) {
								// An IOException is logged and the intent is still returned,
								// without an attachment.
								ExceptionReporter.logException(e, false);
							}
						}
					}
					return share;
				}
		});
	}

    /*
     * Draws the postcard onto the background image and saves it under fileName
     */
	private Bitmap drawPostCard(){
		// Any exception is caught and logged; the only result is the file saved under fileName,
		// since every path returns null.
		try{
			Paint paint=new Paint();
			//smooth the edges of drawn text and bitmaps
			paint.setAntiAlias(true);
			Context context = getApplicationContext();
			Bitmap poiImage;
			// Picture source order: the place picture's preview, else the picked URI scaled, else
			// nothing; a null result falls back to the default_share drawable.
			if(mtripPicture){
				poiImage = BitmapHelper.loadPreview(poi.picture, context);
			}else if(pictureUri !=null) {
				poiImage = BitmapHelper.loadUriScaled(pictureUri, context);
			}else{
				poiImage = null;
			}

			if(poiImage == null){
				poiImage = CommonUtils.loadBitmapDrawable(getResources(), R.drawable.default_share);
			}

			// The picture is fitted into a 321 x 290 box on the background.
			int maxWidth=321;
			int maxHeight=290;
			InputStream open = getAssets().open("postcard_background_share.jpg",AssetManager.ACCESS_BUFFER);
			InputStream is=open;
			Bitmap backgroundBitmap =BitmapFactory.decodeStream(is);
			// The canvas draws onto the bitmap returned here, and that same bitmap is saved at the
			// end.
			Bitmap immutableBg=CommonUtils.bitmapThroughTempFile(backgroundBitmap);
			is.close();

			int bgWidth = immutableBg.getWidth();
			int bgHeight = immutableBg.getHeight();
			int xPicturePos=0;
			int yPicturePos=0;
			Bitmap scaledPoi = CommonUtils.scaleBitmapToFit(poiImage, maxWidth, maxHeight);
			Canvas canvas=new Canvas();
			canvas.setBitmap(immutableBg);

			// If scaling yields null, the picture, name and licence are skipped and only the
			// message is drawn.
			if(scaledPoi!=null){
				int poiImageWidth = scaledPoi.getWidth();
				int poiImageHeight = scaledPoi.getHeight();
				// Example: a scaled image of 300 x 200 on a 600 px high background gives xMargin
				// (321-300)/2 = 10 and yMargin (600-8-200)/2 = 196, so it is drawn at (22, 200).
				int xMargin = (maxWidth - poiImageWidth)/2;
				//center vertically within the background, minus its borders
				int yMargin = (bgHeight - 8 - poiImageHeight)/2;

				xPicturePos=12+xMargin;
				yPicturePos=4+yMargin;
				canvas.drawBitmap(scaledPoi, xPicturePos, yPicturePos, paint);

				//display poi name over the picture
				paint.setColor(Color.WHITE);
				Typeface typeface = Typefaces.loadStyledFont(R.style.Subhead, context);
				paint.setTypeface(typeface);
				paint.setFakeBoldText(true);
				paint.setTextSize(17);
				int textWidth = (int) paint.measureText(poi.name);
				// The name is centred on the picture and its baseline is 6 px above the picture's
				// bottom: in the example, text 100 px wide goes at x = 22 + 150 - 50 = 122, y =
				// 200 + 200 - 6 = 394.
				int xPoiName = xPicturePos + poiImageWidth/2 - textWidth/2;
				int yPoiName = yPicturePos + poiImageHeight-6;
				canvas.drawText(poi.name, xPoiName, yPoiName, paint);
				/*try to free RAM from recycled images
				 * */
				try{
					System.gc();
				}catch (Exception e) {}
				//if this is a mtrip's image get and draw it's licence
				if(mtripPicture && licence != null){
					// The licence line, for the place picture only, starts at the picture's left
					// edge, 15 px below the name's baseline.
					paint.setColor(Color.GRAY);
					paint.setFakeBoldText(false);
					paint.setTextSize(9);
					typeface = Typefaces.loadStyledFont(R.style.Caption2, context);
					paint.setTypeface(typeface);
					canvas.drawText(licence, xPicturePos, yPoiName + 15, paint);
				}
			}
			String commentText = messageView.getText().toString();
			paint.setColor(Color.parseColor("#58595B"));
			paint.setFakeBoldText(true);
			paint.setTextSize(15);
			// The message column starts at x 360 with its first baseline at y 40, and each line is
			// 18 px below the previous one.
			int rightMargin=360;
			int lineSeparator=18;
			int yPos=40;
			// The text is wrapped by TextUtils2.wrapText and split on newlines; only the first 20
			// lines are drawn, so the last baseline is at most 40 + 19*18 = 382.
			commentText =TextUtils2.wrapText(commentText);
			String[] split = commentText.split("\n");
			int len = split.length;
			int maxLinesNumber = 20;
			Typeface bodyFont = Typefaces.getBodyFont(context);
			paint.setTypeface(bodyFont);
			for (int i = 0; i < len; i++) {
				if(i<maxLinesNumber){
					canvas.drawText(split[i],rightMargin,yPos,paint);
					yPos=yPos+lineSeparator;
				}
			}
			// Saved as a Picture named fileName, marked suggested and tagged with the current
			// location; buildShareIntent checks for this file.
			Picture saved=new Picture();
			saved.imageFileName = fileName;
			saved.suggested=true;
			saved.useCurrentLocation();
            BitmapHelper.saveBitmap(saved,immutableBg,false,null,false,context);
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
        return null;
    }
    /**
     * Type 2 selects the place picture, 1 starts the camera with result code 84, 0 opens the image
     * picker, and other values do nothing.
     */
    @Override
	public final void onPhotoSourceChosen(int type) {
	switch (type) {
		case 2: {
			// Set for every case-2 outcome, so drawPostCard tries the place picture's preview and
			// falls back to default_share when the preview is missing.
			mtripPicture=true;
			Context context=getApplicationContext();
			SuggestionDao suggestionDao = SuggestionDao.getInstance(context);
			// A picture with a server id and a local file is shown with its licence line, a
			// suggested one is shown without it, and any other shows default_share.
			if (Picture.hasServerId(suggestionDao, poi.picture)
				&& BitmapHelper.hasFile(poi.picture, context)) {
					refreshPicture();
					licenceOwnerView.setVisibility(View.VISIBLE);
			} else if (Picture.isSuggested(suggestionDao, poi.picture)) {
				refreshPicture();
				licenceOwnerView.setVisibility(View.INVISIBLE);
			} else {
				licenceOwnerView.setVisibility(View.INVISIBLE);
				Bitmap bmp = CommonUtils.loadBitmapDrawable(getResources(), R.drawable.default_share);
				pictureView.setImageBitmap(bmp);
			}
			break;

		}
		case 1: {
			ActivityNavigator.takePhoto(84,PostCardJournalActivity.this);
			break;
		}
		case 0: {
			ActivityNavigator.openImagePicker(false,this);
			break;
		}
	}
	}

	private void refreshPicture() {
		ImageLoader.loadImage(poi.picture, pictureView,true);
	}



	/**
    * initialize the layout
    * */
    @Override
	public final void initGeneratedState(Bundle savedInstanceState) {
		super.initGeneratedState(savedInstanceState);
		Context context = getApplicationContext();
		AnalyticsReporter.logActivityView("Postcard-Journal");

		setLocale(getHelper().locale, false, true);
		setContentView(R.layout.guide_post_card_activity);
		findViewById(R.id.backBtn).setOnClickListener(new FinishActivityClickListener(PostCardJournalActivity.this));
		Intent intent = getIntent();
		// "is_picture" selects standalone mode: a placeholder Poi with id -90, an empty name and
		// the picture from "file_name_key". Otherwise the Poi is loaded by "ID_POI_KEY", and a
		// missing one ends the screen.
		boolean isStandalone = intent.getBooleanExtra("is_picture", false);
		mtripPicture= true;
		// sharePostCard replaces this name with a new random one before each render.
		fileName = "postcard_" + UUID.randomUUID().toString()+ ".png";
        if(isStandalone){
        	poi=new Poi(-90);
            poi.name="";
            poi.picture=intent.getStringExtra("file_name_key");
        }else{
            int intExtra = intent.getIntExtra("ID_POI_KEY", -1);
            poi = Poi.loadById(intExtra, SuggestionDao.getInstance(getApplicationContext()));
        }
        //if null => exit
        if (poi == null) {
			exitFlow();
			return;
		}
		subject = getString(R.string.Check_out_where_I_went_during_my_trip);
		SuggestionDao dao = SuggestionDao.getInstance(context);
		licence = Picture.getCopyrightInfo(dao, poi.picture);
		// A "creative_common" licence is blanked, so no licence text is shared for it.
		if ("creative_common".equalsIgnoreCase(licence)) {
			licence = "";
		}

		pictureView = (ImageView) findViewById(R.id.picturePostCardIV);
		licenceOwnerView= (TextView) findViewById(R.id.licenceOwnerTV);
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		thumbWidth = (int) CommonUtils.toPixels(230,displayMetrics);
		thumbHeight = (int) CommonUtils.toPixels(140, displayMetrics);

		refreshPicture();
		TextView view=(TextView) findViewById(R.id.poiNameTV);

		// Only place mode lets a tap on the picture area open the photo picker; standalone mode
		// hides the place name and the tap hint.
		if(isStandalone){
			view.setVisibility(View.GONE); //hide poi name
			//to hide the message click on pic
			findViewById(R.id.clickOnPicInstrucTV).setVisibility(View.INVISIBLE);
		}else{
			view.setVisibility(View.VISIBLE);
			findViewById(R.id.pictureFL).setOnClickListener(new PickPictureClickListener(PostCardJournalActivity.this));
		}


		findViewById(R.id.shareBtn2).setOnClickListener(new SharePostCardClickListener(this));

		messageView=(TextView) findViewById(R.id.writeYourMessageTV);
		messageView.setOnClickListener(new WriteMessageClickListener(this));
		view.setText(poi.name);
		
	}

	@Override
	public final void exitFlow() {
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		subject = null;
		licence = null;
		fileName = null;
		pictureUri = null;
		poi = null;
		licenceOwnerView = null;
		messageView = null;
		// The preview's image is cleared before the view reference is dropped.
		if (pictureView !=  null) {
			pictureView.setImageBitmap(null);
			pictureView.setImageDrawable(null);
			pictureView = null;
		} 
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// REQUEST_SHARE retries the share before the result code is checked, so it runs whatever
		// the permission screen returned.
		if(requestCode==REQUEST_SHARE){
			sharePostCard();
			return;
		}
		if (resultCode != RESULT_OK) {
			return;
		}
		// Code 80 carries the edited message from WriteYourMessageActivity under "mess"; a null
		// intent leaves the message unchanged.
		if (requestCode == CHANGE_PIC_REQUEST) {
			if(data!=null){
			messageView.setText(data.getStringExtra("mess"));
			}
		} else if (requestCode == 81) {
			// Gallery result (81): the returned URI becomes the source, and clearing mtripPicture
			// makes drawPostCard load it.
			mtripPicture=false;
			pictureUri = data.getData();
			Context context=getApplicationContext();
					try {
						Bitmap decoded = BitmapHelper.decodeSampledUri(pictureUri, context);
						Drawable drawable = new BitmapDrawable(getResources(), decoded);
						pictureView.setImageDrawable(drawable);
						licenceOwnerView.setVisibility(View.INVISIBLE);
					} catch (Exception e) {
						// If decoding fails, default_share scaled to the thumb size is shown, but
						// pictureUri keeps the picked URI for rendering.
						Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.default_share);
						Bitmap scaledBitmap = CommonUtils.scaleBitmapToFit(bmp, thumbWidth, thumbHeight);
						pictureView.setImageBitmap(scaledBitmap);
					}
		}
		else if (requestCode == 84) {
			// Camera result (84): the URI comes from CommonUtils.getCameraImageUri, not from the
			// result intent.
			mtripPicture=false;
			Context applicationContext = getApplicationContext();
			pictureUri = CommonUtils.getCameraImageUri(applicationContext);
					try {
						Bitmap decoded = BitmapHelper.decodeSampledUri(pictureUri, applicationContext);
						Drawable drawable = new BitmapDrawable(getResources(), decoded);
						pictureView.setImageDrawable(drawable);
						licenceOwnerView.setVisibility(View.INVISIBLE);
					} catch (Exception e) {
						Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.default_share);
						Bitmap scaledBitmap = CommonUtils.scaleBitmapToFit(bmp, thumbWidth, thumbHeight);
						pictureView.setImageBitmap(scaledBitmap);
					}
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing extra is saved while finishing or before the message view exists; super runs on
		// every path.
		if(isFinishing()||messageView==null){
			 super.onSaveInstanceState(outState);
			return;
		}
		try {
		outState.putBoolean("isMtripPicture",mtripPicture);
		// The URI is stored only for a picked picture, since the place picture needs no URI.
		if(!mtripPicture && pictureUri!=null){
		String uriPath = pictureUri.toString();
			outState.putString("UriPath", uriPath);
		}
		outState.putString("your_message",messageView.getText().toString());
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}finally{
			super.onSaveInstanceState(outState);
		}
	
		
		
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Exceptions, such as a null messageView when the place failed to load, are logged, and
		// super still runs. A missing "UriPath" leaves pictureUri as it is.
		try {
		messageView.setText(savedInstanceState.getString("your_message"));
		boolean mtripPicture = savedInstanceState.getBoolean("isMtripPicture");
		if(mtripPicture){
			this.mtripPicture=true;
		}else{
			this.mtripPicture=false;
			String uriPath = savedInstanceState.getString("UriPath");
			if(uriPath!=null){
			pictureUri= Uri.parse(uriPath);
			}
		}
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}finally{
			super.onRestoreInstanceState(savedInstanceState);
		}
	}
}
