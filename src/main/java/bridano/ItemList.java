/*
 * Gives java.util.Vector its own type name and adds no behavior.
 */
package bridano;

import java.util.Vector;

final class ItemList extends Vector {}
