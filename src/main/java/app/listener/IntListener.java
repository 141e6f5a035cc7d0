/*
 * Callback that receives a single int value.
 */
package app.listener;

public interface IntListener {
    void onValue(int value);
}
