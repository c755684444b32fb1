/*
 * Hosts two tabs and swaps one child fragment at a time into a frame of its layout.
 * onActivityCreated adds a tab per label in historyTabNames and shows the first class in
 * fragments. On each selection it creates the class at the same position by reflection and puts it
 * in the frame in place of the current one. A receiver for the "FUTURE_ACCEPTED" action lives from
 * onActivityCreated to onDestroyView. It selects the first tab, so the listener shows that tab's
 * fragment unless the tab is already selected.
 */
package eu.valnevan.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.valnevan.driver.R;

import java.util.Objects;

public class FutureRequests extends Fragment {

    private Context context;

    private FragmentManager historyFragmentManager;

    private TabLayout tabLayoutHistory;

    private int frameLayoutId;

    /**
     * Tab labels as string ids; their order must match fragments, since both arrays are indexed by
     * the same tab position.
     */
    private final int[] historyTabNames = {
            R.string.accepted_text,
            R.string.pending_text
    };

    /**
     * Each class is created with newInstance, so it needs an accessible no-argument constructor; a
     * failure is only printed and the frame keeps its content.
     */
    private final Class[] fragments = {
            MyPreOrders.class,
            PreOrders.class
    };

    /**
     * One instance for the fragment's whole life, so onDestroyView unregisters the same object
     * that was registered.
     */
    private final MyBrodCastClass futureAcceptedReceiver = new MyBrodCastClass();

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
        context = getActivity();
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

        // Added after the tabs, so the automatic selection of the first added tab does not reach
        // this listener; that is why the first fragment is placed by hand below.
        tabLayoutHistory.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                try {
                    int i = tabLayoutHistory.getSelectedTabPosition();
                    Fragment fragment = (Fragment) fragments[i].newInstance();
                    // replace drops whatever fragment the frame holds and tags the new one with
                    // the tab's label text; commit runs asynchronously.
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

        // Registered last, once tabLayoutHistory is set, because onReceive reads it.
        context.registerReceiver(futureAcceptedReceiver, new IntentFilter("FUTURE_ACCEPTED"));
    }

    @Override
    public void onDestroyView() {
        // Registered with each new view in onActivityCreated, so released with it.
        context.unregisterReceiver(futureAcceptedReceiver);
        super.onDestroyView();
    }

    class MyBrodCastClass extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Objects.equals tolerates an intent with no action.
            if (Objects.equals(intent.getAction(), "FUTURE_ACCEPTED")) {
                TabLayout.Tab tab = tabLayoutHistory.getTabAt(0);
                // Tab 0 always exists here since two tabs were added before registering; selecting
                // it when it is already selected only calls the empty onTabReselected.
                Objects.requireNonNull(tab).select();
            }
        }
    }
}
