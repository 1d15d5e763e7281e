/*
 * Full-screen dialog that either edits an existing point of interest or collects a new place
 * suggestion, with the mode taken from a shared AppState flag that showDialog sets before onCreate
 * copies it into isEditMode. In edit mode the poi is loaded in the background to fill the form;
 * Save copies it, overwrites the edited fields and saves it remotely, and Delete calls syncTrip on
 * it and removes its thumbnail. In add mode Save builds a new Poi, sends the user to
 * LocateOnMapActivity when no valid coordinate is known, and otherwise saves it along with any
 * photo. Photo picks, map results and autocomplete selections arrive through onActivityResult,
 * loadPhoto and placeListener and update the shared latitude, longitude, zoom, photoUri and
 * hasPicture fields. Outcomes go to an AddPlaceCallback on the parent fragment or, failing that,
 * on the activity.
 */
package com.velbevik.view.fragment.dialog;

import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.BitmapHelper;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.holder.AppState;
import com.velbevik.holder.ServiceHolder;
import com.velbevik.model.PlaceAction;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.model.Picture;
import com.velbevik.poi.Poi;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextAutoCompleteTVMtrip;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.fragment.transport.PlaceAutocompleteAdapter.PlaceSearchListener;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.map.LocateOnMapActivity;
import com.tahiti.R;

import org.mapsforge.geo.GeoPoint;

import java.io.File;
import java.util.UUID;

public class AddPlaceDialogFragment extends DialogHelper implements DateSelectionDialog.ActionListener, PhotoSourceDialog.PhotoSourceListener {

    /**
     * Last picked or captured image, set by loadPhoto before decoding starts; both save paths
     * resolve it to a file path when Save is pressed.
     */
    private Uri photoUri;
    /**
     * Copied from the AppState flag in onCreate, so it is true only when showDialog received a
     * poiId greater than 0.
     */
    private boolean isEditMode;
    /**
     * Loaded asynchronously in edit mode and null until that load finishes or if it fails; the
     * edit save and the delete handler read it.
     */
    private Poi poi;
    private SwitchButton shareSwitch;
    private EditTextAutoCompleteTVMtrip nameField;
    private EditTextMtrip addressField;
    private EditTextMtrip phoneField;
    private EditTextMtrip emailField;
    private EditTextMtrip descriptionField;
    /**
     * Package-private so ShowPhotoRunnable can reach it.
     */
    ImageView pictureView;

    /**
     * Becomes true only after loadPhoto decodes a bitmap; the edit save stores the photo only when
     * this is set.
     */
    private boolean hasPicture = false;
    /**
     * -500 lies outside any valid latitude or longitude, so both coordinates start as "not set"
     * and the save and locate-on-map paths compare against -500.
     */
    private double latitude = -500;
    private double longitude = -500;
    /**
     * Any value below -1 means "no zoom yet"; the locate-on-map path then replaces it with the
     * default box's maxZoom.
     */
    private int zoom = -3;
    /**
     * Package-private so ShowPhotoRunnable can toggle it against pictureView.
     */
    View addPictureButton;

    /**
     * Creates the dialog with a full-screen style and packs every parameter into the arguments
     * bundle under the keys the rest of the class reads back.
     */
    public static void showDialog(int poiId, int categoryId, int subjectId, boolean hasAcco, int tile, FragmentManager fragmentManager) {
        presentFragment(fragmentManager, AddPlaceDialogFragment.class.toString());
        AddPlaceDialogFragment fragment = new AddPlaceDialogFragment();
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle bundle = new Bundle();
        bundle.putInt("current_category_key", categoryId);
        bundle.putInt("SUBJECT_ID_MTRIP_1", subjectId);
        bundle.putInt("ID_POI_KEY", poiId);
        bundle.putInt("com.velbevik.osm.views.tile", tile);
        bundle.putBoolean("set_has_acco", hasAcco);
        // Edit mode comes from this shared flag, not from the arguments, so it must be set before
        // show; for example poiId 0 opens the add flow and poiId 12 opens the edit flow.
        AppState.getInstance().enabled = poiId > 0;
        fragment.setArguments(bundle);
        fragment.show(fragmentManager, AddPlaceDialogFragment.class.toString());
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        isEditMode = AppState.getInstance().enabled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Stays -1 if the dialog has no arguments when the map result comes back.
        int poiId = -1;
        // Results other than RESULT_OK are ignored, so a cancelled picker, camera or map leaves
        // every field unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode != 81) {
                if (requestCode == 84) {
                    try {
                        // The camera writes to a known location, so the image is read from
                        // CommonUtils.getCameraImageUri rather than from the result intent.
                        loadPhoto(CommonUtils.getCameraImageUri(getContext()));
                        return;
                    } catch (Exception ex) {
                        ExceptionReporter.logException(ex, false);
                        // Every failure in this method is logged and then sends the user to
                        // GuideActivity.
                        ActivityNavigator.startActivityClass(GuideActivity.class, true, getActivity());
                        return;
                    }
                } else if (requestCode != 304) {
                    return;
                } else {
                    try {
                        if (intent != null) {
                            // The map screen returns its position in a nested bundle; if that
                            // bundle is missing, the previous latitude, longitude and zoom stay as
                            // they were.
                            Bundle extra = intent.getBundleExtra("LOCATION_BUNDLE_KEY");
                            if (extra != null) {
                                latitude = extra.getDouble("center_latitude_key");
                                longitude = extra.getDouble("center_longitude_key");
                                zoom = extra.getInt("com.velbevik.osm.views.zoom");
                            }
                        }
                        // In add mode the map was opened from Save, so its result closes the
                        // dialog and reports the poi id from the arguments; in edit mode only the
                        // coordinates change and the form stays open.
                        if (!isEditMode) {
                            Bundle arguments = getArguments();
                            if (arguments != null) {
                                poiId = arguments.getInt("ID_POI_KEY");
                            }
                            notifyResult(poiId);
                        }
                    } catch (Exception ex) {
                        ExceptionReporter.logException(ex, false);
                        ActivityNavigator.startActivityClass(GuideActivity.class, true, getActivity());
                        return;
                    }
                }
            } else {
                try {
                    if (intent != null) {
                        // Request 81 carries the chosen image as the intent's data Uri.
                        loadPhoto(intent.getData());
                    }
                    return;
                } catch (Exception ex) {
                    ExceptionReporter.logException(ex, false);
                    ActivityNavigator.startActivityClass(GuideActivity.class, true, getActivity());
                    return;
                }
            }
        }
    }

    /**
     * Dismisses first and then reports; a parent fragment implementing AddPlaceCallback takes
     * precedence over the activity, and if neither implements it the dialog only closes.
     */
    private void notifyResult(int poiId) {
        dismiss();
        // isSuggestion is true only when the subject id argument equals 900000.
        boolean isSuggestion = getArguments().getInt("SUBJECT_ID_MTRIP_1") == 900000;
        if (getParentFragment() instanceof AddPlaceCallback) {
            ((AddPlaceCallback) getParentFragment()).onPlaceSaved(poiId, isSuggestion);
        } else if (getActivity() instanceof AddPlaceCallback) {
            ((AddPlaceCallback) getActivity()).onPlaceSaved(poiId, isSuggestion);
        }
    }

    /**
     * Decodes the image off the UI thread; hasPicture is reset first so a failed decode never
     * leaves an earlier picture marked as present.
     */
    private void loadPhoto(Uri uri) {
        hasPicture = false;
        photoUri = uri;
        AsyncRunner.runInBackground(new BackgroundTask<Bitmap>() {
            @Override
            public void onPrepare() {
                // The activity may already be finishing, so the 143 message is posted only while
                // it is still alive; onResult posts the matching 143 message with
                // postMessageWithArg.
                if (!isActivityGone()) {
                    ((BaseMtripActivity) getActivity()).postEmptyMessage(143);
                }
            }

            @Override
            public Bitmap compute() throws Exception {
                try {
                    // give the picked image time to be written before decoding it
                    Thread.sleep(1500L);
                    // Any failure, including an interrupted sleep, is turned into a null bitmap,
                    // which onResult treats as "no picture".
                    return BitmapHelper.decodeSampledUri(uri, getContext());
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            public void onResult(Bitmap bitmap) {
                if (!isActivityGone()) {
                    ((BaseMtripActivity) getActivity()).postMessageWithArg(143);
                    if (bitmap != null) {
                        // Showing the bitmap is posted to the UI thread, and hasPicture is set
                        // only on this branch.
                        getActivity().runOnUiThread(new ShowPhotoRunnable(AddPlaceDialogFragment.this, bitmap));
                        hasPicture = true;
                        return;
                    }
                    hasPicture = false;
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.add_a_poi_dialog, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        try {
            View backButton = view.findViewById(R.id.backBtn);
            // A single click listener serves every button and dispatches on the view id.
            backButton.setOnClickListener(clickListener);
            final View deleteButton = view.findViewById(R.id.deleteBtn);
            // Delete stays hidden until the edited poi has loaded, because its handler reads poi.
            deleteButton.setVisibility(View.GONE);
            final TextView saveButton = (TextView) view.findViewById(R.id.addAPoiBtn);
            saveButton.setText(R.string.Save);
            view.findViewById(R.id.shareWithOtherTravellerstTV);
            this.shareSwitch = (SwitchButton) view.findViewById(R.id.shareWithOtherTravellersSBtn);
            this.pictureView = (ImageView) view.findViewById(R.id.addAPictureIVN);
            this.addPictureButton = view.findViewById(R.id.addAPictureBtn);
            this.nameField = (EditTextAutoCompleteTVMtrip) view.findViewById(R.id.nameETAC);
            this.nameField.setOnPlaceEvent(placeListener);
            this.pictureView.setOnClickListener(clickListener);
            this.addPictureButton.setOnClickListener(clickListener);
            final View locateButton = view.findViewById(R.id.locateOnMapBtn);
            // Locate-on-map is offered only in edit mode; in add mode the map is opened from Save
            // when no valid coordinate exists.
            locateButton.setVisibility(View.GONE);
            this.addressField = (EditTextMtrip) view.findViewById(R.id.addressETM);
            this.phoneField = (EditTextMtrip) view.findViewById(R.id.phoneETM);
            this.emailField = (EditTextMtrip) view.findViewById(R.id.emailETM);
            this.descriptionField = (EditTextMtrip) view.findViewById(R.id.descriptionETM);
            saveButton.setOnClickListener(clickListener);
            final Bundle arguments = getArguments();
            if (isEditMode) {
                saveButton.setText(R.string.Done);
                locateButton.setVisibility(View.VISIBLE);
                locateButton.setOnClickListener(clickListener);
                // Loads the poi named by the ID_POI_KEY argument; a load failure is logged and
                // yields null, which leaves the form empty.
                AsyncRunner.runInBackground(new BackgroundTask<Poi>() {
                    @Override
                    public Poi compute() throws Exception {
                        try {
                            return Poi.loadById(arguments.getInt("ID_POI_KEY"), SuggestionDao.getInstance(AddPlaceDialogFragment.this.getContext()));
                        } catch (Exception ex) {
                            ExceptionReporter.logException(ex, false);
                            return null;
                        }
                    }

                    @Override
                    public void onResult(Poi poi) {
                        super.onResult(poi);
                        AddPlaceDialogFragment.this.poi = poi;
                        // The view fields are nulled in onDestroy, so a load that finishes after
                        // the dialog is gone changes nothing.
                        if (AddPlaceDialogFragment.this.poi != null && AddPlaceDialogFragment.this.shareSwitch != null) {
                            // The share switch is the inverse of isPrivate: a public poi shows it
                            // checked.
                            AddPlaceDialogFragment.this.shareSwitch.setChecked(!AddPlaceDialogFragment.this.poi.isPrivate);
                            // A thumbnail is shown only when the poi's picture file exists
                            // locally.
                            if (BitmapHelper.hasFile(AddPlaceDialogFragment.this.poi.picture, AddPlaceDialogFragment.this.getContext())) {
                                AddPlaceDialogFragment.this.getActivity().runOnUiThread(new ShowPhotoRunnable(AddPlaceDialogFragment.this, BitmapHelper.loadThumbnail(AddPlaceDialogFragment.this.poi.picture, AddPlaceDialogFragment.this.getContext())));
                            }
                            AddPlaceDialogFragment.this.nameField.setTextSilently(AddPlaceDialogFragment.this.poi.name);
                            // Copying the stored coordinates means both save and locate-on-map
                            // start from the poi's position instead of the -500 markers.
                            AddPlaceDialogFragment.this.latitude = AddPlaceDialogFragment.this.poi.getLatitude();
                            AddPlaceDialogFragment.this.longitude = AddPlaceDialogFragment.this.poi.getLongitude();
                            AddPlaceDialogFragment.this.addressField.replaceText(AddPlaceDialogFragment.this.poi.street);
                            AddPlaceDialogFragment.this.phoneField.replaceText(AddPlaceDialogFragment.this.poi.phone);
                            AddPlaceDialogFragment.this.emailField.replaceText(AddPlaceDialogFragment.this.poi.email);
                            AddPlaceDialogFragment.this.descriptionField.replaceText(AddPlaceDialogFragment.this.poi.description);
                            deleteButton.setVisibility(View.VISIBLE);
                            deleteButton.setOnClickListener(clickListener);
                        }
                    }
                });
                // Returning here skips the add-mode default for the share switch below.
                return;
            }
            // In add mode the switch starts checked when the tile argument is -1 or equals the
            // Public_Place string resource id; any other tile value, for example 0, leaves it
            // unchecked.
            this.shareSwitch.setChecked(arguments.getInt("com.velbevik.osm.views.tile") == -1 || arguments.getInt("com.velbevik.osm.views.tile") == R.string.Public_Place);
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
            ActivityNavigator.startActivityClass(GuideActivity.class, true, getActivity());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getContext();
        // Records a "Create POI" view for analytics in both modes.
        AnalyticsReporter.logActivityView("Create POI");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the pending poi that the add flow parks in ServiceHolder before opening
        // LocateOnMapActivity.
        ServiceHolder.getInstance().service = null;
        // Views and listeners are dropped here; background callbacks that finish later must not
        // rely on them.
        this.placeListener = null;
        this.nameField = null;
        this.phoneField = null;
        this.emailField = null;
        this.addressField = null;
        this.descriptionField = null;
        this.pictureView = null;
        this.addPictureButton = null;
        this.clickListener = null;
        this.shareSwitch = null;
    }

    @Override
    public final void onDatesSelected(int requestCode, int resultCode, int timeOffset) {
        BaseMtripActivity activity = (BaseMtripActivity) getActivity();
        // Called by the DateSelectionDialog opened after a suggestion save; the selection is
        // handed to a background task and the trip or map is then opened.
        ViewUtils.runBooleanTaskAsync(activity, requestCode, resultCode, timeOffset);
        ActivityNavigator.openTripOrMap(true, activity);
    }

    @Override
    public final void onPhotoSourceChosen(int choice) {
        // Choice 0 opens the image picker and 1 takes a photo with request code 84, the code
        // onActivityResult handles for the camera; any other choice does nothing.
        if (choice == 0) {
            ActivityNavigator.openImagePicker(false, this);
        } else if (choice == 1) {
            ActivityNavigator.takePhoto(84, this);
        }
    }

    /**
     * Dispatches on the view id: delete, locate on map, picture taps, back and save each take
     * their own branch.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            if (view.getId() == R.id.deleteBtn) {
                AsyncRunner.runInBackground(new BackgroundTask<Boolean>() {
                    @Override
                    public final Boolean compute() throws Exception {
                        try {
                            // Runs syncTrip on the loaded poi and then deletes its thumbnail pair
                            // only if the picture file exists; any exception makes the task report
                            // FALSE.
                            SuggestionDao.getInstance(getContext()).syncTrip(poi, SuggestionDao.getInstance(getContext()));
                            if (BitmapHelper.hasFile(poi.picture, getContext())) {
                                BitmapHelper.deleteThumbnailPair(poi.picture, getContext());
                            }
                        } catch (Exception ex) {
                            ExceptionReporter.logException(ex, false);
                            return Boolean.FALSE;
                        }
                        return Boolean.TRUE;
                    }

                    @Override
                    public final void onResult(Boolean result) {
                        super.onResult(result);
                        // Only a successful delete notifies the callback and closes the dialog; on
                        // failure the dialog stays open with no message.
                        if (!isActivityGone() && Boolean.TRUE.equals(result)) {
                            if (getParentFragment() instanceof AddPlaceCallback) {
                                ((AddPlaceCallback) getParentFragment()).onPlaceDeleted();
                            } else if (getActivity() instanceof AddPlaceCallback) {
                                ((AddPlaceCallback) getActivity()).onPlaceDeleted();
                            }
                            dismiss();
                        }
                    }
                });
            } else if (view.getId() == R.id.locateOnMapBtn) {
                AsyncRunner.runInBackground(new BackgroundTask<BoundingBox>() {
                    @Override
                    public final BoundingBox compute() throws Exception {
                        try {
                            return BoundingBox.getDefaultBox(SuggestionDao.getInstance(getContext()));
                        } catch (Exception ex) {
                            ExceptionReporter.logException(ex, false);
                            return null;
                        }
                    }

                    @Override
                    public final void onResult(BoundingBox box) {
                        super.onResult(box);
                        if (!isActivityGone()) {
                            // The default box's center replaces the position only while latitude
                            // or longitude still holds the -500 marker, so a position already
                            // loaded or picked is kept.
                            if (box != null && (latitude == -500 || longitude == -500)) {
                                GeoPoint center = box.getCenter();
                                if (center != null) {
                                    latitude = center.getLatitude();
                                    longitude = center.getLongitude();
                                }
                            }
                            // With the initial zoom of -3 the box's maxZoom is used; a zoom
                            // returned earlier by the map screen is kept. If the box is null the
                            // current values are passed unchanged.
                            if (box != null && zoom < -1) {
                                zoom = box.maxZoom;
                            }
                            // The map screen's result returns through onActivityResult as request
                            // 304 in edit mode, which only updates the coordinates.
                            ActivityNavigator.openLocateOnMapSimple(latitude, longitude, zoom, -1, PlaceAction.MODIFY_A_PLACE, AddPlaceDialogFragment.this);
                        }
                    }
                });
            } else if (view.getId() != R.id.addAPictureIVN && view.getId() != R.id.addAPictureBtn) {
                if (view.getId() == R.id.backBtn) {
                    dismiss();
                } else if (view.getId() == R.id.addAPoiBtn) {
                    // The name is read before branching because both the edit and the add paths
                    // require it.
                    String name = nameField.getText().toString();
                    final EditTextMtrip editTextMtrip = (EditTextMtrip) getView().findViewById(R.id.userEmailETM);
                    if (isEditMode) {
                        // Edit-mode saving needs a non-empty name and at least one coordinate
                        // differing from -500, and it also requires checkConnected to pass.
                        if ((name == null || name.length() <= 0) || (latitude == -500 && longitude == -500)) {
                            ((BaseMtripActivity) getActivity()).showMessage(R.string.Please_set_at_least_the_name_and_location_of_the_place__);
                        } else if (((BaseMtripActivity) getActivity()).checkConnected()) {
                            // The switch and the name are captured into finals before the task
                            // starts, so the background code does not read the switch.
                            final boolean isChecked = shareSwitch.isChecked();
                            final String enteredName = name;
                            AsyncRunner.runInBackground(new BackgroundTask<Integer>() {
                                @Override
                                public void onPrepare() {
                                    super.onPrepare();
                                    ((BaseMtripActivity) getActivity()).postEmptyMessage(143);
                                }

                                @Override
                                public Integer compute() throws Exception {
                                    int id;
                                    try {
                                        // -100 marks "nothing was saved": it stays -100 when no
                                        // poi is loaded or the remote save fails, and the method
                                        // then returns -1.
                                        id = -100;
                                        if (poi != null) {
                                            // Edits go into a copy of the loaded poi, which is
                                            // then overwritten with the arguments, the coordinates
                                            // and the form fields before saving.
                                            Poi poi = new Poi(AddPlaceDialogFragment.this.poi);
                                            Bundle bundle = AddPlaceDialogFragment.this.getArguments();
                                            poi.subjectId = bundle.getInt("SUBJECT_ID_MTRIP_1");
                                            poi.categoryId = bundle.getInt("current_category_key");
                                            poi.setLatitude(latitude);
                                            poi.setLongitude(longitude);
                                            poi.name = enteredName;
                                            poi.street = addressField.getText().toString();
                                            poi.phone = phoneField.getText().toString();
                                            poi.email = emailField.getText().toString();
                                            poi.description = descriptionField.getText().toString();
                                            poi.alreadySuggested = false;
                                            poi.favorite = true;
                                            poi.id = -1;
                                            boolean isPrivate = true;
                                            // A new photo is stored only when its Uri resolves to
                                            // a file path and hasPicture confirms it was decoded.
                                            if (photoUri != null) {
                                                String filePath = CommonUtils.resolveFilePath(photoUri, getActivity());
                                                if (filePath != null) {
                                                    File file = new File(filePath);
                                                    if (isEditMode && hasPicture && AddPlaceDialogFragment.this.poi != null) {
                                                        boolean hadPicture = AddPlaceDialogFragment.this.poi.picture != null && AddPlaceDialogFragment.this.poi.picture.length() > 0;
                                                        String uuid = TextUtils2.randomUuid();
                                                        // The new picture gets a fresh local_<uuid>.jpg name
                                                        // and is linked to the poi through its share id and
                                                        // local id.
                                                        poi.picture = "local_" + uuid + ".jpg";
                                                        Picture picture = new Picture();
                                                        String fileName = poi.picture;
                                                        picture.poiIdShare = AddPlaceDialogFragment.this.poi.shareId;
                                                        picture.poiIdLocal = AddPlaceDialogFragment.this.poi.localId2;
                                                        picture.imageFileName = fileName;
                                                        picture.suggested = true;
                                                        picture.position = 0;
                                                        picture.setDateFromTimestamp(file.lastModified());
                                                        picture.useCurrentLocation();
                                                        // If storing the image fails, the copy goes back to
                                                        // the poi's existing picture name, so a failed
                                                        // upload keeps the old picture.
                                                        if (!BitmapHelper.saveImageFromUri(photoUri, picture, getContext(), false, null, hadPicture && BitmapHelper.hasFile(picture.imageFileName, getContext()))) {
                                                            poi.picture = AddPlaceDialogFragment.this.poi.picture;
                                                        }
                                                    } else if (hasPicture) {
                                                        String uuid = UUID.randomUUID().toString();
                                                        String fileName = "local_" + uuid + ".jpg";
                                                        Picture picture = new Picture();
                                                        picture.imageFileName = fileName;
                                                        picture.suggested = true;
                                                        picture.position = Picture.nextPosition(SuggestionDao.getInstance(getContext()), fileName);
                                                        picture.setDateFromTimestamp(file.lastModified());
                                                        picture.useCurrentLocation();
                                                        if (BitmapHelper.saveImageFromUri(photoUri, picture, getContext(), false, null, true)) {
                                                            poi.picture = fileName;
                                                        }
                                                    }
                                                }
                                            }
                                            // A checked share switch makes the saved poi public;
                                            // otherwise it stays private.
                                            if (isChecked) {
                                                isPrivate = false;
                                            }
                                            poi.isPrivate = isPrivate;
                                            // A successful remote save sets id away from -100,
                                            // which triggers the id lookup below.
                                            if (Poi.saveRemote(poi, false, true, true, true, SuggestionDao.getInstance(getContext()))) {
                                                id = -1;
                                            }
                                        }
                                        if (id != -100) {
                                            // The saved poi's id is looked up by the loaded poi's
                                            // localId2, since the saved copy was given id -1.
                                            return Poi.findPoiIdByLocalId(SuggestionDao.getInstance(getContext()), poi.localId2);
                                        }
                                    } catch (Exception ex) {
                                        ExceptionReporter.logException(ex, false);
                                    }
                                    return -1;
                                }

                                @Override
                                public void onResult(Integer num) {
                                    super.onResult(num);
                                    if (!isActivityGone()) {
                                        // A null or non-positive id ends the flow through exitFlow
                                        // instead of reporting a result.
                                        if (num == null || num.intValue() <= 0) {
                                            ((BaseMtripActivity) getActivity()).exitFlow();
                                            return;
                                        }
                                        TripHelper.showShortToastRes(R.string.Thank_you_for_your_request___We_will_handle_it_as_soon_as_possible__, getActivity());
                                        // notifyResult dismisses the dialog and reports the found
                                        // id with the suggestion flag taken from the arguments.
                                        notifyResult(num);
                                        ((BaseMtripActivity) getActivity()).postMessageWithArg(143);
                                    }
                                }
                            });
                        }
                    } else {
                        // The add flow also needs the user's own email from a separate field,
                        // checked first by validateEmailField and then for blankness.
                        final String userEmail = editTextMtrip.getText().toString();
                        if (!ViewUtils.validateEmailField(editTextMtrip.getTextFieldET(), getActivity())) {
                            return;
                        }
                        if (TextUtils2.isBlank(userEmail)) {
                            ((BaseMtripActivity) getActivity()).showAlert(R.string.Missing_informations, R.string.Please_enter_a_valid_email);
                        } else if (name == null || name.length() <= 0) {
                            ((BaseMtripActivity) getActivity()).showAlert(R.string.Missing_informations, R.string.Please_set_at_least_the_name__);
                        } else if (((BaseMtripActivity) getActivity()).checkConnected()) {
                            // A new poi gets a random localId2, which the picture record below
                            // uses to link the image to it.
                            final Poi poi = new Poi();
                            poi.localId2 = TextUtils2.randomUuid();
                            // The user's email entered in the form is stored in the poi's fax
                            // field.
                            poi.fax = userEmail;
                            poi.subjectId = AddPlaceDialogFragment.this.getArguments().getInt("SUBJECT_ID_MTRIP_1");
                            poi.categoryId = AddPlaceDialogFragment.this.getArguments().getInt("current_category_key");
                            poi.setLatitude(AddPlaceDialogFragment.this.latitude);
                            poi.setLongitude(AddPlaceDialogFragment.this.longitude);
                            poi.name = name;
                            poi.street = AddPlaceDialogFragment.this.addressField.getText().toString();
                            poi.phone = AddPlaceDialogFragment.this.phoneField.getText().toString();
                            poi.email = AddPlaceDialogFragment.this.emailField.getText().toString();
                            poi.description = AddPlaceDialogFragment.this.descriptionField.getText().toString();
                            poi.isPrivate = !shareSwitch.isChecked();
                            poi.favorite = true;
                            // Invalid coordinates include the initial -500 markers, so a
                            // suggestion whose location was never set goes to the map screen
                            // instead of being saved here.
                            if (!CoordinateValidator.isValidCoordinate(latitude, longitude)) {
                                // no usable location yet: let the user pick it on the map first
                                String resolveFilePath = CommonUtils.resolveFilePath(photoUri, getActivity());
                                double lat = latitude;
                                double lng = longitude;
                                int zoomLevel = zoom;
                                String address = AddPlaceDialogFragment.this.addressField.getText().toString();
                                PlaceAction action = PlaceAction.ADD_A_PLACE;
                                Intent intent = new Intent(AddPlaceDialogFragment.this.getActivity(), LocateOnMapActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putDouble("center_latitude_key", lat);
                                bundle.putDouble("center_longitude_key", lng);
                                bundle.putInt("com.velbevik.osm.views.zoom", zoomLevel);
                                bundle.putString("MODE_KEY", action.toString());
                                bundle.putString("MESSAGE_KEY_OF_SEARCH", address);
                                // The poi under construction is parked in ServiceHolder for
                                // LocateOnMapActivity; onDestroy clears it.
                                ServiceHolder.getInstance().service = poi;
                                bundle.putString("URL_PICTURE", resolveFilePath);
                                intent.putExtras(bundle);
                                // Request 304 returns through onActivityResult, which in add mode
                                // closes the dialog and reports the poi id from the arguments.
                                AddPlaceDialogFragment.this.startActivityForResult(intent, 304);
                                return;
                            }
                            // Result codes: 0 shows the thank-you toast and reports foundId, 1
                            // opens date selection for foundId, and -1 shows an error after a
                            // failed save or an exception; the dialog stays open.
                            AsyncRunner.runInBackground(new BackgroundTask<Integer>() {
                                // Set only by the name lookup in compute and read by onResult; it
                                // stays 0 unless the lookup runs.
                                private int foundId;

                                @Override
                                public void onPrepare() {
                                    ((BaseMtripActivity) getActivity()).postEmptyMessage(145);
                                }

                                @Override
                                public Integer compute() throws Exception {
                                    try {
                                        if (poi == null) {
                                            return 0;
                                        }
                                        Context context = getContext();
                                        // The photo is stored only when photoUri resolves to a
                                        // non-blank path and that file yields a content Uri.
                                        String resolveFilePath = CommonUtils.resolveFilePath(photoUri, getActivity());
                                        SuggestionDao dao = SuggestionDao.getInstance(getContext());
                                        if (!TextUtils2.isBlank(resolveFilePath)) {
                                            Uri uriForFile = CommonUtils.getUriForFile(context, new File(resolveFilePath));
                                            if (uriForFile != null) {
                                                String fileName = "local_" + UUID.randomUUID().toString() + ".jpg";
                                                File file = new File(resolveFilePath);
                                                Picture picture = new Picture();
                                                picture.poiIdLocal = poi.localId2;
                                                picture.imageFileName = fileName;
                                                picture.suggested = true;
                                                picture.position = Picture.nextPosition(dao, fileName);
                                                picture.setDateFromTimestamp(file.lastModified());
                                                picture.useCurrentLocation();
                                                // Only a successfully stored image sets the poi's
                                                // picture name; otherwise the poi is saved without
                                                // one.
                                                if (BitmapHelper.saveImageFromUri(uriForFile, picture, context, false, dao, false)) {
                                                    poi.picture = fileName;
                                                }
                                            }
                                        }
                                        // A failed remote save returns -1, so no thank-you toast
                                        // is shown and the caller is not notified.
                                        if (!Poi.saveRemote(poi, true, true, true, true, dao)) {
                                            return -1;
                                        }
                                        String poiName = poi.name;
                                        // Short-circuiting means the name lookup runs only when
                                        // the AppState flag is false and the subject id is 900000;
                                        // for example a lookup returning 42 sets foundId to 42 and
                                        // returns 1, while a lookup returning 0 gives result 0.
                                        if (AppState.getInstance().enabled || poi.subjectId != 900000 || (foundId = Poi.findPoiIdByName(dao, poiName)) <= 0) {
                                            return 0;
                                        }
                                        return 1;
                                    } catch (Exception ex) {
                                        ExceptionReporter.logException(ex, false);
                                        return -1;
                                    }
                                }

                                @Override
                                public void onResult(Integer num) {
                                    if (!isActivityGone()) {
                                        ((BaseMtripActivity) getActivity()).postMessageWithArg(145);
                                        int intValue = num;
                                        if (intValue != 0) {
                                            if (intValue == 1) {
                                                // The dialog stays open under the date picker;
                                                // onDatesSelected continues the flow once the user
                                                // chooses.
                                                DateSelectionDialog.showDialog(AddPlaceDialogFragment.this.getChildFragmentManager(), foundId);
                                                return;
                                            }
                                            TripHelper.showShortToastRes(R.string.An_error_has_occured__please_try_later, getActivity());
                                            return;
                                        }
                                        TripHelper.showShortToastRes(R.string.Thank_you_for_your_request___We_will_handle_it_as_soon_as_possible__, getActivity());
                                        notifyResult(foundId);
                                    }
                                }
                            });
                        }
                    }
                }
            } else {
                // Taps on the picture or the add-picture button are handed to
                // ActivityNavigator.handleFragmentDownload.
                ActivityNavigator.handleFragmentDownload(AddPlaceDialogFragment.this, getContext());
            }
        }
    };

    /**
     * Feeds autocomplete selections from the name field into the form; shouldSearch always returns
     * true and result changes are ignored.
     */
    private PlaceSearchListener placeListener = new PlaceSearchListener() {
        @Override
        public final boolean shouldSearch() {
            return true;
        }

        @Override
        public final void onResultsChanged(boolean active) {
        }

        @Override
        public final void onPlaceSelected(Place place) {
            LatLng latLng = place.getLocation();
            if (latLng != null) {
                latitude = latLng.latitude;
                longitude = latLng.longitude;
                // The coordinates change only when the place has a location, and the same LatLng
                // is stored as the name field's tag.
                nameField.setTag(latLng);
            }
            // Address and phone are replaced even when the place lacks them: null values become
            // empty strings, clearing what the user had typed.
            addressField.replaceText(TextUtils2.emptyIfNull(place.getFormattedAddress()));
            phoneField.replaceText(TextUtils2.emptyIfNull(place.getInternationalPhoneNumber()));
        }
    };

    /**
     * Implemented by the parent fragment or the activity to learn that a place was saved, with its
     * id and suggestion flag, or deleted.
     */
    public interface AddPlaceCallback {
        void onPlaceDeleted();

        void onPlaceSaved(int poiId, boolean isSuggestion);
    }
}
