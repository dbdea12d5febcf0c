/*
 * A plain BaseFragment screen with no members of its own.
 */
package com.lorvevel.ab1562;

public class PeqFragment extends BaseFragment {
}
