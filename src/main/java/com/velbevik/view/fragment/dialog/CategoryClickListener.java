/*
 * Handles a tap on a category row. It reports the row's category id and the dialog's subject id to
 * the parent fragment if it implements CategorySelectListener, otherwise to the host activity if
 * that does, and then dismisses the dialog either way.
 */
package com.velbevik.view.fragment.dialog;

import android.view.View;

final class CategoryClickListener implements View.OnClickListener {

	private final SubjectCategoryDialog.CategoryViewHolder holder;

	@Override
	public final void onClick(View view) {
		SubjectCategoryDialog owner = holder.getDialog();
		// The last argument is true only when subjectId equals 900000.
		if (owner.getParentFragment() instanceof SubjectCategoryDialog.CategorySelectListener) {
			((SubjectCategoryDialog.CategorySelectListener) owner.getParentFragment()).onCategorySelected(holder.categoryId, owner.subjectId, owner.subjectId == 900000 ? true : false);
		} else if (owner.getActivity() instanceof SubjectCategoryDialog.CategorySelectListener) {
			((SubjectCategoryDialog.CategorySelectListener) owner.getActivity()).onCategorySelected(holder.categoryId, owner.subjectId, owner.subjectId == 900000 ? true : false);
		}
		owner.dismiss();
	}

	public CategoryClickListener(SubjectCategoryDialog.CategoryViewHolder holder) {
		this.holder = holder;
	}

}
