/*
 * Turns a tap on a category row into a CategorySelectListener callback that carries the row's
 * category id and the dialog's subject id, then closes the picker.
 */
package com.velbevik.view.fragment.dialog;

import android.view.View;

final class CategoryClickHandler implements View.OnClickListener {

    private final CategoryPickerDialog.CategoryHolder holder;

    public CategoryClickHandler(CategoryPickerDialog.CategoryHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // The parent fragment is asked first, then the activity. If neither implements the
        // listener, the choice is dropped, but the dialog is still dismissed below.
        if (holder.dialog.getParentFragment() instanceof CategoryPickerDialog.CategorySelectListener)
            ((CategoryPickerDialog.CategorySelectListener) holder.dialog.getParentFragment())
                    .onCategorySelected(holder.categoryId, holder.dialog.subjectId);
        else if (holder.dialog.getActivity() instanceof CategoryPickerDialog.CategorySelectListener)
            ((CategoryPickerDialog.CategorySelectListener) holder.dialog.getActivity())
                    .onCategorySelected(holder.categoryId, holder.dialog.subjectId);
        holder.dialog.dismiss();
    }
}
