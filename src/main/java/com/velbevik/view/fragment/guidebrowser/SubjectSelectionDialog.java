/*
 * Base for dialogs that list SelectableSubject rows with a toggle per row and a display-all
 * button. Subclasses supply the rows and store the changes. createAdapter wraps their data in
 * SubjectAdapter, and each row's SubjectViewHolder flips its subject and calls onSubjectSelected.
 * The display-all button calls refreshSubjects through DisplayAllClickListener. The displayAll
 * field is shared with subclasses, which flip or clear it.
 */
package com.velbevik.view.fragment.guidebrowser;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView.Adapter;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import com.velbevik.poi.Subject;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.fragment.dialog.RecyclerListDialog;
import com.tahiti.R;

import java.util.ArrayList;
import java.util.List;

public abstract class SubjectSelectionDialog extends RecyclerListDialog {

    /**
     * Starts true and is replaced in onViewCreated by the stored "DISPLAY_ALL_PARAM" value, which
     * also defaults to true.
     */
    protected boolean displayAll = true;


    // Overrides

    @Override
    public final int getLayoutId() {
        return R.layout.guide_browser_check_in_mode_options_dialog;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final Adapter createAdapter(Object data) {
        // The cast checks only for ArrayList, so loadData must return a list of SelectableSubject.
        // Any other element type fails later, when its row is bound.
        return new SubjectAdapter((ArrayList<SelectableSubject>) data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read here so that a display-all tap flips the last stored value rather than the field's
        // default.
        displayAll = AppSettings.getInstance(getContext()).getBoolean("DISPLAY_ALL_PARAM", true);
        view.findViewById(R.id.displayAllBtn).setOnClickListener(new DisplayAllClickListener(this));
    }

    // Utils

    protected abstract void onSubjectSelected(SelectableSubject subject);

    abstract void refreshSubjects();

    // Sub-classes

    protected final class SubjectAdapter extends Adapter<ViewHolder> {

        private final List<SelectableSubject> subjects;

        public SubjectAdapter(List<SelectableSubject> subjects) {
            this.subjects = subjects;
        }


        // Overrides

        @Override
        public final ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SubjectViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_v3_item_navigation_subject_selection, parent, false));
        }

        @Override
        public final void onBindViewHolder(ViewHolder holder, int position) {
            ((SubjectViewHolder) holder).bind(this.subjects != null && position < this.subjects.size() ? this.subjects.get(position) : null);

        }

        @Override
        public final int getItemCount() {
            // A null list shows no rows.
            return this.subjects != null ? this.subjects.size() : 0;
        }
    }

    /**
     * It is not static, so a click can reach the enclosing dialog's onSubjectSelected.
     */
    final class SubjectViewHolder extends ViewHolder implements View.OnClickListener {

        private final int selectedColor;
        private final int unselectedColor;

        private final TextView iconView;
        private final TextView labelView;
        private final ToggleButton checkView;

        /**
         * Holds the same object as the adapter's list element, so the flag flipped in onClick
         * survives later rebinding.
         */
        private SelectableSubject subject;

        public SubjectViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
            this.selectedColor = ContextCompat.getColor(itemView.getContext(), R.color.darkGreyColor);
            this.unselectedColor = ContextCompat.getColor(itemView.getContext(), R.color.ultraLightGreyColor);
            this.iconView = itemView.findViewById(R.id.iconITV);
            this.labelView = itemView.findViewById(R.id.itemBtn1);
            this.checkView = itemView.findViewById(R.id.checkVisiteIV);
        }


        // Overrides

        @Override
        public final void onClick(View view) {
            // Flipping before the call lets subclasses store the new value. Example: true becomes
            // false, so the rebind greys the label and hides the check.
            this.subject.selected ^= true; // toggle
            this.bind(this.subject);
            onSubjectSelected(this.subject);
        }


        // Utils

        public final void bind(SelectableSubject subject) {
            this.subject = subject;

            // INVISIBLE rather than GONE keeps the icon's space in the row layout.
            if (TextUtils2.isBlank(subject.symbol)) {
                iconView.setVisibility(View.INVISIBLE);

            } else {
                iconView.setVisibility(View.VISIBLE);
                iconView.setText(subject.symbol);
                iconView.setBackgroundColor(Color.TRANSPARENT);
                // Selected icons use the subject's own color, and unselected ones share the grey
                // used for unselected labels.
                iconView.setTextColor(subject.selected ? subject.color : unselectedColor);
            }
            labelView.setText(subject.name);
            labelView.setTextColor(subject.selected ? selectedColor : unselectedColor);
            checkView.setChecked(subject.selected);
            checkView.setVisibility(subject.selected ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public static final class SelectableSubject extends Subject {

        /**
         * Loaded from ZIS_SELECTED_BY_USER and flipped by each row tap.
         */
        public boolean selected;
    }
}
