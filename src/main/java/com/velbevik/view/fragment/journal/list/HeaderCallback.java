/*
 * Decides, for the sticky date-header decoration, which journal rows start a new date group and
 * what title the header shows. It reads entries from whatever adapter the fragment's RecyclerView
 * holds at call time.
 */
package com.velbevik.view.fragment.journal.list;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.tools.TextUtils2;
import com.velbevik.view.adapter.decorator.StickyHeaderDecoration;
import com.velbevik.view.fragment.journal.list.adapter.JournalAdapter;
import com.velbevik.view.fragment.journal.model.JournalEntry;

final class HeaderCallback implements StickyHeaderDecoration.HeaderCallback {
   final JournalEntryListFragment fragment;

   HeaderCallback(JournalEntryListFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final boolean isHeader(final int itemPosition) {
      // Returns false until the fragment has set its adapter in onViewCreated.
      RecyclerView.Adapter adapter = fragment.recyclerView.getAdapter();
      if (adapter == null)
         return false;

      // always add header to first row
      if (itemPosition <= 0)
         return true;

      // or where the date text differs from the row above

      JournalAdapter jadapter = (JournalAdapter)adapter;
      JournalEntry current = jadapter.getItem(itemPosition);
      if (current == null)
         return false;

      JournalEntry above = jadapter.getItem(itemPosition - 1);
      if (above == null)
         return true;

      // Text is compared ignoring case, so "Mon 3" above "mon 3" gives false. A blank date on the
      // row above also gives false, so the row under it never starts a group.
      if (TextUtils2.isBlank(above.dateTimeText) ||
          above.dateTimeText.equalsIgnoreCase(current.dateTimeText))
         return false;

      return true;
   }

   @Override
   public final CharSequence getHeaderTitle(final int pos) {
      RecyclerView.Adapter adapter = fragment.recyclerView.getAdapter();
      if (adapter == null)
         return "";

      JournalEntry entry = ((JournalAdapter)adapter).getItem(pos);
      if (entry == null)
         return "";

      // The title is the entry's own date text; positions without an entry get an empty title.
      return entry.dateTimeText;
   }
}
