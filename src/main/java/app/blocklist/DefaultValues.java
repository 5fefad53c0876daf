/*
 * Holds one shared default, the number 30 as a string.
 */
package app.blocklist;

public class DefaultValues {
  public static final String DEFAULT_VALUE = String.valueOf(30);
}
