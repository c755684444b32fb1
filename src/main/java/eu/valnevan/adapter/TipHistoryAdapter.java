/*
 * Binds tip records to list rows with the tip time converted by Helper to local time, plus the
 * trip id and the amount as given. It follows the penalty adapter's pattern: inflate a row and
 * cache a ViewHolder tag on first use, reuse the holder for recycled rows, and overwrite all
 * fields on each call.
 */
package eu.valnevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.valnevan.bean.TipHistoryBean;
import eu.valnevan.driver.R;
import eu.valnevan.utils.Helper;

import java.util.ArrayList;

/**
 * Adapter for tip history. It reuses the penalty layout and its view ids, so tipDate is bound to
 * textPenaltyTime.
 */
public class TipHistoryAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<TipHistoryBean> objList;
    private LayoutInflater inflater;

    public TipHistoryAdapter(Context context, ArrayList<TipHistoryBean> objList){
        this.context = context;
        this.objList = objList;

    }

    public int getCount(){
        return objList.size();
    }

    public Object getItem(int i){
        return objList.get(i);
    }

    public long getItemId(int i){
        // Positions serve as ids, so an id names a slot in the list, not a particular tip.
        return i;
    }

    public View getView(int i, View v, ViewGroup vg){
        ViewHolder holder;
        if(v==null){
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.item_penalty_history,vg,false);
            holder = new ViewHolder();
            // Because the penalty row's ids are bound here, renaming or removing them in that
            // layout breaks this adapter too.
            holder.tipDate = v.findViewById(R.id.textPenaltyTime);
            holder.tripId = v.findViewById(R.id.textTripId);
            holder.amount = v.findViewById(R.id.textPenaltyAmount);
            v.setTag(holder);
        }
        else{
            holder = (ViewHolder) v.getTag();
        }

        holder.tipDate.setText(Helper.convertDateTimeToLocalTime(objList.get(i).getTipDate()));
        holder.tripId.setText(objList.get(i).getTripId());
        // The amount string is shown unformatted, so any currency sign must already be part of the
        // record's value.
        holder.amount.setText((objList.get(i).getAmount()));
        return v;
    }

    class ViewHolder{
        TextView tipDate;
        TextView tripId;
        TextView amount;
    }
}
