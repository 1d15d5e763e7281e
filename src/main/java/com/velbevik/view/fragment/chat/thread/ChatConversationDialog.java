/*
 * Shows one chat thread as a full-screen dialog, keeps its message list in step with Firestore,
 * and sends new messages. onResume calls subscribeMessages, which watches the thread document;
 * onThreadChanged then sets the title and attaches the partner-profile listener and, once per
 * subscription, an ordered query on the thread's messages. onMessagesChanged applies each document
 * change to MessageAdapter.messages, moves the scroll position and asks for names of unknown wall
 * posters. Sending writes a message document, and its completion handlers update the thread's last
 * message and send a push notification. The static handlers take the dialog as their first
 * argument and share its fields, so they depend on userId, threadId and the views set up in
 * onViewCreated and onActivityCreated.
 */
package com.velbevik.view.fragment.chat.thread;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.velbevik.api.PushNotifier;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.KeyboardUtils;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.tools.TextUtils2;
import com.velbevik.util.DateUtil;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.chat.ChatThread;
import com.velbevik.view.fragment.chat.MessageDocument;
import com.velbevik.view.fragment.chat.UserProfile;
import com.velbevik.view.fragment.shape.BubbleDrawables;
import com.velbevik.view.fragment.chat.thread.model.ChatMessage;
import com.velbevik.view.fragment.chat.thread.model.ThreadInfo;
import com.velbevik.view.fragment.dialog.FirestoreDialogFragment;
import com.tahiti.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ChatConversationDialog extends FirestoreDialogFragment {
    /**
     * View-type codes returned by getItemViewType; MSG_TYPE_EMPTY marks a position with no
     * message, and onBindViewHolder returns early for it.
     */
    private static final int MSG_TYPE_EMPTY = -1;
    private static final int MSG_TYPE_RECEIVED = 1001;
    private static final int MSG_TYPE_SENT = 10011001;
    /**
     * Each registration is replaced by removeListeners on every resubscribe; onThreadChanged
     * attaches messagesListener only while it is null.
     */
    ListenerRegistration messagesListener;
    private ListenerRegistration threadListener;
    ListenerRegistration usersListener;
    StickyListHeadersRecyclerGridView messageList;
    TextView goToBottomButton;
    MessageAdapter adapter = new MessageAdapter();
    EditText messageInput;
    TextView currentSenderName;
    ThreadInfo threadInfo;
    /**
     * Adapter position up to which read status has been reported; set from the last-read message
     * in onMessagesChanged and advanced by the scroll listener.
     */
    int unreadIndex;
    String threadId;
    String userId;
    String lastReadMessageId;
    HashMap<String, String> userNames = new HashMap<>(); //таблица имен для каждого user uid. Хранится локально

    private IntentFilter broadcastFilter = new IntentFilter("ba3.com.tahiti");
    /**
     * Answers an ordered broadcast for one specific fbMode value: RESULT_OK when both the voyage
     * and thread extras match the open thread, ignoring case, otherwise RESULT_CANCELED. When
     * threadInfo is null or either of its ids is blank, the result code is left untouched.
     */
    private BroadcastReceiver fbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int mode = intent.getIntExtra("fbMode", -1);
            if (mode == 123124356 && threadInfo != null) {
                if (!TextUtils2.isBlank(threadInfo.threadId) && !TextUtils2.isBlank(threadInfo.voyageID)) {
                    if (threadInfo.voyageID.equalsIgnoreCase(intent.getStringExtra("BRODCAST_INFO_VI_INTENT")) && threadInfo.threadId.equalsIgnoreCase(intent.getStringExtra("BRODCAST_INFO_TI_INTENT")))
                        setResultCode(Activity.RESULT_OK);
                    else setResultCode(Activity.RESULT_CANCELED);
                }
            }
        }
    };

    /**
     * Builds the dialog with a full-screen theme and passes both ids as arguments;
     * onActivityCreated reads only threadId back. presentFragment runs first, with the same
     * class-string tag that show uses.
     */
    public static void showThread(FragmentManager fm, String threadID, String voyageID) {
        presentFragment(fm, ChatConversationDialog.class.toString());
        ChatConversationDialog mf = new ChatConversationDialog();
        int style = ChatConversationDialog.STYLE_NORMAL, theme = R.style.Theme_Mtrip_Dialog_FullScreen;
        mf.setStyle(style, theme);
        Bundle args = new Bundle();
        args.putString("threadId", threadID);
        args.putString("voyageID", voyageID);
        mf.setArguments(args);
        mf.show(fm, ChatConversationDialog.class.toString());
    }


    /**
     * Subscribing happens here rather than at creation, so every return to the screen starts from
     * fresh listeners; the receiver registered here is unregistered in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        subscribeMessages();
        FragmentActivity activity = getActivity();
        if (activity != null) activity.registerReceiver(fbReceiver, broadcastFilter);
        NotificationHelper.cancelAll(getContext());
    }

    /**
     * removeListeners runs first so a resume never stacks a second set of listeners; it also nulls
     * messagesListener, which makes the next thread snapshot reattach the messages query.
     */
    private void subscribeMessages() {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        removeListeners();
        DocumentReference ref = db.document(String.format("apps/tahiti/threads/%s", threadId));
        threadListener = ref.addSnapshotListener(new DocumentWatchListener(this, db));
    }

    private void removeListeners() {
        removeListener(usersListener);
        usersListener = null;
        removeListener(threadListener);
        threadListener = null;
        removeListener(messagesListener);
        messagesListener = null;
    }

    /**
     * Only the broadcast receiver is released here; the Firestore listeners stay attached until
     * the next onResume or onDestroy removes them.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            FragmentActivity activity = getActivity();
            if (activity != null) activity.unregisterReceiver(fbReceiver);
        } catch (Exception e) {
            // ignore if the receiver was not registered
        }
    }

    @Override
    public void onDestroy() {
        // Fields are dropped here, and the Firestore callbacks check isActivityGone or
        // isFailedOrMissing before touching them. Clearing messages makes getItemCount return 0
        // and getMessage return null.
        super.onDestroy();
        threadId = null;
        threadInfo = null;
        if (messageList != null) {
            messageList.reset();
            messageList = null;
        }
        userId = null;
        fbReceiver = null;
        broadcastFilter = null;
        goToBottomButton = null;
        lastReadMessageId = null;
        currentSenderName = null;
        messageInput = null;
        removeListeners();

        if (adapter != null && adapter.messages != null) {
            adapter.messages.clear();
            adapter.messages = null;
        }
        adapter = null;

        broadcastFilter = null;
        if (userNames != null) userNames.clear();
        userNames = null;
        messageInput = null;
        dateFormat = null;
        timeFormat = null;
    }

    private DateFormat dateFormat;
    private DateFormat timeFormat;

    /**
     * Switches between the main-colour state list and a fixed grey text colour; the background
     * resource is the same in both states.
     */
    private void updateGoToBottomButton(boolean isVisible) {
        if (isVisible)
            goToBottomButton.setTextColor(ContextCompat.getColorStateList(getContext(), R.drawable._txt_icon_main_color));
        else
            goToBottomButton.setTextColor(ContextCompat.getColor(getContext(), R.color.lightGreyColor_pressed));
        goToBottomButton.setBackgroundResource(R.drawable._bkg_button_circle_white_border_gray);

    }


    /**
     * onBindViewHolder uses all five views, so any layout inflated for a message needs each of
     * these ids.
     */
    final class MessageViewHolder extends RecyclerView.ViewHolder {
        public final TextView messageText;
        public final TextView userNameText;
        public final TextView dateText;
        public final TextView mountText;
        final TextView iconText;

        public MessageViewHolder(View view) {
            super(view);
            messageText = view.findViewById(R.id.msg_txt_tv);
            userNameText = view.findViewById(R.id.userNameTV);
            dateText = view.findViewById(R.id.dateMsg);
            mountText = view.findViewById(R.id.mountMsg);
            iconText = view.findViewById(R.id.defaultIcon);
        }
    }

    final void scrollTo(int i) {
        messageList.scrollToPositionWithOffset(i);
    }

    /**
     * Takes the adapter index of the last-read message, or -1 when it was not in the batch.
     * Example with 10 items: last 3 and last visible item 3 gives itemCount 9, so lastShowed !=
     * itemCount and the button is shown; last 9 and last visible 9 hides it. When neither branch
     * matches, the visibility is left as it was.
     */
    final void updateGoToBottomVisibility(int last) {
        // A list that has shown nothing yet reports -1 here, so it jumps straight to the last-read
        // message.
        if (last >= 0 && messageList.getFirstVisiblePosition() == -1) scrollTo(last);
        int lastShowed = messageList.getLastItemPosition();
        int itemCount = adapter.getItemCount() - 1;
        if (last == lastShowed && lastShowed == itemCount) goToBottomButton.setVisibility(View.GONE);
        else if (last > 0 && lastShowed < last || lastShowed != itemCount) {
            goToBottomButton.setVisibility(View.VISIBLE);
            updateGoToBottomButton(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.users_conversation_list_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View closeBtn = view.findViewById(R.id.backBtn);
        closeBtn.setOnClickListener(new DismissClickListener(this));

        currentSenderName = view.findViewById(R.id.currentSendNameTV);

        messageList = view.findViewById(R.id.recyclerViewList);
        // stackFromEnd makes a short conversation sit against the bottom edge next to the input,
        // as chats usually do.
        UtilsRecyclerView.applyStyle(messageList, false, 1, getContext());
        LinearLayoutManager llm = (LinearLayoutManager) messageList.getLayoutManager();
        llm.setStackFromEnd(true);

        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);

                LinearLayoutManager llm = (LinearLayoutManager) view.getLayoutManager();
                int position = llm.findLastVisibleItemPosition();
                boolean isEnd = position == messageList.getAdapter().getItemCount() - 1;
                // Because of the trailing || isEnd, this is true exactly when the last adapter
                // item is the last visible one.
                boolean bottomReached = isEnd && !view.canScrollVertically(130) || isEnd;
                boolean canGoButtonVisable = position >= 0 && position != view.getAdapter().getItemCount() - 1;

                // The button is hidden for lists under 3 items, when no item is visible, or when
                // the last item is already on screen.
                if (adapter == null || adapter.getItemCount() < 3 || !canGoButtonVisable || bottomReached)
                    goToBottomButton.setVisibility(View.GONE);
                else goToBottomButton.setVisibility(View.VISIBLE);

                // Read status is reported only when scrolling down or at the bottom, only past
                // unreadIndex, and only when a last-read id is already known and differs from the
                // message now at the bottom. unreadIndex then moves forward so the same position
                // is not reported again.
                if (position >= unreadIndex && (dy > 0 || bottomReached)) {
                    ChatMessage m = adapter.getMessage(position);
                    if (m != null && !TextUtils2.isBlank(lastReadMessageId) && !m.id.equalsIgnoreCase(lastReadMessageId)) {
                        unreadIndex = position;
                        ChatThread.updateReadStatus(threadId, userId, m);
                    }
                }
                if (bottomReached) {
                    updateGoToBottomButton(false);
                }
            }
        });


        goToBottomButton = view.findViewById(R.id.goToBotomBtn);
        goToBottomButton.setOnClickListener(new ConfirmClickListener(this));
        messageInput = view.findViewById(R.id.userMessage);
        final View sendButton = view.findViewById(R.id.sendBtn);
        // Starts disabled because the input is empty; afterTextChanged re-enables it as soon as
        // there is any text.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(new CancelClickListener(this));
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                sendButton.setEnabled(!TextUtils2.isEmpty(editable));
            }
        });

    }

    /**
     * Runs after onViewCreated, so messageList already exists. The adapter is attached only after
     * timeFormat and dateFormat are created, because binding a message uses both formats.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Context context = getContext();
        AnalyticsReporter.logActivityView("Chat-conversation");
        // userId is the string form of the position in the stored user info; every creatorID
        // comparison and users-map lookup uses this string, always ignoring case.
        userId = "" + AppSettings.getInstance(context).getUserInfo(context).position;
        Bundle args = getArguments();
        threadId = args.getString("threadId");
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        messageList.setAdapter(adapter);

    }

    /**
     * Rebuilds threadInfo and lastReadMessageId from each thread snapshot. A wall thread takes its
     * title from displayName; any other thread replaces the partner-profile listener so the title
     * follows that user's document.
     */
    static void onThreadChanged(ChatConversationDialog dialog, FirebaseFirestore db, DocumentSnapshot snapshot,
            FirebaseFirestoreException e) {
        if (dialog.isFailedOrMissing(e, snapshot)) return;
        ThreadInfo threadInfo = new ThreadInfo(snapshot.getId(), false, snapshot.toObject(ChatThread.class));
        dialog.threadInfo = threadInfo;
        String userId = dialog.userId;
        String lastRead = null;
        // lastRead stays null when the map or the user's entry is missing, and toStringOrEmpty
        // decides what a missing lastReadMessage field becomes.
        if (threadInfo.users != null) {
            Map<String, Object> user = threadInfo.users.get(userId);
            if (user != null) lastRead = TextUtils2.toStringOrEmpty(user.get("lastReadMessage"));
        }
        dialog.lastReadMessageId = lastRead;
        if (dialog.threadInfo.isWall()) {
            dialog.currentSenderName.setText(TextUtils2.emptyIfNull(dialog.threadInfo.displayName));
        } else {
            if (dialog.usersListener != null) dialog.usersListener.remove();
            // the first other active member of the thread
            String partnerId = null;
            // Picks the first entry, in the map's iteration order, that is not the current user
            // and whose active flag is true. If none qualifies, partnerId stays null and
            // String.format puts the text null into the path.
            if (threadInfo.users != null) {
                for (Map.Entry<String, Map<String, Object>> entry : threadInfo.users.entrySet()) {
                    String key = entry.getKey();
                    if (!key.equalsIgnoreCase(userId) && TextUtils2.toBoolean(entry.getValue().get("active"))) {
                        partnerId = key;
                        break;
                    }
                }
            }
            dialog.usersListener = db.document(String.format("apps/tahiti/users/%s", partnerId))
                    .addSnapshotListener(new DocumentEventListener(dialog));
        }
        // The messages listener is attached once per subscription. Later thread snapshots reuse it
        // while messagesListener is non-null.
        if (dialog.messagesListener == null) {
            // Clearing first matters because a new query listener first reports every existing
            // message as ADDED; without it, a resume would append a second copy of the whole
            // history.
            dialog.adapter.messages.clear();
            dialog.adapter.notifyDataSetChanged();
            dialog.messagesListener = FirebaseFirestore.getInstance()
                    .collection(String.format("apps/tahiti/threads/%s/messages", dialog.threadId))
                    .orderBy("createdAt", Query.Direction.ASCENDING)
                    .addSnapshotListener(new QueryWatchListener(dialog));
        }
    }

    /**
     * Applies a batch of document changes to the adapter, then decides the scroll position from
     * the last change processed in the batch. It returns early on an error or a null snapshot, and
     * again mid-loop if the activity goes away.
     */
    static void onMessagesChanged(ChatConversationDialog dialog, QuerySnapshot snapshot, FirebaseFirestoreException e) {
        if (dialog.isActivityGone() || e != null || snapshot == null) return;
        ArrayList<String> unknownUsers = new ArrayList<>();
        ChatMessage message = null;
        int lastReadIndex = -1;
        for (DocumentChange change : snapshot.getDocumentChanges()) {
            if (dialog.isActivityGone()) return;
            DocumentSnapshot document = change.getDocument();
            if (!document.exists()) continue;
            MessageDocument data = document.toObject(MessageDocument.class);
            ThreadInfo threadInfo = dialog.threadInfo;
            // Only wall threads collect unknown posters. A creator seen in several changes of one
            // batch is added once per change and queried that many times.
            if (threadInfo != null && threadInfo.isWall() && !dialog.userId.equalsIgnoreCase(data.creatorID)
                    && dialog.userNames.get(data.creatorID) == null) {
                unknownUsers.add(data.creatorID);
            }
            message = new ChatMessage(document.getId(), data);
            // Records the index the last-read message is about to take: the count before an ADDED
            // append. Example: with 4 messages already listed, the last-read one lands at 4.
            if (!TextUtils2.isBlank(dialog.lastReadMessageId) && message.id.equalsIgnoreCase(dialog.lastReadMessageId)) {
                lastReadIndex = dialog.adapter.getItemCount();
                dialog.unreadIndex = lastReadIndex;
            }
            MessageAdapter adapter = dialog.adapter;
            switch (change.getType()) {
                case ADDED:
                    adapter.messages.add(message);
                    adapter.notifyDataSetChanged();
                    break;
                case MODIFIED: {
                    // indexOf and remove rely on ChatMessage's equals to match the old entry. A
                    // match is replaced in place; a modified message not found is appended.
                    int index = adapter.messages.indexOf(message);
                    if (index >= 0) {
                        adapter.messages.remove(message);
                        adapter.messages.add(index, message);
                    } else {
                        adapter.messages.add(message);
                    }
                    adapter.notifyDataSetChanged();
                    // After a delivered message changes, the list selects the final item.
                    if (message.delivered) dialog.messageList.setSelection(adapter.messages.size() - 1);
                    break;
                }
                case REMOVED:
                    adapter.messages.remove(message);
                    adapter.notifyDataSetChanged();
                    if (message.delivered) dialog.messageList.setSelection(adapter.messages.size() - 1);
                    break;
                default:
                    break;
            }
        }
        boolean isLastRead = !TextUtils2.isBlank(dialog.lastReadMessageId) && message != null
                && message.id.equalsIgnoreCase(dialog.lastReadMessageId);
        // Jumps to the end when the current user wrote the last processed message, or when it is
        // the last-read one and nothing is visible yet.
        if (message != null && (dialog.userId.equalsIgnoreCase(message.creatorID)
                || isLastRead && dialog.messageList.getFirstVisiblePosition() == -1)) {
            dialog.goToBottomButton.setVisibility(View.GONE);
            dialog.updateGoToBottomButton(false);
            dialog.scrollTo(dialog.adapter.getItemCount() - 1);
        } else if (lastReadIndex == -1 && !TextUtils2.isBlank(dialog.lastReadMessageId)) {
            // Reached when the last-read message was not in this batch. If it is the last visible
            // item, with at least two messages after it, the button is shown and the list stays
            // there. Example: lastShowed 3 and 6 items gives 4 < 5, so the button is shown; with 5
            // items it scrolls to the end.
            int lastShowed = dialog.messageList.getLastItemPosition();
            if (lastShowed > 0) {
                ChatMessage shown = dialog.adapter.getMessage(lastShowed);
                if (shown != null && dialog.lastReadMessageId.equalsIgnoreCase(shown.id)) {
                    if (lastShowed + 1 < dialog.adapter.getItemCount() - 1) {
                        dialog.goToBottomButton.setVisibility(View.VISIBLE);
                        dialog.updateGoToBottomButton(true);
                        dialog.scrollTo(lastShowed);
                    } else {
                        dialog.goToBottomButton.setVisibility(View.GONE);
                        dialog.updateGoToBottomButton(false);
                        dialog.scrollTo(dialog.adapter.getItemCount() - 1);
                    }
                } else {
                    dialog.updateGoToBottomVisibility(lastReadIndex);
                }
            } else {
                dialog.updateGoToBottomVisibility(lastReadIndex);
            }
        } else {
            dialog.updateGoToBottomVisibility(lastReadIndex);
        }
        // Each unknown creator gets its own query on the uid field; onUserNamesLoaded handles the
        // results.
        if (!unknownUsers.isEmpty()) {
            CollectionReference users = FirebaseFirestore.getInstance().collection("apps/tahiti/users");
            for (String uid : unknownUsers) {
                users.whereEqualTo("uid", uid).get()
                        .addOnCompleteListener(dialog.getActivity(), new CompleteListener(dialog));
            }
        }
        // An empty thread that has shown nothing yet puts focus in the input and opens the
        // keyboard.
        if (dialog.messageList.getFirstVisiblePosition() == -1 && dialog.adapter.getItemCount() <= 0) {
            dialog.messageInput.requestFocus();
            dialog.messageInput.requestFocusFromTouch();
            KeyboardUtils.showKeyboard(dialog.messageInput);
        }
    }

    /**
     * Scrolls to the last adapter position and hides the button; it does nothing once the activity
     * is gone or the list has no adapter.
     */
    static void scrollToBottom(ChatConversationDialog dialog) {
        if (!dialog.isActivityGone()) {
            StickyListHeadersRecyclerGridView list = dialog.messageList;
            if (list != null && list.getAdapter() != null) {
                dialog.scrollTo(dialog.messageList.getAdapter().getItemCount() - 1);
                dialog.goToBottomButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The text is copied into the document before the input is cleared. The message is not added
     * to the adapter here; it appears when the messages query reports it. createdAt is the device
     * clock, and the query orders by it.
     */
    static void sendMessage(ChatConversationDialog dialog) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        MessageDocument message = new MessageDocument();
        message.text = dialog.messageInput.getText().toString();
        message.type = 0;
        message.creatorID = dialog.userId;
        message.delivered = false;
        message.createdAt = new Date();
        // The completion listener is scoped to the activity, so it is not called after that
        // activity stops; failures are logged through onSendFailed.
        db.collection(String.format("apps/tahiti/threads/%s/messages", dialog.threadId)).add(message)
                .addOnFailureListener(ErrorFailureListener.instance)
                .addOnCompleteListener(dialog.getActivity(), new CompleteWithThreadListener(dialog, db, message));
        dialog.messageList.setSelection(dialog.adapter.getItemCount() - 1);
        dialog.messageInput.setText("");
    }

    static void onSendFailed(Exception e) {
        ExceptionReporter.logException(e, false);
    }

    /**
     * On success, stores the new document id as the thread's last created message, then loads the
     * sender's user document, which is needed for the push notification.
     */
    static void onMessageSent(ChatConversationDialog dialog, FirebaseFirestore db, MessageDocument message,
            Task<DocumentReference> task) {
        if (!dialog.isActivityGone() && task.isSuccessful()) {
            ChatThread.updateLastCreatedMessage(task.getResult().getId(), dialog.userId, dialog.threadId, db);
            db.document(String.format("apps/tahiti/users/%s", dialog.userId)).get()
                    .addOnCompleteListener(new CompleteWithUserListener(dialog, message));
        }
    }

    /**
     * Sends one push notification with the sender's userName as title and the message text. It
     * goes to every member of the current threadInfo, other than the sender, whose active flag is
     * true.
     */
    static void onSenderProfileLoaded(ChatConversationDialog dialog, MessageDocument message,
            Task<DocumentSnapshot> task) {
        if (!dialog.isActivityGone() && dialog.threadInfo != null && task.isSuccessful()) {
            DocumentSnapshot result = task.getResult();
            if (result != null) {
                UserProfile user = result.toObject(UserProfile.class);
                if (user != null) {
                    // active members of the thread except the sender
                    ArrayList<String> recipients = new ArrayList<>();
                    // threadInfo is read when the profile arrives, so membership changes received
                    // after sending are reflected in the recipient list.
                    ThreadInfo threadInfo = dialog.threadInfo;
                    if (threadInfo.users != null) {
                        for (Map.Entry<String, Map<String, Object>> entry : threadInfo.users.entrySet()) {
                            String key = entry.getKey();
                            if (!key.equalsIgnoreCase(dialog.userId) && TextUtils2.toBoolean(entry.getValue().get("active"))) {
                                recipients.add(key);
                            }
                        }
                    }
                    PushNotifier.sendNotification(user.userName, message.text, dialog.threadInfo.voyageID, recipients,
                            dialog.threadInfo.threadId, dialog.getContext());
                }
            }
        }
    }

    /**
     * Stores each returned uid with its trimmed userName, then rebinds the whole list so the names
     * appear above the first message of each run.
     */
    static void onUserNamesLoaded(ChatConversationDialog dialog, Task<QuerySnapshot> task) {
        if (!dialog.isActivityGone() && task.isSuccessful() && dialog.messageList != null) {
            for (DocumentSnapshot snapshot : task.getResult().getDocuments()) {
                dialog.userNames.put(TextUtils2.toStringOrEmpty(snapshot.get("uid")),
                        TextUtils2.toStringOrEmpty(snapshot.get("userName")).trim());
            }
            dialog.messageList.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Keeps the title in step with the partner's profile document for non-wall threads.
     */
    static void onChatPartnerChanged(ChatConversationDialog dialog, DocumentSnapshot snapshot,
            FirebaseFirestoreException e) {
        if (!dialog.isFailedOrMissing(e, snapshot)) {
            dialog.currentSenderName.setText(TextUtils2.toStringOrEmpty(snapshot.get("userName")));
        }
    }

    /**
     * The list it holds is the single store of displayed messages; onMessagesChanged mutates it
     * directly and calls notifyDataSetChanged after each change.
     */
    public final class MessageAdapter extends RecyclerView.Adapter {
        ArrayList<ChatMessage> messages = new ArrayList<>();

        private MessageAdapter() {}

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            @LayoutRes int layoutId;
            // MSG_TYPE_SENT gets chat_message_item_receiver; every other type gets
            // chat_message_item.
            if (viewType == MSG_TYPE_SENT) layoutId = R.layout.chat_message_item_receiver;
            else layoutId = R.layout.chat_message_item;
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            return new MessageViewHolder(view);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
            // Each bind looks at the neighbouring messages, so grouping, time stamps, date headers
            // and bubble shapes depend on list order.
            if (getItemViewType(position) == MSG_TYPE_EMPTY) return;

            MessageViewHolder msgHolder = (MessageViewHolder) holder;
            ChatMessage messageData = getMessage(position);

            //previous message in the list
            ChatMessage messagePrev = getMessage(position - 1);

            //next message in the list
            ChatMessage messageNext = getMessage(position + 1);

            boolean isCurrentUser = userId.equalsIgnoreCase(messageData.creatorID);

            msgHolder.messageText.setText(messageData.text);
            int messageTextColor;
            if (isCurrentUser)
                messageTextColor = ContextCompat.getColor(msgHolder.messageText.getContext(), R.color.topBarTextIconColor);
            else messageTextColor = ContextCompat.getColor(msgHolder.messageText.getContext(), R.color.darkGreyColor);
            msgHolder.messageText.setTextColor(messageTextColor);
            Context context = getContext();
            final boolean isNotCurrenUser = !isCurrentUser;

            // The icon is gone for own messages, invisible (space kept) when the previous message
            // has the same creator, and shown otherwise.
            if (isCurrentUser) msgHolder.iconText.setVisibility(View.GONE);
            else if (messagePrev != null && messageData.creatorID.equalsIgnoreCase(messagePrev.creatorID)) {
                msgHolder.iconText.setVisibility(View.INVISIBLE);
            } else msgHolder.iconText.setVisibility(View.VISIBLE);

            // Messages by the same creator at most 60 seconds apart form a group. Example:
            // previous at 10:00:00 and current at 10:00:45 from the same creator gives joinedPrev
            // true, so the current time stamp is hidden.
            boolean joinedPrev = messagePrev != null && DateUtil.secondsBetween(messagePrev.createdAt.getTime(), messageData.createdAt.getTime()) <= 60 && messagePrev.creatorID.equalsIgnoreCase(messageData.creatorID);
            if (!joinedPrev && messageData.createdAt != null) {
                msgHolder.dateText.setVisibility(View.VISIBLE);
                msgHolder.dateText.setText(timeFormat.format(messageData.createdAt));
            } else msgHolder.dateText.setVisibility(View.GONE);

            msgHolder.mountText.setVisibility(View.GONE);

            //Если сообщение не первое в списке и если дата сообщения предыдущего сообщение в списке такая же как в текущем отображает, то плашку с месяцем не показываем
            //If message is not first and date previous message is the same then hide
            boolean skipMount = false;
            // The date header is skipped only when the previous message falls in the same year,
            // month and day; the first message always gets one.
            if (messagePrev != null && messageData.createdAt != null && messagePrev.createdAt != null) {
                Calendar current = Calendar.getInstance();
                current.setTime(messageData.createdAt);
                Calendar previous = Calendar.getInstance();
                previous.setTime(messagePrev.createdAt);
                skipMount = DateUtil.isSameYear(current, previous)
                        && current.get(Calendar.MONTH) == previous.get(Calendar.MONTH)
                        && DateUtil.isSameDay(messageData.createdAt, messagePrev.createdAt);
            }
            // The header reads Today, Yesterday, or the medium date format for anything older.
            if (!skipMount) {
                msgHolder.mountText.setVisibility(View.VISIBLE);
                if (DateUtil.isToday(messageData.createdAt))
                    msgHolder.mountText.setText(getString(R.string.Today));
                else if (DateUtil.isYesterday(messageData.createdAt))
                    msgHolder.mountText.setText(getString(R.string.Yesterday));
                else
                    msgHolder.mountText.setText(dateFormat.format(messageData.createdAt));
            }

            // A name is requested only for another user's message that starts a run by that
            // creator; it shows only once userNames holds a non-blank name for that creator.
            boolean askForUsername = isNotCurrenUser && (messagePrev == null || !messageData.creatorID.equalsIgnoreCase(messagePrev.creatorID));

            // joinedNext already requires the same creator, so isTailBubble below is true exactly
            // when joinedNext is false.
            boolean joinedNext = messageNext != null && DateUtil.secondsBetween(messageData.createdAt.getTime(), messageNext.createdAt.getTime()) <= 60 && messageData.creatorID.equalsIgnoreCase(messageNext.creatorID);

            //clear visability
            msgHolder.userNameText.setVisibility(View.GONE);
            if (askForUsername) {
                //if name alteady known show name
                String name = userNames.get(messageData.creatorID);

                if (!TextUtils2.isBlank(name)) {
                    msgHolder.userNameText.setVisibility(View.VISIBLE);
                    msgHolder.userNameText.setText(name);
                }
            }

            //পরবর্তী কোনো মেসেজ পাওয়া যায়নি, অথবা মেসেজের ক্রিয়েটর এবং নেক্সট মেসেজের ক্রিয়েটর আলাদা
            //বর্তমান মেসেজের ক্রিয়েটর এবং প্রিভিয়াস মেসেজের ক্রিয়েটর আলাদা, অথবা বর্তমান মেসেজ শেষ / প্রথমটি
            boolean isTailBubble = !joinedNext || messageNext != null && !messageData.creatorID.equalsIgnoreCase(messageNext.creatorID);
            // The four background choices are: both head and tail, tail only, head only, and
            // neither, each drawn for the sender or the receiver side.
            boolean isHeadBubble = askForUsername || !joinedPrev;
            if (isTailBubble && isHeadBubble) {
                msgHolder.messageText.setBackground(BubbleDrawables.getJoinedBubble(context, isNotCurrenUser));
            } else if (isTailBubble)
                msgHolder.messageText.setBackground(BubbleDrawables.getRightBubble(context, isNotCurrenUser));
            else if (isHeadBubble)
                msgHolder.messageText.setBackground(BubbleDrawables.getLeftBubble(context, isNotCurrenUser));
            else msgHolder.messageText.setBackground(BubbleDrawables.getSingleBubble(context, isNotCurrenUser));

        }

        /**
         * userId is checked for null because onDestroy clears it while the list may still ask for
         * view types.
         */
        @Override
        public final int getItemViewType(int position) {
            ChatMessage message = getMessage(position);
            if (message == null) return MSG_TYPE_EMPTY;
            if (userId != null && userId.equalsIgnoreCase(message.creatorID))
                // If the current user is the sender of the message
                return MSG_TYPE_SENT;
            else
                // If some other user sent the message
                return MSG_TYPE_RECEIVED;
        }

        @Override
        public final int getItemCount() {
            return messages != null ? messages.size() : 0;
        }

        /**
         * Returns null for any out-of-range index, including -1 and size, so bind can ask for the
         * neighbours of the first and last items without checks.
         */
        final ChatMessage getMessage(int i) {
            return (messages != null && i >= 0 && i < messages.size()) ? messages.get(i) : null;
        }


    }


}
