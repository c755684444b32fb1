/*
 * Binds penalty records to list rows showing when the penalty was applied, converted by Helper to
 * local time, plus the trip id and amount as the record gives them. Rows are inflated once and
 * their views cached in a ViewHolder tag; recycled rows reuse the holder and have all three texts
 * replaced. The tip history adapter inflates the same layout with the same ids, so changing them
 * affects both lists.
 */
package eu.valnevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.valnevan.bean.PenaltyHistoryBean;
import eu.valnevan.driver.R;
import eu.valnevan.utils.Helper;

import java.util.ArrayList;

public class PenaltyHistoryAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<PenaltyHistoryBean> objList;
    private LayoutInflater inflater;

    public PenaltyHistoryAdapter(Context context, ArrayList<PenaltyHistoryBean> objList){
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
        return i;
    }

    public View getView(int i, View v, ViewGroup vg){
        ViewHolder holder;
        if(v==null){
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.item_penalty_history,vg,false);
            holder = new ViewHolder();
            holder.penaltyTime = v.findViewById(R.id.textPenaltyTime);
            holder.tripId = v.findViewById(R.id.textTripId);
            holder.amount = v.findViewById(R.id.textPenaltyAmount);
            v.setTag(holder);
        }
        else{
            holder = (ViewHolder) v.getTag();
        }

        holder.penaltyTime.setText(Helper.convertDateTimeToLocalTime(objList.get(i).getPenaltyTime()));
        holder.tripId.setText(objList.get(i).getTripId());
        // The amount is shown exactly as the record gives it, with no currency or number
        // formatting, unlike the completed history rows.
        holder.amount.setText(objList.get(i).getAmount());
        return v;
    }

    class ViewHolder{
        TextView penaltyTime;
        TextView tripId;
        TextView amount;
    }
}
