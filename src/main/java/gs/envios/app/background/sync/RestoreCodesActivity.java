package gs.envios.app.background.sync;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;

import gs.envios.app.base.BaseAppCompatActivity;
import gs.envios.app.base.BaseLoader;
import gs.envios.app.ServiceRegistry;
import gs.envios.app.ww.R;
import gs.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the entries the sync service can restore and lets the user pick some of them. Restore
 * hands the picked entries to DataSyncService and closes the screen.
 */
public class RestoreCodesActivity extends BaseAppCompatActivity implements LoaderManager.LoaderCallbacks<List<CodeEntry>>,
		SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
	
	private SwipeRefreshLayout swipeRefresh;
	private RecyclerView recycler;
	private TextView emptyView;
	private Button restoreButton;
	
	@Inject private ServiceRegistry serviceRegistry;
	
	private CodeAdapter adapter;
	
	@Override protected void onCreate(Bundle state) {
		super.onCreate(state);
		
		// Initialize view
		setContentView(R.layout.restore_codes);
		setToolbar((Toolbar) findViewById(R.id.toolbar));
		
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
		swipeRefresh.setOnRefreshListener(this);
		
		recycler = (RecyclerView) findViewById(R.id.recycler);
		// The adapter is created here, before the loader starts, so onLoadFinished always has an
		// adapter to fill.
		recycler.setAdapter(adapter = new CodeAdapter());
		
		emptyView = (TextView) findViewById(R.id.empty);
		emptyView.setCompoundDrawablesWithIntrinsicBounds(null, AppCompatResources.getDrawable(this, R.drawable.beach), null, null);
		emptyView.setVisibility(View.GONE);
		
		restoreButton = (Button) findViewById(R.id.restore);
		// Restore stays disabled until at least one card is selected. setItems disables it again
		// on every reload.
		restoreButton.setEnabled(false);
		restoreButton.setOnClickListener(this);
		
		// Initialize task
		getSupportLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public void onRefresh() {
		// Discards the running loader and builds a new one through onCreateLoader, which turns the
		// refresh spinner back on.
		getSupportLoaderManager().restartLoader(0, null, this);
	}
	
	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		if (featureId == Window.FEATURE_OPTIONS_PANEL)
			getMenuInflater().inflate(R.menu.selection, menu);
		return super.onCreatePanelMenu(featureId, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.selectAll:
		case R.id.selectNone:
			// Both menu items share this branch; the flag is true only for selectAll.
			adapter.selectAll(item.getItemId() == R.id.selectAll);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onClick(View view) {
		AppUtils.showToastRes(this, R.string.msg_config_datasync_restoring);
		// The button is enabled only while the selection is non-empty. The restore runs in the
		// service, so the screen can close at once.
		DataSyncService.restoreCodes(this, adapter.getSelectedItems());
		finish();
	}
	
	private static class CodeViewHolder extends RecyclerView.ViewHolder {
		private final CardView card;
		private final TextView codeView;
		private final TextView dateView;
		
		// Stores the entry bound to the ViewHolder
		private CodeEntry item;
		
		public CodeViewHolder(View itemView) {
			super(itemView);
			card = (CardView) itemView;
			codeView = (TextView) itemView.findViewById(R.id.code);
			dateView = (TextView) itemView.findViewById(R.id.date);
			
			View logoView = itemView.findViewById(R.id.logoBackground);
			// These casts assume the themed item layout uses a ColorDrawable and a
			// GradientDrawable. Any other background throws ClassCastException.
			ColorDrawable logo = (ColorDrawable) logoView.getBackground();
			View logoViewFg = itemView.findViewById(R.id.serviceLogo);
			// mutate() keeps the color change from reaching other views that share the same
			// drawable state.
			GradientDrawable logoRound = (GradientDrawable) logoViewFg.getBackground().mutate();
			logoRound.setColor(gs.util.animation.ColorDrawables.getDrawableColor(logo));
		}
	}
	
	private class CodeAdapter extends RecyclerView.Adapter<CodeViewHolder> {
		
		private final int colorNormal = getResources().getColor(R.color.card_normal);
		private final int colorSelected = getResources().getColor(R.color.card_selected);
		
		private List<CodeEntry> items;
		
		// Stores selection status for every entry
		private boolean[] selected;
		
		@Override
		public CodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createHolder(parent, viewType);
		}
		
		@Override
		public void onBindViewHolder(CodeViewHolder holder, int position) {
			bindHolder(holder, position);
		}
		
		@Override
		public int getItemCount() {
			return (items != null) ? items.size() : 0;
		}
		
		@Override
		public int getItemViewType(int position) {
			CodeEntry entry = items.get(position);
			// The view type is the service's theme resource. Holders are therefore only recycled
			// between entries of the same service.
			return serviceRegistry.getThemeResId(entry.service);
		}
		
		public void setItems(List<CodeEntry> entries) {
			// Store new entries list
			items = entries;
			// A null list gives a zero-length array, so later loops do nothing.
			selected = new boolean[getItemCount()];
			// New selection, disable Restore button
			restoreButton.setEnabled(false);
			// Redraw
			notifyDataSetChanged();
		}
		
		public boolean hasSelection() {
			if (selected != null)
				for (boolean sel : selected)
					if (sel) return true;
			return false;
		}
		
		public ArrayList<CodeEntry> getSelectedItems() {
			final int itemCount = getItemCount();
			ArrayList<CodeEntry> selectedItems = new ArrayList<CodeEntry>(itemCount);
			// With zero items selected may still be null, so it is never indexed.
			if (itemCount > 0) {
				for (int i = 0; i < itemCount; i++)
					if (selected[i])
						selectedItems.add(items.get(i));
			}
			return selectedItems;
		}
		
		/**
		 * Selects or deselects all items, and updates the Restore button.
		 * @param select <code>true</code> to select, <code>false</code> to deselect
		 */
		public void selectAll(boolean select) {
			if (selected != null) {
				Arrays.fill(selected, select);
				// Redraw
				notifyDataSetChanged();
				
				// Check if there are any selected items, and enable Restore button
				restoreButton.setEnabled(hasSelection());
			}
		}
		
		public CodeViewHolder createHolder(ViewGroup parent, int viewType) {
			// viewType is the theme resource id returned by getItemViewType.
			LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(parent.getContext(), viewType));
			View contentView = inflater.inflate(R.layout.restore_codes_item, parent, false);
			return new CodeViewHolder(contentView);
		}
		
		public void bindHolder(final CodeViewHolder holder, int position) {
			holder.item = items.get(position);
			
			// Card contents
			holder.codeView.setText(holder.item.code);
			holder.dateView.setText(DateUtils.formatDateTime(holder.dateView.getContext(),
					holder.item.date.getTime(), DateUtils.FORMAT_ABBREV_ALL));
			
			// Selection mode (set selected state to match item selected status)
			holder.itemView.setSelected(selected[position]);
			holder.card.setCardBackgroundColor(holder.itemView.isSelected() ? colorSelected : colorNormal);
			
			// Setup click listener (for item selection)
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggle the backing array and redraw the item
					int itemPosition = holder.getAdapterPosition();
					if (itemPosition == RecyclerView.NO_POSITION)
						return;
					selected[itemPosition] = !selected[itemPosition];
					notifyItemChanged(itemPosition);
					
					// Check if there are any selected items, and enable Restore button
					restoreButton.setEnabled(hasSelection());
				}
			});
		}
		
	}
	
	/**
	 * A list loader that requests the deleted entries from the {@link DataSyncService}
	 * and returns them sorted by date, newest first.
	 */
	private static class CodeLoader extends BaseLoader implements Comparator<CodeEntry> {
		/**
		 * The Handler is bound to the looper of the thread that constructs the loader.
		 */
		private final Handler handler = new Handler();
		private gs.util.loader.WaitingResultReceiver task;
		
		public CodeLoader(Context context) {
			super(context);
		}
		
		@Override
		public List<CodeEntry> loadInBackground() {
			return loadCodes();
		}
		
		public List<CodeEntry> loadCodes() {
			// Create a WaitingResultReceiver task and execute with DataSyncService
			task = new gs.util.loader.WaitingResultReceiver(this, handler);
			// Blocks this background thread until the receiver has a result.
			DataSyncService.requestDeletedCodes(getContext(), task);
			
			// Wait for the DataSyncService to fill the task with data
			task.await();
			Bundle bundle = task.getResult();
			// A missing bundle or result gives null, which the adapter shows as an empty list.
			if (bundle != null) {
				@SuppressWarnings("unchecked")
				List<CodeEntry> result = (List<CodeEntry>) bundle.getSerializable("result");
				if (result != null) {
					// Sort by date, newest first
					Collections.sort(result, this);
					return result;
				}
			}
			return null;
		}
		
		@Override
		protected void onReleaseResources() {
			super.onReleaseResources();
			// Cancels any request still pending when the loader releases its resources.
			if (task != null)
				task.cancel();
		}
		
		@Override
		public int compare(CodeEntry lhs, CodeEntry rhs) {
			return compareByDate(lhs, rhs);
		}
		
		/**
		 * Compares two entries by date, in reversed order (newer first).
		 * 
		 * @param e1 Object to be compared.
		 * @param e2 Object to be compared.
		 * @return a negative integer, zero, or a positive integer as the first
		 *         argument is newer than, equal to, or older than the second.
		 */
		public int compareByDate(CodeEntry e1, CodeEntry e2) {
			// Negation reverses the order; Date.compareTo returns -1, 0 or 1. A null date throws
			// NullPointerException.
			return -e1.date.compareTo(e2.date);
		}
	}
	
	@Override
	public Loader<List<CodeEntry>> onCreateLoader(int id, Bundle args) {
		// Set swipe-to-refresh list loading layout
		swipeRefresh.setRefreshing(true);
		
		return new CodeLoader(this);
	}
	
	@Override
	public void onLoadFinished(Loader<List<CodeEntry>> loader, List<CodeEntry> data) {
		adapter.setItems(data);
		
		// Null data also counts as zero items and shows the empty view.
		boolean hasItems = (adapter.getItemCount() > 0);
		recycler.setVisibility(hasItems ? View.VISIBLE : View.GONE);
		emptyView.setVisibility(hasItems ? View.GONE : View.VISIBLE);
		
		swipeRefresh.setRefreshing(false);
	}
	
	@Override
	public void onLoaderReset(Loader<List<CodeEntry>> loader) {
	}
}
