/*
 * A settings screen for language, theme and button color. onCreate loads the packed
 * MainActivity.themeFlags into two spinners and the navi checkbox, then copies it to
 * pendingSettings. Any theme pick after the first spinner callback calls showColorDialog, which
 * rewrites pendingSettings and may open a color list. confirm compares the edited values with the
 * stored ones; only if something differs does it write them back, save preferences, return a
 * changed flag in the result intent and clear the bitmap cache before finishing.
 */
package my.adbanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import app.resources.SettingIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;

/**
 * uiSettings layout: low byte is the button color, bits 8-15 the theme, bits 16-23 the language.
 * recentFileFlags bit 0x80 is the navi checkbox.
 */
public class InitSettings extends Activity {
    /**
     * A working copy of themeFlags edited by showColorDialog; confirm keeps only its low 16 bits
     * and takes the language from the spinner instead.
     */
    int pendingSettings;
    /**
     * Stays false until the theme spinner's first selection callback has been skipped.
     */
    boolean spinnerReady;
    Spinner languageSpinner, themeSpinner;
    CheckBox naviCheckBox;

    /**
     * index is the theme spinner position. Position 0 opens a single-choice color list and shows
     * the navi checkbox checked. Any other position keeps the language byte, stores theme byte 1
     * with color 0, and hides and unchecks the checkbox.
     */
    private void showColorDialog(int index) {
        final String[] summaries = getResources().getStringArray(SettingIds.lastopen2);
        if (index == 0) {
            // The list's last entry stands for color 0, and entry i stands for color i+1; for
            // example, stored color 0 preselects the last entry, and color 3 preselects entry 2.
            int colorSel = (MainActivity.themeFlags & 0xff);
            if (colorSel == 0) {
                colorSel = summaries.length - 1;
            } else {
                colorSel--;
            }
            AlertDialog colorDialog = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog)
                    .setTitle(getString(ResourceIds.buttoncolor))
                    .setSingleChoiceItems(summaries, colorSel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AppUtils.dismissQuietly(dialog);
                            // This is the inverse mapping of the preselection. Both branches keep
                            // the language byte and set the theme byte to 0.
                            pendingSettings = which == summaries.length - 1
                                    ? MainActivity.themeFlags & 0xff0000
                                    : 0xff0000 & MainActivity.themeFlags | (which + 1);
                        }
                    })
                    .setPositiveButton(ResourceIds.cnl, null)
                    .create();
            colorDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            colorDialog.show();
            // These run right after show, without waiting for a pick; if the list is closed
            // without a choice, pendingSettings keeps its previous value.
            naviCheckBox.setVisibility(View.VISIBLE);
            naviCheckBox.setChecked(true);
        } else {
            pendingSettings = 0xff0000 & MainActivity.themeFlags | 0x100;
            naviCheckBox.setVisibility(View.INVISIBLE);
            naviCheckBox.setChecked(false);
        }
    }

    public void confirm(View view) {
        // A change is any of three: the language position differs from bits 16-23, the low 16 bits
        // of pendingSettings differ from the stored ones, or the checkbox state differs from bit
        // 0x80 of recentFileFlags.
        if (languageSpinner.getSelectedItemPosition() != (MainActivity.themeFlags >> 16 & 0xff)
                || (pendingSettings & 0xffff) != (MainActivity.themeFlags & 0xffff)
                || naviCheckBox.isChecked() ^
                (MainActivity.recentFileFlags & 0x80) != 0) {
            // Rebuilds themeFlags from the color and theme in pendingSettings plus the spinner's
            // language; for example, pendingSettings 0x000103 with language 2 gives 0x020103.
            MainActivity.themeFlags = pendingSettings & 0xffff;
            MainActivity.themeFlags |= languageSpinner.getSelectedItemPosition() << 16;
            MainActivity.recentFileFlags = naviCheckBox.isChecked()
                    ? (MainActivity.recentFileFlags | 0x80) : (MainActivity.recentFileFlags & ~0x80);
            MainActivity.savePreferences(this);
            Intent resultData = new Intent();
            // Only this path adds the boolean extra changed; the unchanged path returns RESULT_OK
            // with no data.
            resultData.putExtra("changed", true);
            setResult(RESULT_OK, resultData);
            AdBanner.clearBitmapCache();
        } else {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isInMultiWindowMode()) {
            setContentView(LayoutIds.initsettings_mini);
        } else {
            setContentView(LayoutIds.initsettings);
        }
        languageSpinner = findViewById(ViewIds.lang);
        themeSpinner = findViewById(ViewIds.theme);
        naviCheckBox = findViewById(ViewIds.navi);
        // The position stored in bits 16-23 indexes this list, so the order matters: the automatic
        // choice is at 0.
        String[] languageSummaries = new String[] {
                "(" + getString(ResourceIds.auto2) + ")",
                getString(ResourceIds.korean),
                getString(ResourceIds.english),
                getString(ResourceIds.japanese),
                getString(ResourceIds.chinese2),
                getString(ResourceIds.chinese3)};
        ArrayAdapter<String> languageAdapter =
                new ArrayAdapter<>(this, LayoutIds.simple_spinner3,
                        ViewIds.text1, languageSummaries);
        languageAdapter.setDropDownViewResource(LayoutIds.simple_spinner_dropdown3);
        languageSpinner.setAdapter(languageAdapter);
        languageSpinner.setSelection(MainActivity.themeFlags >> 16 & 0xff);
        getResources().getStringArray(SettingIds.lastopen2);
        ArrayAdapter<String> colorAdapter = new ArrayAdapter<>(this,
                LayoutIds.simple_spinner3,
                ViewIds.text1,
                getResources().getStringArray(SettingIds.theme));
        colorAdapter.setDropDownViewResource(LayoutIds.simple_spinner_dropdown3);
        themeSpinner.setAdapter(colorAdapter);
        themeSpinner.setSelection(MainActivity.themeFlags >> 8 & 0xff);
        // The checkbox is made visible here only for theme 0; for other themes its initial
        // visibility comes from the layout.
        if (themeSpinner.getSelectedItemPosition() == 0) {
            naviCheckBox.setVisibility(View.VISIBLE);
            naviCheckBox.setChecked((MainActivity.recentFileFlags & 0x80) != 0);
        }
        // Starting from the stored flags means confirm sees no change unless something is edited.
        pendingSettings = MainActivity.themeFlags;
        themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onNothingSelected(AdapterView<?> parent) {
            }

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // the first callback comes from the initial setSelection, not from the user
                if (!spinnerReady) {
                    spinnerReady = true;
                } else {
                    showColorDialog(position);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        BackupUtils.applyOrientation(this, MainActivity.instance);
    }
}
