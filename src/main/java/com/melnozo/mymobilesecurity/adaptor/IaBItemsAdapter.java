/*
 * Shows purchasable billing items as a single-choice list of radio buttons, each with its title
 * and price, and remembers which row the user picked. The choice lives in one adapter-wide index.
 * Each row's click listener writes its position there and asks every row to rebind, so the old
 * choice is cleared and the new one checked. Callers read the chosen row back through
 * getSelectedIdProduct, where -1 means nothing is selected yet.
 */
package com.melnozo.mymobilesecurity.adaptor;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.billingclient.api.SkuDetails;
import com.melnozo.mymobilesecurity.R;

import java.util.ArrayList;

public class IaBItemsAdapter extends RecyclerView.Adapter<IaBItemsAdapter.ViewHolder> {
    /**
     * Index into items of the checked row. It stays -1 until the first click, so no position
     * matches and every row starts unchecked.
     */
    public int mSelectedItem = -1;

    public ArrayList<SkuDetails> items;

    public IaBItemsAdapter(ArrayList<SkuDetails> items) {
        this.items = items;
    }

    @Override
    public IaBItemsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_product_selectable, parent, false);
        return new IaBItemsAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(IaBItemsAdapter.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        SkuDetails currentItem = items.get(position);
        // Set on every bind, not only on click, because a recycled holder still shows the checked
        // state of the row it last displayed.
        holder.mBtnRadio.setChecked(position == mSelectedItem);
        if (currentItem != null) {
            holder.mBtnRadio.setText(currentItem.getTitle());
            holder.mTvPrice.setText(currentItem.getPrice());
            holder.mBtnRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectedItem = position;
                    // Rebinding the whole range also unchecks the row selected before, since its
                    // position no longer equals mSelectedItem.
                    notifyItemRangeChanged(0, items.size());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns a position in items, not a product identifier. It is -1 when no row has been
     * clicked.
     */
    public int getSelectedIdProduct() {
        return mSelectedItem;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.product_radio_button)
        public RadioButton mBtnRadio;

        @BindView(R.id.price_text)
        public TextView mTvPrice;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

}
