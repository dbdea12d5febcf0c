/*
 * Relies entirely on BaseFragment for its state and callbacks.
 */
package com.lorvevel.ab1562;

public class SimpleSingleFotaFragment extends BaseFragment {
}
