/*
 * Drives the main screen of a web sharing app: it builds its views in code, binds to
 * SharingService through the inner ServiceManager, and redraws status, URL, access labels and
 * controls in updateState when the service connects or disconnects, when connectivity changes, and
 * when the activity resumes. The start/stop menu action is disabled on each tap and re-enabled
 * through updateStartStop(true), which the dialog cancel buttons and each updateState call reach.
 * A background NetMonitor polls Proc for transfer rates and coalesces UI refreshes through a
 * shared Handler. Receivers, the service binding, the monitor and an optional dim wake lock are
 * taken in onResume and released in onPause.
 */
package nextapp.websharing;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import nextapp.af.controlmenu.ControlMenu;
import nextapp.af.controlmenu.DefaultActionModel;
import nextapp.af.controlmenu.DefaultMenuModel;
import nextapp.af.controlmenu.NewLineModel;
import nextapp.websharing.host.Configuration;
import nextapp.websharing.util.Proc;

public class HomeActivity extends BaseActivity {
    /**
     * Cutoff time in epoch milliseconds after which starting is refused; checkExpiration treats
     * zero as no cutoff, so with the value here no expiry dialog appears.
     */
    private static final long EXPIRATION = 0L;

    /**
     * Intent action that asks the activity to start sharing at once with the direct configuration;
     * it is checked both in onCreate and in onNewIntent, so it works whether the activity is new
     * or reused.
     */
    private static final String ACTION_START_DIRECT = "nextapp.websharing.action.START_DIRECT";

    private PowerManager.WakeLock activityWakeLock;
    private ControlMenu controlMenu;
    private Handler handler;
    private LinearLayout permissionsLayout;
    private DataRateDisplay rxRate;
    private ServiceManager serviceManager = new ServiceManager();
    private DefaultActionModel startStopAction;
    private DefaultMenuModel subMenu;
    private DataRateDisplay txRate;
    /**
     * Set while a rate refresh is posted but not yet run, so NetMonitor keeps at most one refresh
     * pending however often the rates change.
     */
    private boolean rateUpdateQueued = false;
    private NetMonitor netMonitor;
    private TextView statusDescriptionPrefixText;
    private TextView statusDescriptionUrlText;
    private TextView statusDescriptionSuffixText;
    private ImageView titleIcon;
    private TextView titleText;
    private TextView networkStateText;
    private LinearLayout internalControlsLayout;
    /**
     * Last plug state seen by batteryReceiver; comparing against it means the wake lock is only
     * touched when the state flips.
     */
    private boolean powerConnected = false;
    
    /**
     * Callbacks from the sharing service, registered in onServiceConnected. Each posts updateState
     * to the handler so the view work runs on the thread that created the handler in
     * createContentView rather than on the calling Binder thread.
     */
    private SharingListener sharingListener = new SharingListener.Stub() {
        
        public void connectivityInterrupted() throws RemoteException {
            handler.post(new Runnable() {
                public void run() {
                    updateState();
                }
            });
        }
        
        public void connectivityRestored() throws RemoteException {
            handler.post(new Runnable() {
                public void run() {
                    updateState();
                }
            });
        }
    };

    /**
     * Returns true and shows the expired dialog once a nonzero EXPIRATION has passed; returns
     * false otherwise, including whenever EXPIRATION is zero. doStart and doStartDirect use the
     * result to block starting.
     */
    private boolean checkExpiration() {
        if (EXPIRATION != 0L) {
            long now = System.currentTimeMillis();
            if (now >= EXPIRATION) {
                Resources res = getResources();
                new AlertDialog.Builder(this).setTitle(res.getString(R.string.dialog_expired_title)).setMessage(
                        res.getString(R.string.dialog_expired_message)).setPositiveButton(res.getString(R.string.ok),
                        null).create().show();
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one label for owner or guest access. When the service reports no generated password,
     * the fixed custom string is shown as is; otherwise the password is formatted into the
     * generated pattern and rendered as HTML through Html.fromHtml.
     */
    private View createAccessLabel(SharingInterface sharingInterface, boolean owner) throws RemoteException {
        Resources res = getResources();
        TextView tv = new TextView(this);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);

        String password = owner ? sharingInterface.getGeneratedOwnerPassword() : sharingInterface.getGeneratedGuestPassword();
        
        if (password == null) {
            tv.setText(res.getString(owner ? R.string.status_access_owner_enabled_custom : R.string.status_access_guest_enabled_custom));
        } else {
            String pattern = res.getString(owner ? R.string.status_access_owner_enabled_generated : R.string.status_access_guest_enabled_generated);
            String text = String.format(pattern, password);
            CharSequence styledText = Html.fromHtml(text);
            tv.setText(styledText);
        }
        
        return tv;
    }
    
    /**
     * Builds the whole view tree in code and creates the handler. onCreate calls it before
     * onResume binds the service or registers receivers, so the handler exists before any callback
     * posts to it.
     */
    private View createContentView() {
        final int spacing = LayoutUtil.spToPx(this, 10);
        Resources r = getResources();

        handler = new Handler();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Height in dp. For an 800x480 screen at density 1.5 held in landscape, 480 / 1.5 = 320,
        // below 380, so the side-by-side layout is used; a taller screen keeps the vertical layout
        // even when turned.
        boolean enoughVerticalSpace = dm.heightPixels / dm.density >= 380;
        boolean landscape = !enoughVerticalSpace
                && getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;

        LinearLayout ll = new LinearLayout(this);
        ll.setBackgroundResource(R.drawable.moonlight);
        ll.setOrientation(LinearLayout.VERTICAL);

        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(LayoutUtil.linear(true, true, 1));
        ll.addView(contentLayout);

        // In landscape this left column holds the title icon with the rate indicators below it; in
        // portrait it holds only the icon and sits above the status column.
        LinearLayout leftSide = new LinearLayout(this);
        leftSide.setOrientation(LinearLayout.VERTICAL);

        if (landscape) {
            LayoutParams llp = LayoutUtil.linear(false, true);
            llp.rightMargin = spacing;
            leftSide.setLayoutParams(llp);
        }

        contentLayout.addView(leftSide);

        titleIcon = new ImageView(this);
        if (landscape) {
            titleIcon.setLayoutParams(LayoutUtil.linear(false, true, 1));
        }
        leftSide.addView(titleIcon);

        LinearLayout statusLayout = new LinearLayout(this);
        statusLayout.setLayoutParams(LayoutUtil.linear(true, true, 1));
        statusLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(statusLayout);

        titleText = new TextView(this);
        LayoutParams llp = LayoutUtil.linear(false, false);
        if (!landscape) {
            llp.gravity = Gravity.CENTER_HORIZONTAL;
            titleText.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        llp.bottomMargin = spacing;
        titleText.setLayoutParams(llp);
        statusLayout.addView(titleText);

        // Scrollable area for the network line, the three-part URL box and the access row;
        // updateState clears and refills internalControlsLayout and permissionsLayout on each
        // call.
        ScrollView sv = new ScrollView(this);
        sv.setLayoutParams(LayoutUtil.linear(true, true, 1));
        statusLayout.addView(sv);

        LinearLayout cl = new LinearLayout(this);
        cl.setOrientation(LinearLayout.VERTICAL);
        sv.addView(cl);

        internalControlsLayout = new LinearLayout(this);
        internalControlsLayout.setOrientation(LinearLayout.VERTICAL);
        internalControlsLayout.setLayoutParams(LayoutUtil.linear(true, false));
        cl.addView(internalControlsLayout);

        networkStateText = new TextView(this);
        networkStateText.setPadding(spacing / 2, 0, spacing / 2, 0);
        cl.addView(networkStateText);

        // The URL box is three stacked TextViews (prefix, bold URL, suffix) whose background
        // drawables updateState swaps to show inactive, active or error state.
        statusDescriptionPrefixText = new TextView(this);
        statusDescriptionPrefixText.setPadding(spacing, 0, spacing / 2, 0);
        statusDescriptionPrefixText.setBackgroundResource(R.drawable.fill_url_inactive_above);
        statusDescriptionPrefixText.setTextColor(r.getColor(R.color.description_url_fg));
        LayoutParams lp = LayoutUtil.linear(true, false);
        lp.topMargin = spacing / 2;
        statusDescriptionPrefixText.setLayoutParams(lp);
        cl.addView(statusDescriptionPrefixText);

        statusDescriptionUrlText = new TextView(this);
        statusDescriptionUrlText.setPadding(spacing, 0, spacing / 2, 0);
        statusDescriptionUrlText.setTypeface(null, Typeface.BOLD);
        statusDescriptionUrlText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        statusDescriptionUrlText.setTextColor(r.getColor(R.color.description_url_fg));
        statusDescriptionUrlText.setBackgroundResource(R.drawable.fill_url_inactive);
        cl.addView(statusDescriptionUrlText);

        statusDescriptionSuffixText = new TextView(this);
        statusDescriptionSuffixText.setPadding(spacing, 0, spacing / 2, 0);
        statusDescriptionSuffixText.setBackgroundResource(R.drawable.fill_url_inactive_below);
        statusDescriptionSuffixText.setTextColor(r.getColor(R.color.description_url_fg));
        lp = LayoutUtil.linear(true, false);
        lp.bottomMargin = spacing / 2;
        statusDescriptionSuffixText.setLayoutParams(lp);
        cl.addView(statusDescriptionSuffixText);
        
        permissionsLayout = new LinearLayout(this);
        cl.addView(permissionsLayout);

        LinearLayout indicatorLayout = new LinearLayout(this);
        indicatorLayout.setOrientation(landscape ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

        rxRate = new DataRateDisplay(this, !landscape);
        rxRate.setLabelText(r.getString(R.string.network_indicator_receive));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 1.0f);

        if (!landscape) {
            params.setMargins(5, 5, 5, 5);
        }

        rxRate.setLayoutParams(params);
        indicatorLayout.addView(rxRate);

        txRate = new DataRateDisplay(this, true);
        txRate.setLabelText(r.getString(R.string.network_indicator_transmit));
        params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);

        if (!landscape) {
            params.setMargins(5, 5, 5, 5);
        }

        txRate.setLayoutParams(params);
        indicatorLayout.addView(txRate);

        // Rate indicators join the left column in landscape and sit under the status area in
        // portrait.
        if (landscape) {
            leftSide.addView(indicatorLayout);
        } else {
            statusLayout.addView(indicatorLayout);
        }

        controlMenu = new ControlMenu(this);
        controlMenu.setButtonBackgroundResource(R.drawable.control_button);
        controlMenu.setPopupButtonBackgroundResource(R.drawable.control_button_trans);
        controlMenu.setPopupAnimationStyle(R.style.animation_popup_menu);

        DefaultMenuModel model = new DefaultMenuModel();

        // Starts disabled; the first updateState, run from onResume, enables it through
        // updateStartStop(true).
        startStopAction = new DefaultActionModel(r.getString(R.string.menu_item_start), r
                .getDrawable(R.drawable.icon_play), new OnClickListener() {

            public void onClick(View v) {
                doStartStop();
            }
        });
        startStopAction.setEnabled(false);
        model.addItem(startStopAction);

        DefaultActionModel helpAction = new DefaultActionModel(r.getString(R.string.help), r
                .getDrawable(R.drawable.icon_help), new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                doHelp();
            }
        });
        model.addItem(helpAction);
        
        // Submenu shown from the control bar and also toggled by the hardware menu key in
        // onMenuKey.
        subMenu = new DefaultMenuModel(r.getString(R.string.menu_item_menu_open), r.getDrawable(R.drawable.icon_menu));
        model.addItem(subMenu);

        subMenu.addItem(new DefaultActionModel(r.getString(R.string.menu_item_about), r
                .getDrawable(R.drawable.icon_about), new OnClickListener() {

            public void onClick(View v) {
                doAbout();
            }
        }));
        subMenu.addItem(new DefaultActionModel(r.getString(R.string.menu_item_email), r
                .getDrawable(R.drawable.icon_email), new OnClickListener() {
            public void onClick(View v) {
                doEmail();
            }
        }));
        
        subMenu.addItem(new NewLineModel());

        subMenu.addItem(new DefaultActionModel(r.getString(R.string.menu_item_settings), r
                .getDrawable(R.drawable.icon_settings), new OnClickListener() {
            
            public void onClick(View v) {
                doOpenSettings();
            }
        }));

        subMenu.addItem(new DefaultActionModel(r.getString(R.string.diag), r.getDrawable(R.drawable.icon_diag),
                new OnClickListener() {
            
            public void onClick(View v) {
                doDiagnostics();
            }
        }));

        controlMenu.setModel(model);

        ll.addView(controlMenu);
        return ll;
    }

    private void displayAccessAlert() {
        Resources res = getResources();
        new AlertDialog.Builder(this).setTitle(res.getString(R.string.dialog_noaccess_title)).setMessage(
                res.getString(R.string.dialog_noaccess_message)).setPositiveButton(res.getString(R.string.ok), null)
                .create().show();
    }

    private void displaySharingNotPossibleAlert() {
        Resources res = getResources();
        new AlertDialog.Builder(this).setTitle(res.getString(R.string.dialog_sharingnotpossible_title)).setMessage(
                res.getString(R.string.dialog_sharingnotpossible_message)).setPositiveButton(res.getString(R.string.ok),
                null).create().show();
    }

    private void displayStorageSharedAlert() {
        new AlertDialog.Builder(this).setTitle(R.string.dialog_mediasharedcomputer_title).setMessage(
                R.string.dialog_mediasharedcomputer_message).setPositiveButton(R.string.ok, null).create()
                .show();
    }

    private void doAbout() {
        Intent intent = new Intent(getBaseContext(), AboutActivity.class);
        startActivity(intent);
    }

    /**
     * Passes the sharing URL to the email screen. With no bound service it computes the URL from
     * the current IP address and configured port; with a service it also passes the
     * internal-network flag and the generated passwords. A RemoteException midway keeps the extras
     * set so far and still opens the screen.
     */
    private void doEmail() {
        SharingInterface sharingInterface = serviceManager.getSharingInterface();
        Intent intent = new Intent(getBaseContext(), EmailActivity.class);
        if (sharingInterface == null) {
            NetworkState networkState = new NetworkState(this);
            Settings settings = new Settings(this);
            
            intent.putExtra("url", WebSharing.getUrl(networkState.getIpAddress(), settings.getConfiguredPort()));
        } else {
            try {
                intent.putExtra("url", sharingInterface.getUrl());
                intent.putExtra("internal", sharingInterface.isInternalNetwork());
                intent.putExtra("ownerPassword", sharingInterface.getGeneratedOwnerPassword());
                intent.putExtra("guestPassword", sharingInterface.getGeneratedGuestPassword());
            } catch (RemoteException e) {
                // Ignore.
            }
        }
        startActivity(intent);
    }

    /**
     * Opens diagnostics, adding the live URL only when a service is bound and answers.
     */
    private void doDiagnostics() {
        Intent intent = new Intent(getBaseContext(), DiagnosticsActivity.class);
        
        SharingInterface sharingInterface = serviceManager.getSharingInterface();
        if (sharingInterface != null) {
            try {
                intent.putExtra("url", sharingInterface.getUrl());
            } catch (RemoteException e) {
                // Ignore, display the activity anyway.
            }
        }
        startActivity(intent);        
    }

    /**
     * Same pattern as doDiagnostics: the help screen gets the URL only if the bound service
     * returns it.
     */
    private void doHelp() {
        Intent intent = new Intent(getBaseContext(), HelpContentsActivity.class);

        SharingInterface sharingInterface = serviceManager.getSharingInterface();
        if (sharingInterface != null) {
            try {
                intent.putExtra("url", sharingInterface.getUrl());
            } catch (RemoteException e) {
                // Ignore, display the activity anyway.
            }
        }
        startActivity(intent);
    }

    /**
     * While sharing is active the settings screen opens only from the warning dialog's OK button;
     * dismissing the dialog any other way opens nothing.
     */
    private void doOpenSettings() {
        if (serviceManager.isSharingActive()) {
            Resources res = getResources();
            
            new AlertDialog.Builder(this).setTitle(res.getString(R.string.dialog_settings_while_active_title))
                    .setMessage(res.getString(R.string.dialog_settings_while_active_message))
                    .setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
                            startActivity(intent);
                        }
                    })
                    .create().show();
        } else {
            Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
            startActivity(intent);
        }
    }
    
    /**
     * Checks run in order: expiry, a network that allows sharing, external storage not shared over
     * USB, at least one of owner or guest access enabled, and a non-null configuration. Each
     * refusal shows its dialog, if any, and calls updateStartStop(true) to re-enable the button
     * that doStartStop disabled. On cellular the start waits for confirmation in
     * verifyCellularStart.
     */
    private void doStart() {
        if (checkExpiration()) {
            updateStartStop(true);
        } else if (!isSharingPossible()) {
            displaySharingNotPossibleAlert();
            updateStartStop(true);
        } else if (isStorageShared()) {
            displayStorageSharedAlert();
            updateStartStop(true);
        } else {
            NetworkState networkState = new NetworkState(this);
            Settings settings = new Settings(this);

            boolean allowOwner = settings.isAccessEnabled(true);
            boolean allowGuest = settings.isAccessEnabled(false);

            if (!allowOwner && !allowGuest) {
                displayAccessAlert();
                updateStartStop(true);
            } else {
                Configuration configuration = settings.createConfiguration();
                // A null configuration starts nothing and re-enables the button.
                if (configuration != null) {
                    if (networkState.getState() == NetworkState.MOBILE) {
                        verifyCellularStart(configuration);
                    } else {
                        doStartImpl(configuration);
                    }
                } else {
                    updateStartStop(true);
                }
            }
        }
    }

    /**
     * Start path for ACTION_START_DIRECT: no network or access dialogs; it skips when expired or
     * already active and starts only when createConfigurationDirect returns non-null. From
     * onCreate the service is not bound yet, so isSharingActive reports false there.
     */
    private void doStartDirect() {
        if (checkExpiration()) {
            // Do Nothing
        } else if (serviceManager.isSharingActive()) {
            // Do Nothing
        } else {
            Settings settings = new Settings(this);
            Configuration configuration = settings.createConfigurationDirect();
            if (configuration != null) {
                doStartImpl(configuration);
            }
        }
    }
    
    /**
     * Starts and binds the service, then refreshes the button without re-enabling it; it stays
     * disabled until a later updateState, such as the one from onServiceConnected, calls
     * updateStartStop(true).
     */
    private void doStartImpl(Configuration configuration) {
        serviceManager.start(configuration);
        updateStartStop(false);
    }
    
    /**
     * Disables the button and redraws the menu first so a second tap cannot start or stop again
     * while a dialog or service call is pending.
     */
    private void doStartStop() {
        startStopAction.setEnabled(false);
        controlMenu.update();
        if (serviceManager.isSharingActive()) {
            doStop();
        } else {
            doStart();
        }
    }

    /**
     * A confirmation is shown when the setting asks for one or when the service reports a transfer
     * in progress; a RemoteException counts as no transfer.
     */
    private void doStop() {
        Settings settings = new Settings(this);
        
        boolean activeTransfers = false;
        try {
            activeTransfers = serviceManager.getSharingInterface().isTransferActive();
        } catch (RemoteException e) {
            // Ignore.
        }
        
        if (settings.isConfirmStopEnabled() || activeTransfers) {
            doStopConfirm(activeTransfers);
        } else {
            doStopImpl();
        }
    }

    /**
     * The message differs when transfers are active. Stop calls doStopImpl; Cancel only re-enables
     * the button and leaves sharing running.
     */
    private void doStopConfirm(boolean activeTransfers) {
        Resources res = getResources();
        new AlertDialog.Builder(this).setTitle(res.getString(R.string.dialog_confirm_stop_title)).setMessage(
                activeTransfers ? res.getString(R.string.dialog_confirm_stop_message_active_transfers)
                        : res.getString(R.string.dialog_confirm_stop_message)).setPositiveButton(
                res.getString(R.string.menu_item_stop), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        doStopImpl();
                    }
                }).setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                updateStartStop(true);
            }
        }).create().show();
    }

    /**
     * Stops the service and updates the label without re-enabling; re-enabling comes from a later
     * updateState.
     */
    private void doStopImpl() {
        serviceManager.stop();
        updateStartStop(false);
    }

    /**
     * Wi-Fi always allows sharing. Cellular allows it only when cellular access is enabled in
     * settings. Every other state returns false.
     */
    private boolean isSharingPossible() {
        NetworkState networkState = new NetworkState(this);
        switch (networkState.getState()) {
        case NetworkState.WIFI:
            return true;

        case NetworkState.MOBILE:
            Settings settings = new Settings(this);
            return settings.isCellularAccessEnabled();

        default:
            return false;
        }
    }

    /**
     * MEDIA_SHARED means external storage is exported over USB mass storage and not mounted on the
     * device, in which case doStart refuses to start.
     */
    private boolean isStorageShared() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_SHARED.equals(storageState);
    }

    /**
     * Builds the views, shows the expiry dialog if due (the result is ignored here), then handles
     * a direct-start launch intent; binding waits for onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(createContentView());
        checkExpiration();
        
        Intent intent = getIntent();
        if (ACTION_START_DIRECT.equals(intent.getAction())) {
            doStartDirect();
        }
    }
    
    /**
     * Releases the wake lock and ends the monitor loop in case they are still held; both stop
     * methods do nothing when already stopped.
     */
    @Override
    protected void onDestroy() {
        stopPowerControl();
        stopNetMonitor();
        super.onDestroy();
    }
    
    @Override
    protected void onMenuKey(int keyCode, KeyEvent event) {
        controlMenu.openCloseMenu(subMenu);
    }

    /**
     * Requests the binding before handling the intent; the connection callback arrives later, so
     * doStartDirect decides with the interface as it stands at this moment.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        serviceManager.bind();
        if (ACTION_START_DIRECT.equals(intent.getAction())) {
            doStartDirect();
        }
    }

    /**
     * Undoes onResume: stops the monitor and wake lock, unregisters both receivers and unbinds, so
     * nothing polls or redraws while the activity is in the background.
     */
    @Override
    protected void onPause() {
        stopNetMonitor();
        stopPowerControl();
        unregisterReceiver(batteryReceiver);
        unregisterReceiver(connectivityChangeReceiver);
        serviceManager.unbind();
        super.onPause();
    }

    /**
     * Binds to the service, registers for battery and connectivity broadcasts, starts polling and
     * the wake lock, then draws the current state. Battery changes are a sticky broadcast, so
     * batteryReceiver runs soon after registration with the current plug state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        serviceManager.bind();
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerReceiver(connectivityChangeReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
        startNetMonitor();
        startPowerControl();
        updateState();
    }

    /**
     * Stops any running monitor first so only one polling loop stays live; the old thread sees its
     * completed flag and exits after its current sleep of up to 500 ms.
     */
    private synchronized void startNetMonitor() {
        stopNetMonitor();
        netMonitor = new NetMonitor();
        new Thread(netMonitor).start();
    }

    /**
     * Releases any held lock before possibly taking a new one, so repeated calls from onResume and
     * batteryReceiver do not stack wake locks. The dim screen lock is taken only when the power
     * display setting is on.
     */
    private synchronized void startPowerControl() {
        stopPowerControl();
        Settings settings = new Settings(this);
        if (settings.isPowerDisplayActive()) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            activityWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, HomeActivity.class.getName());
            activityWakeLock.acquire();
        }
    }

    private synchronized void stopNetMonitor() {
        if (netMonitor != null) {
            netMonitor.completed = true;
            netMonitor = null;
        }
    }

    private synchronized void stopPowerControl() {
        if (activityWakeLock != null) {
            activityWakeLock.release();
            activityWakeLock = null;
        }
    }

    /**
     * Called from the NetMonitor thread. The flag, checked under the handler's lock, lets only one
     * refresh be queued; the posted runnable reads the latest Proc rates when it runs, multiplies
     * them by 8 and clears the flag so the next change can queue again.
     */
    private void updateRates() {
        synchronized (handler) {
            if (!rateUpdateQueued) {
                rateUpdateQueued = true;
                handler.post(new Runnable() {
                    public void run() {
                        rxRate.setRate(Proc.netReceiveRate * 8);
                        txRate.setRate(Proc.netTransmitRate * 8);
                        rateUpdateQueued = false;
                    }
                });
            }
        }
    }

    /**
     * Sets label and icon from the service's active state. reenable true turns the button back on;
     * false leaves it as it is, which keeps it disabled while a start or stop is in flight.
     */
    private void updateStartStop(boolean reenable) {
        Resources r = getResources();
        boolean sharingInactive = !serviceManager.isSharingActive();

        if (sharingInactive) {
            startStopAction.setTitle(r.getText(R.string.menu_item_start));
            startStopAction.setIcon(r.getDrawable(R.drawable.icon_play));
        } else {
            startStopAction.setTitle(r.getText(R.string.menu_item_stop));
            startStopAction.setIcon(r.getDrawable(R.drawable.icon_stop));
        }

        if (reenable && !startStopAction.isEnabled()) {
            startStopAction.setEnabled(true);
        }
        controlMenu.update();
    }

    /**
     * Recomputes the status screen from service, network and settings state. failed holds if the
     * start failed or connectivity is interrupted while active. Three cases follow: active and
     * failed, where interrupted connectivity hides the URL box and shows retry controls; active
     * and working, with the live URL and access labels; and inactive, with the expected URL when
     * sharing is possible plus the access checkboxes. A RemoteException logs and skips the redraw.
     */
    private synchronized void updateState() {
        try {
            Resources res = getResources();
            SharingInterface sharingInterface = serviceManager.getSharingInterface();

            Settings settings = new Settings(this);
            
            NetworkState networkState = new NetworkState(this);
            String ssid = networkState.getSSID();
            
            boolean sharingActive = serviceManager.isSharingActive();
            boolean connectivityInterrupted = serviceManager.isConnectivityInterrupted();
            boolean sharingPossible = isSharingPossible();
            boolean failed = sharingInterface != null && sharingInterface.isStartFailed();
            boolean usb = sharingInterface != null && sharingInterface.isDirectAccess();
            
            failed = failed | connectivityInterrupted;
            
            // Both dynamic areas are cleared first, otherwise each call would append another set
            // of labels or controls.
            permissionsLayout.removeAllViews();
            internalControlsLayout.removeAllViews();
            
            // Direct access overrides the network line whatever the Wi-Fi or cellular state.
            if (usb) {
                networkStateText.setText(R.string.network_state_usb_text);
            } else {
                int state = networkState.getState();
                // Wi-Fi with a known SSID fills it into the HTML pattern; Wi-Fi without an SSID
                // falls through to the disconnected text.
                if (state == NetworkState.WIFI && networkState.getSSID() != null) {
                    String pattern = res.getString(R.string.network_state_wifi_text);
                    String text = String.format(pattern, ssid);
                    CharSequence styledText = Html.fromHtml(text);
                    networkStateText.setText(styledText);
                } else if (state == NetworkState.MOBILE) {            
                    networkStateText.setText(sharingPossible ? R.string.network_state_cellular_text : R.string.network_state_disconnected_text);
                } else {
                    networkStateText.setText(R.string.network_state_disconnected_text);
                }
            }
    
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, 1.0f);
            params.setMargins(5, 0, 5, 0);
            
            Drawable titleIcon;
            int titleTextColor;
            int titleText;
            int fillPrefix;
            int fillUrl;
            int fillSuffix;
            // Default title size in sp; only the connectivity-interrupted case lowers it, to 18.
            int titlePointSize = 22;
            
            boolean urlVisible = true;
            int descriptionPrefixText;
            String urlText = null;
            int descriptionSuffixText;
    
            if (sharingActive) {
                if (failed) {
                    titleIcon = res.getDrawable(R.anim.sharing_fail);
                    titleTextColor = R.color.status_state_failed;
                    fillPrefix = R.drawable.fill_url_error_above;
                    fillUrl = R.drawable.fill_url_error;
                    fillSuffix = R.drawable.fill_url_error_below;

                    if (connectivityInterrupted) {
                        titleText = R.string.status_state_connectivity_interrupted_text;
                        titlePointSize = 18;
                        urlVisible = false;
                        descriptionPrefixText = R.string.empty;
                        descriptionSuffixText = R.string.empty;
                        updateStateRenderConnectivityInterruptedInformation();
                    } else {
                        titleText = R.string.status_state_failed_text;
                        descriptionPrefixText = R.string.status_description_failed_prefix;
                        descriptionSuffixText = R.string.status_description_failed_suffix;
                    }
                } else {
                    titleIcon = res.getDrawable(R.drawable.sharing_active);
                    titleTextColor = R.color.status_state_active;
                    titleText = R.string.status_state_active_text;
                    fillPrefix = R.drawable.fill_url_active_above;
                    fillUrl = R.drawable.fill_url_active;
                    fillSuffix = R.drawable.fill_url_active_below;
    
                    descriptionPrefixText = R.string.status_description_active_prefix;
                    urlText = sharingInterface.getUrl();
                    descriptionSuffixText = R.string.status_description_active_suffix;
                    updateStateRenderAccessInformation(sharingInterface);
                }
            } else {
                titleIcon = res.getDrawable(R.drawable.sharing_inactive);
                titleTextColor = R.color.status_state_inactive;
                titleText = R.string.status_state_inactive_text;
                fillPrefix = R.drawable.fill_url_inactive_above;
                fillUrl = R.drawable.fill_url_inactive;
                fillSuffix = R.drawable.fill_url_inactive_below;
                
                if (sharingPossible) {
                    descriptionPrefixText = R.string.status_description_ready_prefix;
                    // Shows the URL the server would use, built from the current IP and the
                    // configured port, before sharing starts.
                    urlText = WebSharing.getUrl(networkState.getIpAddress(), settings.getConfiguredPort());
                    descriptionSuffixText = R.string.status_description_ready_suffix;
                } else {
                    descriptionPrefixText = R.string.empty;
                    descriptionSuffixText = R.string.empty;
                }
    
                updateStateRenderAccessControls(settings);
            }

            statusDescriptionPrefixText.setVisibility(urlVisible ? View.VISIBLE : View.GONE);
            statusDescriptionUrlText.setVisibility(urlVisible ? View.VISIBLE : View.GONE);
            statusDescriptionSuffixText.setVisibility(urlVisible ? View.VISIBLE : View.GONE);
            this.titleText.setText(titleText);
            this.titleText.setTextColor(res.getColor(titleTextColor));
            this.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, titlePointSize);
            this.titleIcon.setImageDrawable(titleIcon);
            
            // An AnimationDrawable does not run until start is called; the check leaves other
            // drawables untouched.
            if (titleIcon instanceof AnimationDrawable) {
                ((AnimationDrawable) titleIcon).start();
            }
            
            this.statusDescriptionPrefixText.setBackgroundResource(fillPrefix);
            this.statusDescriptionUrlText.setBackgroundResource(fillUrl);
            this.statusDescriptionSuffixText.setBackgroundResource(fillSuffix);
            
            this.statusDescriptionPrefixText.setText(descriptionPrefixText);            
            this.statusDescriptionUrlText.setText(urlText);
            this.statusDescriptionSuffixText.setText(descriptionSuffixText);
        } catch (RemoteException ex) {
            Log.e("WebSharing", "Failed operation on service interface.", ex);
        }
        // Sits outside the try so the start/stop button is re-enabled even when a service call
        // failed during the refresh.
        updateStartStop(true);
    }
    
    /**
     * Fills internalControlsLayout with the detail text, a Retry button, and a row holding More
     * information and Ignore. Retry disables and relabels itself and asks the service to retest;
     * the button is rebuilt, enabled, the next time updateState runs.
     */
    private void updateStateRenderConnectivityInterruptedInformation() {
        final int spacing = LayoutUtil.spToPx(this, 10);

        TextView tv;
        LayoutParams lp;
        
        tv = new TextView(this);
        tv.setText(R.string.status_state_connectivity_interrupted_detail);
        lp = LayoutUtil.linear(false, false);
        lp.bottomMargin = spacing / 2;
        tv.setLayoutParams(lp);
        internalControlsLayout.addView(tv);
        
        final Button retryButton = new Button(this);
        retryButton.setBackgroundResource(R.drawable.control_button);
        retryButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        retryButton.setTextColor(Color.WHITE);
        retryButton.setText(R.string.status_control_retry);
        lp = LayoutUtil.linear(true, true, 1);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        retryButton.setLayoutParams(lp);
        retryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                retryButton.setEnabled(false);
                retryButton.setText(R.string.status_control_retry_in_progress);
                serviceManager.retestConnectivity();
            }
        });
        internalControlsLayout.addView(retryButton);
        
        LinearLayout secondControlLayout = new LinearLayout(this);
        secondControlLayout.setLayoutParams(LayoutUtil.linear(true, false));
        internalControlsLayout.addView(secondControlLayout);

        
        Button b;
        b = new Button(this);
        b.setBackgroundResource(R.drawable.control_button);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        b.setTextColor(Color.WHITE);
        b.setText(R.string.status_control_more_information);
        lp = LayoutUtil.linear(true, true, 2);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        b.setLayoutParams(lp);
        
        // Opens the connectivity help topic by its path inside the help content.
        b.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                Intent helpActivity = new Intent(getBaseContext(), HelpTopicActivity.class);
                helpActivity.putExtra("topicLocation", "connectivity/index.html");
                startActivity(helpActivity);
            }
        });
        secondControlLayout.addView(b);


        b = new Button(this);
        b.setBackgroundResource(R.drawable.control_button);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        b.setTextColor(Color.WHITE);
        b.setText(R.string.status_control_ignore);
        lp = LayoutUtil.linear(true, true, 3);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        b.setLayoutParams(lp);
        // Ignore turns off the service's connectivity monitor, redraws at once from the service's
        // new state, then explains the change in a dialog.
        b.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                // Disable connectivity monitor
                serviceManager.disableConnectivityMonitor();
                updateState();

                Resources r = getResources();
                new AlertDialog.Builder(HomeActivity.this).setTitle(
                        r.getString(R.string.dialog_connectivity_monitor_disabled_title)).setMessage(
                                r.getString(R.string.dialog_connectivity_monitor_disabled_message)).setPositiveButton(
                                r.getString(R.string.ok), null).create().show();
            }
        });
        secondControlLayout.addView(b);


    }
    
    /**
     * Used only while sharing is inactive: each checkbox writes owner or guest access straight
     * into settings on click, and doStart reads those values on the next start.
     */
    private void updateStateRenderAccessControls(final Settings settings) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 1.0f);

        final CheckBox ownerAccessCheck = new CheckBox(this);
        ownerAccessCheck.setText(R.string.quick_enable_owner);
        ownerAccessCheck.setChecked(settings.isAccessEnabled(true));
        permissionsLayout.addView(ownerAccessCheck, params);
        ownerAccessCheck.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                settings.setAccessEnabled(true, ownerAccessCheck.isChecked());
            }
        });
        
        final CheckBox guestAccessCheck = new CheckBox(this);
        guestAccessCheck.setText(R.string.quick_enable_guest);
        guestAccessCheck.setChecked(settings.isAccessEnabled(false));
        permissionsLayout.addView(guestAccessCheck, params);
        guestAccessCheck.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                settings.setAccessEnabled(false, guestAccessCheck.isChecked());
            }
        });
    }
    
    /**
     * Adds one label per enabled access kind; when both are shown, 10 px of padding separates
     * them, on the owner label's right and the guest label's left.
     */
    private void updateStateRenderAccessInformation(SharingInterface sharingInterface) throws RemoteException {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 1.0f);
        params.setMargins(5, 0, 5, 0);

        if (sharingInterface.isOwnerEnabled()) {
            View view = createAccessLabel(sharingInterface, true);
            permissionsLayout.addView(view, params);
            if (sharingInterface.isGuestEnabled()) {
                view.setPadding(0, 0, 10, 0);
            }
        }

        if (sharingInterface.isGuestEnabled()) {
            View view = createAccessLabel(sharingInterface, false);
            permissionsLayout.addView(view, params);
            if (sharingInterface.isOwnerEnabled()) {
                view.setPadding(10, 0, 0, 0);
            }
        }        
    }
    
    /**
     * Confirmation before starting on a cellular network. Confirm starts with the prepared
     * configuration; Cancel re-enables the button without starting.
     */
    private void verifyCellularStart(final Configuration configuration) {
        Resources res = getResources();
        new AlertDialog.Builder(this).setTitle(res.getString(R.string.dialog_cellular_verify_title)).setMessage(
                res.getString(R.string.dialog_cellular_verify_message)).setPositiveButton(
                res.getString(R.string.dialog_cellular_verify_ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        doStartImpl(configuration);
                    }
                }).setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                updateStartStop(true);
            }
        }).create().show();
    }

    /**
     * Polling loop on its own thread. Every 500 ms it refreshes Proc's rate fields and calls
     * updateRates only when either rate differs from the last seen; lastRx and lastTx start at 0,
     * so rates that stay zero cause no refresh.
     */
    private class NetMonitor implements Runnable {

        /**
         * Volatile so the flag set by stopNetMonitor on the main thread is seen by the polling
         * thread at its next loop check.
         */
        private volatile boolean completed = false;
        private int lastRx;
        private int lastTx;

        public void run() {
            while (!completed) {
                Proc.getNetUsage();
                if (Proc.netReceiveRate != lastRx || Proc.netTransmitRate != lastTx) {
                    lastRx = Proc.netReceiveRate;
                    lastTx = Proc.netTransmitRate;
                    updateRates();
                }

                try {
                    // Interruption is ignored; the loop ends only through completed.
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    // Do nothing.
                }
            }
            completed = true;
        }
    }
    
    /**
     * Owns the binding to SharingService and the interface it yields. Each query is synchronized
     * on this object and treats a null interface as inactive, so callers may ask before the
     * service connects. Binding uses flags 0, so bind alone does not create the service; start
     * launches it with the configuration and then binds.
     */
    private class ServiceManager {   
        
        private SharingInterface sharingInterface = null;
        
        private ServiceConnection connection = new ServiceConnection() {
            
            public void onServiceConnected(ComponentName className, IBinder service) {
                // Only the first connection is taken: the listener is registered so service events
                // reach sharingListener, then the screen is redrawn, this callback running on the
                // main thread.
                synchronized (ServiceManager.this) {
                    if (sharingInterface == null) {
                        sharingInterface = SharingInterface.Stub
                                .asInterface(service);
                        try {
                            sharingInterface.registerListener(sharingListener);
                        } catch (RemoteException e) {
                            // Service probably dead, go ahead and continue.
                        }
                        updateState();
                    }
                }
            }
    
            // Unregisters the listener and drops the interface, so isSharingActive and the other
            // queries report inactive until a reconnect.
            public void onServiceDisconnected(ComponentName className) {
                synchronized (ServiceManager.this) {
                    try {
                        sharingInterface.unregisterListener(sharingListener);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    
                    sharingInterface = null;
                    updateState();
                }
            }
        };
        
        synchronized void bind() {
            HomeActivity.this.bindService(new Intent(HomeActivity.this, SharingService.class), connection,
                    0);
        }

        synchronized void disableConnectivityMonitor() {
            try {
                if (sharingInterface != null) {
                    sharingInterface.disableConnectivityMonitor();
                }
            } catch (RemoteException e) {
                Log.e("WebSharing", "Failed operation on service interface.", e);
            }            
        }
        
        synchronized SharingInterface getSharingInterface() {
            return sharingInterface;
        }
        
        /**
         * True only while the service is active and also reports interrupted connectivity; a
         * RemoteException counts as false.
         */
        synchronized boolean isConnectivityInterrupted() {
            try {
                if (sharingInterface != null) {
                    if (sharingInterface.isActive() && sharingInterface.isConnectivityInterrupted()) {
                        return true;
                    }
                }
            } catch (RemoteException e) {
                Log.e("WebSharing", "Failed operation on service interface.", e);
            }
            return false;
        }        

        synchronized boolean isSharingActive() {
            try {
                if (sharingInterface != null) {
                    if (sharingInterface.isActive()) {
                        return true;
                    }
                }
            } catch (RemoteException e) {
                Log.e("WebSharing", "Failed operation on service interface.", e);
            }
            return false;
        }
        
        private synchronized void retestConnectivity() {
            try {
                if (sharingInterface != null) {
                    sharingInterface.retestConnectivity();
                }
            } catch (RemoteException e) {
                Log.e("WebSharing", "Failed operation on service interface.", e);
            }
        }
        
        /**
         * Stops the service by intent; the binding itself is left in place.
         */
        synchronized void stop() {
            Intent intent = new Intent(HomeActivity.this, SharingService.class);
            HomeActivity.this.stopService(intent);
        }

        /**
         * The configuration travels as the intent extra named configuration; bind follows so this
         * activity receives the interface once the service is up.
         */
        synchronized void start(Configuration configuration) {
            Intent intent = new Intent(HomeActivity.this, SharingService.class);
            intent.putExtra("configuration", configuration);
            HomeActivity.this.startService(intent);
            bind();
        }
        
        /**
         * Paired with bind from onResume and onNewIntent; called from onPause.
         */
        synchronized void unbind() {
            HomeActivity.this.unbindService(connection);
        }
    }

    /**
     * Any connectivity broadcast schedules a full updateState through the handler.
     */
    private BroadcastReceiver connectivityChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            handler.post(new Runnable() {
                public void run() {
                    updateState();
                }
            });
        }
    };
    
    /**
     * Reads the plugged extra, zero when on battery, and takes or releases the wake lock only when
     * the plug state flips. Because powerConnected starts false, a first broadcast while unplugged
     * changes nothing and leaves whatever startPowerControl set up in onResume.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean wasConnected = powerConnected;
            
            Bundle extras = intent.getExtras();
            int plugged = extras.getInt("plugged");
            powerConnected = plugged != 0;
            
            if (powerConnected != wasConnected) {
                if (powerConnected) {
                    startPowerControl();
                } else {
                    stopPowerControl();
                }
            }
        }
    };
}
