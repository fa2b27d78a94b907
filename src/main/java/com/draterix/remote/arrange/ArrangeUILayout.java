/*
 * Builds the ArrangeActivity screen in code and draws its control widgets onto a free-form canvas,
 * each inside a movable, resizable ArrangeCardView. build() runs first: it creates the toolbar,
 * status line, canvas, grid overlay, log panel and arrange-mode border, stores each in a field of
 * the activity, and calls setContentView. renderPresetWidgets and renderChannelFocusWidgets each
 * clear the canvas and the four registries, then create widgets and hand them to addCard. addCard
 * sizes and places each card from a WidgetLayoutState in a position map and wires drag and resize
 * callbacks that save that map under a layout key. setHidden, scaleFocusFaderLength and resetSize
 * change the same state later, using the map that matches vc.channelFocusMode.
 */
package com.draterix.remote.arrange;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.draterix.remote.model.FaderModel;
import com.draterix.remote.model.FocusFaderModel;
import com.draterix.remote.model.FocusFeedbackModel;
import com.draterix.remote.model.FocusToggleModel;
import com.draterix.remote.model.ToggleModel;
import com.draterix.remote.model.TransportModel;
import com.draterix.remote.widgets.FaderWidgetView;
import com.draterix.remote.widgets.FocusFaderWidgetView;
import com.draterix.remote.widgets.FocusFeedbackWidgetView;
import com.draterix.remote.widgets.FocusToggleWidgetView;
import com.draterix.remote.widgets.TitleWidgetView;
import com.draterix.remote.widgets.ToggleWidgetView;
import com.draterix.remote.widgets.TransportWidgetView;

import java.util.List;
import java.util.Map;

/**
 * Holds no state of its own: every method is static and reads or writes fields of the
 * ArrangeActivity passed in, so the render methods need build() to have run first, because they
 * use vc.canvas.
 */
public class ArrangeUILayout {

    /**
     * When true, even self-sizing cards (title and feedback text) keep their resting border; see
     * the setRestingBorderVisible call in addCard.
     */
    private static final boolean DEBUG_SHOW_BORDERS = false;

    /**
     * Used as raw pixels, not dp: it is the end margin between toolbar items, the bottom margin
     * under the canvas area and the padding of non-self-sizing cards.
     */
    private static final int GAP = 12;
    /**
     * These sizes are in dp; addCard converts them to pixels through dp() before use.
     */
    private static final int SQUARE_W = 75,  SQUARE_H = 75;
    private static final int FADER_W  = 98,  FADER_H  = 540;
    /**
     * 540 + 180 = 720 dp for the whole fader wrapper. At default size the fader itself gets what
     * is left after the 105 dp FINE/REL block and its 16 dp top margin, so 720 − 105 − 16 = 599
     * dp.
     */
    private static final int FADER_TOTAL_H = FADER_H + 180;

    /**
     * Builds the view tree once. root is a vertical stack of the toolbar row, the status line and
     * the canvas area. mainContainer then puts arrangeBorderView over root, so the border draws on
     * top of everything.
     */
    public static void build(ArrangeActivity vc) {
        LinearLayout root = new LinearLayout(vc);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);

        // Created here but added to mainContainer last so it sits above the whole UI. The fill is
        // transparent, so only the 4 dp stroke covers the content underneath.
        vc.arrangeBorderView = new FrameLayout(vc);
        GradientDrawable arrangeBorder = new GradientDrawable();
        arrangeBorder.setShape(GradientDrawable.RECTANGLE);
        arrangeBorder.setStroke(dp(vc, 4), Color.parseColor("#ff1493"));
        arrangeBorder.setColor(Color.TRANSPARENT);
        vc.arrangeBorderView.setBackground(arrangeBorder);

        LinearLayout buttonRow = new LinearLayout(vc);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);

        vc.channelFocusButton = new Button(vc);
        vc.channelFocusButton.setText("Channel Focus: OFF");
        applyButtonStateRing(vc.channelFocusButton, false);
        addToRow(buttonRow, vc.channelFocusButton);

        vc.arrangeButton = new Button(vc);
        vc.arrangeButton.setText("Arrange: OFF");
        applyButtonStateRing(vc.arrangeButton, false);
        // Arrange and Grid start disabled at 35% opacity, and nothing in this class enables them
        // again.
        vc.arrangeButton.setEnabled(false);
        vc.arrangeButton.setAlpha(0.35f);
        addToRow(buttonRow, vc.arrangeButton);

        vc.gridButton = new Button(vc);
        vc.gridButton.setText("Grid: OFF");
        applyButtonStateRing(vc.gridButton, false);
        vc.gridButton.setEnabled(false);
        vc.gridButton.setAlpha(0.35f);
        addToRow(buttonRow, vc.gridButton);

        vc.activityButton = new Button(vc);
        vc.activityButton.setText("Activity: OFF");
        applyButtonStateRing(vc.activityButton, false);
        addToRow(buttonRow, vc.activityButton);

        vc.connectButton = new Button(vc);
        vc.connectButton.setText("Connect");
        applyButtonStateRing(vc.connectButton, false);
        addToRow(buttonRow, vc.connectButton);

        LinearLayout ipContainer = new LinearLayout(vc);
        ipContainer.setOrientation(LinearLayout.VERTICAL);

        // This field's trimmed text is what the Tablet ID field's Done action passes to
        // wsHandler.connect.
        vc.ipEditText = new EditText(vc);
        vc.ipEditText.setHint("IP:Port");
        vc.ipEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        vc.ipEditText.setTextColor(Color.WHITE);
        vc.ipEditText.setHintTextColor(Color.GRAY);
        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(dp(vc, 200), LinearLayout.LayoutParams.WRAP_CONTENT);
        ipContainer.addView(vc.ipEditText, editParams);

        TextView ipLabel = new TextView(vc);
        ipLabel.setText("IP address");
        ipLabel.setTextSize(15);
        ipLabel.setTextColor(Color.GRAY);
        ipLabel.setPadding(dp(vc, 5), dp(vc, 5),0,0);
        LinearLayout.LayoutParams ipLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ipLabelParams.setMarginStart(0);
        // The negative 10 dp top margin pulls the caption up so it sits close under the edit text.
        // The same trick is used for the Tablet ID caption.
        ipLabelParams.topMargin = -dp(vc, 10);
        ipContainer.addView(ipLabel, ipLabelParams);

        LinearLayout.LayoutParams ipContainerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ipContainerParams.setMarginEnd(GAP);
        buttonRow.addView(ipContainer, ipContainerParams);

        LinearLayout destIdContainer = new LinearLayout(vc);
        destIdContainer.setOrientation(LinearLayout.VERTICAL);

        vc.destIdEditText = new EditText(vc);
        vc.destIdEditText.setHint("Dest ID");
        vc.destIdEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Any insertion that contains a non-digit is dropped as a whole, because returning ""
        // replaces the chunk with nothing, while null keeps it. Pasting "12a" inserts nothing, and
        // pasting "12" inserts both digits.
        vc.destIdEditText.setFilters(new InputFilter[] { new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isDigit(source.charAt(i))) return "";
                }
                return null;
            }
        }});
        // The field starts at 1, but tabletDestId is only updated when Done is pressed.
        vc.destIdEditText.setText("1");
        vc.destIdEditText.setTextColor(Color.WHITE);
        vc.destIdEditText.setHintTextColor(Color.GRAY);
        vc.destIdEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Done with empty text leaves tabletDestId unchanged and does not connect. A digit
        // string too long for an int throws NumberFormatException, which is swallowed, so the old
        // ID stays. The keyboard is hidden in every case and the action is consumed.
        vc.destIdEditText.setOnEditorActionListener((v, actionId, event) -> {
            // Only the Done action is handled here; any other action returns false so the system
            // handles it as usual.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                try {
                    String text = vc.destIdEditText.getText().toString().trim();
                    if (!text.isEmpty()) {
                        // tabletDestId is set before connect is called. A connect happens only
                        // when the ID parses and the IP:Port field is non-empty after trimming.
                        vc.tabletDestId = Integer.parseInt(text);
                        String ipPort = vc.ipEditText.getText().toString().trim();
                        if (!ipPort.isEmpty()) {
                            vc.wsHandler.connect(ipPort);
                        }
                    }
                } catch (NumberFormatException ignored) {}
                // The keyboard is hidden whether or not parsing and connecting succeeded.
                InputMethodManager imm = (InputMethodManager) vc.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(vc.destIdEditText.getWindowToken(), 0);
                return true;
            }
            return false;
        });
        LinearLayout.LayoutParams destIdParams = new LinearLayout.LayoutParams(
                dp(vc, 80), LinearLayout.LayoutParams.WRAP_CONTENT);
        destIdContainer.addView(vc.destIdEditText, destIdParams);

        TextView destIdLabel = new TextView(vc);
        destIdLabel.setText("Tablet ID");
        destIdLabel.setTextSize(15);
        destIdLabel.setTextColor(Color.GRAY);
        destIdLabel.setPadding(dp(vc, 5), dp(vc, 5), 0, 0);
        LinearLayout.LayoutParams destIdLabelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        destIdLabelParams.setMarginStart(0);
        destIdLabelParams.topMargin = -dp(vc, 10);
        destIdContainer.addView(destIdLabel, destIdLabelParams);

        LinearLayout.LayoutParams destIdContainerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        destIdContainerParams.setMarginEnd(GAP);
        buttonRow.addView(destIdContainer, destIdContainerParams);

        vc.rescanButton = new Button(vc);
        vc.rescanButton.setText("Rescan");
        applyButtonStateRing(vc.rescanButton, false);
        addToRow(buttonRow, vc.rescanButton);

        vc.logButton = new Button(vc);
        vc.logButton.setText("Show Logging");
        applyButtonStateRing(vc.logButton, false);
        addToRow(buttonRow, vc.logButton);

        // ── Clear Layout button ──
        vc.clearLayoutButton = new Button(vc);
        vc.clearLayoutButton.setText("Clear Layout");

        applyButtonStateRing(vc.clearLayoutButton, false);
        addToRow(buttonRow, vc.clearLayoutButton);

        // ── Reset ALL Layouts button ──
        vc.resetAllLayoutsButton = new Button(vc);
        vc.resetAllLayoutsButton.setText("Reset ALL");

        applyButtonStateRing(vc.resetAllLayoutsButton, false);
        addToRow(buttonRow, vc.resetAllLayoutsButton);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Raw-pixel margins: 32 px on each side and GAP above, with nothing below because the
        // status line follows directly.
        buttonParams.setMargins(32, GAP, 32, 0);
        root.addView(buttonRow, buttonParams);

        vc.statusTextView = new TextView(vc);
        vc.statusTextView.setText("Disconnected");
        vc.statusTextView.setTextColor(Color.parseColor("#00e676"));
        // Raw-pixel padding of 24 px above and below gives the status text its vertical spacing.
        vc.statusTextView.setPadding(0, 24, 0, 24);

        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        statusParams.setMargins(32, 0, 32, 0);
        root.addView(vc.statusTextView, statusParams);

        // Children of this FrameLayout stack in the order they are added, so the log panel draws
        // over the grid overlay and the grid overlay draws over the widget canvas.
        FrameLayout canvasArea = new FrameLayout(vc);

        vc.canvas = new FrameLayout(vc);
        canvasArea.addView(vc.canvas,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

        // The overlay starts GONE, so it takes no space and catches no touches until something
        // shows it.
        vc.gridOverlayView = new GridOverlayView(vc);
        vc.gridOverlayView.setVisibility(View.GONE);
        canvasArea.addView(vc.gridOverlayView,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

        vc.outputTextView = new TextView(vc);
        vc.outputTextView.setText("");
        vc.outputTextView.setTextColor(Color.parseColor("#00e676"));
        vc.outputTextView.setTypeface(Typeface.MONOSPACE);
        vc.outputTextView.setTextIsSelectable(true);

        vc.logScrollView = new ScrollView(vc);
        // The colour has an alpha byte in front, so the panel is partly see-through over the
        // canvas.
        vc.logScrollView.setBackgroundColor(Color.parseColor("#e6141414"));
        vc.logScrollView.addView(vc.outputTextView,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        vc.logScrollView.setVisibility(View.GONE);

        // The log panel is 400 px tall, a raw pixel value, and is pinned to the bottom of the
        // canvas area by its gravity.
        FrameLayout.LayoutParams logPanelParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                400);
        logPanelParams.gravity = Gravity.BOTTOM;
        canvasArea.addView(vc.logScrollView, logPanelParams);

        // A height of 0 with weight 1 lets the canvas area take all the vertical space left after
        // the toolbar row and the status line.
        LinearLayout.LayoutParams canvasAreaParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        canvasAreaParams.setMargins(0, 0, 0, GAP);
        root.addView(canvasArea, canvasAreaParams);

        FrameLayout mainContainer = new FrameLayout(vc);
        mainContainer.addView(root, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Stays hidden until toggleArrangeModeFlash(vc, true) makes it visible.
        vc.arrangeBorderView.setVisibility(View.GONE);
        mainContainer.addView(vc.arrangeBorderView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        vc.setContentView(mainContainer);
    }

    /**
     * Adds a wrap-content view with a GAP-pixel end margin, which spaces out the toolbar buttons.
     */
    private static void addToRow(LinearLayout row, View view) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMarginEnd(GAP);
        row.addView(view, p);
    }

    /**
     * Rebuilds the canvas for a preset. It removes every card, clears all four registries, then
     * adds the optional title, the faders, the toggles and the transports in that order. Positions
     * come from vc.layoutPositions, and changes are saved under vc.currentPresetUuid. Transport
     * widgets go into no widget registry; they can be reached only through cardRegistry.
     */
    public static void renderPresetWidgets(ArrangeActivity vc,
                                           List<FaderModel>     faders,
                                           List<ToggleModel>    toggles,
                                           List<TransportModel> transports,
                                           String bigTitle) {
        vc.canvas.removeAllViews();
        vc.widgetRegistry.clear(); vc.widgetRegistryF.clear(); vc.feedbackRegistry.clear(); vc.cardRegistry.clear();

        // The title is shown only for a non-empty string. Its saved height goes to the
        // constructor, and a saved colour and font weight override the defaults.
        if (bigTitle != null && !bigTitle.isEmpty()) {
            WidgetLayoutState titleSaved = vc.layoutPositions.get(ArrangeObjects.TITLE_UID);
            int titleSavedH = (titleSaved != null) ? titleSaved.height : 0;
            TitleWidgetView titleWidget = new TitleWidgetView(vc, bigTitle, titleSavedH);
            if (titleSaved != null && titleSaved.color != null && !titleSaved.color.isEmpty())
                titleWidget.setTextColor(Color.parseColor(titleSaved.color));
            if (titleSaved != null && titleSaved.fontWeight != null && !titleSaved.fontWeight.isEmpty())
                titleWidget.setFontWeight(titleSaved.fontWeight);
            vc.feedbackRegistry.put(ArrangeObjects.TITLE_UID, titleWidget);
            // TitleWidgetView is self-sizing, so inside addCard the 200 × 44 dp passed here are
            // replaced by the widget's own default fitted size. Color.TRANSPARENT equals 0, so no
            // label border is requested, and there is no label anyway.
            addCard(vc, ArrangeObjects.TITLE_UID, null, titleWidget, 200, 44, 0, 0, vc.layoutPositions, vc.currentPresetUuid, Color.TRANSPARENT);
            // Registered after addCard so that cardRegistry already holds the title card. The card
            // is looked up each time a fit is requested, so a later re-render finds the new card.
            titleWidget.setOnFitRequestListener(() -> {
                ArrangeCardView titleCard = vc.cardRegistry.get(ArrangeObjects.TITLE_UID);
                if (titleCard != null) titleCard.refitFeedback();
            });
        }

        for (final FaderModel model : faders) {
            FaderWidgetView widget = new FaderWidgetView(vc,
                    model.uid, parseColor(model.color, "#00e676"), model.value);
            // Each value change is sent over the socket under the fader's uid, and the card
            // flashes. flashCard does nothing when the card is missing.
            widget.setOnValueChangeListener(newValue -> {
                vc.wsHandler.sendControl(model.uid, newValue);
                flashCard(vc, model.uid);
            });
            vc.widgetRegistry.put(model.uid, widget);

            LinearLayout wrapper = new LinearLayout(vc);
            wrapper.setOrientation(LinearLayout.VERTICAL);

            // A fixed 105 dp column split evenly by weight between FINE and REL. FINE also loses 5
            // dp above and below to its margins.
            LinearLayout fineContainer = new LinearLayout(vc);
            fineContainer.setOrientation(LinearLayout.VERTICAL);
            fineContainer.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(vc, 105)));

            final int buttonOnColor = parseColor(model.color, "#00e676");
            // Each RGB channel is scaled to 30%. For the default #00e676, green 230 × 0.3 = 69 and
            // blue 118 × 0.3 = 35, which gives rgb(0, 69, 35).
            final int buttonOffColor = darkenColor(buttonOnColor, 0.3f);
            Button fineButton = new Button(vc);
            fineButton.setText("FINE");
            fineButton.setAllCaps(false);

            // Both the View minimum (setMinimumHeight) and the TextView minimum (setMinHeight) are
            // zeroed. Otherwise the Button's built-in minimum size would stop it shrinking to its
            // weighted share of the 105 dp column.
            fineButton.setMinimumHeight(0);
            fineButton.setMinimumWidth(0);
            fineButton.setMinHeight(0);
            fineButton.setMinWidth(0);
            fineButton.setPadding(4, 0, 4, 0);
            fineButton.setTextSize(12);
            fineButton.setSingleLine(true);
            fineButton.setBackgroundColor(buttonOffColor);
            fineButton.setTextColor(Color.LTGRAY);
            // The colours are read back from the widget after toggling, so the button follows the
            // widget's actual fine state: full colour with black text when on, darkened with light
            // grey text when off.
            fineButton.setOnClickListener(v -> {
                widget.toggleFine();
                int bgColor = widget.isFineEnabled() ? buttonOnColor : buttonOffColor;
                fineButton.setBackgroundColor(bgColor);
                fineButton.setTextColor(widget.isFineEnabled() ? Color.BLACK : Color.LTGRAY);
                if (vc.activityRingEnabled) flashButtonRing(fineButton, bgColor);
            });
            LinearLayout.LayoutParams fineParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1f);
            fineParams.setMargins(0, dp(vc, 5), 0, dp(vc, 5));
            fineContainer.addView(fineButton, fineParams);

            Button relButton = new Button(vc);
            // The label shows the widget's initial relative or absolute mode. Unlike FINE, the
            // background stays the darkened colour in both modes, which is also why the flash
            // restores to buttonOffColor.
            relButton.setText(widget.isRelativeEnabled() ? "REL" : "ABS");
            relButton.setAllCaps(false);

            relButton.setMinimumHeight(0);
            relButton.setMinimumWidth(0);
            relButton.setMinHeight(0);
            relButton.setMinWidth(0);
            relButton.setPadding(4, 0, 4, 0);
            relButton.setTextSize(12);
            relButton.setSingleLine(true);
            relButton.setBackgroundColor(buttonOffColor);
            relButton.setTextColor(Color.LTGRAY);
            relButton.setOnClickListener(v -> {
                widget.toggleRelative();
                relButton.setText(widget.isRelativeEnabled() ? "REL" : "ABS");
                if (vc.activityRingEnabled) flashButtonRing(relButton, buttonOffColor);
            });
            fineContainer.addView(relButton, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1f));

            wrapper.addView(fineContainer);

            LinearLayout.LayoutParams faderParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1f);
            // The fader takes the wrapper's leftover height after the 105 dp column and this 16 dp
            // margin. That space comes from the saved or default card height chosen in addCard.
            faderParams.topMargin = dp(vc, 16);
            wrapper.addView(widget, faderParams);
            // The fader colour is passed as the label border colour, so the uid's label gets a
            // ring in the fader's own colour.
            addCard(vc, model.uid, model.label, wrapper, FADER_W, FADER_TOTAL_H, 0, 0, vc.layoutPositions, vc.currentPresetUuid, buttonOnColor);
        }

        for (final ToggleModel model : toggles) {
            ToggleWidgetView widget = new ToggleWidgetView(vc,
                    model.label, parseColor(model.color, "#00e676"), model.state);
            // On and off are sent as 127 and 0.
            widget.setOnToggleChangeListener(turnedOn -> {
                vc.wsHandler.sendControl(model.uid, turnedOn ? 127 : 0);
                flashCard(vc, model.uid);
            });
            vc.widgetRegistry.put(model.uid, widget);
            addCard(vc, model.uid, null, widget, SQUARE_W, SQUARE_H, 0, 0, vc.layoutPositions, vc.currentPresetUuid, 0);
        }

        // Transport widgets default to an orange colour when model.color is null or does not
        // parse.
        for (final TransportModel model : transports) {
            TransportWidgetView widget = new TransportWidgetView(vc,
                    model.label, parseColor(model.color, "#ff8c00"));
            // Every trigger sends 127; nothing is ever sent for release.
            widget.setOnTriggerListener(() -> {
                vc.wsHandler.sendControl(model.uid, 127);
                flashCard(vc, model.uid);
            });
            addCard(vc, model.uid, null, widget, SQUARE_W, SQUARE_H, 0, 0, vc.layoutPositions, vc.currentPresetUuid, 0);
        }
    }

    /**
     * Works like renderPresetWidgets, but positions live in vc.focusLayoutPositions and are saved
     * under CHANNEL_FOCUS_LAYOUT_KEY. Faders are kept in widgetRegistryF and send through
     * sendControlF, while focus toggles go into widgetRegistry.
     */
    public static void renderChannelFocusWidgets(ArrangeActivity vc,
                                           List<FocusFaderModel>    focusFaders,
                                           List<FocusToggleModel>   focusToggles,
                                           List<FocusFeedbackModel> focusFeedbacks) {
        vc.canvas.removeAllViews();
        vc.widgetRegistry.clear(); vc.widgetRegistryF.clear(); vc.feedbackRegistry.clear(); vc.cardRegistry.clear();

        for (final FocusFaderModel model : focusFaders) {
            FocusFaderWidgetView widget = new FocusFaderWidgetView(vc,
                    model.uid, parseColor(model.color, "#00e676"), model.value);
            widget.setOnValueChangeListener(value -> {
                vc.wsHandler.sendControlF(model.uid, value);
                flashCard(vc, model.uid);
            });
            vc.widgetRegistryF.put(model.uid, widget);

            LinearLayout wrapper = new LinearLayout(vc);
            wrapper.setOrientation(LinearLayout.VERTICAL);

            LinearLayout fineContainer = new LinearLayout(vc);
            fineContainer.setOrientation(LinearLayout.VERTICAL);
            fineContainer.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(vc, 105)));

            final int buttonOnColor = parseColor(model.color, "#00e676");
            final int buttonOffColor = darkenColor(buttonOnColor, 0.3f);
            Button fineButton = new Button(vc);
            fineButton.setText("FINE");
            fineButton.setAllCaps(false);

            fineButton.setMinimumHeight(0);
            fineButton.setMinimumWidth(0);
            fineButton.setMinHeight(0);
            fineButton.setMinWidth(0);
            fineButton.setPadding(4, 0, 4, 0);
            fineButton.setTextSize(12);
            fineButton.setSingleLine(true);
            fineButton.setBackgroundColor(buttonOffColor);
            fineButton.setTextColor(Color.LTGRAY);
            fineButton.setOnClickListener(v -> {
                widget.toggleFine();
                int bgColor = widget.isFineEnabled() ? buttonOnColor : buttonOffColor;
                fineButton.setBackgroundColor(bgColor);
                fineButton.setTextColor(widget.isFineEnabled() ? Color.BLACK : Color.LTGRAY);
                if (vc.activityRingEnabled) flashButtonRing(fineButton, bgColor);
            });
            LinearLayout.LayoutParams fineParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1f);
            fineParams.setMargins(0, dp(vc, 5), 0, dp(vc, 5));
            fineContainer.addView(fineButton, fineParams);

            Button relButton = new Button(vc);
            relButton.setText(widget.isRelativeEnabled() ? "REL" : "ABS");
            relButton.setAllCaps(false);

            relButton.setMinimumHeight(0);
            relButton.setMinimumWidth(0);
            relButton.setMinHeight(0);
            relButton.setMinWidth(0);
            relButton.setPadding(4, 0, 4, 0);
            relButton.setTextSize(12);
            relButton.setSingleLine(true);
            relButton.setBackgroundColor(buttonOffColor);
            relButton.setTextColor(Color.LTGRAY);
            relButton.setOnClickListener(v -> {
                widget.toggleRelative();
                relButton.setText(widget.isRelativeEnabled() ? "REL" : "ABS");
                if (vc.activityRingEnabled) flashButtonRing(relButton, buttonOffColor);
            });
            fineContainer.addView(relButton, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1f));

            wrapper.addView(fineContainer);

            LinearLayout.LayoutParams faderParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1f);
            faderParams.topMargin = dp(vc, 16);
            wrapper.addView(widget, faderParams);
            addCard(vc, model.uid, model.label, wrapper, FADER_W, FADER_TOTAL_H, 0, 0, vc.focusLayoutPositions, ArrangeObjects.CHANNEL_FOCUS_LAYOUT_KEY, buttonOnColor);
        }

        // The widget's listener passes a value straight to sendControl, so the momentary or
        // latching behaviour and the value range are decided by FocusToggleWidgetView.
        for (final FocusToggleModel model : focusToggles) {
            FocusToggleWidgetView widget = new FocusToggleWidgetView(vc,
                    model.label, parseColor(model.color, "#00e676"),
                    model.colorName, model.state, model.isMomentary());
            widget.setOnToggleChangeListener(value -> {
                vc.wsHandler.sendControl(model.uid, value);
                flashCard(vc, model.uid);
            });
            vc.widgetRegistry.put(model.uid, widget);
            addCard(vc, model.uid, null, widget, SQUARE_W, SQUARE_H, 0, 0, vc.focusLayoutPositions, ArrangeObjects.CHANNEL_FOCUS_LAYOUT_KEY, 0);
        }

        for (final FocusFeedbackModel model : focusFeedbacks) {
            // The saved height is read before construction so the feedback widget can fit its text
            // to that height.
            WidgetLayoutState saved = vc.focusLayoutPositions.get(model.uid);
            int savedH = (saved != null) ? saved.height : 0;
            FocusFeedbackWidgetView feedbackWidget = new FocusFeedbackWidgetView(vc, model.text, savedH);
            // The model colour is applied first and the saved colour second, so a colour saved
            // from the layout editor wins over the one the model supplies.
            if (model.color != null && !model.color.isEmpty())
                feedbackWidget.setTextColor(parseColor(model.color, "#00e676"));
            if (saved != null && saved.color != null && !saved.color.isEmpty())
                feedbackWidget.setTextColor(Color.parseColor(saved.color));
            if (saved != null && saved.fontWeight != null && !saved.fontWeight.isEmpty())
                feedbackWidget.setFontWeight(saved.fontWeight);
            vc.feedbackRegistry.put(model.uid, feedbackWidget);
            // The 0 × 0 dp size is replaced inside addCard by the widget's own default fitted
            // size.
            addCard(vc, model.uid, null, feedbackWidget, 0, 0, 0, 0, vc.focusLayoutPositions, ArrangeObjects.CHANNEL_FOCUS_LAYOUT_KEY, 0);
            feedbackWidget.setOnFitRequestListener(() -> {
                ArrangeCardView feedbackCard = vc.cardRegistry.get(model.uid);
                if (feedbackCard != null) feedbackCard.refitFeedback();
            });
        }
    }

    /**
     * Wraps a control in an ArrangeCardView, puts it on vc.canvas and registers it in cardRegistry
     * under uid. Width and height come from the widget's fitted size if it is self-sizing, else
     * from the saved state, else from the dp defaults. The first time a uid is seen, a new state
     * is put into positionMap but not saved. Every call here passes 0, 0 as the default position.
     */
    private static void addCard(ArrangeActivity vc,
                                String uid, String label,
                                View control,
                                int defaultWidthDp,  int defaultHeightDp,
                                int defaultXDp,      int defaultYDp,
                                Map<String, WidgetLayoutState> positionMap,
                                String layoutKey,
                                int labelBorderColor) {

        int defaultW = dp(vc, defaultWidthDp);
        int defaultH = dp(vc, defaultHeightDp);

        // Self-sizing cards get no padding and, unless DEBUG_SHOW_BORDERS is on, no resting
        // border.
        boolean isSelfSizing = (control instanceof FocusFeedbackWidgetView)
                || (control instanceof TitleWidgetView);

        int[] fitted = null;
        if (isSelfSizing) {
            if (control instanceof FocusFeedbackWidgetView) {
                FocusFeedbackWidgetView ff = (FocusFeedbackWidgetView) control;
                fitted = ff.fittedSizePx();
                int[] defaults = ff.defaultFittedSizePx();
                // For self-sizing widgets defaultW and defaultH are the widget's defaults, already in
                // pixels, replacing the dp-based values.
                defaultW = defaults[0]; defaultH = defaults[1];
            } else if (control instanceof TitleWidgetView) {
                TitleWidgetView tw = (TitleWidgetView) control;
                fitted = tw.fittedSizePx();
                int[] defaults = tw.defaultFittedSizePx();
                defaultW = defaults[0]; defaultH = defaults[1];
            }
        }

        ArrangeCardView card = new ArrangeCardView(vc, vc);

        card.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = isSelfSizing ? 0 : GAP;
        card.setPadding(pad, pad, pad, pad);
        card.setRestingBorderVisible(DEBUG_SHOW_BORDERS || !isSelfSizing);

        TextView labelView = null;
        if (label != null) {
            labelView = new TextView(vc);
            labelView.setText(label);
            labelView.setTextColor(Color.WHITE);
            labelView.setGravity(Gravity.CENTER_HORIZONTAL);

            // A value of 0 means no border. Color.TRANSPARENT is also 0, so passing it behaves the
            // same as passing 0.
            if (labelBorderColor != 0) {
                labelView.setBackground(createLabelBorderDrawable(labelBorderColor));
                labelView.setPadding(dp(vc, 6), dp(vc, 3), dp(vc, 6), dp(vc, 3));
            }

            // The label spans the default width, not the saved or fitted width.
            card.addView(labelView, new LinearLayout.LayoutParams(
                    defaultW, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        WidgetLayoutState saved = positionMap.get(uid);
        // Size precedence example: a fader with a saved width of 150 px and no fitted size gets w
        // = 150. A self-sizing widget always uses its fitted size, even when a saved width exists.
        int w = (fitted != null) ? fitted[0]
              : (saved != null) ? saved.width  : defaultW;
        int h = (fitted != null) ? fitted[1]
              : (saved != null) ? saved.height : defaultH;

        card.addView(control, new LinearLayout.LayoutParams(w, h));

        // bindControl receives the default size defaultW×defaultH, not the current w×h.
        card.bindControl(control, labelView, defaultW, defaultH);

        // New state uses the default position converted to pixels, the size just chosen, and
        // hidden = false. It stays unsaved until a drag, resize or hide calls saveLayout.
        if (saved == null) {
            saved = new WidgetLayoutState(
                    dp(vc, defaultXDp), dp(vc, defaultYDp), w, h, false);
            positionMap.put(uid, saved);
        }
        FrameLayout.LayoutParams posParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Each card is placed by its left and top margins inside the canvas FrameLayout, so x and
        // y are pixel offsets from the canvas's top-left corner.
        posParams.leftMargin = saved.x;
        posParams.topMargin = saved.y;
        vc.canvas.addView(card, posParams);

        vc.cardRegistry.put(uid, card);

        // Applied after the card is on the canvas, so a hidden widget still has a card that
        // setHidden can show again later.
        card.setHiddenState(saved.hidden);

        // Both callbacks hold on to the positionMap and layoutKey of this render call, not
        // whichever map is active when the gesture happens. Each change saves the whole map. A uid
        // with no state is ignored. After a resize, x and y are read back from the card's margins,
        // so any margin change made during the resize is saved as well.
        vc.gestures.attachGestures(card, uid,
                (draggedUid, newX, newY) -> {
                    WidgetLayoutState s = positionMap.get(draggedUid);
                    if (s != null) {
                        s.x = newX;
                        s.y = newY;
                        vc.presetLayout.saveLayout(layoutKey, positionMap);
                    }
                },
                (resizedUid, newW, newH) -> {
                    WidgetLayoutState s = positionMap.get(resizedUid);
                    if (s != null) {
                        s.width = newW;
                        s.height = newH;
                        syncPosition(card, s);
                        vc.presetLayout.saveLayout(layoutKey, positionMap);
                    }
                });
    }

    /**
     * Only acts on a uid that has state in the active map, which is chosen by vc.channelFocusMode;
     * otherwise it returns without saving. The state is still updated and saved when no card
     * exists for the uid.
     */
    public static void setHidden(ArrangeActivity vc, String uid, boolean hidden) {
        Map<String, WidgetLayoutState> positionMap =
                vc.channelFocusMode ? vc.focusLayoutPositions : vc.layoutPositions;
        String layoutKey =
                vc.channelFocusMode ? ArrangeObjects.CHANNEL_FOCUS_LAYOUT_KEY : vc.currentPresetUuid;

        WidgetLayoutState state = positionMap.get(uid);
        if (state == null) return;
        state.hidden = hidden;

        ArrangeCardView card = vc.cardRegistry.get(uid);
        if (card != null) card.setHiddenState(hidden);

        vc.presetLayout.saveLayout(layoutKey, positionMap);
    }

    /**
     * Asks the card to rescale the fader and stores its new control size. The returned pixel delta
     * is subtracted from y, so a positive delta moves the card up. For example, y = 300 with a
     * delta of 60 gives y = 240. The cast needs the FrameLayout params that addCard gave the card.
     */
    public static void scaleFocusFaderLength(ArrangeActivity vc, String uid, float multiplier) {
        Map<String, WidgetLayoutState> positionMap =
                vc.channelFocusMode ? vc.focusLayoutPositions : vc.layoutPositions;
        String layoutKey =
                vc.channelFocusMode ? ArrangeObjects.CHANNEL_FOCUS_LAYOUT_KEY : vc.currentPresetUuid;

        ArrangeCardView card = vc.cardRegistry.get(uid);
        WidgetLayoutState state = positionMap.get(uid);
        if (card == null || state == null) return;

        int deltaPx = card.scaleFocusFaderLength(multiplier);

        state.width  = card.getCurrentControlWidth();
        state.height = card.getCurrentControlHeight();
        state.y -= deltaPx;

        FrameLayout.LayoutParams cardParams =
                (FrameLayout.LayoutParams) card.getLayoutParams();
        cardParams.topMargin = state.y;
        card.setLayoutParams(cardParams);

        vc.presetLayout.saveLayout(layoutKey, positionMap);
    }

    /**
     * Saves the layout even when the uid has no state, in which case the map is saved unchanged.
     * It returns without saving only when no card exists.
     */
    public static void resetSize(ArrangeActivity vc, String uid) {
        // Determine which position map is active
        Map<String, WidgetLayoutState> positionMap =
                vc.channelFocusMode ? vc.focusLayoutPositions : vc.layoutPositions;
        String layoutKey =
                vc.channelFocusMode ? ArrangeObjects.CHANNEL_FOCUS_LAYOUT_KEY : vc.currentPresetUuid;

        ArrangeCardView card = vc.cardRegistry.get(uid);
        if (card == null) return;

        // Ask the card to restore its default size on the view
        card.resetSize();

        // Sync the layout state and persist
        WidgetLayoutState state = positionMap.get(uid);
        if (state != null) {
            state.width  = card.getCurrentControlWidth();
            state.height = card.getCurrentControlHeight();
            syncPosition(card, state);
        }
        vc.presetLayout.saveLayout(layoutKey, positionMap);
    }

    /**
     * Copies the card's current margins into the state. With any other kind of layout params, x
     * and y are left unchanged.
     */
    private static void syncPosition(ArrangeCardView card, WidgetLayoutState state) {
        ViewGroup.LayoutParams rawParams = card.getLayoutParams();
        if (rawParams instanceof FrameLayout.LayoutParams) {
            state.x = ((FrameLayout.LayoutParams) rawParams).leftMargin;
            state.y = ((FrameLayout.LayoutParams) rawParams).topMargin;
        }
    }

    /**
     * Runs on every control change; a uid without a card is silently skipped.
     */
    private static void flashCard(ArrangeActivity vc, String uid) {
        ArrangeCardView card = vc.cardRegistry.get(uid);
        if (card != null) card.flashActivity();
    }

    /**
     * NullPointerException is caught along with IllegalArgumentException, so a null model colour
     * also falls back. The fallback string itself must be a valid colour or this method throws.
     */
    private static int parseColor(String hex, String fallback) {
        try {
            return Color.parseColor(hex);
        } catch (IllegalArgumentException | NullPointerException e) {
            return Color.parseColor(fallback);
        }
    }

    /**
     * Converts dp to whole pixels for the current screen density, rounding to nearest. At a
     * density of 2.0, 75 dp becomes 150 px.
     */
    private static int dp(Context context, int value) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Color.rgb builds an opaque result, so any alpha in the input is dropped. The int casts round
     * each scaled channel down.
     */
    private static int darkenColor(int color, float factor) {
        int r = (int)(Color.red(color) * factor);
        int g = (int)(Color.green(color) * factor);
        int b = (int)(Color.blue(color) * factor);
        return Color.rgb(r, g, b);
    }

    /**
     * Stroke width and corner radius are raw pixels, with a black fill.
     */
    private static GradientDrawable createButtonDrawable(int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setStroke(3, strokeColor);
        drawable.setCornerRadius(8);
        drawable.setColor(Color.BLACK);
        return drawable;
    }

    private static GradientDrawable createLabelBorderDrawable(int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setStroke(2, strokeColor);
        drawable.setCornerRadius(6);
        drawable.setColor(Color.TRANSPARENT);
        return drawable;
    }

    /**
     * Replaces the button's whole background, so any earlier background, such as a flash still in
     * progress, is overwritten.
     */
    static void applyButtonStateRing(Button button, boolean isOn) {
        int strokeColor = Color.parseColor(isOn ? "#00e676" : "#555555");
        button.setBackground(createButtonDrawable(strokeColor));
    }

    /**
     * Shows a green stroke for 150 ms, then sets a background with the same fill and no stroke.
     * Each click posts its own restore, so quick repeated clicks each end with the resting look.
     */
    private static void flashButtonRing(Button button, int restingBgColor) {
        GradientDrawable flashDrawable = new GradientDrawable();
        flashDrawable.setShape(GradientDrawable.RECTANGLE);
        flashDrawable.setStroke(3, Color.parseColor("#00e676"));
        flashDrawable.setCornerRadius(8);
        flashDrawable.setColor(restingBgColor);
        button.setBackground(flashDrawable);
        button.postDelayed(() -> {
            GradientDrawable restingDrawable = new GradientDrawable();
            restingDrawable.setShape(GradientDrawable.RECTANGLE);
            restingDrawable.setColor(restingBgColor);
            restingDrawable.setCornerRadius(8);
            button.setBackground(restingDrawable);
        }, 150);
    }

    /**
     * Callbacks still waiting on the handler are removed first, so repeated calls do not start
     * parallel loops. Turning off hides the border and resets its alpha to 1; an animation already
     * running is not cancelled.
     */
    public static void toggleArrangeModeFlash(ArrangeActivity vc, boolean on) {
        vc.arrangeModeFlashHandler.removeCallbacks(vc.arrangeModeFlashRunnable);
        if (!on) {
            vc.arrangeBorderView.setVisibility(View.GONE);
            vc.arrangeBorderView.setAlpha(1f);
            return;
        }
        vc.arrangeBorderView.setVisibility(View.VISIBLE);
        vc.arrangeModeFlashRunnable = new Runnable() {
            @Override
            public void run() {
                vc.arrangeBorderView.animate()
                        .alpha(0.8f)
                        .setDuration(800)
                        .withEndAction(() -> vc.arrangeBorderView.animate()
                                .alpha(0.1f)
                                .setDuration(800)
                                .withEndAction(() -> {
                                    // The loop continues only while vc.arrangeMode is true when a
                                    // cycle ends. One cycle is 800 ms up to alpha 0.8, 800 ms down
                                    // to 0.1 and a 200 ms pause, 1800 ms in all. If arrangeMode is
                                    // already false, the border stays at 0.1 until this method is
                                    // called again.
                                    if (vc.arrangeMode) {
                                        vc.arrangeModeFlashHandler.postDelayed(this, 200);
                                    }
                                }).start())
                        .start();
            }
        };
        // The first cycle starts at once instead of waiting for the handler.
        vc.arrangeModeFlashRunnable.run();
    }
}
