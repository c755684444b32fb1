/*
 * Binds missed-trip statistics to list rows: the date, missed count, total count and an acceptance
 * percentage coloured by whether it meets the record's own threshold. Rows are inflated once with
 * their text views cached in a ViewHolder tag. Each getView call overwrites all four texts and the
 * colour, so recycled rows carry nothing over.
 */
package eu.valnevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.valnevan.bean.TripMissedBean;
import eu.valnevan.driver.R;

import java.util.ArrayList;

public class MissedHistoryAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<TripMissedBean> objList;
    private LayoutInflater inflater;

    public MissedHistoryAdapter(Context context, ArrayList<TripMissedBean> objList){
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
            v = inflater.inflate(R.layout.item_missed,vg,false);
            holder = new ViewHolder();
            holder.date = v.findViewById(R.id.textDateMI);
            holder.missed = v.findViewById(R.id.textMissedMI);
            holder.total = v.findViewById(R.id.textTotalMI);
            holder.acceptance = v.findViewById(R.id.textAcceptanceMI);
            v.setTag(holder);
        }
        else{
            holder = (ViewHolder) v.getTag();
        }

        holder.date.setText(objList.get(i).getDate());
        // The counts are wrapped in String.valueOf because an int passed to setText is read as a
        // resource id.
        holder.missed.setText(String.valueOf(objList.get(i).getMissedCount()));
        holder.total.setText(String.valueOf(objList.get(i).getTotalCount()));
        // The doubled percent sign prints a literal percent, so an acceptance of 85 shows as
        // "85%"; %d needs an integer value.
        holder.acceptance.setText(String.format("%d%%", objList.get(i).getAcceptance()));
        // The threshold comes from each record through getPerc, and meeting it exactly counts as
        // success; for example 80 against 80 takes the success colour, while 79 against 80 takes
        // the danger colour.
        if (objList.get(i).getAcceptance() >= objList.get(i).getPerc()){
            holder.acceptance.setTextColor(context.getResources().getColor(R.color.colorSuccess));
        }else{
            holder.acceptance.setTextColor(context.getResources().getColor(R.color.colorDanger));
        }
        return v;
    }

    class ViewHolder{
        TextView date;
        TextView missed;
        TextView total;
        TextView acceptance;
    }
}
