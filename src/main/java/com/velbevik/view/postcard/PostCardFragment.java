/*
 * Builds and shares a postcard image for a POI, or for a standalone picture passed by file name.
 * The image is the POI's name, an optional licence line and the user's message drawn onto a
 * background asset. onCreate reads the mode and display size, and onActivityCreated loads the POI
 * in the background and decides which picture to show. onActivityResult and onPhotoSourceChosen
 * replace the picture or the message. prepareShare renders the card with renderPostCard, copies it
 * into MediaStore and opens a share chooser. The fields poi, licenceText, fileName, pictureUri and
 * useStoredPicture carry state between these steps.
 */
package com.velbevik.view.postcard;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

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
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.PermissionUtils;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.tools.Typefaces;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.dialog.PhotoSourceDialog;
import com.tahiti.R;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * This fragment lets the user:
 * <ul>
 * <li>send a digital "postcard" for a specific POI</li>
 * <li>share a standalone picture (without POI)</li>
 * </ul>
 */
public class PostCardFragment extends MtripBaseFragment implements PhotoSourceDialog.PhotoSourceListener {
    /**
     * User-chosen picture.
     */
    private Uri pictureUri;
    /**
     * Set by computePictureStatus. In picture mode it is a placeholder with id -90, an empty name
     * and the intent's "file_name_key" extra as its picture.
     */
    Poi poi;
    /**
     * User message on the "postcard".
     */
    TextView messageView;
    private TextView poiNameView;
    /**
     * Used both as the share EXTRA_SUBJECT and as the MediaStore description of the copied image.
     */
    String shareSubject;
    String licenceText;
    /**
     * Name of the rendered postcard image. prepareShare replaces the "postcard_"-prefixed name set
     * during loading with a fresh UUID name before each render.
     */
    String fileName;
    /**
     * ImageView showing the "postcard" picture.
     */
    private ImageView pictureView;
    /**
     * TextView showing the picture licence.
     */
    private TextView licenceOwnerView;
    /**
     * Whether we're invoked for sharing a standalone picture, not a POI attached one.
     */
    private boolean isPictureMode;
    /**
     * Used picture display size.
     */
    private int imageWidth, imageHeight;
    /**
     * Whether the stored picture for the POI must be used on the "postcard".
     */
    private boolean useStoredPicture;

    /**
     * Code used for the storage rationale. A result or a cancellation with this code reruns
     * prepareShare, which checks the permission again.
     */
    private static final int REQUEST_CODE_PERMISSION = 21;
    /**
     * Code for WriteYourMessageActivity; its result carries the new message text in the "mess"
     * extra.
     */
    private static final int REQUEST_CODE_WRITE_MESSAGE = 80;


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public PostCardFragment() {


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Passing false for attachToRoot leaves attaching the view to the fragment manager.
        View view = inflater.inflate(R.layout.post_card_fragment, container, false);


        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(new BackButtonListener(this));
        pictureView = (ImageView) view.findViewById(R.id.picturePostCardIV);
        licenceOwnerView = (TextView) view.findViewById(R.id.licenceOwnerTV);
        poiNameView = (TextView) view.findViewById(R.id.poiNameTV);
        // isPictureMode was read in onCreate. In picture mode the name and tap hint are hidden and
        // the picture frame gets no click listener, so the picture cannot be changed there.
        if (isPictureMode) {
            poiNameView.setVisibility(View.GONE);
            view.findViewById(R.id.clickOnPicInstrucTV).setVisibility(View.INVISIBLE);
        } else {
            poiNameView.setVisibility(View.VISIBLE);

            view.findViewById(R.id.pictureFL).setOnClickListener(new EditPictureClickListener(this));
        }
        view.findViewById(R.id.shareBtn2).setOnClickListener(new ShareFragmentClickListener(this));
        messageView = ((TextView) view.findViewById(R.id.writeYourMessageTV));
        messageView.setOnClickListener(new PostCardFragmentOptionsClickListener(this));

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loading touches the database and files, so it runs in the background. The UI is updated
        // in onResult only while the activity is still present.
        AsyncRunner.runInBackground(new BackgroundTask<Integer>() {
            @Override
            public final Integer compute() {
                return computePictureStatus();
            }

            @Override
            public final void onResult(Integer status) {
                if (!isActivityGone()) {
                    // Status 0 shows the stored picture with its licence line. Status 1 shows the
                    // picture without a licence line. Any other value shows the default_share
                    // drawable.
                    if (status == 0) {
                        updatePicture();
                        licenceOwnerView.setVisibility(View.VISIBLE);
                        // A null licence text is shown as a single space.
                        licenceOwnerView.setText(licenceText == null ? " " : licenceText);
                    } else if (status == 1) {
                        updatePicture();
                        licenceOwnerView.setVisibility(View.GONE);
                    } else {
                        pictureView.setImageResource(R.drawable.default_share);
                        licenceOwnerView.setVisibility(View.GONE);
                    }
                    // In picture mode the name is empty, and the name view is hidden anyway.
                    if (poi != null) {
                        poiNameView.setText(poi.name);
                    }
                }
            }

            /**
             * Loads the POI (or standalone picture) and returns 0 when its picture is stored with licence
             * info, 1 when it is a suggested picture, -1 otherwise.
             */
            private int computePictureStatus() {
                try {
                    fileName = "postcard_" + UUID.randomUUID().toString() + ".png";
                    SuggestionDao guideDao = SuggestionDao.getInstance(getContext());
                    if (isPictureMode) {
                        poi = new Poi(-90);
                        poi.name = "";
                        poi.picture = getActivity().getIntent().getStringExtra("file_name_key");
                    } else {
                        // A missing "ID_POI_KEY" extra gives -1.
                        poi = Poi.loadById(getActivity().getIntent().getIntExtra("ID_POI_KEY", -1), SuggestionDao.getInstance(getContext()));
                    }

                    shareSubject = getString(R.string.Check_out_where_I_went_during_my_trip);
                    licenceText = Picture.getCopyrightInfo(guideDao, poi.picture);
                    if (!"creative_common".equalsIgnoreCase(licenceText)) {
                        licenceText = "";
                    }
                    // Status 0 needs both a server id for the picture and a local file. A
                    // suggested picture without that pair gives 1.
                    if (Picture.hasServerId(guideDao, poi.picture) && BitmapHelper.hasFile(poi.picture, getContext())) {
                        return 0;
                    } else if (Picture.isSuggested(guideDao, poi.picture)) {
                        return 1;
                    } else {
                        return -1;
                    }
                } catch (Exception ex) {
                    // Any exception during loading is logged and yields -1, so the default picture
                    // is shown.
                    ExceptionReporter.logException(ex, false);
                    return -1;
                }

            }

        });
    }

    /**
     * Sets the {@link #pictureView} to {@link Poi#picture}.
     */
    private void updatePicture() {
        // Decodes the POI picture scaled to imageWidth by imageHeight pixels, computed in onCreate
        // from 230 by 140 dp.
        pictureView.setImageBitmap(BitmapHelper.decodeScaled(poi.picture, imageWidth, imageHeight, getContext()));
    }


    /**
     * Needs the WRITE_EXTERNAL_STORAGE permission. Without it, only the rationale dialog is shown,
     * and sharing is retried from onActivityResult or onLocationCancelled.
     */
    final void prepareShare() {
        if (PermissionUtils.hasPermission(getContext(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
            fileName = UUID.randomUUID().toString() + ".png";
            AsyncRunner.runInBackground(new BackgroundTask<Intent>() {

                @Override
                public final Intent compute() {
                    // Renders the card and saves it under the new fileName, which the lines below
                    // look up by that name.
                    renderPostCard();
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/html");
                    // Uses the POI name when it is non-empty, otherwise the selected guide's name,
                    // so picture mode, with its empty name, always falls back to the guide name.
                    String emailBody = getString(R.string.Postcard_from_STRING, poi.name != null && poi.name.length() > 0 ? poi.name : GuideQueries.getSelectedGuideName(true, SuggestionDao.getInstance(getContext())));
                    emailBody = emailBody + String.format("<br/><hr> %s", TripHelper.getDownloadGuideText(SuggestionDao.getInstance(getContext())));
                    // After loading, this span is added only in the "creative_common" case,
                    // because every other licence text was emptied.
                    if (licenceText != null && licenceText.length() > 0) {
                        emailBody += String.format("<br/><span style=\"font-family:Arial, Helvetica, sans-serif;font-size: 7px;font-weight: normal;color: #999;text-decoration: none;\">%s</span>", licenceText);
                    }
                    shareIntent.putExtra(Intent.EXTRA_TEXT, CommonUtils.fromHtmlPlain(emailBody));
                    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
                    Context ctx = getContext();


                    // If the rendered file is missing or cannot be decoded, the intent stays
                    // text-only with type text/html.
                    if (BitmapHelper.hasFile(fileName, ctx)) {
                        Bitmap bitmap = BitmapHelper.loadBitmap(fileName, ctx);
                        if (bitmap != null) {
                            try {
                                String filenamePath = StoragePaths.getInstance(ctx).getDataDir() + "/" + fileName;
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.TITLE, fileName);
                                // RELATIVE_PATH is set only on Android Q and later.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + getString(R.string.app_icone_name));
                                }
                                values.put(MediaStore.Images.Media.DESCRIPTION, shareSubject);
                                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                                // The rendered PNG is re-encoded into a new MediaStore image entry
                                // as JPEG at quality 100.
                                Uri uri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                                OutputStream outstream;
                                outstream = getActivity().getContentResolver().openOutputStream(uri);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
                                outstream.close();
                                // The file named fileName in the data directory is deleted once
                                // its bitmap has been copied into MediaStore.
                                new File(filenamePath).delete();

                                // The content URI replaces the text type with an image type, and
                                // the read grant lets the receiving app open it.
                                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                shareIntent.setType("image/jpg");
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } catch (Exception ex) {
                                // On failure, the already filled text intent is still returned and
                                // shared without an image.
                                ExceptionReporter.logException(ex, false);
                            }
                        }


                    }
                    return shareIntent;
                }

                @Override
                public final void onResult(Intent shareIntent) {
                    // The chooser starts only while the activity exists. showMessage(143) follows
                    // the chooser call in either case.
                    if (!isActivityGone()) {
                        if (shareIntent != null) {
                            AnalyticsHelper.logShare(getContext(), "postcard", "email", -1);
                            ShareHelper.startChooserFromFragment(PostCardFragment.this, shareIntent);
                        }
                        showMessage(143);
                    }
                }

                @Override
                public final void onPrepare() {

                    if (!isActivityGone()) {
                        // Passes the same 143 to showStatus that onResult passes to showMessage.
                        showStatus(143);
                    }
                }
            });
        } else {
            // Shows the storage rationale with REQUEST_CODE_PERMISSION, so its outcome comes back
            // through onActivityResult or onLocationCancelled.
            PermissionRationaleDialogs.showStorageRationale(REQUEST_CODE_PERMISSION, getChildFragmentManager(), getContext());
        }
    }




    /**
     * Composes the card onto the background bitmap and saves it under fileName. Returns true once
     * saved, or false after logging any exception.
     */
    final boolean renderPostCard() {
        try {
            int desiredPictureHeight = 290;

            Paint messagePaint = new Paint();
            messagePaint.setAntiAlias(true);
            Bitmap userPicture = null;
            Context ctx = getContext();
            // The stored POI picture is used until the user picks or takes another one, which sets
            // useStoredPicture to false and fills pictureUri.
            if (useStoredPicture) {
                userPicture = BitmapHelper.loadBitmap(poi.picture, ctx);
            } else {
                if (pictureUri != null) {
                    userPicture = BitmapHelper.loadUriScaled(pictureUri, getContext());
                }
            }
            // The default_share drawable is used when no picture could be loaded.
            if (userPicture == null) {
                userPicture = CommonUtils.loadBitmapDrawable(getResources(), R.drawable.default_share);

            }
            InputStream iiis = getResources().getAssets().open("postcard_background_share.jpg", AssetManager.ACCESS_BUFFER);
            Bitmap cartePostalReference = BitmapFactory.decodeStream(iiis);
            cartePostalReference = CommonUtils.bitmapThroughTempFile(cartePostalReference);
            iiis.close();
            int cartePostaleWidth = cartePostalReference.getWidth();
            // The 4 px removed here, and the further 4 px in verticalOffset, narrow the band the
            // photo is centred in.
            int cartePostaleHeight = cartePostalReference.getHeight() - 4;
            // The photo is scaled against a 321 by 290 box, and the same 321 width is used to
            // centre it.
            Bitmap image = CommonUtils.scaleBitmapToFit(userPicture, 321, desiredPictureHeight);

            Canvas canvas = new Canvas();
            // Canvas.setBitmap needs a mutable bitmap. Drawing goes straight onto the background,
            // which becomes the saved postcard.
            canvas.setBitmap(cartePostalReference);
            if (image != null) {
                int photoLargeur = image.getWidth();
                int photoHauteur = image.getHeight();
                int titlePictureColor = Color.WHITE;
                int titleHeight = 17;
                // Centres the photo in a 321 px column starting at x 12. For example, a 300 px
                // wide photo gives (321 - 300) / 2 + 12 = 22.
                int marginLeft = (321 - photoLargeur) / 2 + 12;
                // Centres the photo vertically below a 4 px top. For example, a 400 px background
                // and a 290 px photo give ((396 - 4) - 290) / 2 + 4 = 55.
                int verticalOffset = ((cartePostaleHeight - 4) - photoHauteur) / 2 + 4;
                canvas.drawBitmap(image, marginLeft, verticalOffset, messagePaint);

                messagePaint.setColor(titlePictureColor);

                messagePaint.setTypeface(Typefaces.loadStyledFont(R.style.Subhead, getContext()));
                messagePaint.setFakeBoldText(true);
                messagePaint.setTextSize(titleHeight);
                int subTitleWidth = (int) messagePaint.measureText(poi.name);
                // The name is centred over the photo, its baseline 6 px above the photo's bottom.
                canvas.drawText(poi.name, marginLeft + (photoLargeur / 2) - (subTitleWidth / 2), verticalOffset + photoHauteur - 6, messagePaint);
                try {
                    System.gc();
                } catch (Exception e) {
                }
                // The licence line is drawn only for the stored picture. It is 9 px gray text at
                // the photo's left edge, 15 px below the name's baseline, and may be empty.
                if (useStoredPicture && (licenceText != null)) {
                    messagePaint.setColor(Color.GRAY);
                    messagePaint.setFakeBoldText(false);
                    messagePaint.setTextSize(9);

                    messagePaint.setTypeface(Typefaces.loadStyledFont(R.style.Caption2, getContext()));
                    canvas.drawText(licenceText, marginLeft, (verticalOffset + photoHauteur - 6) + 15, messagePaint);
                }
            }

            // The message column starts at x 360, with the first baseline at y 40.
            int x_message = 360;
            int y_message = 40;
            messagePaint.setColor(Color.parseColor("#58595B"));
            messagePaint.setFakeBoldText(true);
            messagePaint.setTextSize(15);
            // The wrapped text is split on newlines so that each line is drawn separately.
            String messageTxt = TextUtils2.wrapText(messageView.getText().toString());
            String[] allMessage = messageTxt.split("\n");
            int messageLen = allMessage.length;

            messagePaint.setTypeface(Typefaces.getBodyFont(ctx));

            for (int i = 0; i < messageLen; i++) {
                if (i < 20) {
                    canvas.drawText(allMessage[i], x_message, y_message, messagePaint);
                    y_message += 18;
                }

            }

            // Saves the composed background under fileName as a suggested picture tagged with the
            // current location.
            Picture pict = new Picture();
            pict.imageFileName = fileName;
            pict.suggested = true;
            pict.useCurrentLocation();
            BitmapHelper.saveBitmap(pict, cartePostalReference, false, null, false, ctx);

            return true;
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return false;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Any result for the permission code reruns prepareShare, which checks the permission
        // again instead of reading resultCode.
        if (requestCode == REQUEST_CODE_PERMISSION) {
            prepareShare();
        } else {
            // All other request codes are handled only when they return RESULT_OK.
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case REQUEST_CODE_WRITE_MESSAGE:
                        if (data != null) {
                            messageView.setText(data.getStringExtra("mess"));
                        }
                        break;
                    // Code 81 reads the chosen picture's URI from the result data.
                    case 81:
                        useStoredPicture = false;
                        pictureUri = data.getData();

                        try {
                            BitmapDrawable bd = new BitmapDrawable(getResources(), BitmapHelper.decodeSampledUri(pictureUri, getContext()));
                            pictureView.setImageDrawable(bd);
                            licenceOwnerView.setVisibility(View.INVISIBLE);

                        } catch (Exception e) {
                            // If decoding fails, the default_share drawable is scaled to the
                            // preview size instead.
                            pictureView.setImageBitmap(CommonUtils.scaleBitmapToFit(BitmapFactory.decodeResource(getResources(), R.drawable.default_share), imageWidth, imageHeight));
                        }
                        break;
                    // Code 84 reads the photo from CommonUtils.getCameraImageUri rather than from
                    // the result data. It is the code passed to takePhoto in onPhotoSourceChosen.
                    case 84:
                        useStoredPicture = false;
                        pictureUri = CommonUtils.getCameraImageUri(getContext());
                        try {
                            BitmapDrawable bd = new BitmapDrawable(getResources(), BitmapHelper.decodeSampledUri(pictureUri, getContext()));
                            pictureView.setImageDrawable(bd);
                            licenceOwnerView.setVisibility(View.INVISIBLE);

                        } catch (Exception e) {
                            pictureView.setImageBitmap(CommonUtils.scaleBitmapToFit(BitmapFactory.decodeResource(getResources(), R.drawable.default_share), imageWidth, imageHeight));
                        }
                        break;
                    // Other codes that return RESULT_OK only get showMessage(143).
                    default:
                        showMessage(143);
                }
            }
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here because onViewCreated branches on the mode.
        isPictureMode = getActivity().getIntent().getBooleanExtra("is_picture", false);
        DisplayMetrics dm = getResources().getDisplayMetrics();

        // The preview size is 230 by 140 dp converted to pixels for this display, and it is reused
        // by updatePicture and the fallback images.
        imageWidth = (int) CommonUtils.toPixels(230, dm);
        imageHeight = (int) CommonUtils.toPixels(140, dm);
        // Cards start with the stored POI picture.
        useStoredPicture = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops data and view references when the fragment is destroyed.
        shareSubject = null;
        licenceText = null;
        fileName = null;
        pictureUri = null;
        poi = null;
        licenceOwnerView = null;
        messageView = null;
        // The image is cleared before the view reference is dropped.
        if (pictureView != null) {
            pictureView.setImageBitmap(null);
            pictureView.setImageDrawable(null);
            pictureView = null;
        }
        poiNameView = null;


    }

    @Override
    public final void onLocationCancelled(int requestCode) {
        super.onLocationCancelled(requestCode);
        // Cancelling with the permission code also reruns prepareShare.
        if (requestCode == REQUEST_CODE_PERMISSION) {
            prepareShare();
        }
    }

    @Override
    public final void onPhotoSourceChosen(int res) {
        // Choice 2 goes back to the stored picture and repeats the checks from
        // computePictureStatus. In its non-licensed cases the licence line is made INVISIBLE
        // rather than GONE.
        if (res == 2) {
            useStoredPicture = true;
            SuggestionDao guideDao = SuggestionDao.getInstance(getContext());
            if (Picture.hasServerId(guideDao, poi.picture) && BitmapHelper.hasFile(poi.picture, getContext())) {
                updatePicture();
                licenceOwnerView.setVisibility(View.VISIBLE);
            } else {
                if (Picture.isSuggested(guideDao, poi.picture)) {
                    updatePicture();
                    licenceOwnerView.setVisibility(View.INVISIBLE);
                } else {
                    licenceOwnerView.setVisibility(View.INVISIBLE);
                    pictureView.setImageBitmap(CommonUtils.loadBitmapDrawable(getResources(), R.drawable.default_share));

                }
            }
        } else if (res == 0) {
            // Choice 0 opens the image picker, and choice 1 takes a photo with request code 84.
            // Their results arrive in onActivityResult.
            ActivityNavigator.openImagePicker(false, this);
        } else if (res == 1) {
            ActivityNavigator.takePhoto(84, (androidx.lifecycle.LifecycleOwner) this);
        }
    }

    static void goBack(PostCardFragment fragment) {
        ((BaseMtripActivity) fragment.getActivity()).exitFlow();
    }

    static void showPhotoSourceDialog(PostCardFragment fragment) {
        FragmentManager childFragmentManager = fragment.getChildFragmentManager();
        Poi poi = fragment.poi;
        // The stored-picture option is offered only when a POI with a non-empty picture has been
        // loaded.
        PhotoSourceDialog.showPhotoSourcePicker(childFragmentManager, poi != null && !TextUtils2.isEmpty(poi.picture), false);
    }

    static void openWriteMessage(PostCardFragment fragment) {
        // The current message is passed as "previous_message_key", and the edited text comes back
        // under REQUEST_CODE_WRITE_MESSAGE.
        String previousMessage = fragment.messageView.getText().toString();
        Intent intent = new Intent(fragment.getContext(), WriteYourMessageActivity.class);
        intent.putExtra("previous_message_key", previousMessage);
        fragment.startActivityForResult(intent, REQUEST_CODE_WRITE_MESSAGE);
    }
}
