/*
 * List dialog for picking a subject. loadData reads displayable subjects from the database into an
 * ArrayList of Subject, which createAdapter casts back and wraps in SubjectAdapter. Each row
 * holder carries its subject id and a SubjectClickListener. onSubjectChosen passes an id to the
 * first SubjectSelectionListener found, checking the activity, then the parent fragment, then the
 * grandparent, and then dismisses.
 */
package com.velbevik.view.fragment.share;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Subject;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.Symbols;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.fragment.dialog.RecyclerListDialog;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

import java.util.ArrayList;
import java.util.List;

public class SubjectPickerDialog extends RecyclerListDialog {

    @Override
    public final RecyclerView.Adapter createAdapter(Object task) {
        return new SubjectAdapter((ArrayList<Subject>) task);
    }

    @Override
    public Object loadData() {
        return querySubjects();
    }

    final class SubjectViewHolder extends RecyclerView.ViewHolder {
        /**
         * Read once per holder from resources and applied to the label on every bind.
         */
        final int defaultColor;
        final TextView iconView, labelView;
        /**
         * Updated on each bind, because a recycled holder shows a different subject each time.
         */
        int subjectId;

        public SubjectViewHolder(final View itemView) {
            super(itemView);

            defaultColor = ContextCompat.getColor(itemView.getContext(), R.color.darkGreyColor);

            iconView = (TextView) itemView.findViewById(R.id.iconITV);
            labelView = (TextView) itemView.findViewById(R.id.itemBtn1);
            // One listener per holder, built with the holder itself so it can reach the holder's
            // fields.
            itemView.setOnClickListener(new SubjectClickListener(this));
        }
    }

    protected final class SubjectAdapter extends RecyclerView.Adapter {
        private final List<Subject> items;

        public SubjectAdapter(List<Subject> items) {
            this.items = items;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.list_view_v3_item_navigation_subject, viewGroup, false);
            return new SubjectViewHolder(view);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            SubjectViewHolder svh = (SubjectViewHolder) viewHolder;

            // get the data item for this position
            Subject item = getItem(position);
            // For a position with no item, the holder keeps whatever it showed before.
            if (item != null) {
                svh.subjectId = item.id;
                svh.iconView.setText(item.symbol);
                // Clears the icon background to transparent and draws the symbol in the subject's
                // color.
                svh.iconView.setBackgroundColor(0);
                svh.iconView.setTextColor(item.color);

                svh.labelView.setText(item.name);
                // Resets the label color on each bind so a recycled row never keeps another color.
                svh.labelView.setTextColor(svh.defaultColor);
            }
        }

        @Override
        public final long getItemId(int position) {
            // Returns -1 for positions past the end of the list or when the list is null.
            Subject item = getItem(position);
            if (item != null)
                return item.id;
            else
                return -1;
        }

        @Override
        public final int getItemCount() {
            return items != null ? items.size() : 0;
        }

        private Subject getItem(int position) {
            // Returns null when there is no list or the position is past its end, so callers must
            // handle null.
            return items != null && position < items.size() ? items.get(position) : null;
        }
    }

    protected ArrayList<Subject> querySubjects() {
        ArrayList<Subject> result = new ArrayList<>();

        // try-with-resources closes the cursor even when a read fails. A null cursor is allowed:
        // close is skipped and the loop condition ends at once.
        try (Cursor cursor = Subject.queryDisplaySubjects(3,
                SuggestionDao.getInstance(getContext()))) {
            while (cursor != null && cursor.moveToNext()) {
                // One bad row is logged and skipped without dropping the rest. A missing column or
                // a color string that Color.parseColor rejects makes the row throw.
                try {
                    int subjectIdMtrip = cursor.getInt(cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
                    // Ids of 900000 and above are left out; for example, 899999 is listed and
                    // 900000 is skipped.
                    if (subjectIdMtrip >= 900000) {
                        continue;
                    }

                    String color = cursor.getString(cursor.getColumnIndex("ZA_MAINCOLOR"));
                    String symbol = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
                    Subject sj = new Subject();
                    // A blank symbol falls back to Symbols.symbol so the icon is never empty.
                    sj.symbol = TextUtils2.isBlank(symbol) ? Symbols.symbol : symbol;
                    sj.name = cursor.getString(cursor.getColumnIndex("ZSUBJECT_TRANSLATION"));
                    sj.id = subjectIdMtrip;
                    sj.color = Color.parseColor(color);
                    sj.textColor = sj.color;

                    result.add(sj);
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
            }

        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }

        return result;
    }

    protected void onSubjectChosen(int subjectIdMtrip) {
        // Looks for a listener in order: activity, then parent fragment, then the parent's parent.
        // Only the first match is called.
        if (getActivity() instanceof SubjectSelectionListener)
            ((SubjectSelectionListener) getActivity()).onSubjectPicked(subjectIdMtrip);
        else {
            Fragment parent = getParentFragment();
            if (parent != null) {
                if (parent instanceof SubjectSelectionListener)
                    ((SubjectSelectionListener) parent).onSubjectPicked(subjectIdMtrip);
                else if (parent.getParentFragment() instanceof SubjectSelectionListener)
                    ((SubjectSelectionListener) parent.getParentFragment())
                            .onSubjectPicked(subjectIdMtrip);
            }
        }

        // Dismisses even when no listener was found, so the pick is then silently dropped.
        dismiss();
    }

    public static void showDialog(FragmentManager fm) {
        DialogHelper.presentFragment(fm, SubjectPickerDialog.class.toString());
        SubjectPickerDialog dialog = new SubjectPickerDialog();
        // Uses the translucent alert style and an empty arguments Bundle.
        dialog.setStyle(STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
        dialog.setArguments(new Bundle());
        dialog.show(fm, SubjectPickerDialog.class.toString());
    }

    public interface SubjectSelectionListener {
        void onSubjectPicked(int subjectIdMtrip);
    }
}
