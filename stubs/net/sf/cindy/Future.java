/* Stand-in for the net.sf.cindy NIO framework, which no package registry serves: only the members this library calls, over java.net. */
package net.sf.cindy;

/** The outcome of an operation that has already run. */
public interface Future {
	boolean complete();
}
