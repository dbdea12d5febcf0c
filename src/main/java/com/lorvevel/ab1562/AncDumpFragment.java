/*
 * A screen built only from what BaseFragment gives it.
 */
package com.lorvevel.ab1562;

public class AncDumpFragment extends BaseFragment {
}
