/*
 * Builds a screen from one JSON record read from a content provider: an image carousel with
 * position bullets, two formatted text blocks, and a button that either opens a callback screen or
 * places a phone call. onCreate reads the stored record once into json_from_service, which then
 * drives the bullet count, the inner adapter's bitmaps and the formatted texts. Each section reads
 * the record inside its own try block, so a missing key only leaves that part unfilled and logs
 * the exception. The adapter decodes images from local file paths that ImageManager derives from
 * their URLs, and the gallery's selection listener moves the highlighted bullet to the shown
 * position.
 */
package it.selnenex.orabasta;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltetra.mcmsdk.activities.TrackingActivity;

import it.selnenex.orabasta.utils.ImageManager;
import it.selnenex.orabasta.utils.LoginManager;

import org.json.JSONObject;

public class A_50_lawyers extends TrackingActivity {

    /**
     * Log tag used by the activity's log calls, except the carousel selection log, which uses its
     * own tag.
     */
    private static String CATTAG = "A_50_lawyers";

    private Button a_50_lawyers__number;
    private TextView text_carousel;
    private TextView text_privacy;
    private TextView text_warning;
    private ImageView bullet_1;
    private ImageView bullet_2;
    private ImageView bullet_3;
    private ImageView bullet_4;
    private ImageView bullet_5;

    /**
     * Set to true only when LoginManager returns a user bundle in onCreate; stays false otherwise.
     */
    private boolean logged_in = false;

    /**
     * Email taken from that bundle; stays empty when no user bundle is returned.
     */
    private String email_address = "";

    /**
     * Version code of the installed package, or -1 if the package lookup throws.
     */
    private int version_code = -1;
    /**
     * Parsed service record; stays null when the provider has no row, the stored text is empty, or
     * the text is not valid JSON. Later reads of it all sit inside try blocks, so a null here is
     * logged rather than crashing the screen.
     */
    private JSONObject json_from_service = null;

    /**
     * Number appended to the tel: URI when the call branch of the button runs.
     */
    private String telephone_number = "";

    protected void onCreate(Bundle savedInstanceState) {

        Log.i(CATTAG, "*****[onCreate]*****");

        super.onCreate(savedInstanceState);

        // The custom title feature has to be requested before setContentView, and the title layout
        // can only be set after the content view exists; Android throws if requestWindowFeature
        // comes after setContentView.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.a_50_lawyers);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar);

        // The title view belongs to the custom action bar layout installed just above.
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.title_a_50_lawyers);

        a_50_lawyers__number = (Button) findViewById(R.id.a_50_lawyers__number);
        text_carousel = (TextView) findViewById(R.id.text_carousel);
        text_privacy = (TextView) findViewById(R.id.text_privacy);
        text_warning = (TextView) findViewById(R.id.text_warning);

        // A non-null bundle means a user is stored, and its email_address entry is copied.
        Bundle user_bundle = LoginManager.get_user(getContentResolver());
        if (user_bundle != null) {
            logged_in = true;
            email_address = user_bundle.getString("email_address");
        }

        try {
            version_code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.i(CATTAG, "--[EXCEPTION]-- >>" + e.toString());
        }

        // Reads the cached service response from the app's own provider. Column index 2 of the
        // first row holds the JSON text; with no rows, lawyers_data stays empty.
        Cursor c = getContentResolver().query(Uri.parse("content://it.selnenex.orabasta/lawyers_data"), null, null, null, null);
        String lawyers_data = "";
        if (c.moveToFirst())
            lawyers_data = c.getString(2);
        c.close();
        try {
            // Empty text is skipped so no parse is attempted; a parse error is logged and leaves
            // json_from_service null.
            if (!lawyers_data.equals(""))
                json_from_service = new JSONObject(lawyers_data);
        }
        catch (Exception e) {
            Log.i(CATTAG, "--[run]-- [EXCEPTION] >> " + e.toString());
        }

        bullet_1 = (ImageView) findViewById(R.id.bullet_1);
        bullet_2 = (ImageView) findViewById(R.id.bullet_2);
        bullet_3 = (ImageView) findViewById(R.id.bullet_3);
        bullet_4 = (ImageView) findViewById(R.id.bullet_4);
        bullet_5 = (ImageView) findViewById(R.id.bullet_5);
        // Number of carousel images; stays 0 when there is no record or no CarouselImages array.
        int nb_images = 0;
        if (json_from_service != null)
            try {
                nb_images = json_from_service.getJSONArray("CarouselImages").length();
            } catch (Exception e) {
                Log.i(CATTAG, "--[run]-- [EXCEPTION] >> " + e.toString());
            }
        // The visible bullets match the image count, so 3 images makes bullets 1 to 3 visible.
        // Counts of 0, 1 or above 5 match no case, so no visibility is changed and the layout's
        // own settings stay in effect.
        switch (nb_images) {
            case 5:
                bullet_1.setVisibility(View.VISIBLE);
                bullet_2.setVisibility(View.VISIBLE);
                bullet_3.setVisibility(View.VISIBLE);
                bullet_4.setVisibility(View.VISIBLE);
                bullet_5.setVisibility(View.VISIBLE);
                break;
            case 4:
                bullet_1.setVisibility(View.VISIBLE);
                bullet_2.setVisibility(View.VISIBLE);
                bullet_3.setVisibility(View.VISIBLE);
                bullet_4.setVisibility(View.VISIBLE);
                break;
            case 3:
                bullet_1.setVisibility(View.VISIBLE);
                bullet_2.setVisibility(View.VISIBLE);
                bullet_3.setVisibility(View.VISIBLE);
                break;
            case 2:
                bullet_1.setVisibility(View.VISIBLE);
                bullet_2.setVisibility(View.VISIBLE);
                break;
        }

        Gallery gallery = (Gallery) findViewById(R.id.gallery);
        // The adapter is created after json_from_service is set, because its constructor reads the
        // image list from it.
        gallery.setAdapter(new ImageAdapter(this));
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Marks the bullet at the selected position as selected and every other bullet as
            // unselected; a position above 4 changes nothing.
            public void onItemSelected(AdapterView parent, View v, int position, long id) {
                Log.i("Carousel", "--[getItem]-- position=" + position);
                switch (position) {
                    case 0:
                        bullet_1.setImageResource(R.drawable.bullet_selected);
                        bullet_2.setImageResource(R.drawable.bullet_unselected);
                        bullet_3.setImageResource(R.drawable.bullet_unselected);
                        bullet_4.setImageResource(R.drawable.bullet_unselected);
                        bullet_5.setImageResource(R.drawable.bullet_unselected);
                        break;
                    case 1:
                        bullet_1.setImageResource(R.drawable.bullet_unselected);
                        bullet_2.setImageResource(R.drawable.bullet_selected);
                        bullet_3.setImageResource(R.drawable.bullet_unselected);
                        bullet_4.setImageResource(R.drawable.bullet_unselected);
                        bullet_5.setImageResource(R.drawable.bullet_unselected);
                        break;
                    case 2:
                        bullet_1.setImageResource(R.drawable.bullet_unselected);
                        bullet_2.setImageResource(R.drawable.bullet_unselected);
                        bullet_3.setImageResource(R.drawable.bullet_selected);
                        bullet_4.setImageResource(R.drawable.bullet_unselected);
                        bullet_5.setImageResource(R.drawable.bullet_unselected);
                        break;
                    case 3:
                        bullet_1.setImageResource(R.drawable.bullet_unselected);
                        bullet_2.setImageResource(R.drawable.bullet_unselected);
                        bullet_3.setImageResource(R.drawable.bullet_unselected);
                        bullet_4.setImageResource(R.drawable.bullet_selected);
                        bullet_5.setImageResource(R.drawable.bullet_unselected);
                        break;
                    case 4:
                        bullet_1.setImageResource(R.drawable.bullet_unselected);
                        bullet_2.setImageResource(R.drawable.bullet_unselected);
                        bullet_3.setImageResource(R.drawable.bullet_unselected);
                        bullet_4.setImageResource(R.drawable.bullet_unselected);
                        bullet_5.setImageResource(R.drawable.bullet_selected);
                        break;
                }
            }

            public void onNothingSelected(AdapterView parent) {
            }
        });

        try {
            // If there is no record or no CarouselText key, this throws and the exception is only
            // logged, so the view keeps its layout text.
            text_carousel.setText(json_from_service.getString("CarouselText"));
        } catch (Exception e) {
            Log.i(CATTAG, "--[run]-- [EXCEPTION] >> " + e.toString());
        }

        try {
            // Content holds Text plus Bold, Italic and Underline arrays of ranges whose Min and
            // Max are inclusive character indices. Max + 1 turns each range into the exclusive end
            // that setSpan needs, so Min 0 and Max 4 styles the first five characters.
            SpannableStringBuilder sb = new SpannableStringBuilder(json_from_service.getJSONObject("Content").getString("Text"));

            // CharacterStyle.wrap gives each range its own span object. A single span instance can
            // be attached to only one range, so reusing bold_privacy directly would move the bold
            // to the last range.
            StyleSpan bold_privacy = new StyleSpan(Typeface.BOLD);
            int index;
            for (index = 0; index < json_from_service.getJSONObject("Content").getJSONArray("Bold").length(); index++)
                sb.setSpan(CharacterStyle.wrap(bold_privacy), json_from_service.getJSONObject("Content").getJSONArray("Bold").getJSONObject(index).getInt("Min"), json_from_service.getJSONObject("Content").getJSONArray("Bold").getJSONObject(index).getInt("Max") + 1, 1);
            StyleSpan italic_privacy = new StyleSpan(Typeface.ITALIC);
            for (index = 0; index < json_from_service.getJSONObject("Content").getJSONArray("Italic").length(); index++)
                sb.setSpan(CharacterStyle.wrap(italic_privacy), json_from_service.getJSONObject("Content").getJSONArray("Italic").getJSONObject(index).getInt("Min"), json_from_service.getJSONObject("Content").getJSONArray("Italic").getJSONObject(index).getInt("Max") + 1, 2);
            for (index = 0; index < json_from_service.getJSONObject("Content").getJSONArray("Underline").length(); index++)
                sb.setSpan(new UnderlineSpan(), json_from_service.getJSONObject("Content").getJSONArray("Underline").getJSONObject(index).getInt("Min"), json_from_service.getJSONObject("Content").getJSONArray("Underline").getJSONObject(index).getInt("Max") + 1, 0);

            text_privacy.setText(sb);
        } catch (Exception e) {
            Log.i(CATTAG, "--[run]-- [EXCEPTION] >> " + e.toString());
        }

        try {
            // Same formatting steps as the privacy block, applied to the Content2 object and shown
            // in the warning view.
            SpannableStringBuilder sb = new SpannableStringBuilder(json_from_service.getJSONObject("Content2").getString("Text"));

            StyleSpan bold_warning = new StyleSpan(Typeface.BOLD);
            int index;
            for (index = 0; index < json_from_service.getJSONObject("Content2").getJSONArray("Bold").length(); index++)
                sb.setSpan(CharacterStyle.wrap(bold_warning), json_from_service.getJSONObject("Content2").getJSONArray("Bold").getJSONObject(index).getInt("Min"), json_from_service.getJSONObject("Content2").getJSONArray("Bold").getJSONObject(index).getInt("Max") + 1, 1);
            StyleSpan italic_warning = new StyleSpan(Typeface.ITALIC);
            for (index = 0; index < json_from_service.getJSONObject("Content2").getJSONArray("Italic").length(); index++)
                sb.setSpan(CharacterStyle.wrap(italic_warning), json_from_service.getJSONObject("Content2").getJSONArray("Italic").getJSONObject(index).getInt("Min"), json_from_service.getJSONObject("Content2").getJSONArray("Italic").getJSONObject(index).getInt("Max") + 1, 2);
            for (index = 0; index < json_from_service.getJSONObject("Content2").getJSONArray("Underline").length(); index++)
                sb.setSpan(new UnderlineSpan(), json_from_service.getJSONObject("Content2").getJSONArray("Underline").getJSONObject(index).getInt("Min"), json_from_service.getJSONObject("Content2").getJSONArray("Underline").getJSONObject(index).getInt("Max") + 1, 0);

            text_warning.setText(sb);
        } catch (Exception e) {
            Log.i(CATTAG, "--[run]-- [EXCEPTION] >> " + e.toString());
        }

        a_50_lawyers__number.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // A boolean resource chooses the branch, so the service data has no effect on
                // which branch runs.
                boolean schedule_appointment_enabled = getResources().getBoolean(R.bool.schedule_appointment_enabled);

                if (schedule_appointment_enabled) {
                    // Opens the callback screen by its action string and forwards any extras this
                    // activity was started with.
                    Intent intent = new Intent("it.selnenex.orabasta.50_LAWYERS_CALLBACK");
                    Bundle extras = getIntent().getExtras();
                    if (extras != null)
                        intent.putExtras(extras);
                    startActivity(intent);

                }
                else {

                    // ACTION_CALL dials at once, without a dialer confirmation, and needs the
                    // CALL_PHONE permission granted to the app.
                    Intent intent = new Intent(Intent.ACTION_CALL);

                // TODO: Replace the following with the value provided by the web service.
                    intent.setData(Uri.parse("tel:" + telephone_number));

                    startActivity(intent);
                }
            }
        });

    }

    // Handles clicks on the navigation button.
    public void ocuClicked(View v) {

        // Returns to the home screen; FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an
        // existing home instance in the task instead of stacking a new one.
        Intent i = new Intent("it.selnenex.orabasta.HOME");
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);

    }

    /**
     * Supplies the carousel with one ImageView per slot in bitmaps, reading the outer activity's
     * json_from_service.
     */
    class ImageAdapter extends BaseAdapter {
        private Context mContext;
        private Bitmap[] bitmaps;

        // TODO: e se alcune immagini del web service non vengono scaricate ?!
        public ImageAdapter(Context c) {
            mContext = c;

            try {
                // The array is sized to the full image count; if this lookup throws, bitmaps stays
                // null and getCount reports 0.
                bitmaps = new Bitmap[json_from_service.getJSONArray("CarouselImages").length()];
            } catch (Exception e) {
                Log.i(CATTAG, "--[run]-- [EXCEPTION] >> " + e.toString());
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // An inSampleSize of 2 decodes at half width and half height, so a 1000x800 file
            // becomes 500x400, a quarter of the pixels.
            options.inSampleSize = 2;
            int index;
            try {
                for (index = 0; index < json_from_service.getJSONArray("CarouselImages").length(); index++) {
                    // The loop stops once index passes 5, so at most six images, indices 0 to 5,
                    // are decoded, and any later slots stay null.
                    if (index > 5)
                        break;
                    String image_url = json_from_service.getJSONArray("CarouselImages").getJSONObject(index).getString("ImageUrl");
                    // Force https.
                    image_url = image_url.replace("http://", "https://");
                    // decodeFile returns null for a missing or unreadable file, which leaves that
                    // slot empty. An exception ends the loop and leaves the remaining slots null.
                    bitmaps[index] = BitmapFactory.decodeFile(ImageManager.getPath(mContext, image_url), options);
                }
            } catch (Exception e) {
                Log.i(CATTAG, "--[run]-- [EXCEPTION] >> " + e.toString());
            }
        }

        public int getCount() {
            // The count is the array length, not the number of bitmaps that decoded, so null slots
            // still produce gallery items.
            if (bitmaps != null)
                return bitmaps.length;
            return 0;
        }

        public Object getItem(int position) {
            // Item and id are just the position; the selection listener uses only the position.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new ImageView is built on every call and convertView is ignored, so no views are
            // recycled.
            ImageView i = new ImageView(mContext);
            i.setImageBitmap(bitmaps[position]);
            i.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            i.setScaleType(ImageView.ScaleType.FIT_CENTER);
            i.setBackgroundResource(mGalleryItemBackground);
            i.setAdjustViewBounds(true);
            return i;
        }

        int mGalleryItemBackground;
    }

}
