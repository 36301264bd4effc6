/*
 * Answers broadcasts that export or import the home screen configuration as JSON, replying through
 * a PendingIntent taken from the intent. onReceive calls goAsync, posts to the main thread, waits
 * for the application's customization, then dispatches on the intent action. A get builds one
 * Config per loaded model, serializes them on the storage executor and returns the JSON. A set
 * parses the JSON on that executor, then applies each layer's Config to its model once loaded, and
 * answers after the last layer's user-settings callback. Failures go through handleError, which
 * records the PendingResult in mErrorSessions so that later callbacks for the same broadcast stop
 * work; sendResponse finishes the PendingResult.
 */
package com.velnenor.home.configuration;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.configuration.parser.jsonParser.HomeConfigJsonParser;
import com.velnenor.home.configuration.serializer.HomeConfigJsonSerializer;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.model.FunctionIconHandler;
import com.velnenor.home.model.Model;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.storage.StorageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Util to be able to get and set a configuration using JSON. Handles asynchronous calls in the
 * application.
 */
public class RemoteConfigurationReceiver extends BroadcastReceiver {

    /**
     * Posts the work from onReceive onto the main thread's queue, so it runs after onReceive has
     * returned while the broadcast is held open by goAsync.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * PendingResults of broadcasts that have already sent a failure response. Per-layer callbacks
     * check this set before configuring and before sending a success response, so a broadcast that
     * failed once is not answered again with success.
     */
    final Set<PendingResult> mErrorSessions = new HashSet<PendingResult>();

    @Override
    public void onReceive(Context context, Intent intent) {
        // goAsync lets the reply be sent after onReceive returns. The PendingResult is later
        // finished in sendResponse or, for an unknown action, in the default branch.
        final PendingResult pendingResult = goAsync();
        final HomeApplication homeApplication = (HomeApplication) context.getApplicationContext();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // All command handling waits for customize to call onCustomizationDone, so models
                // and settings are set up before any configuration is read or written.
                homeApplication.customize(new HomeApplication.CustomizationListener() {
                    @Override
                    public void onCustomizationDone() {
                        String command = intent.getAction();
                        switch (command) {
                            case "com.velnenor.home.action.GET_CONFIGURATION": {
                                // The optional "resourceProvider" extra is parsed into a Uri for
                                // the serializer; if it is absent the serializer gets null.
                                String resourceProviderPackage = intent.getStringExtra(
                                        "resourceProvider");
                                // The reply target. If it is null, sendResponse sends nothing but
                                // still finishes the broadcast.
                                PendingIntent callback = intent.getParcelableExtra(
                                        "callback");
                                final Intent responseIntent = new Intent();
                                final Uri resourceProvider = resourceProviderPackage != null ?
                                        Uri.parse(resourceProviderPackage) : null;
                                HomeApplication homeApplication = ((HomeApplication) context
                                        .getApplicationContext());
                                // The same model list is waited on and then read, so each
                                // createConfig call sees a loaded model.
                                final List<Model> models = homeApplication.getModels();
                                Model.waitForModelsToBeLoaded(models, new Runnable() {
                                    @Override
                                    public void run() {
                                        // One Config per model, in the order that getModels
                                        // returns them.
                                        final List<Config> configs = new ArrayList<Config>();
                                        for (Model model : models) {
                                            configs.add(model.createConfig());
                                        }
                                        // Serialization runs in the background; onPostExecute runs
                                        // on the main thread, where the reply is sent.
                                        AsyncTask<Void, Void, String> serializeTask =
                                                new AsyncTask<Void, Void, String>() {
                                            // Set to true only when the serializer throws no
                                            // ConfigException; it stays false after a caught
                                            // exception, and the reply then has no "configuration"
                                            // extra.
                                            private boolean mSuccess;

                                            @Override
                                            protected String doInBackground(Void... params) {
                                                String data = null;
                                                try {
                                                    HomeConfigJsonSerializer serializer =
                                                            new HomeConfigJsonSerializer(
                                                                    context, resourceProvider);
                                                    JSONObject json =
                                                            serializer.createHomeConfigJson(
                                                                    configs.toArray(new Config[configs.size()]));
                                                    // A null JSON object leaves data null while mSuccess
                                                    // still becomes true, so the reply carries success
                                                    // true with a null "configuration" value.
                                                    if (json != null) {
                                                        data = json.toString();
                                                    }
                                                    mSuccess = true;
                                                } catch (ConfigException e) {
                                                    // The error is logged and data stays null; mSuccess
                                                    // keeps its default of false.
                                                    ConfigExceptionHandler.logException(e,
                                                            "RemoteConfService");
                                                }
                                                return data;
                                            }

                                            @Override
                                            protected void onPostExecute(String data) {
                                                // add configuration to responseIntent
                                                addIntentData(responseIntent, data,
                                                        mSuccess);
                                                // sendResponse writes the same "success" value
                                                // again, sends the intent to the callback and
                                                // finishes the broadcast.
                                                sendResponse(context, callback,
                                                        responseIntent, pendingResult, mSuccess);
                                            }
                                        };
                                        // Runs on the storage executor rather than the default
                                        // AsyncTask executor; the set command uses the same
                                        // executor for parsing.
                                        serializeTask.executeOnExecutor(
                                                StorageManager.getStorageExecutor());
                                    }
                                });
                                break;
                            }
                            case "com.velnenor.home.action.SET_CONFIGURATION": {
                                final PendingIntent callback = intent.getParcelableExtra(
                                        "callback");
                                // Parsing and validation run in the background. onPostExecute then
                                // spreads the work over the parsed layers on the main thread.
                                AsyncTask<Void, Void, HomeConfigJsonParser> parseTask =
                                        new AsyncTask<Void, Void, HomeConfigJsonParser>() {
                                    // Set by parseConfiguration on the background thread and read
                                    // in onPostExecute after doInBackground has finished; null
                                    // means the parse succeeded.
                                    private ConfigException mException;

                                    @Override
                                    protected HomeConfigJsonParser doInBackground(Void... params) {
                                        return parseConfiguration();
                                    }

                                    @Override
                                    protected void onPostExecute(final HomeConfigJsonParser homeConfigJsonParser) {
                                        final Intent responseIntent = new Intent();
                                        // parseConfiguration always returns a parser, even on
                                        // error, so the exception field rather than a null result
                                        // decides the branch.
                                        if (mException == null) {

                                            Set<Map.Entry<Layers, Config>> entrySet =
                                                    homeConfigJsonParser.mLayerConfigs.entrySet();
                                            // A one-element array lets the anonymous callbacks
                                            // share and decrement one counter. It starts at the
                                            // number of layers that produced a Config; for three
                                            // layers, the reply is sent by the third callback that
                                            // brings it to zero.
                                            final int[] remaining = {entrySet.size()};
                                            // With no configured layers there is nothing to wait
                                            // for, so success is reported at once and the loop
                                            // below does nothing.
                                            if (entrySet.isEmpty()) {
                                                sendResponse(context, callback, responseIntent,
                                                        pendingResult, true);
                                            }
                                            for (Map.Entry<Layers, Config> entry : entrySet) {
                                                final Config config = entry.getValue();
                                                // The model is looked up by the layer's mLayer
                                                // value. A layer without a model is never configured
                                                // and only counts down in the else branch below.
                                                final Model model = homeApplication.getModel(
                                                        entry.getKey().mLayer);
                                                if (model != null) {
                                                    // Configuration waits until this model has loaded;
                                                    // the Runnable may run after other layers have
                                                    // already finished or failed.
                                                    model.addOnLoadedRunnable(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Skips configuring once an earlier layer of the
                                                            // same broadcast has failed, because that broadcast
                                                            // has already been answered.
                                                            if (!mErrorSessions.contains(pendingResult)) {
                                                                try {
                                                                    // configureModel reports failure in two ways:
                                                                    // through onConfigurationFailed or by throwing
                                                                    // ConfigException. Both lead to handleError.
                                                                    model.configureModel(config,
                                                                            new ConfigurationListener() {
                                                                                @Override
                                                                                public void onConfigurationSuccessful() {
                                                                                    // Marks this layer as done so isConfigSuccessful can
                                                                                    // tell whether every parsed layer was applied.
                                                                                    config.setConfigDone();
                                                                                    final UserSettings userSettings =
                                                                                            homeApplication.mUserSettings;
                                                                                    /*
                                                                                     * Finishes the configuration once the
                                                                                     * user settings are loaded by applying
                                                                                     * them and sending the response.
                                                                                     */
                                                                                    userSettings.addUserSettingsListener(
                                                                                            new UserSettings.UserSettingsListener() {
                                                                                        @Override
                                                                                        public void onUserSettingsLoaded() {
                                                                                            //if no exceptions happen will succeeded be true
                                                                                            boolean succeeded = RemoteConfigurationReceiver
                                                                                                    .isConfigSuccessful(homeConfigJsonParser);
                                                                                            // A failure recorded for this broadcast turns the
                                                                                            // result false even when every flag is set.
                                                                                            succeeded &= !mErrorSessions.contains(pendingResult);
                                                                                            // Each layer counts down once, here, after its
                                                                                            // settings callback. Example: starting at 2, the
                                                                                            // first callback leaves 1 and sends nothing; the
                                                                                            // second reaches 0, applies the desktop settings and
                                                                                            // replies.
                                                                                            if (--remaining[0] == 0
                                                                                                    && !mErrorSessions.contains(pendingResult)) {
                                                                                                // When having new config, settings needs to be written and apptray icon re-apply.
                                                                                                Model desktop = homeApplication.getModel("desktop");
                                                                                                if (desktop instanceof DesktopModel) {
                                                                                                    DesktopModel desktopModel = (DesktopModel) desktop;
                                                                                                    // Reapplies the user's hide-apptray setting to the
                                                                                                    // desktop model, since a new configuration can
                                                                                                    // replace the items that setting acts on.
                                                                                                    FunctionIconHandler.applyFunctionItemUserSettingOnModels(desktopModel,
                                                                                                            "apptray", homeApplication, false,
                                                                                                            UserSettings.shouldHideApptrayIcon());

                                                                                                    // If this page setting is enabled while the desktop
                                                                                                    // home page is not at position 0, it is written back
                                                                                                    // as false with the DEFAULT source.
                                                                                                    if (userSettings.isGoogleNowPageOnDesktopEnabled()
                                                                                                            && desktopModel.getHomePagePosition() != 0) {
                                                                                                        UserSettings.writeValue(homeApplication,
                                                                                                                UserSettings.Setting.GOOGLE_NOW_PAGE_ON_DESKTOP,
                                                                                                                UserSettings.Source.DEFAULT, false);
                                                                                                    }
                                                                                                }
                                                                                                // The settings has now been applied to the models, trigger an update.
                                                                                                model.updateModel(Collections.emptyList());
                                                                                            // Sent once per broadcast, by the last layer;
                                                                                            // succeeded is false if any parsed layer is not
                                                                                            // marked done or the broadcast is in mErrorSessions.
                                                                                            sendResponse(
                                                                                                    context,
                                                                                                    callback,
                                                                                                    responseIntent,
                                                                                                    pendingResult,
                                                                                                    succeeded);
                                                                                            }
                                                                                            // Each layer registers its own listener. Removing it
                                                                                            // here makes each one handle a single load event, so
                                                                                            // the counter is decremented once per layer.
                                                                                            userSettings.removeUserSettingsListener(this);
                                                                                        }

                                                                                        // The remaining callbacks are required by the
                                                                                        // listener interface and left empty; only
                                                                                        // onUserSettingsLoaded takes part in configuration.
                                                                                        @Override
                                                                                        public void onShowLabelsInStageChanged() {
                                                                                        }

                                                                                        @Override
                                                                                        public void onOnlineSuggestionsStatusChanged(boolean enabled) {
                                                                                        }

                                                                                        @Override
                                                                                        public void onHideAppTrayIconChanged(boolean hide) {
                                                                                        }

                                                                                        @Override
                                                                                        public void onIconSizeChanged() {
                                                                                        }

                                                                                        @Override
                                                                                        public void onIconScalingChanged() {
                                                                                        }

                                                                                        @Override
                                                                                        public void onAllowRotateChanged() {
                                                                                        }

                                                                                        @Override
                                                                                        public void onIconPackChanged() {
                                                                                        }

                                                                                        @Override
                                                                                        public void onResourcesChanged() {
                                                                                        }

                                                                                        @Override
                                                                                        public void onIconBackPlateChanged() {
                                                                                        }

                                                                                        @Override
                                                                                        public void onAutoArrangeItemsChanged() {
                                                                                        }

                                                                                        @Override
                                                                                        public void onGridSizeChanged() {
                                                                                        }

                                                                                        @Override
                                                                                        public void onGoogleNowPageOnDesktopChanged(boolean enabled,
                                                                                                boolean shouldReset) {
                                                                                        }

                                                                                        @Override
                                                                                        public void onPageTransitionChanged(UserSettings.PageTransition transition) {
                                                                                        }
                                                                                    });
                                                                                }

                                                                                @Override
                                                                                public void onConfigurationFailed(ConfigException exception) {
                                                                                    // An asynchronous failure from configureModel.
                                                                                    // handleError answers this broadcast with failure at
                                                                                    // most once, even if several layers fail.
                                                                                    handleError(context,
                                                                                            responseIntent,
                                                                                            callback,
                                                                                            pendingResult,
                                                                                            exception);
                                                                                }
                                                                            });
                                                                } catch (ConfigException exception) {
                                                                    // A synchronous failure when configureModel is
                                                                    // called is handled the same way as a failure
                                                                    // reported through the listener.
                                                                    handleError(context,
                                                                            responseIntent,
                                                                            callback,
                                                                            pendingResult,
                                                                            exception);
                                                                }
                                                            }
                                                        }
                                                    });
                                                } else if (--remaining[0] == 0
                                                        && !mErrorSessions.contains(pendingResult)) {
                                                    // This runs only when a layer without a model is the
                                                    // one that brings the counter to zero, and it
                                                    // reports failure. If a layer with a model finishes
                                                    // last, that layer's callback sends the reply
                                                    // instead.
                                                    sendResponse(context, callback, responseIntent,
                                                            pendingResult, false);
                                                }
                                            }
                                        } else {
                                            // Parsing or validation failed, so no layer is
                                            // touched; the stored exception is logged and failure
                                            // is reported.
                                            handleError(context, responseIntent, callback,
                                                    pendingResult, mException);
                                        }
                                    }

                                    // Checks the raw "configuration" extra, then asks the parser
                                    // for a Config for every Layers value. Any ConfigException is
                                    // stored in mException instead of thrown, and the parser is
                                    // returned in every case.
                                    private HomeConfigJsonParser parseConfiguration() {
                                        final HomeConfigJsonParser homeConfigJsonParser =
                                                new HomeConfigJsonParser(homeApplication);
                                        try {
                                            String data =
                                                    intent.getStringExtra("configuration");
                                            // Without the extra there is nothing to parse, so the
                                            // command fails before any JSON work.
                                            if (data == null) {
                                                throw new ConfigException(
                                                        "Missing configuration");
                                            }
                                            // The "retain" extra defaults to false when it is
                                            // absent.
                                            boolean retainedState =
                                                    intent.getBooleanExtra(
                                                            "retain", false);
                                            JSONObject json = null;
                                            try {
                                                json = new JSONObject(data);
                                                // getString and getInt throw JSONException when the
                                                // key is missing or of the wrong type, so a missing
                                                // "type" or "version" goes to the JSONException
                                                // catch rather than the checks below.
                                                String type = json.getString(
                                                        "type");
                                                // The "type" value must equal this fixed string
                                                // exactly; any other value is rejected.
                                                if (!"XperiaHomeConfiguration".equals(type)) {
                                                    throw new ConfigException(
                                                            "Only type XperiaHomeConfiguration is supported");
                                                }
                                                int version =
                                                        json.getInt(
                                                                "version");
                                                // Only format version 1 is accepted; for example, 2
                                                // is rejected.
                                                if (version != 1) {
                                                    throw new ConfigException(
                                                            "Unsupported format version");
                                                }
                                                // createConfig is given the whole JSON string once
                                                // per layer. Layers that yield null are left out of
                                                // mLayerConfigs, so they neither count toward the
                                                // reply nor affect isConfigSuccessful.
                                                for (Layers layer : Layers.values()) {
                                                    Config config =
                                                            homeConfigJsonParser
                                                                    .createConfig(data, layer);
                                                    if (config != null) {
                                                        homeConfigJsonParser.mLayerConfigs.put(
                                                                layer, config);
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                // If this throws a ConfigException, the outer catch
                                                // records it like any other validation error.
                                                ConfigExceptionHandler.logAndThrowException(e,
                                                        "HomeConfigJsonParser");
                                            }
                                            // Reached only when no ConfigException was thrown, so
                                            // a failed parse leaves mIsRetainState unset.
                                            homeConfigJsonParser.mIsRetainState = retainedState;
                                        } catch (ConfigException e) {
                                            mException = e;
                                        }
                                        return homeConfigJsonParser;
                                    }
                                };
                                parseTask.executeOnExecutor(StorageManager.getStorageExecutor());
                                break;
                            }
                            default:
                                // Unknown actions get no reply; the broadcast is simply finished.
                                pendingResult.finish();
                                break;
                        }
                    }
                });
            }
        });
    }

    /**
     * The "configuration" extra is added only on success; "success" is always written.
     */
    static void addIntentData(final Intent responseIntent, final String data, final boolean succeeded) {
        if (succeeded) {
            responseIntent.putExtra("configuration", data);
        }
        addResponseResult(responseIntent, succeeded);
    }

    /**
     * sendResponse calls this too, so the value written last is the flag given to sendResponse.
     */
    private static void addResponseResult(final Intent responseIntent, final boolean succeeded) {
        responseIntent.putExtra("success", succeeded);
    }

    /**
     * True when every parsed layer Config is marked done; an empty map gives true.
     */
    static boolean isConfigSuccessful(final HomeConfigJsonParser homeConfigJsonParser) {
        for (final Config config : homeConfigJsonParser.mLayerConfigs.values()) {
            if (!config.isConfigDone()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The first error for a broadcast sends a failure reply and finishes it; later errors for the
     * same PendingResult are only logged. The PendingResult is added after sendResponse because
     * sendResponse removes it from the set. Adding it first would leave it out of the set, and
     * later layers would keep configuring.
     */
    final void handleError(Context context, Intent responseIntent,
            PendingIntent callback, PendingResult pendingResult, Exception exception) {
        if (!mErrorSessions.contains(pendingResult)) {
            sendResponse(context, callback, responseIntent, pendingResult, false);
            mErrorSessions.add(pendingResult);
        }
        ConfigExceptionHandler.logException(exception, "RemoteConfService");
    }

    /**
     * Always writes "success" and finishes the PendingResult, even when there is no callback or
     * the send fails. Request code 1 is passed with the reply.
     */
    final void sendResponse(Context context, PendingIntent callback,
            Intent responseIntent, PendingResult pendingResult, boolean succeeded) {
        try {
            addResponseResult(responseIntent, succeeded);
            if (callback != null) {
                callback.send(context, 1, responseIntent);
            }
        } catch (PendingIntent.CanceledException e) {
            // A cancelled callback cannot be reached. The failure is logged together with the
            // reply, and the broadcast is still finished below.
            ConfigExceptionHandler.logException(e, "RemoteConfService", responseIntent);
        }
        // Clears the entry before finishing. On the handleError path the entry is added back right
        // after this call, so later callbacks for that broadcast still see it.
        mErrorSessions.remove(pendingResult);
        pendingResult.finish();
    }
}
