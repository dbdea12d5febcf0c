/*
 * Inherits every field and empty host callback from BaseFragment, adding none.
 */
package com.lorvevel.ab1562;

public class MiniDumpFragment extends BaseFragment {
}
