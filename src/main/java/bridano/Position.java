/*
 * A mutable pair of integer x and y coordinates.
 */
package bridano;

final class Position {

    public int x;
    public int y;

}
