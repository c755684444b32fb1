/*
 * Turns the billing cycle passed in the "data" extra back into an EarningsHistoryBean with Gson.
 * It shows the cycle's start and end dates in the period line and lists its daily details through
 * EarningsHistoryAdapter, with the empty view when there are none. The up arrow closes the screen.
 */
package eu.valnevan.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import eu.valnevan.adapter.EarningsHistoryAdapter;
import eu.valnevan.bean.EarningsHistoryBean;
import eu.valnevan.driver.R;

/**
 * Shows the period of a billing cycle and its earnings day by day. The cycle comes as the JSON
 * extra "data" from HistoryCycle.
 */
public class PaymentDetails extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_details);
        // getSupportActionBar() returns null when the theme has no action bar; the catch lets the
        // screen open without a title in that case.
        try {
            getSupportActionBar().setTitle(R.string.title_activity_payment_details);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The extra must hold the JSON of an EarningsHistoryBean; its details list is what the
        // adapter shows.
        EarningsHistoryBean cycle = new Gson().fromJson(getIntent().getStringExtra("data"), EarningsHistoryBean.class);
        TextView txtPeriod = findViewById(R.id.txtPeriodPD);
        txtPeriod.setText(getString(R.string.two_strings_text, cycle.getStartDate(), cycle.getEndDate()));

        ListView listView = findViewById(R.id.listViewPaymentDetails);
        listView.setEmptyView(findViewById(R.id.empty));
        listView.setAdapter(new EarningsHistoryAdapter(this, cycle.getDetails()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // After finish() the item still goes to the default handling, so other menu items keep
        // their normal behaviour.
        return super.onOptionsItemSelected(item);
    }
}
