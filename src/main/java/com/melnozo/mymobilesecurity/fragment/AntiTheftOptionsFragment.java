package com.melnozo.mymobilesecurity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import com.melnozo.mymobilesecurity.R;

/**
 * The list of anti-theft features; a click is handed to the activity by position.
 */
public class AntiTheftOptionsFragment extends BaseFragment {

    /**
     * Positions: 0 SIM change, 1 locate, 2 sound alarm, 3 lock demo, 4 delete.
     */
    public interface Callback {
        void onListItemClick(int position);
    }

    private Callback callback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        callback = (Callback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getContext());
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.anti_theft_options)));
        listView.setOnItemClickListener((parent, view, position, id) -> callback.onListItemClick(position));
        return listView;
    }

    /**
     * Starts the purchase through a BillingFragment without view, added on first use.
     */
    public void startInApp() {
        FragmentManager fragmentManager = getChildFragmentManager();
        BillingFragment billingFragment = (BillingFragment) fragmentManager.findFragmentByTag("billing");
        if (billingFragment == null) {
            billingFragment = new BillingFragment();
            fragmentManager.beginTransaction().add(billingFragment, "billing").commitNow();
        }
        billingFragment.startInApp();
    }
}
