/*
 * Receives the integer result or request code that a screen reports back.
 */
package bridano;

interface ResultListener {

    void onResult(int id);

}
