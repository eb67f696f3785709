/*
 * Contract for a connection source: callers open through one method and close through the other,
 * whatever T is.
 */
package z.util.db;

/**
 * A source of connections: every newConnection is paired with a releaseConnection.
 */
public interface NewConnection<T> {

	public T newConnection() throws Exception;

	public void releaseConnection(T con) throws Exception;
}
