/*
 * A screen that adds no code to BaseFragment.
 */
package com.lorvevel.ab1562;

public class SingleFotaFragment extends BaseFragment {
}
