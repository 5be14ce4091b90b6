package gs.util.text;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Text watcher that performs complete filtering of input text.
 */
public class FilteringTextWatcher implements TextWatcher {
	private String previousText;
	private TextFilter filter;
	/**
	 * applyingChange blocks re-entry, because replace in afterTextChanged fires this watcher
	 * again.
	 */
	private boolean enabled = true, applyingChange = false;

	/**
	 * Constructs a watcher with the specified filter.
	 *
	 * @param filter the filter used to filter text, or null to revert every change.
	 */
	public FilteringTextWatcher(TextFilter filter) {
		setFilter(filter);
	}

	/**
	 * Constructs a watcher without a filter; until one is set, every change is reverted.
	 */
	public FilteringTextWatcher() {
		this(null);
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// A snapshot of the whole text before each edit; this is what a revert restores.
		previousText = s.toString();
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
	
	@Override
	public void afterTextChanged(Editable s) {
		// While disabled, changes are kept, but previousText is still refreshed on every edit.
		if (!enabled || applyingChange)
			return;
		// A null filter or a rejected change restores the previous text in full.
		if (filter == null || !filter.accept(s, previousText)) {
			applyingChange = true;
			s.replace(0, s.length(), previousText);
			applyingChange = false;
		}
	}
	
	/**
	 * Sets whether filtering is enabled for the watched text.
	 *
	 * @param enabled <code>true</code> to enable filtering, or <code>false</code> to accept every change.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * Sets the filter to perform filtering operation on the text.
	 *
	 * @param filter the filter to use.
	 */
	public void setFilter(TextFilter filter) {
		this.filter = filter;
	}
	
	/**
	 * Interface for filtering text.
	 */
	public interface TextFilter {
		/**
		 * Determines whether the new text should be accepted
		 *
		 * @param newText      the entire text after the user changes something.
		 * @param previousText the previous entire text before the user changed something.
		 * @return <code>true</code> if the change should be kept, or <code>false</code> to revert to the previous
		 * content.
		 */
		boolean accept(Editable newText, String previousText);
	}
}
