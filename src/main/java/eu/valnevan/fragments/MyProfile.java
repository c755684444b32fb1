/*
 * Fills a read-only profile screen from the driver info kept in MyPreferences. onActivityCreated
 * looks up the views and loads taxi types from the local database so that Helper.getTaxiType can
 * resolve the driver's type. It then sets each field. The phone number is first shown as stored,
 * then replaced by its national format when libphonenumber can parse it against the country ISO
 * code from LocalStoreHelper.
 */
package eu.valnevan.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRatingBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import eu.valnevan.bean.DriverInfoBean;
import eu.valnevan.db.LocalStoreHelper;
import eu.valnevan.driver.R;
import eu.valnevan.utils.Constant;
import eu.valnevan.utils.Helper;
import eu.valnevan.utils.MyPreferences;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber.PhoneNumber;

public class MyProfile extends Fragment {

    private Context context = null;
    private View view = null;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.my_profile, container,
                false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.context = getActivity();
        this.view = getView();
        MyPreferences myPreferences = new MyPreferences(context);
        // Must run before getTaxiType below, which looks up the loaded types.
        Helper.loadTaxiTypesFromDB(context);
        final TextView name = this.view.findViewById(R.id.driver_name);
        final TextView emailView = this.view.findViewById(R.id.email);
        final TextView phoneNum = this.view.findViewById(R.id.pro_driver_no);
        final TextView taxiNo = this.view.findViewById(R.id.pro_license_no);
        final TextView taxiType = this.view.findViewById(R.id.pro_taxi_type);
        final TextView driverCategory = this.view.findViewById(R.id.pro_driver_category);
        final TextView shiftTime = this.view.findViewById(R.id.pro_shift_time);
        final TextView credit = this.view.findViewById(R.id.pro_credit);
        final TextView reference = this.view.findViewById(R.id.pro_reference_code);
        final TextView ratingText = this.view.findViewById(R.id.pro_ratingtext);
        final AppCompatRatingBar ratingBar = this.view.findViewById(R.id.pro_ratingbar);
        final CircleImageView driverImage = this.view.findViewById(R.id.pro_driver_img);

        Helper.loadTaxiTypesFromDB(context);
        // One try covers the whole fill. An exception at any field leaves that field and every
        // later one as the layout set them.
        try {
            DriverInfoBean driverInfo = myPreferences.getDriverInfo();
            name.setText(driverInfo.getFullName());
            emailView.setText(driverInfo.getEmail());
            phoneNum.setText(driverInfo.getPhoneNumber());
            taxiNo.setText(driverInfo.getLicenseNumber());
            // The currency symbol goes directly before the amount, with no space.
            credit.setText(String.format("%s%s", Constant.CURRENCY, driverInfo.getCredit()));
            reference.setText(driverInfo.getReference());
            // Category 1 shows full time. Any other value, including 0, shows part time.
            String categoryText = driverInfo.getDriverCategory() == 1 ? getString(R.string.full_time_text) : getString(R.string.part_time_text);
            driverCategory.setText(categoryText);
            shiftTime.setText(driverInfo.getStartTime());

            ratingBar.setRating(driverInfo.getOverAllRating());
            ratingText.setText(String.valueOf(driverInfo.getOverAllRating()));
            // The numeric type is turned into a string key by appending an empty string.
            taxiType.setText(Helper.getTaxiType(driverInfo.getTaxiType() + "").getTitle());
            // An empty image name keeps the layout's default image. Otherwise Picasso shows the
            // placeholder while the small-size image loads.
            if (!driverInfo.getUserImage().equals("")) {
                String imageUrl = getString(R.string.uploads_base_url) + "user/small/" + driverInfo.getUserImage();
                Picasso.get().load(imageUrl).placeholder(R.drawable.ic_user_placeholder).into(driverImage);
            }
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.createInstance(context);
            String countryIsoCode = LocalStoreHelper.getInstance(context).fetchDataInfo().getCountry().getIsoCode();
            // An unparsable number keeps the raw text set earlier, and its exception does not
            // reach the outer catch.
            try {
                // The ISO code serves as the default region for numbers written without a country
                // prefix.
                PhoneNumber phoneNumber = phoneUtil.parse(driverInfo.getPhoneNumber(), countryIsoCode);
                String nationalFormat = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                phoneNum.setText(nationalFormat);
            } catch (NumberParseException e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
