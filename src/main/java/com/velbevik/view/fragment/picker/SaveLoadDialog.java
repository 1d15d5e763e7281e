/*
 * Shows a SelectionListDialog with two entries, Load and Save. It uses the translucent alert style
 * and an empty argument bundle.
 */
package com.velbevik.view.fragment.picker;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.tools.TextUtils2;
import com.velbevik.view.fragment.dialog.SelectionListDialog;
import com.velbevik.view.item.ItemInfo;
import com.tahiti.R;

import java.util.ArrayList;

public class SaveLoadDialog
    extends SelectionListDialog {

    public static void showSaveLoadDialog(final FragmentManager fragmentManager) {
        final String dialogTag = SaveLoadDialog.class.toString();
        presentFragment(fragmentManager, dialogTag);
        final SaveLoadDialog dialog = new SaveLoadDialog();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
        final Bundle arguments = new Bundle();
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, dialogTag);
    }

    @Override
    public final int getSelectedId() {
        return 899;
    }

    @Override
    public final ArrayList<ItemInfo> getItems() {
        // The entries are built in the order Load then Save. Each one is made from a numeric id, a
        // one-character string and a localized label.
        return TextUtils2.newArrayList(new ItemInfo[]{new ItemInfo(12111111, "\u00ca", getString(R.string.Load)),
            new ItemInfo(12111112, "\u00c1", getString(R.string.Save))});
    }
}
