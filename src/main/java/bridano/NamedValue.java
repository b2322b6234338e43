/*
 * Holds a value with a display label; the two-argument constructor uses the value as the label
 * when the given label is empty.
 */
package bridano;

final class NamedValue {
  private String displayName = "";
  private String value = "";

  public NamedValue() {
  }

  public NamedValue(String displayName, String value) {
	  this.value = value;
	  this.displayName = (displayName.length() > 0) ? displayName : value;
  }

  public final String getDisplayName() {
	  return displayName;
  }

  public final String getValue() {
	  return value;
  }
}
