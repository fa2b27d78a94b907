/*
 * Routes a menu request for one arranged widget to one of two menus. showWidgetMenu reads the
 * widget's layout state from the position map that the activity's channel focus mode selects.
 * Focus feedback widgets and the title get a ContextMenuView popup, and every other widget gets an
 * Android PopupMenu. Both paths end either in ArrangeUILayout calls or, for colour and font
 * weight, in changing the shared WidgetLayoutState and saving the whole map through the activity's
 * preset layout.
 */
package com.draterix.remote.arrange;

import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.draterix.remote.arrange.context_menu.ContextMenuView;
import com.draterix.remote.widgets.FocusFaderWidgetView;
import com.draterix.remote.widgets.FocusFeedbackWidgetView;
import com.draterix.remote.widgets.TitleWidgetView;

import java.util.Map;

public class ContextMenuViewLogic {

    private final ArrangeActivity vc;

    public ContextMenuViewLogic(ArrangeActivity vc) {
        this.vc = vc;
    }

    public void showWidgetMenu(View anchor, String uid) {
        // A uid with no entry yields null, which counts as not hidden below, so the menu offers
        // Hide.
        WidgetLayoutState state = (vc.channelFocusMode ? vc.focusLayoutPositions : vc.layoutPositions).get(uid);
        boolean currentlyHidden = state != null && state.hidden;

        ArrangeCardView card = vc.cardRegistry.get(uid);
        // Focus fader detection looks in the widget registry, while focus feedback detection goes
        // through the card's control view; a missing card counts as not focus feedback.
        boolean isFocusFader = vc.widgetRegistryF.get(uid) instanceof FocusFaderWidgetView;
        boolean isFocusFeedback = card != null && card.getControlView() instanceof FocusFeedbackWidgetView;
        boolean isTitle = ArrangeObjects.TITLE_UID.equals(uid);

        // These two kinds never see the PopupMenu, so they get no length options; hiding, reset
        // and styling come from the picker instead.
        if (isFocusFeedback || isTitle) {
            showColorPickerDialog(card, uid);
            return;
        }

        PopupMenu menu = new PopupMenu(vc, anchor);
        if (isFocusFader) {
            menu.getMenu().add("50% Longer");
            menu.getMenu().add("70% Longer");
            menu.getMenu().add("Reset Length");
        }
        // Item titles double as command keys: the listener below matches these exact strings, so
        // renaming a label here needs the matching comparison changed too.
        menu.getMenu().add(currentlyHidden ? "Show" : "Hide");
        menu.getMenu().add("Reset size");

        menu.setOnMenuItemClickListener(item -> {
            String title = item.getTitle().toString();
            if ("Hide".equals(title)) {
                ArrangeUILayout.setHidden(vc, uid, true);
            } else if ("Show".equals(title)) {
                ArrangeUILayout.setHidden(vc, uid, false);
            } else if ("Reset size".equals(title)) {
                ArrangeUILayout.resetSize(vc, uid);
            } else if ("50% Longer".equals(title)) {
                // The factors go to scaleFocusFaderLength as given; 1.0 is the value used for
                // Reset Length.
                ArrangeUILayout.scaleFocusFaderLength(vc, uid, 1.5f);
            } else if ("70% Longer".equals(title)) {
                ArrangeUILayout.scaleFocusFaderLength(vc, uid, 1.7f);
            } else if ("Reset Length".equals(title)) {
                ArrangeUILayout.scaleFocusFaderLength(vc, uid, 1.0f);
            }
            // Returning true marks every click as handled, including a title that matches no
            // branch.
            return true;
        });

        menu.show();
    }

    private void showColorPickerDialog(ArrangeCardView card, String uid) {
        WidgetLayoutState state = (vc.channelFocusMode ? vc.focusLayoutPositions : vc.layoutPositions).get(uid);
        boolean currentlyHidden = state != null && state.hidden;
        boolean isTitle = ArrangeObjects.TITLE_UID.equals(uid);
        View controlView = card != null ? card.getControlView() : null;

        // The map and layout key are captured once when the picker opens, so later callbacks save
        // to the same layout even if the focus mode changes before a choice is made.
        Map<String, WidgetLayoutState> positionMap = vc.channelFocusMode ? vc.focusLayoutPositions : vc.layoutPositions;
        String layoutKey = vc.channelFocusMode ? ArrangeObjects.CHANNEL_FOCUS_LAYOUT_KEY : vc.currentPresetUuid;

        ContextMenuView picker = new ContextMenuView(vc, currentlyHidden, new ContextMenuView.OnContextMenuListener() {
            @Override
            public void onColorSelected(int colorIndex) {
                int colorValue = ContextMenuView.COLORS[colorIndex];
                if (controlView instanceof TextView) {
                    ((TextView) controlView).setTextColor(colorValue);
                }
                // Alpha is masked off before formatting, so COLORS[1] = 0xFF00e676 is stored as
                // "#00E676".
                String colorHex = String.format("#%06X", (0xFFFFFF & colorValue));
                // Without a layout state the colour is applied to the view only and is not
                // persisted.
                if (state != null) {
                    state.color = colorHex;
                    vc.presetLayout.saveLayout(layoutKey, positionMap);
                }
            }

            @Override
            public void onHideShowClicked(boolean currentlyHidden) {
                // The picker passes back the hidden flag it was built with, so inverting it
                // toggles visibility.
                ArrangeUILayout.setHidden(vc, uid, !currentlyHidden);
            }

            @Override
            public void onResetSizeClicked() {
                ArrangeUILayout.resetSize(vc, uid);
            }

            @Override
            public void onFontWeightSelected(String weight) {
                // The title branch needs both the title uid and a TitleWidgetView. Any other
                // control view, or a null one from a missing card, gets no visual change, though
                // the weight is still stored when a state exists.
                if (isTitle && controlView instanceof TitleWidgetView) {
                    ((TitleWidgetView) controlView).setFontWeight(weight);
                } else if (controlView instanceof FocusFeedbackWidgetView) {
                    ((FocusFeedbackWidgetView) controlView).setFontWeight(weight);
                }
                if (state != null) {
                    state.fontWeight = weight;
                    vc.presetLayout.saveLayout(layoutKey, positionMap);
                }
            }
        });

        picker.showAsPopup(card);
    }
}
