/*
 * Exercises JDBCDataSet end to end: the output of its main method, loading with a formatter that
 * rejects rows, errors for missing settings and bad queries, and validation of Jedis settings
 * documents. Output is captured by swapping System.out and restoring it in finally, so later tests
 * print normally.
 */
package z.ml.dataset;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.ResultSet;

import org.junit.Test;

import z.util.db.jedis.connection.JedisFactory;
import z.util.xml.exception.DocTypeMismatchedException;
import z.util.xml.exception.DuplicatedTagException;
import z.util.xml.exception.TagMissedException;
import z.util.xml.exception.UnknownTagException;

public class JDBCDataSetTest {

	@Test
	public void mainPrintsFactoryAndDataSet() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			JDBCDataSet.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String s = out.toString();
		assertTrue(s.contains("password = ******"));
		assertTrue(s.contains("number = 9"));
		// Here Y is printed as two numbers rather than the type text, so main formats y its own
		// way.
		assertTrue(s.contains("X=[5.1, 3.5, 1.4, 0.2], Y=[0.0, 0.0]"));
		assertTrue(s.contains("X=[6.4, 3.2, 4.5, 1.5], Y=[0.0, 1.0]"));
		assertTrue(s.contains("JDBCDataSet<===="));
	}

	@Test
	public void loadSkipsRowsTheFormatterRejects() throws Exception {
		JDBCDataSet<double[], String> ds = DataSetTest.iris();
		// The original formatter is kept so the wrapper below reuses its x and changes only y.
		JDBCDataSet.JDBCFormatter<double[], String> all = (JDBCDataSet.JDBCFormatter) ds.getFormatter();
		ds.setFormatter(new JDBCDataSet.JDBCFormatter<double[], String>() {
			public double[] formatX(ResultSet rs) throws Exception {
				return all.formatX(rs);
			}
			public String formatY(ResultSet rs) throws Exception {
				String type = rs.getString("type");
				// A null y marks the row to be skipped; the 3 virginica rows drop out, leaving 6.
				return "Iris-virginica".equals(type) ? null : type;
			}
		});
		assertEquals(6, ds.load());
		assertEquals(6, ds.number());
		assertFalse(ds.bufferY.contains("Iris-virginica"));
	}

	@Test
	public void loadErrors() throws Exception {
		JDBCDataSet<double[], String> ds = DataSetTest.iris();
		String[] missing = {"JDBCNC", "query", "handler"};
		// Each set lacks exactly one of connection source, query and formatter, in the same order
		// as the names in missing.
		JDBCDataSet[] sets = {new JDBCDataSet().setQuery("q").setFormatter(ds.getFormatter()),
				new JDBCDataSet().setNC(ds.getNc()).setFormatter(ds.getFormatter()),
				new JDBCDataSet().setNC(ds.getNc()).setQuery("q")};
		for (int i = 0; i < sets.length; i++) {
			try {
				sets[i].load();
				fail(missing[i]);
			} catch (NullPointerException e) {
				// The message must name the missing setting; the formatter is reported as handler.
				assertTrue(e.getMessage().startsWith(missing[i] + " can't be null!"));
			}
		}
		try {
			// A query that fails in the database surfaces from load as an unchecked exception.
			ds.setQuery("select * from data_mining2.no_such_table").load();
			fail();
		} catch (RuntimeException e) {
		}
	}

	static JedisFactory jedis(String doctype, String root, String properties) throws Exception {
		return JedisFactory.valueOf(new ByteArrayInputStream(("<?xml version=\"1.0\"?>\n<!DOCTYPE " + doctype
				+ ">\n<" + root + ">" + properties + "</" + root + ">").getBytes("UTF-8")));
	}

	@Test
	public void settingsErrors() throws Exception {
		String host = "<property name=\"jedis.host\">localhost</property>";
		String port = "<property name=\"jedis.port\" type=\"int\">6379</property>";
		// Each case breaks one rule that Meta checks: wrong doctype, wrong root, an unknown
		// element, a repeated name. The exact exception class must match.
		Object[][] cases = {
				{"JDBC-SOURCE", "configuration", host + port, DocTypeMismatchedException.class},
				{"JEDIS-SOURCE", "config", host + port, TagMissedException.class},
				{"JEDIS-SOURCE", "configuration", host + port + "<value/>", UnknownTagException.class},
				{"JEDIS-SOURCE", "configuration", host + port + host, DuplicatedTagException.class}};
		for (Object[] c : cases) {
			try {
				jedis((String) c[0], (String) c[1], (String) c[2]);
				fail(c[3].toString());
			} catch (RuntimeException e) {
				assertEquals(c[3], e.getClass());
			}
		}
		try {
			// Host alone parses, but the port is required, so the failure names jedis.port.
			jedis("JEDIS-SOURCE", "configuration", host);
			fail();
		} catch (TagMissedException e) {
			assertTrue(e.getMessage().contains("jedis.port"));
		}
		assertEquals(6379, jedis("JEDIS-SOURCE", "configuration", host + port).getPort());
	}
}
