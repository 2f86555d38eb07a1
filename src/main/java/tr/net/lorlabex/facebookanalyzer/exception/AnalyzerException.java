/*
 * A checked exception with only the implicit no-argument constructor, so it carries no message or
 * cause.
 */
package tr.net.lorlabex.facebookanalyzer.exception;

public class AnalyzerException extends Exception {
}
