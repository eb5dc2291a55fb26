/*
 * Contract for a view that can turn the keep-screen-on state on or off and report whether it is
 * finishing.
 */
package com.obtenor.androidcommons.ui;

public interface BaseView {
    void keepScreenOn();

    void doNotKeepScreenOn();

    boolean isFinishing();
}
