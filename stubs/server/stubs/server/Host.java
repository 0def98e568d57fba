package stubs.server;

/**
 * One host of the server stand-in (see {@link StubServer}): the names it answers and how. A concrete
 * subclass in this package is found and started by StubServer; its data is data/&lt;host&gt;/.
 */
public abstract class Host {

	/** The host names this class answers (each gets the stand-in's address and certificate). */
	public abstract String[] names();

	/** Answers one request (http or https); throwing answers 500. */
	public abstract void handle(Request request) throws Exception;
}
