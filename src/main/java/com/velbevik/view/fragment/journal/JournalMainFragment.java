package com.velbevik.view.fragment.journal;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Journal;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.FabMenu;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.auth.LoginSelectionDialog;
import com.velbevik.view.fragment.journal.list.dialog.entry.JournalNoteEditDialog;
import com.velbevik.view.fragment.share.JournalShareDialog;
import com.velbevik.view.fragment.share.SubjectPickerDialog;
import com.velbevik.view.task.CursorLoader;
import com.tahiti.R;

/**
 * Lists the user's journals, the main one first. Tapping a journal makes it the main journal and
 * opens it; in edit mode each row can be deleted instead. Share sends the main journal.
 */
public class JournalMainFragment extends MtripBaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Told when a journal starts being shared.
	 */
	public interface JournalSettingsListener {
		void onSharingStarted();
	}

	/**
	 * Told when a journal delete has finished, whether or not it succeeded.
	 */
	public interface JournalDismissListener {
		void onDismiss();
	}

	SwipeRefreshLayout refreshLayout;
	boolean editMode;
	private TextView editButton;
	private FabMenu fabMenu;
	private JournalSaveHandler adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.journal_main_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.backBtn).setOnClickListener(new MainClickListener(this));
		editButton = view.findViewById(R.id.editBtnTV);
		editButton.setOnClickListener(new MainEditClickListener(this));
		view.findViewById(R.id.shareJournalBtn).setOnClickListener(new MainShareClickListener(this));
		view.findViewById(R.id.syncBtn).setOnClickListener(new MainSyncClickListener(this));
		view.findViewById(R.id.newJournalBtn).setOnClickListener(new MainFabClickListener(this));

		refreshLayout = view.findViewById(R.id.swiperefresh);
		refreshLayout.setColorSchemeResources(R.color.mainColor);
		refreshLayout.setOnRefreshListener(new MainRefreshListener(this));

		adapter = new JournalSaveHandler(this);
		ListView listView = view.findViewById(R.id.journalsLV);
		listView.setEmptyView(view.findViewById(R.id.noJournalTV));
		listView.setAdapter(adapter);

		fabMenu = new FabMenu(view.findViewById(R.id.shadowView), view, getContext());
		fabMenu.itemListener = new MainViewClickListener(this);
		setupFabMenu(false, view, fabMenu, getContext());

		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		refreshLayout = null;
		editButton = null;
		if (fabMenu != null) {
			fabMenu.clearReferences();
			fabMenu = null;
		}
	}

	@Override
	public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getActivity()) {
			@Override
			public final Object loadInBackground() {
				return Journal.queryJournalList(SuggestionDao.getInstance(getContext()));
			}
		};
	}

	@Override
	public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (!isActivityGone() && adapter != null) {
			adapter.swapCursor(cursor);
		}
	}

	@Override
	public final void onLoaderReset(Loader<Cursor> loader) {
		if (adapter != null) {
			adapter.swapCursor(null);
		}
	}

	/**
	 * Runs the journal query again.
	 */
	final void reloadJournals() {
		getLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * In edit mode the rows show their delete button and the add menu is hidden.
	 */
	final void setEditMode(boolean enabled) {
		editMode = enabled;
		editButton.setText(enabled ? "T" : getString(R.string.edit_icon));
		fabMenu.setMenuVisibility(enabled ? View.GONE : View.VISIBLE);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Registers the add-entry items of the menu, each as its title and its container. The check-in
	 * item is only offered when a guide is present.
	 */
	public static void setupFabMenu(boolean hasGuide, View view, FabMenu fabMenu, Context context) {
		fabMenu.addSubButtons(view.findViewById(R.id.fabTakePhotoTitleTV), view.findViewById(R.id.fabTakePhotoLL));
		fabMenu.addSubButtons(view.findViewById(R.id.fabFromAlbumTitleTV), view.findViewById(R.id.fabFromAlbumLL));
		fabMenu.addSubButtons(view.findViewById(R.id.fabTakeVideoTitleTV), view.findViewById(R.id.fabTakeVideoLL));
		fabMenu.addSubButtons(view.findViewById(R.id.fabWriteNoteTitleTV), view.findViewById(R.id.fabWriteNoteLL));
		if (hasGuide) {
			fabMenu.addSubButtons(view.findViewById(R.id.fabCheckInTitleTV), view.findViewById(R.id.fabCheckInLL));
		} else {
			fabMenu.subButtons.remove(R.id.fabCheckInTitleTV);
			fabMenu.subButtons.remove(R.id.fabCheckInLL);
			view.findViewById(R.id.fabCheckInTitleTV).setVisibility(View.GONE);
			view.findViewById(R.id.fabCheckInLL).setVisibility(View.GONE);
		}
	}

	/**
	 * Back: inside a dialog the dialog is dismissed, otherwise the activity's flow ends.
	 */
	static void handleMainClick(JournalMainFragment fragment) {
		if (fragment.getParentFragment() instanceof DialogFragment) {
			((DialogFragment) fragment.getParentFragment()).dismiss();
		} else {
			((BaseMtripActivity) fragment.getActivity()).exitFlow();
		}
	}

	static void handleEditClick(JournalMainFragment fragment) {
		fragment.setEditMode(!fragment.editMode);
	}

	static void handleShareClick(JournalMainFragment fragment) {
		JournalShareDialog.showDialog(fragment.getChildFragmentManager());
	}

	/**
	 * Fetches the journals from the server and reloads the list. Needs the network and a login;
	 * without a login the sign-in choice opens instead.
	 */
	static void handleSyncClick(JournalMainFragment fragment) {
		if (!fragment.ensureNetwork(R.string.You_are_not_connected_to_the_Internet)) {
			return;
		}
		if (!AppSettings.hasLoginData(fragment.getContext())) {
			LoginSelectionDialog.open(53, 53, fragment.getFragmentManagerOrNull());
			return;
		}
		AsyncRunner.runInBackground(new JournalReloadTask(fragment));
	}

	static void handleRefresh(JournalMainFragment fragment) {
		AsyncRunner.runInBackground(new JournalRefreshTask(fragment));
	}

	/**
	 * Makes a new main journal, then opens the journal screen on it.
	 */
	static void handleFabClick(final JournalMainFragment fragment) {
		AsyncRunner.runInBackground(new BackgroundTask() {
			@Override
			public final Object compute() throws Exception {
				return Journal.loadOrCreateMain(SuggestionDao.getInstance(fragment.getContext()));
			}

			@Override
			public final void onResult(Object result) {
				if (!fragment.isActivityGone()) {
					ActivityNavigator.openTripJournal(true, (Activity) fragment.getActivity());
				}
			}
		});
	}

	/**
	 * Each item has a container id and a title id, and both lead to the same action. Photos and
	 * videos go to a new main journal on the journal screen, where they are imported.
	 */
	static void handleItemClick(JournalMainFragment fragment, View item) {
		switch (item.getId()) {
			case R.id.fabWriteNoteLL:
			case R.id.fabWriteNoteTitleTV:
				JournalNoteEditDialog.showEditor(null, fragment.getChildFragmentManager());
				break;
			case R.id.fabCheckInLL:
			case R.id.fabCheckInTitleTV:
				SubjectPickerDialog.showDialog(fragment.getChildFragmentManager());
				break;
			default:
				handleFabClick(fragment);
				break;
		}
	}

	/**
	 * Binds one journal row. A tap on a row goes through its JournalSaveOptions, kept as the row's
	 * tag.
	 */
	static final class JournalSaveHandler extends CursorAdapter {

		final JournalMainFragment fragment;

		JournalSaveHandler(JournalMainFragment fragment) {
			super(fragment.getContext(), null, 0);
			this.fragment = fragment;
		}

		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent) {
			View row = LayoutInflater.from(context).inflate(R.layout.journal_main_row, parent, false);
			row.setTag(new JournalSaveOptions(this));
			row.setOnClickListener(new SaveJournalClickListener((JournalSaveOptions) row.getTag()));
			return row;
		}

		@Override
		public final void bindView(View row, Context context, Cursor cursor) {
			final JournalSaveOptions options = (JournalSaveOptions) row.getTag();
			options.shareId = DatabaseAccess.getString(cursor, "_id");
			options.flag = cursor.getInt(cursor.getColumnIndex("ZJOURNAL_ZISSYNC")) > 0;
			((TextView) row.findViewById(R.id.journalNameTV)).setText(DatabaseAccess.getString(cursor, "ZJOURNAL_zname"));
			((TextView) row.findViewById(R.id.journalCountTV)).setText(
					String.valueOf(cursor.getInt(cursor.getColumnIndex("ZJOURNAL_HASENTRIES"))));
			View deleteButton = row.findViewById(R.id.deleteBtn);
			deleteButton.setVisibility(fragment.editMode ? View.VISIBLE : View.GONE);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					JournalSyncHelper.updateJournalEntry(options.shareId, new JournalDismissListener() {
						@Override
						public void onDismiss() {
							if (!fragment.isActivityGone()) {
								fragment.reloadJournals();
							}
						}
					}, SuggestionDao.getInstance(fragment.getContext()));
				}
			});
		}

		/**
		 * The journal a row shows: its local id and whether it is synced.
		 */
		static final class JournalSaveOptions {
			final JournalSaveHandler handler;
			boolean flag;
			String shareId;

			JournalSaveOptions(JournalSaveHandler handler) {
				this.handler = handler;
			}
		}
	}
}
