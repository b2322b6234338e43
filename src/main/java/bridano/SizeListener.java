/*
 * Declares a callback that receives one integer size value.
 */
package bridano;

interface SizeListener {
    void onSizeChanged(int size);
}
