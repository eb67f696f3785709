/*
 * Opens a fresh JDBC connection for every request and closes it on release, so no connection is
 * kept between calls. valueOf parses a JDBC-SOURCE document, Meta checks its doctype and root, and
 * the constructor then pulls out the three settings.
 */
package z.util.db.jdbc.connection;

import java.sql.Connection;
import java.sql.DriverManager;

import z.util.factory.Meta;
import z.util.xml.XML;

/**
 * JDBC Connector: every newConnection opens a new connection through DriverManager.
 */
public class ConnectionFactory implements JDBCNC {

	protected String url;
	protected String user;
	protected String password;

	/**
	 * URL and user must be present, or getValueNoNull throws TagMissedException; an absent
	 * password stays null and is passed to DriverManager that way.
	 */
	protected ConnectionFactory(Meta meta) {
		url = (String) meta.getValueNoNull(URL);
		user = (String) meta.getValueNoNull(USER);
		password = (String) meta.getValue(PASSWORD);
	}

	public void append(StringBuilder sb) {
		sb.append("ConnectionFactory = {");
		sb.append("\n\turl = ").append(url);
		sb.append("\n\tuser = ").append(user);
		// the password is masked so it does not end up in logs
		sb.append("\n\tpassword = ").append(password == null ? null : "******");
		sb.append("\n}");
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		append(sb);
		return sb.toString();
	}

	@Override
	public Connection newConnection() throws Exception {
		return DriverManager.getConnection(url, user, password);
	}

	@Override
	public void releaseConnection(Connection con) throws Exception {
		// A null con, as when newConnection failed, is skipped.
		if (con != null) con.close();
	}

	public static ConnectionFactory valueOf(String src) throws Exception {
		return new ConnectionFactory(
				Meta.valueOf(XML.getDocument(src), DOCTYPE_JDBC_SOURCE, "configuration"));
	}
}
