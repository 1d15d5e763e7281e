/*
 * show builds a full-screen dialog, and onResume attaches a snapshot listener to the whole threads
 * collection with the current user's id, which onPause removes, so rows change only while resumed.
 * Each snapshot goes to onThreadsChanged, which filters and sorts the documents and then replaces
 * the shared threads list that ThreadAdapter reads by position. onDestroy clears that list and
 * drops the views, and onThreadsChanged then returns early because threadList is null. A tap on a
 * bound row opens the conversation dialog with that thread's id and voyage id.
 */
package com.velbevik.view.fragment.chat.thread;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.fragment.chat.ChatThread;
import com.velbevik.view.fragment.chat.thread.model.ThreadInfo;
import com.velbevik.view.fragment.chat.ui.item.ThreadItem;
import com.velbevik.view.fragment.dialog.FirestoreDialogFragment;
import com.tahiti.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Full-screen list of the chat threads the current user is an active member of. A tap on a row
 * opens that conversation. The list follows the threads collection while the dialog is resumed.
 */
public class ThreadListDialog extends FirestoreDialogFragment {

    /**
     * Order of the rows by the threads' last update.
     */
    enum ThreadSortOption {
        NEWEST_FIRST,
        OLDEST_FIRST
    }

    /**
     * Kept so that onResume and onPause can remove the current registration; it is null while
     * paused.
     */
    private ListenerRegistration threadsListener;
    RecyclerView threadList;
    View emptyView;
    /**
     * Filled only by onThreadsChanged, which swaps in the whole content and then notifies the
     * adapter.
     */
    final ArrayList<ThreadItem> threads = new ArrayList<>();
    private DateFormat dateFormat;

    public static void show(FragmentManager fm) {
        // A list already shown under the same tag is closed first.
        presentFragment(fm, ThreadListDialog.class.toString());
        ThreadListDialog dialog = new ThreadListDialog();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        dialog.show(fm, ThreadListDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat_thread_list_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(new CloseClickListener(this));
        emptyView = view.findViewById(R.id.emptyViewLL);
        threadList = view.findViewById(R.id.recyclerViewList);
        threadList.setLayoutManager(new LinearLayoutManager(getContext()));
        threadList.setAdapter(new ThreadAdapter());
        dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        // The position field of the user info is turned into a string; that string is the key
        // looked up in each thread's users map.
        String userId = "" + AppSettings.getInstance(context).getUserInfo(context).position;
        // Any earlier registration is removed first, so a second resume does not leave two
        // listeners feeding the list.
        removeListener(threadsListener);
        threadsListener = FirebaseFirestore.getInstance().collection("apps/tahiti/threads")
                .addSnapshotListener(new SnapshotEventListener(this, userId, ThreadSortOption.NEWEST_FIRST));
    }

    @Override
    public void onPause() {
        super.onPause();
        removeListener(threadsListener);
        threadsListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        threads.clear();
        threadList = null;
        emptyView = null;
    }

    /**
     * Rebuilds the rows from the whole snapshot. A thread counts when the user's entry in its users
     * map is active, and is unread when its last message is not the one the user read last.
     */
    static void onThreadsChanged(ThreadListDialog dialog, String userId, ThreadSortOption sortOption,
            QuerySnapshot snapshot, FirebaseFirestoreException e) {
        // A snapshot is dropped when handleError reports the error, when it is null, or once the
        // view is gone after onDestroy.
        if (dialog.handleError(e) || snapshot == null || dialog.threadList == null) return;
        ArrayList<ThreadItem> items = new ArrayList<>();
        for (DocumentSnapshot document : snapshot.getDocuments()) {
            ChatThread thread = document.toObject(ChatThread.class);
            if (thread == null || thread.users == null) continue;
            Map<String, Object> user = thread.users.get(userId);
            // A thread is skipped when the user has no entry in it or when TextUtils2.toBoolean
            // does not read the active flag as true.
            if (user == null || !TextUtils2.toBoolean(user.get("active"))) continue;
            String lastRead = TextUtils2.toStringOrEmpty(user.get("lastReadMessage"));
            // Example: last created "m7" and last read "M7" match while ignoring case, so the
            // thread is read; a blank last created message is never unread.
            boolean unread = !TextUtils2.isBlank(thread.lastCreatedMessage)
                    && !thread.lastCreatedMessage.equalsIgnoreCase(lastRead);
            items.add(new ThreadItem(new ThreadInfo(document.getId(), unread, thread)));
        }
        Collections.sort(items, ItemComparator.instance);
        // OLDEST_FIRST reverses the sorted list instead of using a second comparator, so whatever
        // the comparator puts last comes first.
        if (sortOption == ThreadSortOption.OLDEST_FIRST) Collections.reverse(items);
        // The new rows are built apart and swapped in at once, and a full notify follows because
        // rows may have moved, been added or been removed.
        dialog.threads.clear();
        dialog.threads.addAll(items);
        dialog.threadList.getAdapter().notifyDataSetChanged();
        dialog.emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Newest last update first; threads never updated go last.
     */
    static int compareThreads(ThreadItem first, ThreadItem second) {
        // Example: first without a date and second with one gives 1, so first sorts after; the
        // reverse gives -1; both without a date give 0.
        if (first.thread.lastUpdated == null || second.thread.lastUpdated == null) {
            return first.thread.lastUpdated == null ? (second.thread.lastUpdated == null ? 0 : 1) : -1;
        }
        // The arguments are swapped to give a descending order, so the later date comes first.
        return second.thread.lastUpdated.compareTo(first.thread.lastUpdated);
    }

    final class ThreadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView titleText;
        final TextView dateText;
        final View unreadView;
        ThreadItem item;

        ThreadViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            titleText = view.findViewById(R.id.titleTV);
            dateText = view.findViewById(R.id.dateTV);
            unreadView = view.findViewById(R.id.unreadIV);
        }

        @Override
        public void onClick(View view) {
            // item is null until the holder is first bound, and no dialog is opened once the
            // activity is gone.
            if (item != null && !isActivityGone()) {
                ChatConversationDialog.showThread(getParentFragmentManager(), item.thread.threadId,
                        item.thread.voyageID);
            }
        }
    }

    final class ThreadAdapter extends RecyclerView.Adapter<ThreadViewHolder> {

        @Override
        public ThreadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ThreadViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_thread_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ThreadViewHolder holder, int position) {
            ThreadItem item = threads.get(position);
            holder.item = item;
            holder.titleText.setText(item.thread.displayName);
            // The text is set to empty when there is no date, so a recycled holder does not keep
            // the date of an earlier row.
            holder.dateText.setText(item.thread.lastUpdated != null ? dateFormat.format(item.thread.lastUpdated) : "");
            // Visibility is set in both cases because holders are reused for other threads.
            holder.unreadView.setVisibility(item.thread.unread ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            return threads.size();
        }
    }
}
