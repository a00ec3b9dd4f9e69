package com.fenrozo.epx.list.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.content.ContentProvider;
import com.fenrozo.epx.list.R;
import com.fenrozo.epx.list.edition.ProUpgradeUtility;
import com.fenrozo.epx.list.data.model.BarcodeList;
import com.fenrozo.epx.list.services.SyncService;
import com.fenrozo.epx.scanning.internal.Debug;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A list fragment representing a list of BarcodeLists. This fragment also supports tablet devices by
 * allowing list items to be given an 'activated' state upon selection.
 * <p/>
 * Activities containing this fragment MUST implement the {@link Callbacks} interface.
 */
public class ScanListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks, CompoundButton.OnCheckedChangeListener
{
	/**
	 * Log tag shared by every Debug and Log call in this class and its inner classes.
	 */
	private static final String TAG = ScanListFragment.class.getSimpleName();

	/**
	 * Column order matters: bindView and the action-mode handlers read index 0 as the row id, 1 as
	 * the name and 2 as syncTime, and CursorAdapter needs the "_id" column to exist.
	 */
	private static final String[] LIST_PROJECTION = new String[]
	{
		"_id", "name", "syncTime"
	};

	/**
	 * With a null handler, onReceiveResult runs on whatever thread delivers the result rather than
	 * the main thread, which is why the error paths go through showToast. Result code 0 means the
	 * remote delete finished, so only then is the local row removed; -1 carries an exception class
	 * name; -2 carries a remote error message. Once the fragment is detached, as after rotation,
	 * only the local delete still runs.
	 */
	ResultReceiver syncReceiver = new ResultReceiver(null) {
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			Debug.debug(TAG, "deleteList resultCode " + resultCode + ", resultData " + resultData + ", response " + resultData.getString("response"));
			if (resultCode == 0) {
				Long listId = resultData.getLong("SyncService.listId");
				BarcodeList.delete(BarcodeList.class, listId);
				Debug.debug(TAG, "Delete successful + listId " + listId);
			} else if (resultCode == -1 && isAdded()) {
				String exceptionClassName = resultData.getString("SyncService.exception");
				if (exceptionClassName != null && exceptionClassName.equals("UserRecoverableAuthIOException")) {
					Intent intent = (Intent)(resultData.getParcelable("SyncService.intent"));
					startActivityForResult(intent, 1001);
				} else {
					showToast(getString(R.string.exception, resultData.getString("SyncService.exception")), Toast.LENGTH_LONG);
				}
			} else if (resultCode == -2 && isAdded()) {
				Log.e(TAG, "Remote exception: " + resultData.getString("SyncService.exception"));
				String errorMessage = resultData.getString("SyncService.exception");
				if (errorMessage != null) {
					showToast(errorMessage, Toast.LENGTH_LONG);
				}
			}
		}
	};

	/**
	 * The serialization (saved instance state) Bundle key representing the activated list.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * The fragment's current callback object, which is notified of list item clicks.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * How often we try re-selecting a row, in milliseconds.
	 */
	private final static long RESELECT_POLL_INTERVAL = 100;

	/**
	 * How long we try re-selecting rows, in milliseconds.
	 */
	private final static long RESELECT_POLL_TIMEOUT = 1000;

	/**
	 * The time at which we give up trying to re-select a list.
	 */
	private long reselectStopTime;

	/**
	 * The scroll state of the list view; 0 is idle
	 */
	private int scrollState;

	/**
	 * The last position successfully selected in the ListView.
	 */
	private int lastSelectedPosition = -1;

	/**
	 * Holds the ID of the list we want selected.
	 */
	private long wantSelectedListId = -1;

	/**
	 * Has the fragment been destroyed?
	 */
	private boolean destroyed;

	/**
	 * Fresh activity? (no saved instance)
	 */
	private boolean freshStart;

	/**
	 * Mark the selected row as activated?
	 */
	private boolean activateOnItemClick;

	/**
	 * Sync to Google Sheets enabled?
	 */
	private boolean syncToSheets;

	/**
	 * The application object.
	 */
	private BarlimanApplication app;

	/**
	 * The fragment's adapter.
	 */
	private SimpleCursorAdapter adapter;

	/**
	 * A callback interface that all activities containing this fragment must implement.
	 * This mechanism allows activities to be notified when an item is selected.
	 */
	public interface Callbacks
	{
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(long listId);

		/**
		 * Get the currently-selected list item.
		 */
		public long getSelectedItem();

		/**
		 * Is this a two-pane activity?
		 */
		public boolean isTwoPane();
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does nothing. Used only when
	 * this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks()
	{
		@Override
		public boolean isTwoPane()
		{
			// Returning false keeps handleLoadFinished from auto-selecting the first list while no
			// activity is attached.
			return false;
		}

		@Override
		public long getSelectedItem()
		{
			// -1 is the same "nothing selected" value that wantSelectedListId uses, and it is what
			// onSaveInstanceState stores while detached.
			return -1;
		}

		// Selections made while detached, for example from a posted retry in selectList, are
		// dropped.
		@Override
		public void onItemSelected(long listId) {}
	};

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g. upon screen orientation changes).
	 */
	public ScanListFragment() {}

	/**
	 * The checkbox tag holds the row position that bindView set, so this copies the box's state
	 * into the ListView's own checked set. In modal multiple-choice mode, checking an item this
	 * way starts the action mode if it is not already running.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		Debug.debug(TAG, "onCheckedChanged()");
		Integer position = (Integer)buttonView.getTag();
		getListView().setItemChecked(position, isChecked);
	}

	/**
	 * Each row gets a checkbox that mirrors the ListView's checked state, an activated state for
	 * the host's selected list, and an optional last-sync line.
	 */
	private class ScanListCursorAdapter extends SimpleCursorAdapter implements CompoundButton.OnCheckedChangeListener
	{
		public ScanListCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags)
		{
			super(context, layout, c, from, to, flags);
			Debug.debug(TAG, "ScanListCursorAdapter()");
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			Debug.verbose(TAG, "bindView() " + cursor.getString(1) + " " + view);
			super.bindView(view, context, cursor);
			CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkbox);
			// The tag is reset on every bind because recycled views move between positions, and
			// the checkbox listener reads the position back from it.
			checkBox.setTag(cursor.getPosition());
			// The ListView's checked positions are the source of truth. Setting the box here only
			// fires the listener on a real change, and that listener writes back the same value.
			checkBox.setChecked(getListView().getCheckedItemPositions().get(cursor.getPosition()));

			// Column 0 is the row id; the boxed Long is unboxed for the comparison with the host's
			// selected id.
			Long listId = cursor.getLong(0);
			// Rows are shown as activated only when the host has asked for it through
			// setActivateOnItemClick.
			if (activateOnItemClick && listId == mCallbacks.getSelectedItem()) {
				view.setActivated(true);
			} else {
				view.setActivated(false);
			}

			TextView listInfo = (TextView)view.findViewById(R.id.list_info);
			// The sync line appears only when the sync feature is available and the user's
			// preference is on; in every other case it is hidden, so recycled rows never keep
			// stale text.
			if (isSyncAvailable() && syncToSheets) {
				DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
				Long syncTime = cursor.getLong(2);
				// A syncTime of 0 is treated as never synced, so no line is shown.
				if (syncTime != 0L) {
					listInfo.setText(getString(R.string.list_info_sync, df.format(syncTime)));
					listInfo.setVisibility(View.VISIBLE);
				} else {
					listInfo.setVisibility(View.GONE);
				}
			} else {
				listInfo.setVisibility(View.GONE);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			// The listener is attached once per created view rather than in bindView; recycled
			// views keep it.
			View v = super.newView(context, cursor, parent);
			Debug.verbose(TAG, "newView() " + cursor.getString(1) + " " + v);
			CheckBox checkBox = (CheckBox)v.findViewById(R.id.checkbox);
			checkBox.setOnCheckedChangeListener(this);
			return v;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			Debug.debug(TAG, "onCheckedChanged()");
			Integer position = (Integer)buttonView.getTag();
			getListView().setItemChecked(position, isChecked);
		}
	}

	/**
	 * Multiple Choice Mode: Callback
	 */
	private class MultiChoiceCallback implements ListView.MultiChoiceModeListener
	{
		/**
		 * The count seen by the last onPrepareActionMode, used to decide when the menu must be
		 * rebuilt.
		 */
		private int checkedCount;

		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item)
		{
			Debug.debug(TAG, "onActionItemClicked()");
			switch (item.getItemId()) {
				case R.id.rename_list:
				{
					SparseBooleanArray checked = getListView().getCheckedItemPositions();
					// Rename applies to exactly one checked row; otherwise the click is consumed
					// and nothing happens.
					// The array also keeps unchecked rows as false, so the checked count decides and
					// the row is the one whose entry is true.
					if (checked == null || getListView().getCheckedItemCount() != 1) {
						return true;
					}
					// indexOfValue(true) finds the first true entry. With entries {2:false,
					// 5:true}, it returns index 1 and keyAt gives position 5.
					int position = checked.keyAt(checked.indexOfValue(true));
					// For a cursor-backed adapter the item is the cursor moved to that row, so
					// columns 0 and 1 give the list's id and name.
					Cursor cursor = (Cursor)getListView().getItemAtPosition(position);
					showRenameDialog(mode, cursor.getLong(0), cursor.getString(1));
					return true;
				}

				case R.id.delete_list:
				{
					// Positions are copied out before the dialog opens; the OK handler works from
					// this snapshot rather than the live checked set.
					final List<Integer> selectedPositions = new ArrayList<Integer>();

					SparseBooleanArray checked = getListView().getCheckedItemPositions();
					if (checked == null) {
						return true;
					}
					// Only entries whose value is true are kept. They are gathered from the
					// highest key down.
					for (int i = checked.size() - 1; i >= 0; i--) {
						if (checked.valueAt(i)) {
							selectedPositions.add(checked.keyAt(i));
						}
					}

					final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity()).setMessage(R.string.delete_list_confirm).setPositiveButton(android.R.string.ok, new OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							for (Integer position : selectedPositions) {
								Cursor cursor = (Cursor)getListView().getItemAtPosition(position);
								long listId = cursor.getLong(0);
								deleteList(listId);
								// When the host's current list is deleted, clearing the wanted id
								// lets the next handleLoadFinished choose the first list in
								// two-pane mode, or nothing otherwise.
								if (listId == mCallbacks.getSelectedItem()) {
									wantSelectedListId = -1;
								}
							}
							// Finishing the mode runs onDestroyActionMode, which clears every
							// check.
							mode.finish();
						}
					}).setNegativeButton(android.R.string.cancel, new OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					});
					// centerMessage needs the shown dialog, because the message view exists only
					// after show().
					centerMessage(dialog.show());
					return true;
				}

				default:
					// False leaves unknown menu items to other handlers.
					return false;
			}
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			Debug.debug(TAG, "onCreateActionMode()");
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.lists_context, menu);

			// Clear the selected list row prior to starting multi-select mode.
			int count = getListView().getChildCount();
			// Only on-screen children are cleared here; off-screen rows pick up their activated
			// state again in bindView when they are bound.
			for (int i = 0; i < count; i++) {
				View v = getListView().getChildAt(i);
				if (v != null) {
					v.setActivated(false);
				}
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			Debug.debug(TAG, "onDestroyActionMode()");
			// Clearing choices here means the next bindView shows every checkbox unchecked.
			getListView().clearChoices();
			getActivity().invalidateOptionsMenu();
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
		{
			Debug.debug(TAG, "onItemCheckedStateChanged()");

			// If selected list count changes to != 1, call invalidate() to update the Rename action mode option.
			if (getListView().getCheckedItemCount() != checkedCount) {
				// invalidate() makes onPrepareActionMode run again and re-read the count. For
				// example, going from 1 to 2 checked rows differs from the cached 1, so the Rename
				// item is hidden.
				mode.invalidate();
			}
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			Debug.debug(TAG, "onPrepareActionMode()");

			// Only show rename button if exactly one list is selected.
			MenuItem rename = menu.findItem(R.id.rename_list);

			// Caching the count here is what onItemCheckedStateChanged compares against.
			checkedCount = getListView().getCheckedItemCount();
			rename.setVisible(checkedCount == 1);
			return true;
		}
	}

	/**
	 * Utility method: Find the position of an item in the list by its ID.
	 */
	private int findPositionById(long id)
	{
		// Returns AdapterView.INVALID_POSITION (-1) when the id is not in the adapter, including
		// for an id of -1.
		int listPosition = AdapterView.INVALID_POSITION;
		// Linear scan over the adapter's ids; the first match wins.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (id == adapter.getItemId(i)) {
				listPosition = i;
				break;
			}
		}
		return listPosition;
	}

	/**
	 * Rename dialog subroutine.
	 */
	private void showRenameDialog(final ActionMode mode, final long listId, String name)
	{
		Debug.debug(TAG, "renameList()");
		// The input is prefilled with the current name and fully selected, so typing replaces it.
		final EditText nameInput = new EditText(getActivity());
		nameInput.setText(name);
		nameInput.selectAll();
		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.rename_list).setView(nameInput).setPositiveButton(android.R.string.ok, new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				final String newName = nameInput.getText().toString();
				// The row is reloaded by id so the comparison and the save use the stored record,
				// not the cursor snapshot.
				BarcodeList barcodeList = BarcodeList.load(BarcodeList.class, listId);
				// An unchanged name just closes the action mode, with no save or sync.
				if (barcodeList.name.equals(newName)) {
					mode.finish();
				} else {
					// For a duplicate name, the message's OK button reopens this dialog with the
					// typed name so the user can edit it; the action mode stays open meanwhile.
					if (BarcodeList.existsByName(newName)) {
						final AlertDialog.Builder result = new AlertDialog.Builder(getActivity()).setTitle(R.string.rename_list).setMessage(getString(R.string.rename_list_dup, newName)).setPositiveButton(android.R.string.ok, new OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showRenameDialog(mode, listId, newName);
							}
						});
						result.show();
					} else {
						// The save comes before markForSync and syncList, so the service sees the
						// new name. syncList does nothing unless sync is available and an account
						// is saved.
						barcodeList.name = newName;
						barcodeList.save();
						barcodeList.markForSync();
						syncList(barcodeList.getId());
						mode.finish();
					}
				}
			}
		}).setNegativeButton(android.R.string.cancel, new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id) {}
		}).create();

		// Automatically show soft keyboard
		nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus) {
					// The keyboard mode is applied once the field gains focus, which happens when
					// the dialog window shows.
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		dialog.show();
	}

	/**
	 * Is a position visible within our list view?
	 */
	private boolean isPositionVisible(int position)
	{
		boolean isVisible = false;
		AbsListView listView = getListView();
		final int firstPosition = listView.getFirstVisiblePosition();
		final int lastPosition = listView.getLastVisiblePosition();
		Debug.verbose(TAG, String.format("Visible positions: %d - %d", firstPosition, lastPosition));
		// Visible means the child's whole span, top to bottom inclusive, lies within
		// listView.getTop() to getTop()+height-1. With a top of 0 and height 800 the range is
		// 0..799; a child at 750 with height 100 ends at 849 and does not count.
		final int listViewMin = listView.getTop();
		final int listViewMax = listViewMin + listView.getHeight() - 1;
		// getChildAt indexes only on-screen children, so the position is offset by the first
		// visible one: first visible 10 and position 13 give child 3. A null child means not
		// visible.
		View selectedView = listView.getChildAt(position - firstPosition);
		if (selectedView != null) {
			int actualTop = selectedView.getTop();
			int actualBottom = actualTop + selectedView.getHeight() - 1;
			Debug.verbose(TAG, String.format("ListView %d - %d", listViewMin, listViewMin + listViewMax));
			Debug.verbose(TAG, String.format("View %d - %d", actualTop, actualTop + actualBottom));
			isVisible = (actualTop >= listViewMin && actualBottom <= listViewMax);
		}
		return isVisible;
	}

	/**
	 * Try and re-select a position.
	 */
	private boolean trySelectPosition(int position)
	{
		boolean result = false;
		ListView listView = getListView();
		// A missing list view returns true so callers stop retrying.
		if (listView == null) {
			// bail out completely
			result = true;
		} else {
			// The offset centres the row. A list 800 high with 100-high rows gives (800-100)/2 =
			// 350 pixels from the top; with no children the full height is halved.
			int scrollPosition = listView.getHeight();
			View firstItem = listView.getChildAt(0);
			if (firstItem != null) {
				scrollPosition -= firstItem.getHeight();
			}
			Debug.debug(TAG, String.format("setSelectionFromTop(%d, %d)", position, scrollPosition / 2));
			listView.setSelectionFromTop(position, scrollPosition / 2);
			// INVALID_POSITION, from an empty list or an unknown id, counts as success and is
			// recorded, so later reselect polls try it as well.
			if (position == AdapterView.INVALID_POSITION) {
				lastSelectedPosition = position;
				// no selection is okay
				Debug.debug(TAG, "Removed selection");
				result = true;
			} else {
				// Success is recorded only when the row is fully visible; otherwise
				// lastSelectedPosition keeps its old value and the caller may retry.
				if (isPositionVisible(position)) {
					lastSelectedPosition = position;
					Debug.debug(TAG, "Item at pos " + position + " is visible");
					result = true;
				} else {
					Debug.debug(TAG, "Item at pos " + position + " is not visible");
				}
			}
		}
		return result;
	}

	/**
	 * Retry reselection.
	 */
	private void retryReselect(final long stopTime)
	{
		Debug.debug(TAG, "reselect(" + stopTime + ") lastSelectedPosition " + lastSelectedPosition);
		// The deadline is checked before each attempt, and resetting reselectStopTime to 0 lets
		// startReselect begin a new run later.
		if (System.currentTimeMillis() > stopTime) {
			Debug.debug(TAG, "reselect(" + stopTime + ") could not select item");
			// out of time, give up
			reselectStopTime = 0;
		} else if (trySelectPosition(lastSelectedPosition)) {
			Debug.debug(TAG, "reselect(" + stopTime + ") selected item");
			// we did it, we're done
			reselectStopTime = 0;
		} else {
			// try again later
			getListView().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// Any exception in a delayed retry is logged rather than passed to the looper,
					// for example when the view is gone by the time it runs.
					try {
						retryReselect(stopTime);
					} catch (Exception e) {
						Log.e(TAG, "Exception: " + e);
					}
				}
			}, RESELECT_POLL_INTERVAL);
		}
	}

	/**
	 * Reselect a row, or re-scroll to it.
	 */
	public void startReselect()
	{
		Debug.debug(TAG, "reselect() reselectStopTime " + reselectStopTime);
		// A zero stop time means no run is active; the guard keeps the frequent onScroll calls
		// from starting parallel retry chains.
		if (reselectStopTime == 0) {
			Debug.debug(TAG, "reselect(): Starting new reselect");
			reselectStopTime = System.currentTimeMillis() + RESELECT_POLL_TIMEOUT;
			retryReselect(reselectStopTime);
		} else {
			Debug.debug(TAG, "reselect(): reselect already running");
		}
	}

	/**
	 * Center the text in the AlertDialog. Call this immediately after calling show().
	 */
	void centerMessage(AlertDialog dialog)
	{
		// android.R.id.message is the dialog's built-in message view, present only after the
		// dialog is shown.
		TextView textView = (TextView)dialog.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}

	public void handleLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		Debug.debug(TAG, "onLoadFinished()");
		// swapCursor, unlike changeCursor, leaves closing the old cursor to the loader.
		adapter.swapCursor(cursor);
		// In two-pane mode with nothing wanted, the first row is chosen; with the descending _ID
		// sort that is the highest id. An empty result keeps -1.
		if (wantSelectedListId == -1 && mCallbacks.isTwoPane()) {
			Debug.debug(TAG, "onLoadFinished(): nothing selected, so selecting first item");
			wantSelectedListId = adapter.getCount() > 0 ? adapter.getItemId(0) : -1;
			Debug.debug(TAG, "onLoadFinished(): mWantSelectedListId = " + wantSelectedListId);
		}

		ListView listView = getListView();
		// Posting defers selection until the list has laid out the new cursor, so positions and
		// child views match it.
		listView.post(new Runnable()
		{
			@Override
			public void run()
			{
				Debug.debug(TAG, "onLoadFinished(): count is " + adapter.getCount());
				if (adapter.getCount() == 0) {
					// With no lists the title is reset and selectList(-1) still reports -1 to the
					// host, clearing its selection.
					getActivity().setTitle(R.string.app_name);
					selectList(-1);
				} else {
					Debug.debug(TAG, "onLoadFinished(): mWantSelectedListId is " + wantSelectedListId);
					selectList(wantSelectedListId);
				}
			}
		});
	}

	private boolean isSyncAvailable()
	{
		return ProUpgradeUtility.isPro();
	}

	public void syncList(Long listId)
	{
		// The new SyncService instance is used only to read the saved account name.
		SyncService syncService = new SyncService();

		// Without sync or a saved account nothing is sent.
		if (isSyncAvailable() && syncService.getSavedAccountName(getActivity()) != null) {
			// The "deadline" extra is the current time in milliseconds.
			Intent intent = new Intent(getActivity(), SyncService.class).setAction("SyncService.sync").putExtra("SyncService.listId", listId).putExtra("SyncService.deadline", System.currentTimeMillis());
			getActivity().startService(intent);
		}
	}

	/**
	 * Message dialog.
	 */
	void showMessage(String message)
	{
		Debug.debug(TAG, "showMessage(\"" + message + "\")");

		AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(android.R.string.ok, new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		}).show();
		centerMessage(dialog);
	}

	/**
	 * Toast utility method; shows the toast on the UI thread.
	 */
	void showToast(final String message, final int duration)
	{
		// Posting to the UI thread lets syncReceiver call this from any thread; getActivity() must
		// be non-null, which is why the receiver checks isAdded() first.
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(getActivity(), message, duration).show();
			}
		});
	}

	public void setActivateOnItemClick(boolean activateOnItemClick)
	{
		Debug.debug(TAG, "setActivateOnItemClick(" + activateOnItemClick + ")");
		// The flag is read in bindView, so it takes effect as rows are next bound.
		this.activateOnItemClick = activateOnItemClick;
	}

	void addList()
	{
		Debug.debug(TAG, "addList()");
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText text = new EditText(getActivity());

		Date date = new Date();
		// The default name is today's date as day, short month name and year, upper-cased with the
		// default locale.
		SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy");
		text.setText(format.format(date).toUpperCase());
		text.selectAll();

		layout.addView(text);

		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(layout).setTitle(R.string.new_list_name).setPositiveButton(android.R.string.ok, new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Debug.debug(TAG, "onClick(PositiveButton)");
				// These button handlers only reset the ready flag.
				app.setScanListReady(true);
			}
		}).setNegativeButton(android.R.string.cancel, new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Debug.debug(TAG, "onClick(NegativeButton)");
				app.setScanListReady(true);
			}
		}).create();

		// Automatically show soft keyboard
		text.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus) {
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		// The flag is cleared before the dialog shows; the dismiss listener sets it back however
		// the dialog closes.
		app.setScanListReady(false);
		dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				Debug.debug(TAG, "onDismiss()");
				app.setScanListReady(true);
			}
		});
		// getButton returns the button only after show(). Replacing its click listener stops the
		// dialog from closing by itself, so an empty or duplicate name leaves it open and only a
		// successful save dismisses it.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Debug.debug(TAG, "onClick(View)");
				String name = text.getText().toString().trim();
				// The name is trimmed first, so a name of spaces only counts as empty.
				if (name.equals("")) {
					showMessage(getString(R.string.bad_list_name));
				} else if (BarcodeList.existsByName(name)) {
					showMessage(getString(R.string.rename_list_dup, name));
				} else {
					BarcodeList barcodeList = new BarcodeList(name);
					barcodeList.save();

					// The new id becomes the wanted selection, which handleLoadFinished turns into
					// a selectList call on the next load.
					wantSelectedListId = barcodeList.getId();

					// Failures from getListView() are logged and ignored, so the dialog can still
					// dismiss.
					try {
						getListView().clearChoices();
					} catch (Exception e) {
						Log.e(TAG, "activity must have been recreated");
					}
					dialog.dismiss();
				}
			}
		});
	}

	public void deleteList(Long listId)
	{
		BarcodeList list = BarcodeList.load(BarcodeList.class, listId);
		// A list with a remote spreadsheet id is only soft-deleted here: fDelete hides it from the
		// loader's "(fDelete = 0)" query, and syncReceiver removes the row once the service
		// reports result code 0. Other lists are deleted at once.
		if (isSyncAvailable() && list.gspreadsheetId != null) {
			list.fDelete = true;
			list.needsSync = true;
			list.save();
			Intent intent = new Intent(getActivity(), SyncService.class).setAction("SyncService.delete").putExtra("SyncService.listId", listId).putExtra("SyncService.receiver", syncReceiver);
			getActivity().startService(intent);
		} else {
			list.delete();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Debug.debug(TAG, "onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
		ListView listView = getListView();
		// Rows take the clicks themselves rather than their focusable children, and the modal
		// choice mode starts MultiChoiceCallback's action mode when an item is checked.
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new MultiChoiceCallback());
	}

	@Override
	public void onAttach(Activity activity)
	{
		Debug.debug(TAG, "onAttach()");
		super.onAttach(activity);

		// The application object is cached before the callback check; addList and onResume use it.
		app = (BarlimanApplication)activity.getApplication();

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			// Failing here surfaces a host without Callbacks as soon as it attaches.
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		// From here on, selection changes reach the host activity.
		mCallbacks = (Callbacks)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Reset on each creation, so the scroll listener works again after a recreate.
		destroyed = false;
		Debug.debug(TAG, "onCreate() savedInstanceState " + savedInstanceState);
		super.onCreate(savedInstanceState);
		// Only a creation without saved state may auto-open the new-list dialog in onResume.
		freshStart = savedInstanceState == null;

		// "name" binds to list_name and "syncTime" to list_info; bindView then rewrites or hides
		// list_info itself. The cursor stays null until the loader delivers.
		adapter = new ScanListCursorAdapter(getActivity(), R.layout.list_item, null, new String[]
		{
			"name", "syncTime"
		}, new int[]
		{
			R.id.list_name, R.id.list_info
		}, 0);

		setListAdapter(adapter);
		// Loader id 0 with this fragment as callbacks; the raw LoaderCallbacks type is why
		// onLoadFinished below casts its arguments.
		getLoaderManager().initLoader(0, null, this);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The preference is read again in onResume, so a change made elsewhere applies on return.
		syncToSheets = prefs.getBoolean("sync_to_sheets", false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only add_list is handled; other items return false for the host to handle.
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.add_list:
				addList();
				break;

			default:
				result = false;
				break;
		}
		return result;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arguments)
	{
		Debug.debug(TAG, "onCreateLoader()");
		// Queries the content URI for the BarcodeList table with LIST_PROJECTION, excluding
		// soft-deleted rows and sorting by descending id.
		return new CursorLoader(getActivity(), ContentProvider.createUri(BarcodeList.class, null), LIST_PROJECTION, "(fDelete = 0)", null, "_ID DESC");
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void onLoaderReset(Loader loader)
	{
		Debug.debug(TAG, "onLoaderReset()");
		// Dropping the cursor before the loader releases it keeps the adapter from touching a
		// closed cursor.
		adapter.swapCursor(null);
	}

	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	public void onLoadFinished(Loader loader, Object data)
	{
		handleLoadFinished((Loader<Cursor>)loader, (Cursor)data);
	}

	@Override
	public void onDestroy()
	{
		// The scroll listener checks this flag and stops starting reselect runs once the fragment
		// is destroyed.
		destroyed = true;
		Debug.debug(TAG, "onDestroy()");
		super.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		Debug.debug(TAG, "onDestroyView()");
		super.onDestroyView();
	}

	@Override
	public void onDetach()
	{
		Debug.debug(TAG, "onDetach()");
		super.onDetach();

		// Later calls from posted runnables go to the no-op callbacks instead of a departed
		// activity.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id)
	{
		Debug.debug(TAG, "onListItemClick()");
		super.onListItemClick(listView, view, position, id);
		// Selection goes by row id, so it survives the cursor being reordered or reloaded.
		selectList(id);
	}

	private void selectList(final long listId)
	{
		Debug.debug(TAG, "selectList(" + listId + ")");
		// An id that is missing or -1 gives INVALID_POSITION, which trySelectPosition treats as
		// success, so the host is still told the id.
		int position = findPositionById(listId);
		if (trySelectPosition(position)) {
			Debug.debug(TAG, "selectList(" + listId + ") first attempt succeeded");
			// The rebind lets bindView recompute which row is activated from
			// mCallbacks.getSelectedItem().
			adapter.notifyDataSetChanged();
			mCallbacks.onItemSelected(listId);
		} else {
			Debug.debug(TAG, "selectList(" + listId + ") first attempt failed, trying again in 100 ms");
			// Only one retry is made, 100 ms later, and the position is looked up again in case
			// the data changed; if that try also fails, the host is not told.
			getListView().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					int retryPosition = findPositionById(listId);
					if (trySelectPosition(retryPosition)) {
						adapter.notifyDataSetChanged();
						mCallbacks.onItemSelected(listId);
					}
				}
			}, 100);
		}
	}

	@Override
	public void onPause()
	{
		Debug.debug(TAG, "onPause()");
		super.onPause();
	}

	@Override
	public void onResume()
	{
		Debug.debug(TAG, "onResume()");
		super.onResume();

		// On a first start with no lists at all, the new-list dialog opens at once, and only once.
		if (freshStart && BarcodeList.countAll() == 0) {
			app.setScanListReady(false);
			addList();
			freshStart = false;
		} else {
			// In every other case the ready flag is set straight away.
			app.setScanListReady(true);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		syncToSheets = prefs.getBoolean("sync_to_sheets", false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		Debug.debug(TAG, "onSaveInstanceState()");
		super.onSaveInstanceState(outState);
		// Save the selected list id.
		Debug.debug(TAG, "onSaveInstanceState(): save STATE_ACTIVATED_LIST = " + mCallbacks.getSelectedItem());
		// Stores the host's selected list id under this key; onViewCreated passes it to selectList
		// after a recreate.
		outState.putLong(STATE_ACTIVATED_POSITION, mCallbacks.getSelectedItem());
	}

	@Override
	public void onStop()
	{
		Debug.debug(TAG, "onStop()");
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		Debug.debug(TAG, "onViewCreated() savedInstanceState " + savedInstanceState);
		super.onViewCreated(view, savedInstanceState);
		// The selection is restored by id before the first load; handleLoadFinished may select
		// again once data arrives.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
				Debug.debug(TAG, "onViewCreated(): STATE_ACTIVATED_LIST is " + savedInstanceState.getLong(STATE_ACTIVATED_POSITION));
				selectList(savedInstanceState.getLong(STATE_ACTIVATED_POSITION));
			}
		}
		setEmptyText(getString(R.string.scan_list_empty_text));
		// Lets onOptionsItemSelected receive the add_list item.
		setHasOptionsMenu(true);
		getListView().setOnScrollListener(new OnScrollListener()
		{
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				Debug.debug(TAG, String.format("onScroll(firstVisibleItem %d, visibleItemCount %d, totalItemCount %d)", firstVisibleItem, visibleItemCount, totalItemCount));
				if (!destroyed) {
					// Reselect runs only while the list is idle, so it never fights a touch scroll
					// or fling; onScroll also fires on layout changes while idle.
					if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
						startReselect();
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				String stateName = scrollState == OnScrollListener.SCROLL_STATE_FLING ? "fling" : (scrollState == OnScrollListener.SCROLL_STATE_IDLE ? "idle" : (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL ? "touch" : "unknown"));
				Debug.debug(TAG, "onScrollStateChanged(" + stateName + ")");
				// Kept in the field so onScroll, which carries no state argument, can check it.
				ScanListFragment.this.scrollState = scrollState;
			}
		});
	}
}
