/*
 * Inflates the menu layout and binds five buttons, each to one FragmentIndex. A click passes that
 * index to MainActivity.changeFragment, which hides the menu and shows the chosen screen.
 */
package com.lorvevel.ab1562;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Opens each screen of the app. */
public class MenuFragment extends BaseFragment {

    /**
     * The title is set at construction, so changeFragment can show it before any view exists.
     */
    public MenuFragment() {
        mTitle = "Menu";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);
        bindButton(view, R.id.button_menu_mmi, MainActivity.FragmentIndex.MMI);
        bindButton(view, R.id.button_menu_tws_fota, MainActivity.FragmentIndex.TWS_FOTA);
        bindButton(view, R.id.button_menu_simple_tws_fota, MainActivity.FragmentIndex.SIMPLE_TWS_FOTA);
        bindButton(view, R.id.button_menu_single_one_click, MainActivity.FragmentIndex.SINGLE_ONE_CLICK);
        bindButton(view, R.id.button_menu_tws_one_click, MainActivity.FragmentIndex.TWS_ONE_CLICK);
        return view;
    }

    /**
     * index is final so the anonymous listener can capture it, and the id must exist in this
     * layout for findViewById to return a view.
     */
    private void bindButton(View view, int id, final MainActivity.FragmentIndex index) {
        view.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.changeFragment(index);
            }
        });
    }
}
