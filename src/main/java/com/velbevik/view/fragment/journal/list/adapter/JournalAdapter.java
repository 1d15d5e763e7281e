/*
 * Shows journal entries held in an AsyncListDiffer, using each entry's entryType as the view type
 * to choose a layout and holder. Every content holder gets the RowActionListener and is bound with
 * the current lock state. Items are matched by idLocal ignoring case; contents count as changed
 * when selection, share id, sync flag or update time differ. HeaderCallback reads rows through
 * getItem.
 */
package com.velbevik.view.fragment.journal.list.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.helpers.LifecycleHelper;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.fragment.dialog.AddItemDialog;
import com.velbevik.view.fragment.journal.adapter.viewholder.ImageHolder;
import com.velbevik.view.fragment.journal.adapter.viewholder.NoteHolder;
import com.velbevik.view.fragment.journal.adapter.viewholder.PhotoHolder;
import com.velbevik.view.fragment.journal.adapter.viewholder.PublishHolder;
import com.velbevik.view.fragment.journal.adapter.viewholder.TextNoteHolder;
import com.velbevik.view.fragment.journal.adapter.viewholder.TitledPhotoHolder;
import com.velbevik.view.fragment.journal.adapter.viewholder.VideoHolder;
import com.velbevik.view.fragment.journal.model.JournalEntry;
import com.tahiti.R;

public final class JournalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

   private final RowActionListener actions;
   /**
    * Public so the fragment submits lists straight to it; every method here reads
    * differ.getCurrentList().
    */
   public final AsyncListDiffer<JournalEntry> differ;

   public JournalAdapter(final RowActionListener actions) {
      super();
      final DiffUtil.ItemCallback<JournalEntry> diffCallback = new DiffUtil.ItemCallback<JournalEntry>() {
         @Override
         public final boolean areItemsTheSame(JournalEntry oldItem, JournalEntry newItem) {
            // Only the old id is made non-null; a null id on the new item never matches, because
            // equalsIgnoreCase(null) is false. "ab" and "AB" count as the same item.
            return TextUtils2.emptyIfNull(oldItem.idLocal).equalsIgnoreCase(newItem.idLocal);
         }

         @Override
         public final boolean areContentsTheSame(JournalEntry oldItem, JournalEntry newItem) {
            // same id, selection, share id, sync status and update time
            return TextUtils2.emptyIfNull(oldItem.idLocal).equalsIgnoreCase(newItem.idLocal) &&
                   oldItem.selected == newItem.selected &&
                   oldItem.idShare == newItem.idShare &&
                   oldItem.isSynced == newItem.isSynced &&
                   oldItem.updatedAt == newItem.updatedAt;
         }
      };
      // The differ dispatches its updates to this adapter, so the list may change only through
      // submitList.
      this.differ = new AsyncListDiffer<>(this, diffCallback);
      this.actions = actions;
   }

   @Override
   public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Each of the values 0, 5, 2, 1, 7, 4, 3 and 22 selects one layout and holder.
      // onBindViewHolder casts to the same holder class for the same value, so both methods must
      // change together.
      if (viewType == 0) {
         final View layout = LifecycleHelper.inflateLayout(R.layout.add_item_to_travel_header_row, parent);
         return new AddItemDialog.HeaderViewHolder(layout);
      } else if (viewType == 5) {
         final View layout = LifecycleHelper.inflateLayout(R.layout.journal_fragment_publish_header_row, parent);
         return new PublishHolder(layout, actions);
      } else if (viewType == 2) {
         final View layout = LifecycleHelper.inflateLayout(R.layout.journal_fragment_note_row, parent);
         return new TextNoteHolder(layout, actions);
      } else if (viewType == 1) {
         final View layout = LifecycleHelper.inflateLayout(R.layout.journal_fragment_picture_row, parent);
         return new ImageHolder(layout, actions);
      } else if (viewType == 7) {
         final View layout = LifecycleHelper.inflateLayout(R.layout.journal_fragment_video_row, parent);
         return new VideoHolder(layout, actions);
      } else if (viewType == 4) {
         final View layout = LifecycleHelper.inflateLayout(R.layout.journal_fragment_picture_with_comment_row, parent);
         return new PhotoHolder(layout, actions);
      } else if (viewType == 3) {
         final View layout = LifecycleHelper.inflateLayout(R.layout.journal_fragment_picture_poi_row, parent);
         return new TitledPhotoHolder(layout, actions);
      } else if (viewType == 22) {
         final View layout = LifecycleHelper.inflateLayout(R.layout.journal_fragment_poi_with_note_no_picture_row, parent);
         return new NoteHolder(layout, actions);
      }

      return null;
   }

   @Override
   public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
      final int viewType = getItemViewType(position);
      // Reads the current list directly by position, which RecyclerView keeps within getItemCount.
      JournalEntry entry = differ.getCurrentList().get(position);

      // Header rows only show the entry's date text and ignore the lock state.
      if (viewType == 0) {
         ((AddItemDialog.HeaderViewHolder)holder).setSeparatorText(entry.dateTimeText);
         return;
      }

      // Lock state is read at bind time and is not part of the diff, so rows whose data is
      // unchanged are not rebound for a lock change alone.
      if (viewType == 5) {
         // the publish row has nothing to bind
      } else if (viewType == 22) {
         ((NoteHolder)holder).bind(entry, actions.isLocked());
      } else if (viewType == 2) {
         ((TextNoteHolder)holder).bind(entry, actions.isLocked());
      } else if (viewType == 1) {
         ((ImageHolder)holder).bind(entry, actions.isLocked());
      } else if (viewType == 7) {
         ((VideoHolder)holder).bind(entry, actions.isLocked());
      } else if (viewType == 4) {
         ((PhotoHolder)holder).bind(entry, actions.isLocked());
      } else if (viewType == 3) {
         ((TitledPhotoHolder)holder).bind(entry, actions.isLocked());
      }
   }

   /**
    * A null result means no entry at that position; getItemViewType and HeaderCallback both check
    * for it.
    */
   public final JournalEntry getItem(final int position) {
      return TextUtils2.getItem(position, differ.getCurrentList());
   }

   @Override
   public final int getItemViewType(final int position) {
      final JournalEntry entry = getItem(position);
      // Positions without an entry report -1, which matches none of the handled types.
      if (entry == null)
         return -1;

      return entry.entryType;
   }

   @Override
   public final int getItemCount() {
      // Follows the differ's current list, which changes only once a submitted diff is applied.
      return differ.getCurrentList().size();
   }
}
