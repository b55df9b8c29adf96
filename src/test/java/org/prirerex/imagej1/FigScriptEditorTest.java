/*
 * Drives the script editor window through its static entry points and by clicking its Swing
 * buttons on the event thread. Each callback is recorded as a string in calls, so the assertions
 * check both the order and the content of what the editor reported. find searches the component
 * tree depth-first, editor locates the showing frame by its title, and selectedArea chains the two
 * to reach the text area of the selected tab. The single test runs in stages that share the same
 * window: code-tab callbacks, reopening, read-only info tabs, and selecting a panel's tab without
 * a callback.
 */
package org.prirerex.imagej1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTabbedPane;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.jupiter.api.Test;

/** Runs under a display (xvfb-run), pressing the editor's buttons as a user does. */
class FigScriptEditorTest {
    /**
     * Shared record of every callback, in arrival order, for example "update 7 code print(2)". It
     * is cleared on the event thread between stages, so each assertion sees only what the stage
     * before it caused.
     */
    private final List<String> calls = new ArrayList<>();

    private final FigScriptEditor.PanelCallbacks callbacks = new FigScriptEditor.PanelCallbacks() {
        @Override
        public void onUpdateRequested(int panelItemId, String propertyKey, String code) {
            calls.add("update " + panelItemId + " " + propertyKey + " " + code);
        }

        @Override
        public void onRenderRequested(int panelItemId, String propertyKey, String code) {
            calls.add("render " + panelItemId + " " + propertyKey + " " + code);
        }

        @Override
        public void onTabSelected(int panelItemId) {
            // Selection carries only the panel id, so it is recorded as "selected 7" with no key
            // or code.
            calls.add("selected " + panelItemId);
        }
    };

    /**
     * Returns the first component of the given type in a depth-first walk, or null if none
     * matches. A component is tested before its children, so an outer match wins over one nested
     * inside it. A non-null buttonText also requires the component's text to match, and the cast
     * means buttonText may only be given when type is JButton.
     */
    private static <T> T find(Container container, Class<T> type, String buttonText) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c) && (buttonText == null || buttonText.equals(((JButton) c).getText()))) {
                return type.cast(c);
            }
            if (c instanceof Container inner) {
                T found = find(inner, type, buttonText);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first showing frame titled "Fig Script Editor", or null when none is open. A
     * null result would make find fail on its first call.
     */
    private static Frame editor() {
        for (Frame frame : Frame.getFrames()) {
            if (frame.isShowing() && "Fig Script Editor".equals(frame.getTitle())) {
                return frame;
            }
        }
        return null;
    }

    /** The text area of the selected tab. */
    private static RSyntaxTextArea selectedArea() {
        // Takes the selected component of the first tabbed pane, then the first syntax text area
        // inside it, so a tab must be selected when this runs.
        return find((Container) find(editor(), JTabbedPane.class, null).getSelectedComponent(),
                RSyntaxTextArea.class, null);
    }

    /**
     * invokeAndWait blocks until the runnable has finished on the event thread, so the checks
     * after it see its effects. An assertion failing inside is rethrown as an
     * InvocationTargetException, which fails the test.
     */
    private static void onEventThread(Runnable r) throws Exception {
        EventQueue.invokeAndWait(r);
    }

    @Test
    void codeTabsCallBackInfoTabsAreReadOnlyAndPanelSelectionIsSilent() throws Exception {
        FigScriptEditor.openOrFocusTab(null, 7, "Matplotlib", "code", "Code", "print(1)",
                FigScriptEditor.SYNTAX_PYTHON, callbacks);
        onEventThread(() -> {
            selectedArea().setText("print(2)");
            find(editor(), JButton.class, "Update").doClick();
            find(editor(), JButton.class, "Render").doClick();
        });
        // Opening the tab reports "selected 7" first. Update sends the edited text once, and
        // Render sends an update with the same text before the render, which gives four entries in
        // all.
        assertEquals(List.of("selected 7", "update 7 code print(2)", "update 7 code print(2)",
                "render 7 code print(2)"), calls);

        // Opening the tab again keeps its edits.
        FigScriptEditor.openOrFocusTab(null, 7, "Matplotlib", "code", "Code", "print(3)",
                FigScriptEditor.SYNTAX_PYTHON, callbacks);
        // The tab is reopened with "print(3)", yet the text area still holds the earlier edit.
        onEventThread(() -> assertEquals("print(2)", selectedArea().getText()));

        // The info tab is replaced on each call, can't be edited and never reaches the callbacks.
        FigScriptEditor.openOrFocusInfoTab(null, 7, "About #7", "first", callbacks);
        // The same panel id replaces the info tab rather than adding one, so the pane holds two
        // tabs: the code tab and one info tab.
        FigScriptEditor.openOrFocusInfoTab(null, 7, "About panel 7", "second", callbacks);
        // Clearing on the event thread runs after events already queued, so anything reported
        // while the info tabs opened is dropped and only the click below is checked.
        onEventThread(calls::clear);
        onEventThread(() -> {
            JTabbedPane tabs = find(editor(), JTabbedPane.class, null);
            assertEquals(2, tabs.getTabCount());
            assertEquals("About panel 7", tabs.getTitleAt(1));
            assertEquals("second", selectedArea().getText());
            assertFalse(selectedArea().isEditable());
            find(editor(), JButton.class, "Update").doClick();
        });
        // An empty list means the Update click on the info tab reached no callback.
        assertEquals(List.of(), calls);

        // A second panel's tab, then selecting the first panel on its behalf calls nothing back.
        FigScriptEditor.openOrFocusTab(null, 8, "R Script", "code", "Code", "plot(1)", null, callbacks);
        onEventThread(() -> assertEquals("plot(1)", selectedArea().getText()));
        onEventThread(calls::clear);
        // Called from the test thread, not the event thread; the check after it runs on the event
        // thread.
        FigScriptEditor.selectTabForPanel(7);
        onEventThread(() -> assertEquals("print(2)", selectedArea().getText()));
        assertEquals(List.of(), calls);
    }
}
