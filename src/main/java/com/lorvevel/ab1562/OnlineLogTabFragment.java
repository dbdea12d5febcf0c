/*
 * Adds to BaseFragment a logging flag that starts false and is read through isStartLogging.
 */
package com.lorvevel.ab1562;

public class OnlineLogTabFragment extends BaseFragment {
    private boolean mIsStartLogging = false;

    public boolean isStartLogging() {
        return mIsStartLogging;
    }
}
