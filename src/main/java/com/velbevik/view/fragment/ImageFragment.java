/*
 * Displays one image chosen by name and URL. newInstance copies an ImageArgs into the fragment's
 * argument Bundle, and onCreate reads it back into fields. onCreateView then picks a logo or plain
 * layout, and onActivityCreated hands name, URL and ImageView to ImageLoader with the graphics
 * directory as cache. ImageArgs is a Parcelable value holder whose caption is not carried into the
 * Bundle.
 */
package com.velbevik.view.fragment;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velbevik.helpers.StoragePaths;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.component.ImageLoader;
import com.tahiti.R;

public class ImageFragment extends MtripBaseFragment {

  private String pictureName;

  private String url;

  private boolean isLogo;

  private ImageView imageView;

  /**
   * Public no-argument constructor lets the framework re-create the fragment; state then comes
   * back from the arguments Bundle.
   */
  public ImageFragment() {}

  /**
   * Only pictureName, url and isLogo are copied, so caption is dropped. A null args throws.
   */
  public static ImageFragment newInstance(ImageArgs args) {
    ImageFragment f = new ImageFragment();

    Bundle args2 = new Bundle();

    args2.putString("picture_name", args.pictureName);
    args2.putString("url", args.url);
    args2.putBoolean("isLogo", args.isLogo);
    f.setArguments(args2);
    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();

    // Without arguments the fields stay null and false, and the plain layout is used.
    if (args != null) {
      pictureName = args.getString("picture_name");
      url = args.getString("url");
      isLogo = args.getBoolean("isLogo");
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    pictureName = null;
    url = null;
    imageView = null;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    return inflater.inflate(
        isLogo ? R.layout.image_logo_fragment : R.layout.image_fragment, container, false);
  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);
    imageView = v.findViewById(R.id.picture_if);
  }

  @Override
  public void onActivityCreated(Bundle bundle) {
    super.onActivityCreated(bundle);
    // Runs after onViewCreated, so imageView is already bound when the loader receives it.
    ImageLoader.loadWithCacheDir(pictureName, url, imageView,
        StoragePaths.getInstance(getContext()).getGraphicsDir());
  }

  /**
   * Parcelable holder for image parameters. Its read order in the Parcel constructor must match
   * writeToParcel: pictureName, url, caption, then the logo flag.
   */
  public static class ImageArgs implements Parcelable {

    public String pictureName;

    public String url;

    public String caption;

    public boolean isLogo = false;

    public ImageArgs() {}

    public ImageArgs(Parcel in) {
      pictureName = in.readString();
      url = in.readString();
      caption = in.readString();
      // Only 1 reads as true; any other int reads as false.
      isLogo = in.readInt() == 1;
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof ImageArgs)) { return false; }
      ImageArgs other = (ImageArgs) obj;

      // Text fields compare ignoring case, with null treated as the empty string, so a null url
      // equals "".
      return isLogo == other.isLogo
          && TextUtils2.emptyIfNull(pictureName).equalsIgnoreCase(TextUtils2.emptyIfNull(other.pictureName))
          && TextUtils2.emptyIfNull(url).equalsIgnoreCase(TextUtils2.emptyIfNull(other.url))
          && TextUtils2.emptyIfNull(caption).equalsIgnoreCase(TextUtils2.emptyIfNull(other.caption));
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(pictureName);
      // url and caption are written as empty when null, while pictureName is written as is.
      dest.writeString(TextUtils2.emptyIfNull(url));
      dest.writeString(TextUtils2.emptyIfNull(caption));
      dest.writeInt(isLogo ? 1 : 0);
    }

    public static final Creator<ImageArgs> CREATOR = new Creator<ImageArgs>() {

      @Override
      public ImageArgs createFromParcel(Parcel in) {
        return new ImageArgs(in);
      }

      @Override
      public ImageArgs[] newArray(int size) {
        return new ImageArgs[size];
      }
    };
  }
}
