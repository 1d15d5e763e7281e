/*
 * Share dialog built on SelectionListDialog. showDialog calls presentFragment with the class-name
 * tag, then creates the dialog with a translucent style and SHOW_EDIT_BTN set to true and shows it
 * under the same tag. Shown that way, getItems returns a send-as-postcard entry followed by a
 * share entry.
 */
package com.velbevik.view.dialog;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.velbevik.view.fragment.dialog.SelectionListDialog;
import com.velbevik.view.item.ItemInfo;
import com.tahiti.R;

import java.util.ArrayList;

public class ShareDialogFragment extends SelectionListDialog {

    public static void showDialog(FragmentManager supportFragmentManager) {
        presentFragment(supportFragmentManager, ShareDialogFragment.class.toString());
        SelectionListDialog fragment = new ShareDialogFragment();
        fragment.setStyle(STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
        Bundle args = new Bundle();
        args.putBoolean("SHOW_EDIT_BTN",true);
        fragment.setArguments(args);
        fragment.show(supportFragmentManager, ShareDialogFragment.class.toString());
    }
    @Override
    public final int getSelectedId() {
        return 1046;
    }

    @Override
    public final ArrayList<ItemInfo> getItems() {
        ArrayList<ItemInfo> list = new ArrayList<ItemInfo>();
        // Expects arguments to be set, as showDialog does; when SHOW_EDIT_BTN is absent or false,
        // only the share entry is listed.
        if(getArguments().getBoolean("SHOW_EDIT_BTN",false)) {
            list.add(new ItemInfo(12111111, "g", getString(R.string.Send_as_postcard)));
        }
        list.add(new ItemInfo(12111112, getString(R.string.emailIcon), getString(R.string.Share)));
        return list;
    }

}
