/*
 * Callback that inspects a ViewPool and returns a boolean verdict.
 */
package com.dorverel.app;

public interface TaskCallback
{
    boolean accept(ViewPool pool);
}
