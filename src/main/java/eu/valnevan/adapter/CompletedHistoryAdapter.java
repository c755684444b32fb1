/*
 * Binds completed-trip summaries to list rows showing the date, trip count, amount and received
 * amount, with both money values formatted through the shared decimal format. When no recycled row
 * is given, getView inflates one and caches its text views in a ViewHolder tag; otherwise it
 * reuses the cached holder. In both cases it then overwrites every field, so no value from a
 * previous position survives.
 */
package eu.valnevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.valnevan.bean.TripCompleteBean;
import eu.valnevan.driver.R;
import eu.valnevan.utils.Constant;

import java.util.ArrayList;

public class CompletedHistoryAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<TripCompleteBean> objList;
    /**
     * Set on each new inflation and used only inside getView.
     */
    private LayoutInflater inflater;

    public CompletedHistoryAdapter(Context context, ArrayList<TripCompleteBean> objList){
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
            v = inflater.inflate(R.layout.item_completed,vg,false);
            holder = new ViewHolder();
            holder.date = v.findViewById(R.id.textDateComp);
            holder.count = v.findViewById(R.id.textCountComp);
            holder.amount = v.findViewById(R.id.textAmountComp);
            holder.received = v.findViewById(R.id.textReceivedComp);
            v.setTag(holder);
        }
        else{
            // A recycled row was inflated by this method, so its tag holds a ViewHolder.
            holder = (ViewHolder) v.getTag();
        }

        holder.date.setText(objList.get(i).getDate());
        // String.valueOf is needed because TextView.setText with an int treats the value as a
        // string resource id and would not show the count.
        holder.count.setText(String.valueOf(objList.get(i).getTripsCount()));
        holder.amount.setText(Constant.DEC_FORMAT.format(objList.get(i).getAmount()));
        holder.received.setText(Constant.DEC_FORMAT.format(objList.get(i).getReceived()));
        return v;
    }

    class ViewHolder{
        TextView date;
        TextView count;
        TextView amount;
        TextView received;
    }
}
