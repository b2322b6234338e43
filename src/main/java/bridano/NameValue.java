/*
 * A mutable pair of name and value strings, both empty by default.
 */
package bridano;

final class NameValue {
    public String name = "";
    public String value = "";

    NameValue() {
    }
}
