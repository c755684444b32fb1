/*
 * Lists login sessions, each row showing the login time and either the logout time or a logged-in
 * label, with both times passed through Helper's conversion to local time. It reuses the
 * missed-trips row layout, taking its date and missed fields for the two times and hiding the two
 * extra columns. A ViewHolder cached as the row tag limits the view lookups to first inflation.
 */
package eu.valnevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.valnevan.bean.LoginHistoryBean;
import eu.valnevan.driver.R;
import eu.valnevan.utils.Helper;

import java.util.ArrayList;

public class LoginHistoryAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<LoginHistoryBean> objList;
    private LayoutInflater inflater;

    public LoginHistoryAdapter(Context context, ArrayList<LoginHistoryBean> objList){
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
            holder.loginTime = v.findViewById(R.id.textDateMI);
            holder.logoutTime = v.findViewById(R.id.textMissedMI);
            // The columns are hidden only when a row is inflated; recycled rows keep GONE because
            // this adapter never makes them visible again.
            v.findViewById(R.id.textAcceptanceMI).setVisibility(View.GONE);
            v.findViewById(R.id.textTotalMI).setVisibility(View.GONE);
            v.setTag(holder);
        }
        else{
            holder = (ViewHolder) v.getTag();
        }

        holder.loginTime.setText(Helper.convertDateTimeToLocalTime(objList.get(i).getLoginTime()));
        // The zero date "0000-00-00 ..." means not logged out yet and shows the logged-in text
        // instead of a time; a real logout at midnight shows its time.
        if (objList.get(i).getLogoutTime().startsWith("0000-00-00")) {
            // Both branches set the text, so a recycled row never keeps a previous session's
            // logout value.
            holder.logoutTime.setText(context.getString(R.string.logged_in));
        }else {
            holder.logoutTime.setText(Helper.convertDateTimeToLocalTime(objList.get(i).getLogoutTime()));
        }
        return v;
    }

    class ViewHolder{
        TextView loginTime;
        TextView logoutTime;
    }
}
