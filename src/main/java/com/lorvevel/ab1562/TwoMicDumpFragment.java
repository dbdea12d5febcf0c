package com.lorvevel.ab1562;

/**
 * Carries only what BaseFragment defines.
 */
public class TwoMicDumpFragment extends BaseFragment {
}
