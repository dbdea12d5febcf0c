/*
 * Uses BaseFragment as it is, with no fields or overrides of its own.
 */
package com.lorvevel.ab1562;

public class InfoFragment extends BaseFragment {
}
