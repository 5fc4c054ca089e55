/*
 * Supplies the about page: it inflates the info layout unattached and returns the view for the
 * pager to add.
 */
package pl.eldazo.huactrl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

// ABOUT TAB
public class infoFragment extends Fragment {

    public infoFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_info, container, false);
    }
}
