/*
 * Switches between the earnings, cycle, tips and penalties screens using tabs. onActivityCreated
 * builds one tab per string in historyTabNames. Whenever a tab is selected, it replaces the
 * frame's content with a fresh instance of the class at the same index in fragments.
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

/**
 * Hosts the earnings, cycle, tips and penalties tabs and swaps the matching fragment into historyFrameLayou.
 */
public class HistoryPayments extends Fragment {

    private TabLayout tabLayoutHistory;
    private FragmentManager historyFragmentManager;
    private int frameLayoutId;
    /**
     * Index-aligned with fragments: position i labels tab i and names the fragment class shown for
     * it, so both arrays must keep the same order and length.
     */
    private final int[] historyTabNames = {R.string.earnings_text, R.string.cycle_text, R.string.tips_text, R.string.penalties_text};
    private final Class[] fragments = {HistoryEarnings.class, HistoryCycle.class, HistoryTips.class, HistoryPenalty.class};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.item_history, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        // The tabs' fragments sit in this fragment's view, so its own manager holds them.
        historyFragmentManager = getChildFragmentManager();
        tabLayoutHistory = view.findViewById(R.id.tabLayouHistory);
        frameLayoutId = R.id.historyFrameLayou;
        for (int historyTabName : historyTabNames) {
            TabLayout.Tab newTab = tabLayoutHistory.newTab();
            newTab.setTag("tab" + getString(historyTabName));
            newTab.setText(historyTabName);
            tabLayoutHistory.addTab(newTab);
        }
        tabLayoutHistory.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                try {
                    int tabPosition = tabLayoutHistory.getSelectedTabPosition();
                    // Needs a public no-argument constructor; otherwise the exception is caught
                    // and the frame keeps its previous fragment.
                    Fragment fragment = (Fragment) fragments[tabPosition].newInstance();
                    // A new instance replaces the old one on every selection, so a tab's earlier
                    // state is not kept. The fragment tag is the tab's label text.
                    historyFragmentManager.beginTransaction().replace(frameLayoutId, fragment, getString(historyTabNames[tabPosition])).commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            // Reselecting the current tab does nothing, so its fragment is not recreated.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        try {
            // The listener was registered after the tabs were added, so no selection callback has
            // filled the frame yet; this shows the first tab's fragment directly.
            historyFragmentManager.beginTransaction().replace(frameLayoutId, (Fragment) fragments[0].newInstance(), getString(historyTabNames[0])).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
