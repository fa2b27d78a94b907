package com.draterix.remote.arrange;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.draterix.remote.model.FaderModel;
import com.draterix.remote.model.FocusFaderModel;
import com.draterix.remote.model.FocusFeedbackModel;
import com.draterix.remote.model.FocusToggleModel;
import com.draterix.remote.model.ToggleModel;
import com.draterix.remote.model.TransportModel;
import com.draterix.remote.widgets.TextUpdatable;
import com.draterix.remote.widgets.TitleWidgetView;
import com.draterix.remote.widgets.UpdatableWidget;
import com.draterix.remote.widgets.UpdatableWidgetF;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.WebSocket;

/**
 * Abstract base that holds the state shared by ArrangeActivity and its helper classes, which reach
 * these fields through that activity.
 */
public abstract class ArrangeObjects extends AppCompatActivity {

    protected static final String TITLE_UID = "__big_title__";

    protected enum ConnectionState { DISCONNECTED, CONNECTING, CONNECTED }

    // ── Shared state ──────────────────────────────────────────────

    protected int tabletDestId = 1;

    protected WebSocket webSocket;
    /**
     * Written from OkHttp callback threads and read elsewhere. It is a plain field with no
     * synchronization.
     */
    protected ConnectionState connectionState = ConnectionState.DISCONNECTED;

    // arrangeMode          — Arrange Mode active.
    // gridVisible          — whether the grid is currently shown.
    // activityRingEnabled  — persistent activity toggle state.
    protected boolean arrangeMode             = false;
    protected boolean gridVisible             = false;
    protected boolean activityRingEnabled     = false;
    // Channel Focus mode — true while the Channel Focus overlay is active.
    // When true, handlePreset updates caches but suppresses renderPresetWidgets.
    protected boolean channelFocusMode = false;
    // Stable layout key used as the storage key for Channel Focus layout positions.
    protected static final String CHANNEL_FOCUS_LAYOUT_KEY = "channel_focus";
    // Pulse of the screen border while in arrange mode.
    protected Handler arrangeModeFlashHandler = new Handler(Looper.getMainLooper());
    protected Runnable arrangeModeFlashRunnable;

    // Handler for posting widget text updates through the main message queue.
    protected Handler uiUpdateHandler = new Handler(Looper.getMainLooper());

    /**
     * All maps are keyed by widget uid. The handlers shown access them only from the UI thread,
     * since HashMap is not synchronized.
     */
    protected final Map<String, UpdatableWidget>       widgetRegistry   = new HashMap<>();
    protected final Map<String, UpdatableWidgetF>      widgetRegistryF  = new HashMap<>();
    protected final Map<String, TextUpdatable>         feedbackRegistry = new HashMap<>();
    protected final Map<String, ArrangeCardView>    cardRegistry = new HashMap<>();

    /**
     * Replaced only when a preset arrives with a new preset_uuid. Focus positions are kept
     * separately in focusLayoutPositions.
     */
    protected final Map<String, WidgetLayoutState>     layoutPositions       = new HashMap<>();
    protected final Map<String, WidgetLayoutState>     focusLayoutPositions  = new HashMap<>();

    // Preset cache — populated by handlePreset.
    protected List<FaderModel>         cachedFaders         = null;
    /**
     * All cached* fields stay null until the first preset with a data object. After that every
     * list is non-null, possibly empty, and cachedBigTitle is never null.
     */
    protected List<ToggleModel>        cachedToggles        = null;
    protected List<TransportModel>     cachedTransports     = null;
    protected List<FocusFaderModel>    cachedFocusFaders    = null;
    protected List<FocusToggleModel>   cachedFocusToggles   = null;
    protected List<FocusFeedbackModel> cachedFocusFeedbacks = null;
    protected String                   cachedBigTitle       = null;

    // TRUE once at least one preset message has been received.
    protected boolean hasReceivedPreset = false;

    /**
     * Set only when a preset brings a different preset_uuid; the code shown never resets it to
     * null.
     */
    protected String currentPresetUuid = null;

    // ── UI references ─────────────────────────────────────────────
    // Arrange border overlay — shown in Arrange Mode.
    protected FrameLayout arrangeBorderView;

    protected EditText ipEditText;
    protected Button arrangeButton;
    protected Button gridButton;
    protected Button connectButton;

    protected Button logButton;
    protected Button rescanButton;
    protected Button clearLayoutButton;
    protected Button resetAllLayoutsButton;
    protected Button channelFocusButton;
    protected TextView statusTextView;
    protected TextView outputTextView;
    protected ScrollView logScrollView;
    // Big title widget.
    protected TitleWidgetView titleView;
    // Activity button — persistent toggle.
    protected Button activityButton;

    protected EditText destIdEditText;
    /**
     * Must be assigned before the first preset arrives, since handlePreset calls loadLayout
     * through it.
     */
    protected ArrangeFunctionsPresetLayout   presetLayout;

    // ── Arrange Mode — Grid Overlay ───────────────────────────────

    protected GridOverlayView gridOverlayView;

    // ── Widget lifecycle ──────────────────────────────────────────
    protected FrameLayout canvas;

    // ── Arrangement gesture handling ───────────────────────────────
    protected ArrangeFunctionsGestures gestures;

    protected ArrangeFunctionsBonjour bonjour;
    protected ArrangeFunctionsWebSocket   wsHandler;

    protected AlertDialog dialog;
    protected ContextMenuViewLogic widgetMenu;
}
