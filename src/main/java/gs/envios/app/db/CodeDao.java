/*
 * Declares the persistence operations for Code records: lookups by id, by code and service or by
 * archived state, per-field updates, deletion, position ordering and insertion.
 */
package gs.envios.app.db;

import gs.envios.app.model.Code;

import java.util.List;
import java.util.Map;

public interface CodeDao {
	List<Code> getAll();
	
	Code findById(long codeId);
	
	Code findByCodeAndService(String code, String service);
	
	List<Code> getByArchived(boolean archived);
	
	boolean updateDetails(long id, String service, String codeHint, String origin, String destination);
	
	boolean setUpdated(long codeId, long updated);
	
	Map<String, Integer> countByService();
	
	boolean setFinalized(long codeId, boolean finalized);
	
	boolean setFailed(long codeId, boolean failed);
	
	boolean setArchived(long codeId, boolean archived);
	
	boolean delete(long codeId);
	
	/**
	 * Takes all ids in one array and returns an int rather than a boolean.
	 */
	int savePositions(long[] codeIds);
	
	boolean incrementReportedTimes(long codeId);
	
	/**
	 * Dates are passed as long values rather than Date objects.
	 */
	long insert(long folderId,
	                 String name,
	                 String code,
	                 String[] codeExtras,
	                 String service,
	                 boolean alwaysVisible,
	                 int position,
	                 String notes,
	                 long startDate,
	                 long date);
	
	/**
	 * Shorter overload without alwaysVisible, position or the two dates.
	 */
	long insert(long folderId,
	                 String name,
	                 String code,
	                 String[] codeExtras,
	                 String service,
	                 String notes);
	
}
