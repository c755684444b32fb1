/*
 * Hosts four tabs and swaps one child fragment at a time into a frame of its layout.
 * onActivityCreated adds a tab per label in historyTabNames and shows the first class in
 * fragments. On each selection it creates the class at the same position by reflection and puts it
 * in the frame in place of the current one, tagged with the tab's label.
 */
package eu.valnevan.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.valnevan.driver.R;

public class History extends Fragment {

    private FragmentManager historyFragmentManager;

    private TabLayout tabLayoutHistory;

    private int frameLayoutId;

    /**
     * Four tab labels; their order must match fragments, because the listener indexes both arrays
     * with the selected position.
     */
    private final int[] historyTabNames = {
            R.string.login_text,
            R.string.completed_text,
            R.string.missed_text,
            R.string.cancelled_text
    };

    /**
     * Each class is instantiated by newInstance, so it needs an accessible no-argument
     * constructor; an exception is printed and the frame is left as it was.
     */
    private final Class[] fragments = {
            HistoryLogin.class,
            HistoryCompleted.class,
            HistoryMissed.class,
            HistoryCancelled.class
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.item_history, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        // The tabs' fragments sit in this fragment's view, so its own manager holds them.
        historyFragmentManager = getChildFragmentManager();
        tabLayoutHistory = (TabLayout) view.findViewById(R.id.tabLayouHistory);
        frameLayoutId = R.id.historyFrameLayou;

        for (int historyTabName : historyTabNames) {
            TabLayout.Tab tab = tabLayoutHistory.newTab();
            tab.setTag("tab" + getString(historyTabName));
            tab.setText(historyTabName);
            tabLayoutHistory.addTab(tab);
        }

        // Scrollable mode lets the four tabs keep their natural width and scroll sideways instead
        // of being squeezed into the bar.
        tabLayoutHistory.setTabMode(TabLayout.MODE_SCROLLABLE);

        // Registered after addTab, so the first tab's automatic selection does not reach it; the
        // default fragment is therefore committed explicitly below.
        tabLayoutHistory.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                try {
                    int i = tabLayoutHistory.getSelectedTabPosition();
                    Fragment fragment = (Fragment) fragments[i].newInstance();
                    historyFragmentManager.beginTransaction()
                            .replace(frameLayoutId, fragment, getString(historyTabNames[i]))
                            .commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Set the first default screen
        try {
            Fragment fragment = (Fragment) fragments[0].newInstance();
            historyFragmentManager.beginTransaction()
                    .replace(frameLayoutId, fragment, getString(historyTabNames[0]))
                    .commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
