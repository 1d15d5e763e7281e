/*
 * Inflates a notification layout and hides its root at once. While resumed, it recolors
 * `titleView` from local broadcasts. `broadcastToolbarColor` is the sending side: it puts a
 * `ColorStateList` on the shared action. The receiver is registered in `onResume` and removed in
 * `onPause`, so colors sent while paused are missed. `onDestroy` drops the held view and color
 * references.
 */
package com.velbevik.view.fragment.travel.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velbevik.view.fragment.MtripBaseFragment;
import com.tahiti.R;

public class NotificationViewFragment extends MtripBaseFragment {
    @Nullable
    protected TextView titleView;
    private ColorStateList normalColors, whiteModeColors;
    @Nullable
    protected ColorStateList colorList;
    /**
     * The action must match the one `broadcastToolbarColor` sends, or messages are never received.
     */
    private final IntentFilter filter = new IntentFilter("ba2.com.tahiti");
    /**
     * The receiver acts only while this is -1 or 0; any positive position ignores color
     * broadcasts.
     */
    protected   int position=-1;


    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(isActivityGone()) return;
            // For example, position 0 goes on to recolor, while position 2 returns here.
            if(titleView==null || intent==null || position>0) return;

            // An explicit color wins. `broadcastToolbarColor` with null colors still adds the key,
            // but the null value fails this test, so the white-mode branch runs. Since no flag is
            // sent, it picks `normalColors`.
            if(intent.hasExtra("toolbar_color") && intent.getParcelableExtra("toolbar_color") !=null){
                titleView.setTextColor((ColorStateList) intent.getParcelableExtra("toolbar_color"));
            }else{
                titleView.setTextColor(intent.getBooleanExtra("is_white_mode",false)?whiteModeColors:normalColors);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.notification_view_layout,container,false);
    }

    public static void broadcastToolbarColor(final ColorStateList colors, final Context context){
        final Intent message = new Intent("ba2.com.tahiti");
        message.putExtra("toolbar_color",colors);
        LocalBroadcastManager.getInstance(context).sendBroadcast(message);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Nothing in this class makes the view visible again.
        view.setVisibility(View.GONE);
    }



    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in `onPause`, so the receiver is only active between those
        // two calls.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver,filter);

    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears references after the fragment is destroyed; the receiver checks `titleView` for
        // null before use.
        titleView=null;
        colorList=null;
        normalColors=null;
        whiteModeColors=null;
    }
}
