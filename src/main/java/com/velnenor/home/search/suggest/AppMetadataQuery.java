package com.velnenor.home.search.suggest;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One query to the app metadata API: the server path, the kind of query, its parameters and the
 * country the device is in.
 */
final class AppMetadataQuery {

    /**
     * The server's host and path, from {@link ApiConstants}; null when it can't be read.
     */
    final String mURL;
    /**
     * The kind of query, e.g. "recommend".
     */
    final String mQueryType;
    /**
     * The query parameters, in the order they are put.
     */
    final Map<String, String> mQueryParts = new LinkedHashMap<>();
    final Country mCountry;

    AppMetadataQuery(Context context, String queryType) {
        mURL = ApiConstants.getPath(context);
        mQueryType = queryType;
        mCountry = Country.fromTelephony(context);
    }

    /**
     * The country codes of the mobile network; each is null when it is unknown.
     */
    static final class Country {
        /** Mobile country code, e.g. "240". */
        final String mcc;
        /** Mobile network code, e.g. "01". */
        final String mnc;
        /** ISO country code, e.g. "se". */
        final String cc;

        Country(String mcc, String mnc, String cc) {
            this.mcc = mcc;
            this.mnc = mnc;
            this.cc = cc;
        }

        static Country fromTelephony(Context context) {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                return new Country(null, null, null);
            }
            String mcc = null;
            String mnc = null;
            // The operator is the MCC (3 digits) followed by the MNC (2 or 3 digits).
            String operator = telephonyManager.getNetworkOperator();
            if (operator != null && operator.length() > 3) {
                mcc = operator.substring(0, 3);
                mnc = operator.substring(3);
            }
            String cc = telephonyManager.getNetworkCountryIso();
            if (TextUtils.isEmpty(cc)) {
                cc = telephonyManager.getSimCountryIso();
            }
            return new Country(mcc, mnc, TextUtils.isEmpty(cc) ? null : cc);
        }
    }
}
