/*
 * A BaseFragment subclass with nothing added, so its host callbacks stay empty.
 */
package com.lorvevel.ab1562;

public class KeyActionFragment extends BaseFragment {
}
