/*
 * Bundles one page of query results with its place in the whole result set, in fields that cannot
 * be reassigned.
 */
package nextapp.websharing.host;

/**
 * One page of a query: the values from startIndex (inclusive) to endIndex (exclusive), and the
 * total number of rows.
 */
public class QueryResult<T> {

    private final int count;
    /**
     * The array is stored and returned as given, so any change to its elements by either side is
     * shared.
     */
    private final T[] values;
    private final int startIndex;
    private final int endIndex;

    /**
     * For example, count 120, start 40 and end 60 means rows 40 to 59 of 120. Nothing checks that
     * values.length equals end minus start.
     */
    public QueryResult(int count, T[] values, int startIndex, int endIndex) {
        this.count = count;
        this.values = values;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public int getCount() {
        return count;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public T[] getValues() {
        return values;
    }
}
