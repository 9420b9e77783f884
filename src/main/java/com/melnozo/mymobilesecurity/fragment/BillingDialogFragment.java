/*
 * Dialog whose RecyclerView lists the SKU details from LicenseController through an
 * IaBItemsAdapter. The buy button passes the adapter's current selection to a listener set from
 * outside.
 */
package com.melnozo.mymobilesecurity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.adaptor.IaBItemsAdapter;
import com.melnozo.mymobilesecurity.controller.LicenseController;

/**
 * Lists the SKUs found for purchase; the buy button hands the chosen position (-1 for none) to
 * the listener.
 */
public class BillingDialogFragment extends DialogFragment {

    public interface BuyInAppButtonListener {
        void onBuyInAppButtonClicked(int position);
    }

    public BuyInAppButtonListener buyInAppButtonListener;
    public IaBItemsAdapter adapter;

    /**
     * Should be set before the button is pressed; a tap with no listener does nothing.
     */
    public void setBuyInAppButtonListener(BuyInAppButtonListener listener) {
        buyInAppButtonListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_billing_dialog, container, false);
        // The SKU list is read once per view creation, so SKUs that arrive later appear only when
        // the view is rebuilt.
        adapter = new IaBItemsAdapter(LicenseController.getInstance(getActivity()).getSkuDetails());
        RecyclerView list = view.findViewById(R.id.sku_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);
        view.findViewById(R.id.buy_button).setOnClickListener(v -> {
            if (buyInAppButtonListener != null) {
                // The selection is read at the moment of the tap, not when the dialog opened.
                buyInAppButtonListener.onBuyInAppButtonClicked(adapter.getSelectedIdProduct());
            }
        });
        return view;
    }
}
