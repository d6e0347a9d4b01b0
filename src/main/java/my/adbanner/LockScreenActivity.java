/*
 * Shows a four-digit PIN keypad over a tiled background and, depending on the "setting" extra,
 * checks the entry against MainActivity.lastPath, clears that value after a matching entry, or
 * sets it after two matching entries. onCreate chooses the layout and requested orientation from
 * MainActivity.orientation, the multi-window state and the "orient" extra, and KeypadAdapter reads
 * the same inputs to pick one of two key orders. Every key tap reaches handleKey, which grows or
 * shrinks pinInput and mirrors its length on four dot views. On the fourth digit it hands off to
 * setNewPin, or to checkPin 100 ms later. A success sets RESULT_OK and finishes, while a failure
 * empties the input through resetInput.
 */
package my.adbanner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import app.resources.AnimationIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

public class LockScreenActivity extends Activity {
    /**
     * Mode from the "setting" extra: 0 checks the PIN, 1 runs setNewPin, and 2 runs checkPin with
     * its flag true, which sets MainActivity.lastPath to null on a match.
     */
    int setting;
    /**
     * Captured once in onCreate; it selects the compact layout, the first key order and the 16sp
     * key text.
     */
    boolean inMultiWindow;
    /**
     * The "orient" extra, defaulting to 1, which is only consulted when MainActivity.orientation
     * is 4.
     */
    int orientation;
    /**
     * Used by resetInput to defer clearing until the current click handling has returned.
     */
    Handler handler = new Handler();
    Drawable filledDot, emptyDot;
    /**
     * Digits typed so far; its length drives which dot is filled or emptied, so it and the four
     * dots must change together.
     */
    StringBuilder pinInput = new StringBuilder();
    /**
     * First entry in set mode, held until the second entry confirms it; null means the next
     * complete entry is the first one.
     */
    private String savedPin;
    View pinGroup, pinDot1, pinDot2, pinDot3, pinDot4;
    TextView lockDesc;
    View decorView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();
        // The extra names the activity that opened the lock, and only its simple name is compared,
        // so "a.b.MainActivity" becomes "MainActivity". A string without a dot is kept whole,
        // because lastIndexOf returns -1 and the substring starts at 0.
        String cls=intent.getStringExtra("class");
        if(cls!=null){
            cls=cls.substring(cls.lastIndexOf('.')+1);
            // If the named activity's static instance is already gone, there is nothing left to
            // protect, so the lock closes before any layout is set. Names not in this list fall
            // through and the screen is shown.
            if("MainActivity".equals(cls) && MainActivity.instance==null){
                finish();
                return;
            }
            if("ImageViewActivity".equals(cls) && ImageViewActivity.instance==null){
                finish();
                return;
            }
            if("ImageRecycleViewActivity".equals(cls) && ImageRecycleViewActivity.instance==null){
                finish();
                return;
            }
            if("TextViewActivity".equals(cls) && TextViewActivity.instance==null){
                finish();
                return;
            }
            if("TextRecycleViewActivity".equals(cls) && TextRecycleViewActivity.instance==null){
                finish();
                return;
            }
        }
        AppUtils.applyEdgeToEdgeTheme(this, false);
        orientation= getIntent().getIntExtra("orient", 1);
        int layout;
        // The assignment also records the mode for KeypadAdapter. In multi-window mode no
        // orientation is requested and the compact layout is used.
        if ((inMultiWindow = isInMultiWindowMode())) {
            layout = LayoutIds.lockscreen_min;
        } else {
            // Any value other than 4 is passed straight to setRequestedOrientation as an
            // ActivityInfo constant. Only 0 and 8 (landscape and reverse landscape) get the
            // landscape layout.
            if (MainActivity.orientation != 4) {
                setRequestedOrientation(MainActivity.orientation);
                layout = (MainActivity.orientation == 0 || MainActivity.orientation == 8) ? LayoutIds.lockscreen_land : LayoutIds.lockscreen_port;
            } else {
                // "orient" 1: landscape, 2: reverse portrait, 3: reverse landscape, otherwise portrait
                if (orientation == 1) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    layout = LayoutIds.lockscreen_land;
                } else if (orientation == 2) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    layout = LayoutIds.lockscreen_port;
                } else if (orientation == 3) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    layout = LayoutIds.lockscreen_land;
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    layout = LayoutIds.lockscreen_port;
                }
            }
        }
        setContentView(layout);
        Resources res = getResources();
        BitmapDrawable bd;
        // The second byte of themeFlags selects the drawable set. It is tested the same way for
        // the background, the dots, the key styles and the status text colour.
        if((MainActivity.themeFlags & 0xFF00) == 0x100){
            bd = new BitmapDrawable(res, AppUtils.decodeRawBitmap(res, DrawableIds.pattern_r));
        } else {
            bd = new BitmapDrawable(res, AppUtils.decodeRawBitmap(res, DrawableIds.pattern));
        }
        // Repeating on both axes fills the whole view with the small pattern bitmap instead of
        // stretching it.
        bd.setTileModeX(Shader.TileMode.REPEAT);
        bd.setTileModeY(Shader.TileMode.REPEAT);
        findViewById(ViewIds.bg).setBackground(bd);
        GridView keypad = findViewById(ViewIds.gridview);
        KeypadAdapter adapter = new KeypadAdapter();
        keypad.setAdapter(adapter);
        pinGroup = findViewById(ViewIds.pwgrp);
        pinDot1 = pinGroup.findViewById(ViewIds.pw1);
        pinDot2 = pinGroup.findViewById(ViewIds.pw2);
        pinDot3 = pinGroup.findViewById(ViewIds.pw3);
        pinDot4 = pinGroup.findViewById(ViewIds.pw4);
        if((MainActivity.themeFlags & 0xFF00) == 0x100) {
            emptyDot = new BitmapDrawable(res, AppUtils.decodeRawBitmap(res, DrawableIds.circle_r_empty));
            filledDot = new BitmapDrawable(res, AppUtils.decodeRawBitmap(res, DrawableIds.circle_r));
        } else {
            emptyDot = new BitmapDrawable(res, AppUtils.decodeRawBitmap(res, DrawableIds.circle_empty));
            filledDot = new BitmapDrawable(res, AppUtils.decodeRawBitmap(res, DrawableIds.circle));
        }
        // All four dots start empty to match the empty pinInput.
        pinDot1.setBackgroundDrawable(emptyDot);
        pinDot2.setBackgroundDrawable(emptyDot);
        pinDot3.setBackgroundDrawable(emptyDot);
        pinDot4.setBackgroundDrawable(emptyDot);
        lockDesc = findViewById(ViewIds.lock_desc);
        // Titles differ only for modes 1 and 2, and mode 0 keeps the layout's default title.
        setting = getIntent().getIntExtra("setting", 0);
        if(setting == 1){
            ((TextView)findViewById(ViewIds.lock_title)).setText(ResourceIds.inputtitle2);
        } else if(setting == 2) {
            ((TextView)findViewById(ViewIds.lock_title)).setText(ResourceIds.inputtitle3);
        }
        decorView=getWindow().getDecorView();
        // Mode 1 only hides the status bar. Mode 2 also keeps navigation hidden: the listener
        // re-applies the immersive flags whenever the system reveals the bar, and onResume applies
        // them again after returning.
        if (MainActivity.fullscreenMode > 0) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            if (MainActivity.fullscreenMode == 2) {
                decorView.setOnSystemUiVisibilityChangeListener(
                        new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                                }
                            }
                        }
                );
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back is consumed so the default handling does not run as well. In mode 0 it closes the
        // listed app screens along with the lock, so the protected content cannot be reached by
        // backing out. In modes 1 and 2 it closes only this screen without setting a result, so
        // the caller receives RESULT_CANCELED.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(setting == 0) {
                if (TextViewActivity.instance != null) TextViewActivity.instance.finish();
                if (ImageViewActivity.instance != null) ImageViewActivity.instance.finish();
                if (QuestionActivity.current != null) QuestionActivity.current.finish();
                if (MainActivity.instance != null) MainActivity.instance.finish();
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Reapplied on each resume so the window follows the app's brightness value even after
        // another screen has changed it.
        AppUtils.applyBrightnessValue(getWindow(), MainActivity.brightness);

        if (MainActivity.fullscreenMode == 2){
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Supplies twelve keypad cells for the GridView: ten digits, one clear key "C" and one blank
     * cell. Which position holds which key depends on the order getView picks.
     */
    class KeypadAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return 12;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Landscape (0 or 8) and multi-window use the 6-wide order. Portrait (1 or 9) uses the
         * phone order. In sensor mode, "orient" 1 or 3 also gets the 6-wide order.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(MainActivity.orientation == 0 || MainActivity.orientation == 8 || inMultiWindow) return createKeyViewFirst(position, convertView);
            if(MainActivity.orientation == 1 || MainActivity.orientation == 9) return createKeyViewSecond(position, convertView, parent);
            if(orientation == 1 || orientation == 3)
                return createKeyViewFirst(position, convertView);
            return createKeyViewSecond(position, convertView, parent);
        }

        /**
         * Order used by the wide layouts: positions 0 to 4 show "1" to "5", position 5 is "C",
         * positions 6 to 9 show "6" to "9", position 10 is "0" and position 11 is blank. With six
         * columns this gives rows "1 2 3 4 5 C" and "6 7 8 9 0 _".
         */
        private View createKeyViewFirst(int position, View convertView) {
            View keyView;
            if(position == 11) {
                keyView = (convertView==null)?new View(LockScreenActivity.this) : convertView;
                keyView.setBackgroundColor(Color.TRANSPARENT);
                return keyView;
            } else {
                // A recycled view keeps the colours, size and listener set when it was created, so
                // only the label is set again below.
                Button key = (Button)convertView;
                int textSize = inMultiWindow ? 16 : 20;
                if (key == null) {
                    key = new Button(LockScreenActivity.this);
                    int theme = (MainActivity.themeFlags & 0xFF00);
                    switch (position) {
                        case 5:
                            if(theme == 0x100) {
                                key.setTextColor(0xFF606060);
                                key.setBackgroundResource(DrawableIds.q_dark_w);
                            } else {
                                key.setTextColor(0xFFA0A0A0);
                                key.setBackgroundResource(DrawableIds.q_dark);
                            }
                            break;
                        default:
                            if(theme == 0x100) {
                                key.setTextColor(0xFF101010);
                                key.setBackgroundResource(DrawableIds.q_grey2_w);
                            } else {
                                key.setTextColor(0xFFE0E0E0);
                                key.setBackgroundResource(DrawableIds.q_grey2);
                            }
                    }
                    key.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                    key.setTypeface(Typeface.DEFAULT_BOLD);
                    key.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleKey((Button)view);
                        }
                    });
                }
                // For example, position 7 gets "7" and position 2 gets "3".
                key.setText((position == 5) ? "C" : position < 5
                        ? String.valueOf(position + 1) : position == 10
                        ? "0" : String.valueOf(position));
                return key;
            }
        }
        /**
         * Phone-style order: positions 0 to 8 show "1" to "9", position 9 is blank, position 10 is
         * "0" and position 11 is "C", giving a 3-by-4 pad with "C" at the bottom right.
         */
        private View createKeyViewSecond(int position, View convertView, ViewGroup parent) {
            View keyView;
            if(position == 9) {
                keyView = (convertView==null)?new View(LockScreenActivity.this) : convertView;
                keyView.setBackgroundColor(Color.TRANSPARENT);
                return keyView;
            } else {
                Button key = (Button)convertView;
                if (key == null) {
                    key = new Button(LockScreenActivity.this);
                    int theme = (MainActivity.themeFlags & 0xFF00);
                    switch (position) {
                        case 11:
                            if(theme == 0x100) {
                                key.setTextColor(0xFF606060);
                                key.setBackgroundResource(DrawableIds.q_dark_w);
                            } else {
                                key.setTextColor(0xFFA0A0A0);
                                key.setBackgroundResource(DrawableIds.q_dark);
                            }
                            break;
                        default:
                            if(theme == 0x100) {
                                key.setTextColor(0xFF101010);
                                key.setBackgroundResource(DrawableIds.q_grey2_w);
                            } else {
                                key.setTextColor(0xFFE0E0E0);
                                key.setBackgroundResource(DrawableIds.q_grey2);
                            }
                    }
                    key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    key.setTypeface(Typeface.DEFAULT_BOLD);
                    key.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleKey((Button)view);
                        }
                    });
                }
                key.setText((position == 11) ? "C" : position < 9
                        ? String.valueOf(position + 1) : position == 10 ? "0" : null);
                return key;
            }
        }
    }

    /**
     * Keys are told apart only by their label, so "C" must stay the clear key's text in both
     * orders.
     */
    private void handleKey(Button k) {
        String key = k.getText().toString();
        if ("C".equals(key)) {
            // "C" removes only the last digit and empties the dot for that length; with an empty
            // input it does nothing.
            if(pinInput.length() > 3){
                pinDot4.setBackgroundDrawable(emptyDot);
                pinInput.deleteCharAt(3);
            } else if (pinInput.length() > 2) {
                pinDot3.setBackgroundDrawable(emptyDot);
                pinInput.deleteCharAt(2);
            } else if (pinInput.length() > 1) {
                pinDot2.setBackgroundDrawable(emptyDot);
                pinInput.deleteCharAt(1);
            } else if(pinInput.length() > 0){
                pinDot1.setBackgroundDrawable(emptyDot);
                pinInput.deleteCharAt(0);
            }
            return;
        }
        // A digit is appended and the dot numbered by the new length is filled, so three taps give
        // "123" with dots 1 to 3 filled.
        if (pinInput.length() > 0) {
            if (pinInput.length() > 1) {
                // The fourth digit completes the entry. Set mode checks it at once, while the
                // other modes post the check 100 ms later, after the fourth dot has been shown
                // filled.
                if (pinInput.length() == 3) {
                    pinInput.append(key);
                    pinDot4.setBackgroundDrawable(filledDot);
                    if (setting == 1) setNewPin();
                    else {
                        final Boolean killApp = (setting == 2);
                        new android.os.Handler().postDelayed(new Runnable() {
                            public void run() {
                                checkPin(killApp);
                            }
                        }, 100);
                    }
                } else {
                    pinInput.append(key);
                    pinDot3.setBackgroundDrawable(filledDot);
                }
            } else {
                pinInput.append(key);
                pinDot2.setBackgroundDrawable(filledDot);
            }
        } else {
            pinInput.append(key);
            pinDot1.setBackgroundDrawable(filledDot);
        }
    }

    private void resetInput(final String info) {
        handler.postDelayed(new Runnable() {
            public void run() {
                pinInput.setLength(0);
                pinDot1.setBackgroundDrawable(emptyDot);
                pinDot2.setBackgroundDrawable(emptyDot);
                pinDot3.setBackgroundDrawable(emptyDot);
                pinDot4.setBackgroundDrawable(emptyDot);
                if (info != null) lockDesc.setText(info);
            }
        }, 10);
    }

    /**
     * The argument is true only in mode 2. A match there sets MainActivity.lastPath to null and
     * shows the clearpwok toast; a match in mode 0 only updates the status text. Both then return
     * RESULT_OK and finish.
     */
    private void checkPin(boolean newPin){
        // The check runs only on an entry of exactly four digits.
        if (pinInput.length() != 4) return;
        if (pinInput.toString().equals(MainActivity.lastPath)) {
            if (newPin) {
                MainActivity.lastPath = null;
                Toast.makeText(this, ResourceIds.clearpwok, Toast.LENGTH_SHORT).show();
            } else {
                lockDesc.setText(ResourceIds.inputpwok2);
            }
            setResult(RESULT_OK, new Intent());
            finish();
        } else {
            // On a mismatch the dot row shakes, the status text turns red with the error message
            // while it moves, and once the animation ends the input is cleared and the prompt
            // restored.
            Animation shake= AnimationUtils.loadAnimation(this, AnimationIds.shake);
            shake.setAnimationListener(new Animation.AnimationListener(){
                @Override
                public void onAnimationStart(Animation animation){
                    lockDesc.setTextColor(0xFFE7492E);
                    lockDesc.setText(ResourceIds.inputpwerror);
                }
                @Override
                public void onAnimationEnd(Animation animation){
                    // The clear is posted 10 ms later, but the colour and text below are restored
                    // at once.
                    LockScreenActivity.this.resetInput(null);

                    if ((MainActivity.themeFlags & 0xFF00) == 0x100) {
                        // Dark text for the 0x100 theme and white text for the others restore the
                        // normal status colour after the red error.
                        lockDesc.setTextColor(0xFF000000);
                    } else {
                        lockDesc.setTextColor(0xFFFFFFFF);
                    }

                    lockDesc.setText(ResourceIds.inputpw);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            pinGroup.startAnimation(shake);
        }
    }

    /**
     * Two-step entry: the first four digits are kept in savedPin and the dots are cleared with the
     * inputpw2 prompt. A matching second entry is stored in MainActivity.lastPath. For example,
     * 1234 then 1234 stores "1234", while 1234 then 1243 discards both and starts over.
     */
    private void setNewPin(){
        if (pinInput.length() != 4) return;

        if(savedPin == null){
            savedPin = pinInput.toString();
            resetInput(getString(ResourceIds.inputpw2));
        } else if(savedPin.equals(pinInput.toString())){
            MainActivity.lastPath = savedPin;
            Toast.makeText(this, ResourceIds.inputpwok, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK, new Intent());
            finish();
        } else {
            // Clearing savedPin makes the next complete entry count as a fresh first entry rather
            // than another confirmation attempt.
            savedPin = null;
            resetInput(getString(ResourceIds.inputpw));
            Toast.makeText(this, ResourceIds.inputpwerror, Toast.LENGTH_SHORT).show();
        }
    }
}
