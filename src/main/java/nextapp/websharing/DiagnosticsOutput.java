/*
 * Lets the diagnostics report go to any sink, through calls for headings, free text, test names
 * and outcomes, typed name and value properties, and exceptions with a message.
 */
package nextapp.websharing;

/**
 * Receives the report written by DiagnosticsProcess, one entry per call.
 */
public interface DiagnosticsOutput {

    public void printHeader(String text);

    public void printSubheader(String text);

    public void printInfo(String text);

    public void printTestHeader(String testName);

    public void printTestResult(boolean success, String result);

    public void printTestSkip(String description);

    public void printProperty(String name, String value);

    public void printProperty(String name, int value);

    public void printProperty(String name, boolean value);

    public void printException(String message, Throwable t);
}
