package eu.valnevan.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import eu.valnevan.driver.R;

/**
 * Shows a promotion from the "title", "message" and "image" extras. The image extra is a file name
 * appended to the uploads address in the settings, and Picasso loads it asynchronously.
 */
public class Promotions extends AppCompatActivity implements View.OnClickListener {

    private ImageView promotionImage, promotionDismissButton;
    private TextView  promotionTitle, promotionMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotions);
        promotionImage = findViewById(R.id.promotion_img);
        promotionDismissButton = findViewById(R.id.promotion_close_img);
        promotionTitle = findViewById(R.id.promotion_title);
        promotionMessage = findViewById(R.id.promotion_message);
        promotionTitle.setText(getIntent().getStringExtra("title"));
        String text = getIntent().getStringExtra("message");
        promotionMessage.setText(text);
        Picasso.get().load(getString(R.string.uploads_base_url) + "promotions/" + getIntent().getStringExtra("image"))
                .into(promotionImage);
        promotionDismissButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the close icon finishes the screen.
        if(view.equals(promotionDismissButton)){
            finish();
        }
    }
}
