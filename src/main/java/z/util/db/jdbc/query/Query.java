/*
 * Loads table rows into objects by reflection. select borrows a connection from the JDBCNC, runs
 * one query and fills a new instance for each row, field by field. The connection is released in
 * finally whether or not the query succeeds.
 */
package z.util.db.jdbc.query;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import z.util.db.jdbc.connection.JDBCNC;
import z.util.ds.linear.ZArrayList;
import z.util.lang.Lang;

/**
 * Maps the rows of the table named by a class's simple name to objects of that class.
 */
public class Query {

	protected JDBCNC nc;

	public Query(JDBCNC nc) {
		if (nc == null) throw new NullPointerException("JDBCNC can't be null!");
		this.nc = nc;
	}

	/**
	 * Runs "select * from [simple name of clazz] [condition]". Each declared non-static field of a
	 * new clazz object is set from the column of its name.
	 */
	public List select(Class clazz, String condition) {
		Connection con = null;
		try {
			con = nc.newConnection();
			// getDeclaredFields leaves out inherited fields, so a superclass's fields are never
			// filled.
			Field[] fields = clazz.getDeclaredFields();
			for (Field field : fields) field.setAccessible(true);
			List list = new ZArrayList();
			try (PreparedStatement pst = con.prepareStatement(
					"select * from " + clazz.getSimpleName() + " " + condition);
					ResultSet rs = pst.executeQuery()) {
				while (rs.next()) {
					// clazz needs a no-arg constructor reachable from here; each row gets its own
					// instance.
					Object val = clazz.newInstance();
					for (Field field : fields)
						if (!Modifier.isStatic(field.getModifiers()))
							field.set(val, Lang.getConverter(field.getType()).convert(rs.getString(field.getName())));
					list.add(val);
				}
			}
			return list;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			try {
				nc.releaseConnection(con);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
