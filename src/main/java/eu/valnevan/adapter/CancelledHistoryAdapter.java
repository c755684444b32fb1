/*
 * Binds a list of cancelled-trip records to list rows, one row per record, showing date, time, who
 * cancelled and the amount after the currency constant. The list widget asks getCount for the size
 * and then calls getView for each visible position, passing in a recycled row when it has one. A
 * ViewHolder stored as the row's tag caches the four text views, so the lookups happen only when a
 * row is first inflated.
 */
package eu.valnevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.valnevan.bean.TripCancelledBean;
import eu.valnevan.driver.R;
import eu.valnevan.utils.Constant;

import java.util.ArrayList;

public class CancelledHistoryAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference, not copied, so the caller's later edits to this list are what getCount
     * and getView see.
     */
    private ArrayList<TripCancelledBean> objList;

    public CancelledHistoryAdapter(Context context, ArrayList<TripCancelledBean> objList){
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
        // The position doubles as the id, so an id names a slot in the list rather than a
        // particular record.
        return i;
    }

    public View getView(int i, View v, ViewGroup vg){
        CancelledHistoryAdapter.ViewHolder holder;
        if(v==null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with attachToRoot false lets the row take the parent's layout
            // params while the list itself stays in charge of attaching it.
            v = inflater.inflate(R.layout.item_cancelled,vg,false);
            holder = new ViewHolder();
            holder.date = v.findViewById(R.id.textDateCanc);
            holder.time = v.findViewById(R.id.textTimeCanc);
            holder.cancelledBy = v.findViewById(R.id.textCancelByCanc);
            holder.amount = v.findViewById(R.id.textAmountCanc);
            v.setTag(holder);
        }
        else{
            holder = (ViewHolder) v.getTag();
        }

        holder.date.setText(objList.get(i).getDate());
        holder.time.setText(objList.get(i).getTime());
        holder.cancelledBy.setText(objList.get(i).getCancelledBy());
        holder.amount.setText(String.format("%s %s",Constant.CURRENCY,objList.get(i).getAmount()));
        return v;
    }

    class ViewHolder{
        TextView date;
        TextView time;
        TextView cancelledBy;
        TextView amount;
    }
}
