/*
 * Fixes the connection type to java.sql.Connection and names the settings keys that
 * ConnectionFactory reads from its configuration document.
 */
package z.util.db.jdbc.connection;

import java.sql.Connection;

import z.util.db.NewConnection;

/**
 * 创建JDBC连接所需要的参数
 */
public interface JDBCNC extends NewConnection<Connection> {

	/**
	 * Keys read from a JDBC-SOURCE document with a "configuration" root. URL and user are
	 * required.
	 */
	public static final String DOCTYPE_JDBC_SOURCE = "JDBC-SOURCE";

	public static final String URL = "jdbc.url";
	public static final String USER = "jdbc.user";
	public static final String PASSWORD = "jdbc.password";
}
