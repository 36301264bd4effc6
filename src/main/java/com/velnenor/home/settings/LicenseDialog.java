package com.velnenor.home.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.velnenor.home.R;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The settings screen's dialog showing the licence information of the software in the app.
 */
public class LicenseDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.home_settings_license_title)
                .setMessage(readLicenseText(getResources()))
                .setPositiveButton(R.string.gui_ok_txt, null)
                .create();
    }

    /**
     * Reads the licence text, or returns an empty text if it cannot be read.
     */
    private static String readLicenseText(Resources res) {
        try (InputStream in = res.openRawResource(R.raw.license_information)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException | Resources.NotFoundException e) {
            Log.w("LicenseDialog", "Could not read the licence text", e);
            return "";
        }
    }
}
