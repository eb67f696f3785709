/*
 * Loads samples from a SQL query into the DataSet buffers. A JDBCNC connection source, a query and
 * a ResultSet formatter are set through chained setters. load() then opens a connection, runs the
 * query and hands each row to formatX and formatY, skipping rows where either returns null.
 * Closing the result set, statement and connection is attempted whether or not loading failed.
 * main shows this setup with a four-column input and a two-value class code.
 */
package z.ml.dataset;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import z.util.db.jdbc.connection.ConnectionFactory;
import z.util.db.jdbc.connection.JDBCNC;

public class JDBCDataSet<X, Y> extends DataSet<X, Y, ResultSet> {

	protected JDBCNC nc;
	protected String query;
	
	protected void coreAppend(StringBuilder sb){
        super.coreAppend(sb);
        sb.append("\nnc = ").append(nc);
        sb.append("\nquery = ").append(query);
    }
	
	public JDBCNC getNc() {
		return nc;
	}

	public String getQuery() {
		return query;
	}
	
	public Formatter<X, Y, ResultSet> getFormatter() {
		return formatter;
	}

	/**
	 * Each setter rejects null and returns this, so the calls can be chained before load().
	 */
	public JDBCDataSet setNC(JDBCNC nc) {
		if(nc==null) throw new NullPointerException("JDBCNC can't be null!");
		this.nc = nc;
		return this;
	}

	public JDBCDataSet setQuery(String query){
		if(query==null) throw new NullPointerException("query can't be null!");
		this.query = query;
		return this;
	}
	
	public JDBCDataSet setFormatter(Formatter formatter){
		if(formatter==null) throw new NullPointerException("handler can't be null!");
		this.formatter = formatter;
		return this;
	}
	
	/**
	 * runs the query and loads every row the formatter accepts into the buffers,
	 * the connection is closed afterwards
	 * @return number of loaded samples
	 */
	public int load(){
    	if(nc==null) throw new NullPointerException("JDBCNC can't be null! Set it first.");
    	if(query==null) throw new NullPointerException("query can't be null! Set it first.");
    	if(formatter==null) throw new NullPointerException("handler can't be null!Set if first");
    	
		// The return is reached only after the loop has run, and the loop resets count to 0, so
		// the returned value equals the number of rows actually added.
		int count = -1;
		Connection con=null;
		PreparedStatement pst=null;
		ResultSet rs= null;
		try {
			con = nc.newConnection();
			pst=con.prepareStatement(query);
			rs=pst.executeQuery();
			
			X x;
			Y y;
			for(count=0;rs.next();){
				x = formatter.formatX(rs);
				y = formatter.formatY(rs);
				// Skipped rows are neither buffered nor counted, which keeps both buffers in step.
				if(x==null || y==null) continue;
				bufferX.add(x);
				bufferY.add(y);
				count++;
			}

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }finally{
			try { 
				if(rs!=null) rs.close();
				if(pst!=null)	pst.close();
				if(con!=null)	con.close();
			} catch (SQLException e) {			throw new RuntimeException(e);}
		}
		return count;
    }
	
	public static void main(String[] args) {
		try {
			ConnectionFactory cf=ConnectionFactory.valueOf("z/util/db/jdbc/conf/mysql-conf.xml");
			System.out.println(cf);
			//sepal_length	sepal_width	petal_length	petal_width	type
			DataSet.Formatter binding=new JDBCFormatter<double[], double[]>(){
				@Override
				public double[] formatX(ResultSet rs) throws SQLException {
					double[] x=new double[4];
					x[0]=rs.getDouble("sepal_length");
					x[1]=rs.getDouble("sepal_width");
					x[2]=rs.getDouble("petal_length");
					x[3]=rs.getDouble("petal_width");
					return x;
				}
				@Override
				public double[] formatY(ResultSet rs) throws SQLException {
					// Maps the class name to two values: Iris-setosa gives (0,0), Iris-versicolor
					// gives (0,1), and any other value, including null, gives (1,1).
					double[] y=new double[2];
					String type=rs.getString("type");
					if("Iris-setosa".equals(type)){	y[0]=0.;y[1]=0.;}
					else if("Iris-versicolor".equals(type)){y[0]=0.;y[1]=1.;}
					else {y[0]=1.;y[1]=1.;}
					return y;
				}
			};
			JDBCDataSet<double[], double[]> jd=new JDBCDataSet<double[], double[]>()
					.setNC(cf)
					.setQuery("select * from data_mining2.iris")
					.setFormatter(binding);
			jd.load();
			System.out.println(jd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fixes the formatter's Src type to ResultSet.
	 */
	public interface JDBCFormatter<X, Y> extends DataSet.Formatter<X, Y, ResultSet> {}
}
