/*
 * Shows the user's tracking codes, either the active or the archived set, as cards in a staggered
 * grid. The loader builds one entry per code: the code, its tracking event, its service info and
 * its age. The adapter takes these entries, keeps the full list and an optionally filtered view of
 * it, and tracks a multi-selection that the contextual action mode turns into archive, unarchive
 * or delete calls. One code can be marked as selected; while one is, every other card is inflated
 * with a grey theme. Drag reorders are written to the list at once and handed off in one batch a
 * second after the last move. A long press that ends without passing over another card starts the
 * action mode instead.
 */
package gs.envios.app.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;

import gs.envios.app.CodeArchiver;
import gs.envios.app.ConfigActivity;
import gs.envios.app.MainActivity;
import gs.envios.app.ServiceRegistry;
import gs.envios.app.background.CodeCountTask;
import gs.envios.app.background.TrackerIntentService;
import gs.envios.app.db.CodeDao;
import gs.envios.app.db.TrackDataStore;
import gs.envios.app.model.Code;
import gs.envios.app.model.TrackingEvent;
import gs.envios.app.ww.R;
import gs.util.animation.ColorDrawables;
import gs.util.lang.StringUtils;
import gs.util.loader.ReceiverLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The archived flag is read from the arguments in onCreate and decides the loader query, the empty
 * texts, the swipe refresh and which of archive or unarchive the action mode offers.
 */
public class CodesFragment extends SwipeRefreshFragment implements LoaderManager.LoaderCallbacks<List<CodesFragment.CodeEntry>>, ActionMode.Callback, SearchView.OnQueryTextListener, SearchView.OnCloseListener, DrawerItemIdProvider, ColorChangeListener
{
	//Arguments
	private boolean archived;
	
	/**
	 * Used by the card views to look up the theme for a code's service when opening its events.
	 */
	@Inject private ServiceRegistry services;
	/**
	 * Runs the archive and delete actions and gives the age badge colour.
	 */
	@Inject private CodeArchiver codeActions;
	
	// Views
	private RecyclerView recycler;
	private TextView emptyView;
	private TextView emptySubView;
	
	//Other
	private CodeAdapter adapter;
	/**
	 * Not null only while the group-selection mode is active; a card tap checks it to choose
	 * between toggling the selection and opening the code's events.
	 */
	private ActionMode actionMode;
	
	/**
	 * The bundle carries the theme chosen for the list and the "archived" flag, which onCreate
	 * reads back.
	 */
	public static CodesFragment newInstance(boolean archived)
	{
		Bundle args = withTheme(new Bundle(2), archived ? R.style.AppTheme_Archived : R.style.AppTheme_Codes);
		args.putBoolean("archived", archived);
		
		CodesFragment r = new CodesFragment();
		r.setArguments(args);
		return r;
	}
	
	@Override public int getDrawerItemId()
	{
		return archived ? R.id.drawer_archived : R.id.drawer_codes;
	}
	
	public boolean isArchived()
	{
		return archived;
	}
	
	/**
	 * The archived flag must be set before initLoader, because a new loader is built through
	 * onCreateLoader, which reads that field.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		archived = getArguments().getBoolean("archived");
		getLoaderManager().initLoader(0, getArguments(), this);
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.codes, container, false);
	}
	
	/**
	 * Without a saved state, the selected code stays at the adapter's -2 sentinel. A saved state
	 * with no stored id restores -1, which differs from -2, so every card then gets the grey
	 * theme.
	 */
	@Override public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		adapter = new CodeAdapter(null);
		
		if (savedInstanceState != null)
		{
			adapter.setSelectedCode(savedInstanceState.getLong("selectedCodeId", -1), savedInstanceState.getInt("selectedThemeId", 0));
		}
		
		recycler = (RecyclerView) view.findViewById(R.id.recycler);
		recycler.setAdapter(adapter);
		
		emptyView = (TextView) view.findViewById(R.id.empty);
		emptyView.setText(archived ? R.string.msg_nothing_here : R.string.msg_all_ready);
		emptyView.setCompoundDrawablesWithIntrinsicBounds(null, AppCompatResources.getDrawable(getContext(), R.drawable.beach), null, null);
		emptyView.setVisibility(View.GONE);
		
		emptySubView = (TextView) view.findViewById(R.id.emptySub);
		emptySubView.setVisibility(View.GONE);
		
		ItemTouchHelper dragTouchHelper = new ItemTouchHelper(new DragCallback());
		dragTouchHelper.attachToRecyclerView(recycler);
		
		// The archived list never offers pull to refresh.
		setSwipeEnabled(!archived);
	}
	
	/**
	 * Keeps swipe refresh off for the archived list, whoever asks to enable it.
	 */
	@Override public void setSwipeEnabled(boolean enabled)
	{
		super.setSwipeEnabled(enabled && !archived);
	}
	
	/**
	 * The adapter is null when no view was ever created.
	 */
	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (adapter != null)
		{
			outState.putLong("selectedCodeId", adapter.selectedCodeId);
			outState.putInt("selectedThemeId", adapter.selectedThemeId);
		}
	}
	
	/**
	 * The span count is set again on each resume, so a change to the single-column setting takes
	 * effect when the user comes back to this list.
	 */
	@Override public void onResume()
	{
		super.onResume();
		
		((StaggeredGridLayoutManager) recycler.getLayoutManager()).setSpanCount(ConfigActivity.isSingleColumnDesign(getContext()) ? 1 : getResources().getInteger(R.integer.codes_columns));
	}
	
	/**
	 * The pending counter goes up before the service is started. The receiver, posted on the
	 * inherited handler, brings it down when any result arrives, whatever its code.
	 */
	@Override protected void onRefresh()
	{
		ResultReceiver resultReceiver = new ResultReceiver(handler)
		{
			@Override protected void onReceiveResult(int resultCode, Bundle resultData)
			{
				decrementPending();
			}
		};
		
		incrementPending();
		TrackerIntentService.refreshCodes(getContext(), resultReceiver);
	}
	
	//Search computations
	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.codes, menu);
		
		//Search functionality
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
		// The search item may have no action view, so the listeners are only attached when one
		// exists.
		if (searchView != null)
		{
			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		}
	}
	
	/**
	 * Returning false leaves the submit to the SearchView's default handling; the filter is
	 * already applied as the text changes.
	 */
	@Override public boolean onQueryTextSubmit(String query)
	{
		return false;
	}
	
	/**
	 * Filters again on every keystroke.
	 */
	@Override public boolean onQueryTextChange(String query)
	{
		if (adapter != null)
		{
			adapter.filter(query);
		}
		
		return false;
	}
	
	/**
	 * Closing the search restores the unfiltered list.
	 */
	@Override public boolean onClose()
	{
		if (adapter != null)
		{
			adapter.filter((String) null);
		}
		
		return false;
	}
	
	/**
	 * The code shown by the main activity keeps its service theme, and the other cards turn grey.
	 */
	@Override public void onTintChanged(int themeResId, ColorStateList tintList)
	{
		if (adapter != null)
		{
			long selectedId = getMainActivity().currentCodeId();
			adapter.setSelectedCode(selectedId, themeResId);
		}
	}
	
	private void startActionMode()
	{
		actionMode = getMainActivity().startSupportActionMode((ActionMode.Callback) this);
		updateActionModeTitle();
	}
	
	/**
	 * The count is used twice: once to pick the plural form and once as the format argument. With
	 * 3 entries selected, the "other" form is formatted with 3.
	 */
	private void updateActionModeTitle()
	{
		if (actionMode != null)
		{
			int count = adapter.selectedEntries.size();
			actionMode.setTitle(getResources().getQuantityString(R.plurals.select_title, count, count));
			actionMode.invalidate();
		}
	}
	
	@Override public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.codes_group_ops, menu);
		return true;
	}
	
	/**
	 * Only one of archive or unarchive is kept, to match the list. The group stays disabled while
	 * nothing is selected, as right after a long press starts the mode.
	 */
	@Override public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
		boolean hasSelection = !adapter.selectedEntries.isEmpty();
		menu.removeItem(archived ? R.id.archive : R.id.unarchive);
		menu.setGroupEnabled(R.id.codesGroup, hasSelection);
		return true;
	}
	
	/**
	 * The ids are copied before finishing the mode, because onDestroyActionMode clears
	 * selectedEntries. The selection is a HashSet, so the name passed on belongs to whichever
	 * entry it yields first. With no selection, or with an unknown item, the method returns false.
	 */
	@Override public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		long[] codeIds = new long[adapter.selectedEntries.size()];
		
		int i = 0;
		String firstName = null;
		for (CodeEntry entry : adapter.selectedEntries)
		{
			codeIds[i] = entry.code.id;
			if (i == 0)
			{
				firstName = entry.code.getName();
			}
			
			i++;
		}
		actionMode.finish();
		
		if (codeIds.length > 0)
		{
			switch (item.getItemId())
			{
				
				case R.id.unarchive:
				{
					codeActions.archiveCodes(this, false, null, firstName, codeIds);
					return true;
				}
				
				case R.id.archive:
				{
					codeActions.archiveCodes(this, true, null, firstName, codeIds);
					return true;
				}
				
				case R.id.delete:
				{
					codeActions.deleteCodes(this, codeIds);
					return true;
				}
				
				default:
				{
					return false;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Clearing the selection also rebinds every card so the highlight goes away.
	 */
	@Override public void onDestroyActionMode(ActionMode mode)
	{
		actionMode = null;
		adapter.clearSelection();
	}
	
	/**
	 * The loader id and bundle are not used; only the archived field shapes the query.
	 */
	@Override public Loader<List<CodeEntry>> onCreateLoader(int i, Bundle bundle)
	{
		return new CodesLoader(getContext(), archived);
	}
	
	/**
	 * The empty message shows only when the list has no rows after filtering. The sub-message
	 * follows it, but only for the active list.
	 */
	@Override public void onLoadFinished(Loader<List<CodeEntry>> loader, List<CodeEntry> codes)
	{
		adapter.setItems(codes);
		boolean hasItems = adapter.getItemCount() > 0;
		emptyView.setVisibility(hasItems ? View.GONE : View.VISIBLE);
		emptySubView.setVisibility(archived ? View.GONE : emptyView.getVisibility());
	}
	
	@Override public void onLoaderReset(Loader<List<CodeEntry>> loader)
	{
	}
	
	/**
	 * Equality and hash depend only on the wrapped code. Entries rebuilt by a reload therefore
	 * match the old ones when their codes are equal, which lets setItems keep the selection
	 * through retainAll.
	 */
	static class CodeEntry
	{
		public final Code code;
		public final TrackingEvent events;
		public final ServiceRegistry.ServiceInfo service;
		public final Drawable logo;
		/**
		 * Null when the archiver gives no age; a card hides its badge in that case.
		 */
		public final Integer age;
		
		public CodeEntry(Code code, TrackingEvent events, ServiceRegistry.ServiceInfo service, Integer age)
		{
			this.code = code;
			this.events = events;
			this.service = service;
			// The icon is mutated so that the colour filter set in onBindViewHolder affects only
			// this entry's drawable.
			this.logo = service.loadIcon().mutate();
			this.age = age;
		}
		
		@Override public String toString()
		{
			return code.toString();
		}
		
		@Override public int hashCode()
		{
			return code != null ? code.hashCode() : 0;
		}
		
		@Override public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}
			
			if (!(o instanceof CodeEntry))
			{
				return false;
			}
			
			CodeEntry other = (CodeEntry) o;
			return (code != null) ? code.equals(other.code) : (other.code == null);
		}
	}
	
	/**
	 * Holds one card's views plus the entry and fragment bound last, which the click handler
	 * needs.
	 */
	private static class CodeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		private final CardView card;
		private final TextView nameView;
		private final TextView contentView;
		private final TextView notesView;
		private final ImageView failedMark;
		private final ImageView logoView;
		private final GradientDrawable logoBackground;
		private final TextView dateView;
		private final TextView ageView;
		private final GradientDrawable ageBackground;
		private final ImageView finalizedMark;
		/**
		 * True when the card was inflated with the grey theme, meaning it is not the selected
		 * code.
		 */
		private final boolean archivedRow;
		private final int defaultTextColor;
		private final int logoFallbackColor;
		
		//Current state
		private CodeEntry entry;
		private CodesFragment fragment;
		
		public CodeViewHolder(View v, boolean archivedRow)
		{
			super(v);
			
			card = (CardView) v;
			nameView = (TextView) v.findViewById(R.id.name);
			contentView = (TextView) v.findViewById(R.id.content);
			notesView = (TextView) v.findViewById(R.id.notes);
			failedMark = (ImageView) v.findViewById(R.id.failedMark);
			logoView = (ImageView) v.findViewById(R.id.serviceLogo);
			// Mutated so that setting this card's logo colour leaves other views alone; the age
			// background below is mutated for the same reason.
			logoBackground = (GradientDrawable) logoView.getBackground().mutate();
			dateView = (TextView) v.findViewById(R.id.date);
			ageView = (TextView) v.findViewById(R.id.age);
			ageBackground = (GradientDrawable) ageView.getBackground().mutate();
			finalizedMark = (ImageView) v.findViewById(R.id.finalized);
			this.archivedRow = archivedRow;
			
			// Both colours come from the themed card just inflated, and grey cards use them for
			// the logo.
			defaultTextColor = nameView.getTextColors().getDefaultColor();
			logoFallbackColor = ColorDrawables.getDrawableColor((ColorDrawable) nameView.getBackground());
			
			v.setOnClickListener(this);
		}
		
		/**
		 * Taps are ignored unless the fragment is resumed. In selection mode a tap toggles the
		 * entry. Otherwise the code's events open in the theme of its service, after the back
		 * stack is popped.
		 */
		@Override public void onClick(View v)
		{
			if ((fragment != null) && fragment.isResumed())
			{
				if (fragment.actionMode != null)
				{
					fragment.adapter.toggleSelection(entry);
				}
				else
				{
					EventsFragment events = EventsFragment.newInstance(entry.code.id, fragment.services.getThemeResId(entry.code.service));
					
					MainActivity activity = fragment.getMainActivity();
					activity.popBackStack();
					activity.showFragment(events);
				}
			}
		}
	}
	
	/**
	 * Gets five change-action names at construction.
	 */
	private static class CodesLoader extends ReceiverLoader
	{
		@Inject private CodeDao codeRepository;
		@Inject private TrackDataStore eventRepository;
		@Inject private CodeArchiver codeManager;
		@Inject private ServiceRegistry services;
		private final boolean archived;
		
		public CodesLoader(Context context, boolean archived)
		{
			super(context, "gs.envios.app.ww.ACTION_CODE_META_CHANGED", "gs.envios.app.ww.ACTION_CODE_CONTENT_CHANGED", "gs.envios.app.ww.ACTION_CODE_POSITION_CHANGED", "gs.envios.app.ww.ACTION_CODE_DELETED", "gs.envios.app.ww.ACTION_EVENTS_CHANGED");
			this.archived = archived;
		}
		
		/**
		 * Makes one service lookup, one event read and one age computation per code, and keeps the
		 * order the DAO returns.
		 */
		@Override public List<CodeEntry> loadInBackground()
		{
			List<Code> localCodes = codeRepository.getByArchived(archived);
			List<CodeEntry> r = new ArrayList<>(localCodes.size());
			
			for (Code c : localCodes)
			{
				ServiceRegistry.ServiceInfo service = services.findService(c.service);
				TrackingEvent event = eventRepository.getEvent(c.id);
				Integer age = codeManager.getAgeDays(c);
				
				r.add(new CodeEntry(c, event, service, age));
			}
			
			return r;
		}
	}
	
	/**
	 * The dragging flag tells a long press apart from a reorder. It is set when a drag starts and
	 * cleared once the card hovers over another one. So only a drag that ends without passing over
	 * another card starts the action mode.
	 */
	private class DragCallback extends ItemTouchHelper.Callback
	{
		private boolean dragging;
		
		/**
		 * Movement flags allow dragging in all four directions and no swipe.
		 */
		@Override public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
		{
			// Drag in any direction, no swipe
			return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END, 0);
		}
		
		/**
		 * The adapter moves the item and sends notifyItemMoved itself.
		 */
		@Override public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder)
		{
			adapter.moveItem(srcHolder.getAdapterPosition(), targetHolder.getAdapterPosition());
			return false;
		}
		
		@Override public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
		{
		}
		
		/**
		 * Long-press dragging is off while filtered, since the saved order is the order of the
		 * list shown, which then holds only the matches.
		 */
		@Override public boolean isLongPressDragEnabled()
		{
			return !adapter.isFiltered();
		}
		
		@Override public boolean isItemViewSwipeEnabled()
		{
			return false;
		}
		
		@Override public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState)
		{
			if (actionState != ItemTouchHelper.ACTION_STATE_DRAG)
			{
				if (dragging)
				{
					startActionMode();
				}
				
				dragging = false;
			}
			else
			{
				dragging = true;
			}
			
			super.onSelectedChanged(viewHolder, actionState);
		}
		
		@Override public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target)
		{
			dragging = false;
			return super.canDropOver(recyclerView, current, target);
		}
	}
	
	/**
	 * Handler messages with code 0 carry the delayed hand-off of the order.
	 */
	private class CodeAdapter extends RecyclerView.Adapter<CodeViewHolder> implements Handler.Callback
	{
		private final int normalColor = getResources().getColor(R.color.card_normal);
		private final int selectedColor = getResources().getColor(R.color.card_selected);
		
		private final Handler handler = new Handler(Looper.getMainLooper(), this);
		
		/**
		 * allItems is the loaded list. items is either the same reference or a filtered copy, and
		 * isFiltered compares the two references.
		 */
		private List<CodeEntry> allItems;
		private List<CodeEntry> items;
		private String filterQuery;
		private final Set<CodeEntry> selectedEntries = new HashSet<>();
        /**
         * Maps a code id to its index in allItems; it is rebuilt on each setItems and read by
         * setSelectedCode.
         */
        private final LongSparseArray<Integer> positionById = new LongSparseArray<>();
		/**
		 * -2 means no selected code was ever set, and then no card is greyed.
		 */
		private long selectedCodeId = -2;
		private int selectedThemeId = R.style.AppTheme;
		
		/**
		 * The stable ids are the code ids.
		 */
		public CodeAdapter(List<CodeEntry> items)
		{
			setHasStableIds(true);
			setItems(items);
		}
		
		/**
		 * Selected entries that are gone after a reload are dropped, and a null list drops them
		 * all. The current query is then applied again, so the search survives reloads.
		 */
		void setItems(List<CodeEntry> items)
		{
			this.allItems = items;
			this.positionById.clear();
			
			if (items != null)
			{
				selectedEntries.retainAll(items);
				for (int i = 0, c = items.size(); i < c; i++)
				{
					CodeEntry entry = items.get(i);
					this.positionById.put(entry.code.id, i);
				}
				
			}
			else
			{
				selectedEntries.clear();
			}
			
			filter(filterQuery);
		}
		
		/**
		 * Moving from 1 to 3 over slots X,Y,Z turns the sublist [1..3] into Y,Z,X, so X ends at 3.
		 * Moving from 3 to 1 turns it into Z,X,Y.
		 */
		public void moveItem(int fromPosition, int toPosition)
		{
			try
			{
				// A move, as notifyItemMoved shows it: the slots between both positions shift by
				// one, also when a drag in a grid moves a whole row per step. Out-of-range
				// positions are ignored.
				Collections.rotate(items.subList(Math.min(fromPosition, toPosition), Math.max(fromPosition, toPosition) + 1), fromPosition < toPosition ? -1 : 1);
			}
			catch (IndexOutOfBoundsException ex)
			{
				//Ignore
				return;
			}
			
			notifyItemMoved(fromPosition, toPosition);
			
			// Store the new order after a short delay
			handler.removeMessages(0);
			// Each move drops the pending message, so a drag of many steps leads to one hand-off,
			// one second after the last step.
			handler.sendEmptyMessageDelayed(0, TimeUnit.SECONDS.toMillis(1));
		}
		
		/**
		 * Passes the ids of the list shown, in its current order, to a CodeCountTask.
		 */
		@Override public boolean handleMessage(Message msg)
		{
			long[] codeIds = new long[items.size()];
			int i = 0;
			for (CodeEntry entry : items)
			{
				codeIds[i++] = entry.code.id;
			}
			
			CodeCountTask task = new CodeCountTask(getContext());
			task.execute(codeIds);
			
			return true;
		}
		
		/**
		 * A theme of 0 falls back to the app theme. When both the old and the new id are 0 or
		 * more, only those two cards are rebound. Otherwise every card's view type may change, so
		 * all of them are rebound. Going from -2 to 5 takes the full range.
		 */
		public void setSelectedCode(long selectedCodeId, int selectedThemeId)
		{
			this.selectedThemeId = (selectedThemeId != 0) ? selectedThemeId : R.style.AppTheme;
			if (this.selectedCodeId != selectedCodeId)
			{
				long oldCodeId = this.selectedCodeId;
				this.selectedCodeId = selectedCodeId;
				
				if ((oldCodeId >= 0) && (selectedCodeId >= 0))
				{
					Integer oldPos = positionById.get(oldCodeId);
					Integer newPos = positionById.get(selectedCodeId);
				
					if (oldPos != null)
					{
						notifyItemChanged(oldPos);
					}
				
					if (newPos != null)
					{
						notifyItemChanged(newPos);
					}
				}
				else
				{
					notifyItemRangeChanged(0, getItemCount());
				}
			}
		}
		
		/**
		 * Rebinds every card, since any of them may have been highlighted.
		 */
		public void clearSelection()
		{
			selectedEntries.clear();
			notifyDataSetChanged();
			updateActionModeTitle();
		}
		
		/**
		 * add returns false when the entry was already there, and then it is removed, so each call
		 * flips its state.
		 */
		public void toggleSelection(CodeEntry entry)
		{
			if (!selectedEntries.add(entry))
			{
				selectedEntries.remove(entry);
			}
			
			notifyItemChanged(items.indexOf(entry));
			updateActionModeTitle();
		}
		
		/**
		 * The view type is a theme resource, so the card is inflated in that theme; the grey theme
		 * marks the row as not selected.
		 */
		@Override public CodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View v = LayoutInflater.from(new ContextThemeWrapper(parent.getContext(), viewType)).inflate(R.layout.codes_item, parent, false);
			return new CodeViewHolder(v, viewType == R.style.AppTheme_Grey);
		}
		
		/**
		 * The fragment and entry are stored on the holder so a tap can act on them.
		 */
		@Override public void onBindViewHolder(CodeViewHolder holder, int position)
		{
			holder.fragment = CodesFragment.this;
			holder.entry = items.get(position);

			Context context = holder.itemView.getContext();
			String contentText = (holder.entry.events != null) ? holder.entry.events.description : null;
			Date date = (holder.entry.events != null) ? holder.entry.events.date : null;

			holder.nameView.setText(holder.entry.code.getName());
			holder.contentView.setText(TextUtils.isEmpty(contentText) ? CodesFragment.this.getString(R.string.msg_events_empty) : contentText);
			holder.notesView.setText(holder.entry.code.notes);
			holder.notesView.setVisibility(TextUtils.isEmpty(holder.notesView.getText()) ? View.GONE : View.VISIBLE);
			holder.dateView.setText((date == null) ? null : DateUtils.getRelativeTimeSpanString(context, holder.entry.events.date.getTime()));
			holder.failedMark.setVisibility(holder.entry.code.failed ? View.VISIBLE : View.GONE);
			holder.logoView.setImageDrawable(holder.entry.logo);
			holder.dateView.setVisibility((date != null) ? View.VISIBLE : View.INVISIBLE);
			// An age of 7 shows "7". Any age above 99, such as 120, shows ":)".
			holder.ageView.setText((holder.entry.age != null) ? ((holder.entry.age > 99) ? ":)" : String.valueOf(holder.entry.age)) : null);
			holder.ageBackground.setColor(codeActions.getAgeColor(holder.entry.age));
			// The age badge hides for finalized or failed codes, and the finalized mark hides when
			// the code failed.
			holder.ageView.setVisibility((holder.entry.age != null) && !holder.entry.code.finalized && !holder.entry.code.failed ? View.VISIBLE : View.GONE);
			
			holder.finalizedMark.setVisibility(holder.entry.code.finalized && !holder.entry.code.failed ? View.VISIBLE : View.GONE);
			
			// The filter is set on every bind because the logo belongs to the entry, which can be
			// bound in a grey card and later in a themed one.
			if (holder.archivedRow)
			{
				holder.entry.logo.setColorFilter(holder.defaultTextColor, PorterDuff.Mode.SRC_ATOP);
				holder.logoBackground.setColor(holder.logoFallbackColor);
			}
			else
			{
				holder.entry.logo.setColorFilter(null);
				holder.logoBackground.setColor(holder.entry.service.color);
			}

			// Selection shows both as the view's selected state and as the card colour.
			holder.itemView.setSelected(selectedEntries.contains(holder.entry));
			holder.card.setCardBackgroundColor(holder.itemView.isSelected() ? selectedColor : normalColor);
		}
		
		/**
		 * With selectedCodeId 5, the row with id 5 gets selectedThemeId and the row with id 7 gets
		 * the grey theme. While it is -2, every row gets selectedThemeId.
		 */
		@Override public int getItemViewType(int position)
		{
			return (selectedCodeId != -2) && (getItemId(position) != selectedCodeId) 
					? R.style.AppTheme_Grey 
					: selectedThemeId;
		}
		
		@Override public int getItemCount()
		{
			return (items != null) ? items.size() : 0;
		}
		
		@Override public long getItemId(int position)
		{
			return items.get(position).code.id;
		}
		
		public boolean isFiltered()
		{
			return items != allItems;
		}
		
		/**
		 * A blank query shares allItems without copying. Any other query is normalized and
		 * lowercased, and a copy is pruned to the matching entries.
		 */
		public void filter(String query)
		{
			if (StringUtils.isBlank(query))
			{
				filterQuery = null;
				items = allItems;
			}
			else
			{
				filterQuery = StringUtils.normalize(query).toLowerCase();
				items = (allItems != null) ? new ArrayList<>(allItems) : new ArrayList<CodeEntry>();
				
				for (Iterator<CodeEntry> i = items.iterator(); i.hasNext();)
				{
					CodeEntry entry = (CodeEntry) i.next();
					if (!matches(entry, filterQuery))
					{
						i.remove();
					}
				}
			}
			
			notifyDataSetChanged();
		}
		
		/**
		 * The query comes in already normalized and lowercased. Each field is treated the same way
		 * and tested by substring: service sort name and search text, code, name, notes, and the
		 * event's description and location. Null optional fields are skipped.
		 */
		private boolean matches(CodeEntry entry, String query)
		{
			return StringUtils.normalize(entry.service.sortName).toLowerCase().contains(query) ||
				   ((entry.service.searchText != null) && StringUtils.normalize(entry.service.searchText).toLowerCase().contains(query)) ||
				   StringUtils.normalize(entry.code.code).toLowerCase().contains(query) ||
				   ((entry.code.name != null) && StringUtils.normalize(entry.code.name).toLowerCase().contains(query)) ||
				   ((entry.code.notes != null) && StringUtils.normalize(entry.code.notes).toLowerCase().contains(query)) ||
				   ((entry.events != null) && (
						((entry.events.description != null) && StringUtils.normalize(entry.events.description).toLowerCase().contains(query)) ||
						((entry.events.location != null) && StringUtils.normalize(entry.events.location).toLowerCase().contains(query))
						));
		}
	}
}
