/*
 * Binds earnings history records to list rows showing date, trips amount, owner share, received
 * and credit. It tints the whole row light red when the record's guarantee value is zero. Rows are
 * inflated once and their views cached in a ViewHolder tag. Recycled rows reuse that holder, and
 * every text and the background are reset for the new position.
 */
package eu.valnevan.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.valnevan.bean.EarningsHistoryBean;
import eu.valnevan.driver.R;

import java.util.ArrayList;

public class EarningsHistoryAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<EarningsHistoryBean> objList;
    private LayoutInflater inflater;

    public EarningsHistoryAdapter(Context context, ArrayList<EarningsHistoryBean> objList){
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
            v = inflater.inflate(R.layout.item_earnings_history,vg,false);
            holder = new ViewHolder();
            holder.date = v.findViewById(R.id.textDateGI);
            holder.tripsAmt = v.findViewById(R.id.textTripsAmtGI);
            holder.owner = v.findViewById(R.id.textOwnerGI);
            holder.received = v.findViewById(R.id.textReceivedGI);
            holder.credit = v.findViewById(R.id.textCreditGI);
            // The root layout is kept so that the tint can be applied to the whole row rather than
            // to a single field.
            holder.layout = v.findViewById(R.id.layoutMainGI);
            v.setTag(holder);
        }
        else{
            holder = (ViewHolder) v.getTag();
        }

        holder.date.setText(objList.get(i).getDate());
        holder.tripsAmt.setText(objList.get(i).getTripsAmount());
        holder.owner.setText(objList.get(i).getOwner());
        holder.received.setText(objList.get(i).getReceived());
        holder.credit.setText(objList.get(i).getCredit());
        // The guarantee string, which may carry a decimal comma, is parsed as a double. "0",
        // "0.00" and "-0" all compare equal to zero and tint the row.
        if (Double.parseDouble(objList.get(i).getGuarantee().replace(',', '.')) == 0.00) {
            holder.layout.setBackgroundColor(context.getColor(R.color.light_red));
        }else{
            // White must be set explicitly because a recycled row may still carry the red tint
            // from an earlier zero-guarantee record.
            holder.layout.setBackgroundColor(Color.WHITE);
        }
        return v;
    }

    class ViewHolder{
        TextView date;
        TextView tripsAmt;
        TextView owner;
        TextView received;
        TextView credit;
        LinearLayout layout;
    }
}
