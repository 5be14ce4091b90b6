package gs.envios.app.background.sync;

import java.util.Date;

/**
 * An entry that can be restored. Shares a common {@link CodeKey} model that
 * allows item comparisons.
 */
class CodeEntry extends CodeKey {
	/**
	 * Equality comes from CodeKey: fileId and both dates are ignored.
	 */
	public final String fileId;
	public final Date startDate;
	/**
	 * Used for sorting and display, so it must not be null.
	 */
	public final Date date;
	
	public CodeEntry(String code, String service, String fileId, Date startDate, Date date) {
		super(code, service);
		this.fileId = fileId;
		this.startDate = startDate;
		this.date = date;
	}
}
