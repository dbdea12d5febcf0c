/*
 * Another screen that takes all its state and behavior from BaseFragment.
 */
package com.lorvevel.ab1562;

public class AntennaFragment extends BaseFragment {
}
