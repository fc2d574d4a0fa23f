package de.fentelix.android.rmbridge.util;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import de.fentelix.android.rmbridge.RMBridgeService;
import de.fentelix.android.rmbridge.api.CodeShortcut;
import de.fentelix.android.rmbridge.entity.Code;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper methods for persisting and restoring IR codes.
 */
public class CodesUtil {
	/**
	 * Get all locally stored IR codes as list of {@link CodeShortcut}.
	 * @return List of the stored IR codes
	 * @throws SQLException
	 */
	public static List<CodeShortcut> getCodesShortcuts() throws SQLException {
		List<CodeShortcut> shortcuts = new ArrayList<CodeShortcut>();
		Dao<Code, String> codesDao = DaoManager.createDao(RMBridgeService.getConnectionSource(), Code.class);
		

		// Reads the whole table; an empty table yields an empty list, not null.
		List<Code> codes = codesDao.queryForAll();
		for(Code code:codes) {
			CodeShortcut cs = new CodeShortcut(code.getName(), code.getMac(), code.getData());
			shortcuts.add(cs);
		}
		return shortcuts;
	}
	
	/**
	 * Add, or update, locally stored IR codes
	 * @param shortcuts IR codes as list of {@link CodeShortcut}
	 * @throws SQLException
	 */
	public static void addCodes(List<CodeShortcut> shortcuts) throws SQLException {
		Dao<Code, String> codesDao = DaoManager.createDao(RMBridgeService.getConnectionSource(), Code.class);
		
		for(CodeShortcut shortcut:shortcuts) {
			Code code = new Code(shortcut.name, shortcut.mac, shortcut.data);
			// Rows are matched by the Code entity's String id, so a repeated id overwrites the
			// stored code instead of adding a duplicate.
			codesDao.createOrUpdate(code);	
		}
	}
}
