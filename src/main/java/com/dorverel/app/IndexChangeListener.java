/*
 * Single-method callback that receives an int index; PaymentRecord keeps one in a static field.
 */
package com.dorverel.app;

public interface IndexChangeListener {
    void onIndexChanged(int index);
}
