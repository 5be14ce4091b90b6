package gs.envios.app.background.sync;

import java.util.Date;

/**
 * An entry that can be restored. Shares a common {@link CodeKey} model that
 * allows item comparisons.
 */
class CodeEntry extends CodeKey {
	/**
	 * Equality comes from CodeKey: name and both dates are ignored.
	 */
	public final String name;
	public final Date startDate;
	/**
	 * Used for sorting and display, so it must not be null.
	 */
	public final Date date;
	
	public CodeEntry(String code, String service, String name, Date startDate, Date date) {
		super(code, service);
		this.name = name;
		this.startDate = startDate;
		this.date = date;
	}
}
