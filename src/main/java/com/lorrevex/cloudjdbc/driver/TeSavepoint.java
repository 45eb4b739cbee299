package com.lorrevex.cloudjdbc.driver;

import com.lorrevex.cloudjdbc.logging.hackLog;

import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * The connections keep no transactions, so a savepoint marks nothing: it has id 0 and no name.
 */
public class TeSavepoint implements Savepoint {

	@Override
	public int getSavepointId() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getSavepointId");
		// Every savepoint has the id 0, so no two can be told apart.
		return 0;
	}

	@Override
	public String getSavepointName() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getSavepointName");
		// The name is the empty string, never null.
		return "";
	}
}
