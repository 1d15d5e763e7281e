/*
 * Shows one point of interest on the map, built either from a Poi record or from a Picture, with a
 * custom info window. prepareData reads an id, a picture flag and an AppSection mode from the
 * fragment arguments. When there are no arguments it reads them from the activity intent instead,
 * and it stores the resulting Poi in item. initLocationListener then draws item as a marker with a
 * generated balloon icon and zooms to it at level 17. The info window adapter splits the marker
 * snippet on commas to fill one of two reused balloon layouts; clustering is off and marker clicks
 * are consumed.
 */
package com.velbevik.view.fragment.map.google;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.model.AppSection;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.overlays.MarkerBalloonFactory;
import com.velbevik.model.Picture;
import com.velbevik.poi.Poi;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.Typefaces;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.fragment.map.AbstractMapFragment.MapLoadTask;
import com.tahiti.R;

public class PoiMarkerFragment extends AbstractGoogleMapFragment {
    /**
     * Mode read in prepareData; TRIP_JOURNAL changes how item builds its marker options.
     */
    private AppSection mode;
    /**
     * Entry to show; when it is null, initLocationListener draws nothing and leaves the camera
     * alone.
     */
    private Poi item;

    @Override
    public final int getLayoutId() {
        return R.layout.map_view_google;
    }

    @Override
    public final boolean prepareData() {
        Bundle bundle = getArguments();

        if (bundle != null) {
            boolean isPicture = bundle.getBoolean("is_picture", false);
            // The mode defaults to LOCATE_POI when the key is absent.
            mode = AppSection.valueOf(bundle.getInt("com.velbevik.map.mode", AppSection.LOCATE_POI.id));
            int idPoi = bundle.getInt("ID_POI_KEY", -10);
            // LOCATE_POI with the picture flag falls through to Poi.loadById, just like the case
            // without the flag. LOCATE_POI_PICTURE with the flag wraps the picture whose id is
            // under ID_PICTURE, and any other mode with the flag wraps the picture whose id is
            // under ID_POI_KEY. Example: mode LOCATE_POI_PICTURE, is_picture true and ID_PICTURE
            // 12 give a Poi built from picture 12.
            if (mode == AppSection.LOCATE_POI && isPicture) {
                // loaded by id below
            } else if (mode == AppSection.LOCATE_POI_PICTURE && isPicture) {
                item = new Poi(Picture.findByPk(SuggestionDao.getInstance(getContext()),
                        bundle.getInt("ID_PICTURE", -10)), SuggestionDao.getInstance(getContext()));
                return true;
            } else if (isPicture) {
                item = new Poi(Picture.findByPk(SuggestionDao.getInstance(getContext()), idPoi),
                        SuggestionDao.getInstance(getContext()));
                return true;
            }

            // Reached when the picture flag is off, or for LOCATE_POI with the flag; -10 is passed
            // when ID_POI_KEY is absent.
            item = Poi.loadById(idPoi, SuggestionDao.getInstance(getContext()));
        } else {
            // Same case choice as the branch above, reading the same keys as intent extras.
            Intent in = getActivity().getIntent();
            boolean isPicture = in.getBooleanExtra("is_picture", false);
            mode = AppSection.valueOf(in.getIntExtra("com.velbevik.map.mode", AppSection.LOCATE_POI.id));
            int idPoi = in.getIntExtra("ID_POI_KEY", -10);
            if (mode == AppSection.LOCATE_POI && isPicture) {
                // loaded by id below
            } else if (mode == AppSection.LOCATE_POI_PICTURE && isPicture) {
                item = new Poi(Picture.findByPk(SuggestionDao.getInstance(getContext()),
                        in.getIntExtra("ID_PICTURE", -10)), SuggestionDao.getInstance(getContext()));
                return true;
            } else if (isPicture) {
                item = new Poi(Picture.findByPk(SuggestionDao.getInstance(getContext()), idPoi),
                        SuggestionDao.getInstance(getContext()));
                return true;
            }

            item = Poi.loadById(idPoi, SuggestionDao.getInstance(getContext()));
        }
        // Returns true whether or not an item was found.
        return true;
    }

    @Override
    public final void initLocationListener() {
        // Any failure while drawing the marker or moving the camera is logged and swallowed.
        try {
            if (item != null) {
                final BitmapDescriptor icon;

                int color = item.mainColor;

                String sym = null;
                // Subject 900002 gets the glyph "!" in the app font. Every other subject uses its
                // own symbol, and a null typeface is passed to the balloon factory.
                if (item.subjectId == 900002) {
                    sym = "!";
                } else {
                    sym = item.symbol;
                }

                Typeface typeface = null;
                if (item.subjectId == 900002) {
                    typeface = Typefaces.getMtripFont(getContext());
                }

                Bitmap bmp = toBitmap(MarkerBalloonFactory.createTypedBigMarkerDrawable(color,
                        sym, typeface, getContext()));
                icon = BitmapDescriptorFactory.fromBitmap(bmp);

                // A null mode counts as not a trip journal.
                final boolean isTripJournal = (mode != null)
                        ? mode == AppSection.TRIP_JOURNAL : false;

                // Position, title and any snippet come from item; only the icon is chosen here.
                final MarkerOptions mo = item.toMarkerOptions(icon, isTripJournal);

                ((GoogleMtripMap) map).map.addMarker(mo);
                // The camera moves only after the marker is added, to zoom level 17 on the item's
                // position.
                final LatLng loc = item.asLatLng();
                ((GoogleMtripMap) map).moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 17));
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    @Override
    public final void onLoadFinished() {
        super.onLoadFinished();
        // Starts the background load, which returns an empty array, so the marker from
        // initLocationListener stays the only content.
        loadDataAsync();
    }

    @Override
    protected final boolean useClustering() {
        return false;
    }

    @Override
    protected final GoogleMap.InfoWindowAdapter createInfoWindowAdapter() {
        // Both views are inflated once and reused for every marker. When getInfoWindow returns
        // null, the map falls back to getInfoContents, which also returns null, so the default
        // window is used.
        return new GoogleMap.InfoWindowAdapter() {
            View view;
            View pictureView;

            @Override
            public final View getInfoWindow(final Marker marker) {
                try {
                    // Snippet fields used are index 1 rating, 2 subject id, 3 background color, 4
                    // icon text and 6 image path. Example: "a,4.5,17,-65536,B" gives subject 17, a
                    // red (0xFFFF0000) background, icon "B" and rating 4.5 in the standard
                    // balloon. A null snippet, too few fields or a non-numeric value throws and
                    // yields null.
                    final String[] parts = marker.getSnippet().split(",");
                    Integer subjectId = Integer.valueOf(parts[2]);
                    // Subject ids of zero or below get no custom window.
                    if (0 < subjectId) {
                        // pictures get their own balloon layout
                        if (subjectId == 900002) {
                            if (pictureView == null) {
                                pictureView = PoiMarkerFragment.this.getActivity().getLayoutInflater()
                                        .inflate(R.layout.custom_balloon_overlay_sk_picture, null);
                            }
                            ImageView iv = null;
                            iv = (ImageView) pictureView.findViewById(R.id.pictureIV);
                            // parts[6] is only read on this branch, so other snippets need just
                            // five fields.
                            ImageLoader.loadImage(parts[6], iv, true);
                            return pictureView;
                        } else {
                            if (view == null) {
                                view = PoiMarkerFragment.this.getActivity().getLayoutInflater()
                                        .inflate(R.layout.custom_balloon_overlay_osm, null);
                            }
                            View ll = view.findViewById(R.id.iconSubject1BkgLL);
                            // parts[3] is parsed as a signed decimal int and used directly as an
                            // ARGB color.
                            ll.setBackgroundColor(Integer.valueOf(parts[3]));

                            TextView tv = (TextView) view.findViewById(R.id.iconSubject1ITV);
                            // The icon text in parts[4] is drawn with the subjects font so it
                            // renders as a glyph.
                            Typeface tf = Typefaces.getMtripSubjectsFont(PoiMarkerFragment.this.getContext());
                            tv.setTypeface(tf);
                            tv.setText(parts[4]);

                            TextView tvt = (TextView) view.findViewById(R.id.balloon_item_title);
                            tvt.setText(marker.getTitle());

                            final RatingTextView rb = (RatingTextView) view.findViewById(R.id.poiRatingBarRB);
                            // A non-numeric rating throws here and the whole window falls back to
                            // null.
                            Float rating = Float.valueOf(parts[1]);
                            rb.setRating(rating);
                        }
                        return view;
                    }
                } catch (Exception ex) {
                    return null;
                }
                return null;
            }

            @Override
            public final View getInfoContents(final Marker marker) {
                return null;
            }
        };
    }

    @Override
    protected final Object[] loadInBackground() {
        // no data to load
        return new Object[0];
    }

    @Override
    protected final void onDataLoaded(Object[] loadedData) {
        // do nothing in here
    }

    @Override
    protected final void onLoadStarted() {
        // do nothing in here
    }

    @Override
    public final MapLoadTask createRedrawTask(BoundingBox boundingBox, boolean isScroll, boolean isResume,
                                      boolean isRefreshTask, boolean hideProgress) {
        return null;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return true;
    }

    @Override
    public final void initLocation() {
        // do nothing in here
    }

    @Override
    public final String getLogTag() {
        return "Map-G-Locate";
    }

}
