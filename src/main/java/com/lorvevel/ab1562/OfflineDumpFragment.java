/*
 * A screen whose whole behavior is BaseFragment's defaults.
 */
package com.lorvevel.ab1562;

public class OfflineDumpFragment extends BaseFragment {
}
