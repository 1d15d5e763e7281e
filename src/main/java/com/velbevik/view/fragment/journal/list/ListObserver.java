package com.velbevik.view.fragment.journal.list;

import androidx.lifecycle.Observer;

import com.velbevik.view.fragment.journal.list.adapter.JournalAdapter;
import com.velbevik.view.fragment.journal.model.JournalEntry;

import java.util.ArrayList;

/**
 * Passes every emitted list to JournalEntryListFragment.onEntriesLoaded, which ignores null lists and
 * updates made after the view is gone.
 */
final class ListObserver implements Observer<ArrayList<JournalEntry>> {

   private final JournalEntryListFragment fragment;
   private final JournalAdapter adapter;

   public ListObserver(final JournalEntryListFragment fragment, final JournalAdapter adapter) {
      this.fragment = fragment;
      this.adapter = adapter;
   }

   @Override
   public final void onChanged(ArrayList<JournalEntry> entries) {
      JournalEntryListFragment.onEntriesLoaded(fragment, adapter, entries);
   }
}
