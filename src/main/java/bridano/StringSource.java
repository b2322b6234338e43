/*
 * Single-method interface for anything that yields a string.
 */
package bridano;

interface StringSource {
  String getString();
}
