/*
 * Binds the satisfaction survey row: the button label comes from the "ZANCIDASATIS" ancillary
 * parsed from the cursor, and clicks go to an optional listener through SurveyClickListener.
 */
package com.velbevik.view.travel.holder;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.dao.entity.Ancillary;
import com.velbevik.poi.AncillaryInfo;
import com.velbevik.tools.ExceptionReporter;
import com.tahiti.R;

public final class SurveyViewHolder extends RecyclerView.ViewHolder {

    public interface SurveyListener {
        void onSurveyClick();
    }

    private final TextView surveyLabel;

    public SurveyViewHolder(final View itemView, final SurveyListener surveyListener) {
        super(itemView);
        surveyLabel = (TextView) itemView.findViewById(R.id.surveyBtnTv);
        // With a null listener the button gets no click handler at all.
        if (surveyListener != null) {
            final View view = itemView.findViewById(R.id.satisfactionSurveyBtn);
            view.setOnClickListener(new SurveyClickListener(this, surveyListener));
        }
    }

    public final void bindSurvey(final Context context, final Cursor cursor) {
        try {
            final Ancillary ancillary = AncillaryInfo.parseAncillaryItem("ZANCIDASATIS",
                    cursor, context);
            // A null ancillary leaves the label's old text in place, while any exception blanks
            // the label and is logged without being rethrown.
            if (ancillary != null) {
                if (surveyLabel != null) {
                    surveyLabel.setText(ancillary.name);
                }
            }
        } catch (final Exception e) {
            if (surveyLabel != null) {
                surveyLabel.setText("");
            }
            ExceptionReporter.logException(e, false);
        }
    }

}
