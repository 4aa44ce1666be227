/*
 * Holds the caller's list by reference without copying it, so the owner's later changes show once
 * it notifies the adapter. Taps report an adapter position, and the owner maps it back to a Result
 * in its own list. Rows are inflated from item_result and filled in onBindViewHolder each time
 * RecyclerView reuses them.
 */
package com.mellario.camerafind.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellario.camerafind.R;
import com.mellario.camerafind.bean.Result;

import java.util.List;

/**
 * One row a found device, its name and IP; a tap hands the row's position to the listener.
 */
public class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.ViewHolder> {
    private Context context;
    private List<Result> list;
    private ResultAdapterListener listener;

    public interface ResultAdapterListener {
        void itemClick(int position);
    }

    public ResultAdapter(Context context, List<Result> list, ResultAdapterListener listener) {
        this.context = context;
        this.list = list;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, RecyclerView adds the row itself, and passing parent still
        // supplies the row's layout params.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_result, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Result result = list.get(position);
        holder.nameText.setText(result.getName());
        holder.ipText.setText(result.getIP());
        // A new listener replaces the one left over from the item this row showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time rather than the bound position, so a tap after
                // items have moved reports the row's current place; it is NO_POSITION (-1) while
                // the row is being removed, and the listener receives that unchanged.
                listener.itemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Finds the two TextViews once per inflated row, so each bind only sets their text.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameText, ipText;

        ViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.nameText);
            ipText = (TextView) itemView.findViewById(R.id.ipText);
        }
    }
}
