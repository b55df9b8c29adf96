package org.prirerex.imagej1;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;
import ij.util.Tools;

import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Does the part of the figure editor that hosts the panel content providers, which is not in this
 * project: it asks for one panel, renders it through its provider, shows the panel image, and
 * opens the code editor for providers with code. Both dialogs are macro-recordable, for example
 * {@code run("Panel Example", "type=[Plain Color] width=300 height=200 dpi=72 color=#FF0000")}.
 */
public class Panel_Example implements PlugIn {
    /** The last result of each type in this ImageJ session, so a second render repeats it. */
    private static final Map<String, Object[]> lastResults = new ConcurrentHashMap<>();
    private static final Map<Integer, Panel> panels = new ConcurrentHashMap<>();
    private static final AtomicInteger lastPanelId = new AtomicInteger();
    private static boolean viewFinderToolInstalled;

    /** One panel: its provider, its render request and the window that shows it. */
    private static final class Panel {
        private final int id = lastPanelId.incrementAndGet();
        private final FigureContentProvider provider;
        private final Object[] args = new Object[13];
        private final boolean withEditor;
        private ImagePlus imp;
        private String storedSource;

        private Panel(FigureContentProvider provider, boolean withEditor) {
            this.provider = provider;
            this.withEditor = withEditor;
        }

        @SuppressWarnings("unchecked")
        private Map<String, String> properties() {
            return (Map<String, String>) args[10];
        }
    }

    /** The editor keeps only the last callbacks for all its tabs, so they find the panel by id. */
    private static final FigScriptEditor.PanelCallbacks CALLBACKS = new FigScriptEditor.PanelCallbacks() {
        @Override
        public void onUpdateRequested(int panelItemId, String propertyKey, String code) {
            panels.get(panelItemId).properties().put(propertyKey, code);
        }

        @Override
        public void onRenderRequested(int panelItemId, String propertyKey, String code) {
            Panel panel = panels.get(panelItemId);
            panel.properties().put(propertyKey, code);
            // Providers block while they render, so never on the event thread.
            new Thread(() -> render(panel), "Panel Example render").start();
        }

        @Override
        public void onTabSelected(int panelItemId) {
            Panel panel = panels.get(panelItemId);
            if (panel != null && panel.imp != null && panel.imp.getWindow() != null) {
                panel.imp.getWindow().toFront();
            }
        }
    };

    @Override
    public void run(String arg) {
        if (!viewFinderToolInstalled) {
            FigureJContentPovider.ensureViewFinderDummyToolInstalled();
            viewFinderToolInstalled = true;
        }
        FigureContentProvider[] providers = {
                new PageContentProvider(), new PlainColorContentProvider(), new ActiveImageContentProvider(),
                new FigureJContentPovider(), new IJMacroContentProvider(), new MatplotlibContentProvider(),
                new RScriptContentProvider() };
        String[] types = new String[providers.length];
        for (int i = 0; i < providers.length; i++) {
            types[i] = providers[i].getTypeName();
        }
        GenericDialog gd = new GenericDialog("Panel Example");
        gd.addChoice("Type", types, types[0]);
        gd.addNumericField("Width", 400, 0, 6, "px");
        gd.addNumericField("Height", 300, 0, 6, "px");
        gd.addNumericField("DPI", 72, 0);
        gd.addCheckbox("Headless", false);
        gd.addFileField("Stored source file", "");
        gd.showDialog();
        if (gd.wasCanceled()) {
            return;
        }
        FigureContentProvider provider = providers[gd.getNextChoiceIndex()];
        int width = (int) gd.getNextNumber();
        int height = (int) gd.getNextNumber();
        double dpi = gd.getNextNumber();
        boolean headless = gd.getNextBoolean();
        String storedSource = gd.getNextString();

        List<ProviderProperty> properties = provider.getCustomProperties();
        Map<String, String> values = askProperties(provider.getTypeName(), properties);
        if (values == null) {
            return;
        }
        ProviderProperty code = null;
        for (ProviderProperty property : properties) {
            if (property.getType() == ProviderProperty.Type.TEXTAREA) {
                code = property;
            }
        }
        Panel panel = new Panel(provider, code != null);
        panel.args[4] = dpi;
        panel.args[5] = width;
        panel.args[6] = height;
        panel.args[10] = values;
        panel.args[12] = headless;
        panel.storedSource = storedSource;
        panels.put(panel.id, panel);
        if (code != null) {
            FigScriptEditor.openOrFocusTab(IJ.getInstance(), panel.id, provider.getTypeName(), code.getKey(),
                    code.getLabel(), values.get(code.getKey()), provider instanceof MatplotlibContentProvider
                            ? FigScriptEditor.SYNTAX_PYTHON : FigScriptEditor.SYNTAX_PLAIN_TEXT, CALLBACKS);
        }
        render(panel);
    }

    /** One field per property, by its type, with its default; null when cancelled. */
    private Map<String, String> askProperties(String type, List<ProviderProperty> properties) {
        GenericDialog gd = new GenericDialog(type + " Properties");
        for (ProviderProperty p : properties) {
            switch (p.getType()) {
                case TEXT, COLOR -> gd.addStringField(p.getLabel(), p.getDefaultValue(), 20);
                case FILE -> gd.addFileField(p.getLabel(), p.getDefaultValue());
                case CHECKBOX -> gd.addCheckbox(p.getLabel(), Boolean.parseBoolean(p.getDefaultValue()));
                case SLIDER, SLIDER_NUMFIELD -> gd.addNumericField(p.getLabel(), Tools.parseDouble(p.getDefaultValue(), 0));
                case SELECT -> gd.addChoice(p.getLabel(), p.getOptions().toArray(new String[0]), p.getDefaultValue());
                case TEXTAREA -> gd.addTextAreas(p.getDefaultValue(), null, 12, 60);
                case HIDDEN -> { }
            }
        }
        gd.showDialog();
        if (gd.wasCanceled()) {
            return null;
        }
        Map<String, String> values = new LinkedHashMap<>();
        for (ProviderProperty p : properties) {
            values.put(p.getKey(), switch (p.getType()) {
                case TEXT, COLOR, FILE -> gd.getNextString();
                case CHECKBOX -> String.valueOf(gd.getNextBoolean());
                case SLIDER, SLIDER_NUMFIELD -> String.valueOf(gd.getNextNumber());
                case SELECT -> gd.getNextChoice();
                case TEXTAREA -> gd.getNextText();
                case HIDDEN -> p.getDefaultValue();
            });
        }
        return values;
    }

    /**
     * Renders the panel with the stored source file given in the first dialog, else the stored
     * source of the last result of its type, and with that result's corners and DataSource, then
     * shows the image in the panel's window and the other elements in the Log.
     */
    private static void render(Panel panel) {
        // Appose finds its parts through the context class loader, which must see plugins/jars.
        Thread.currentThread().setContextClassLoader(Panel_Example.class.getClassLoader());
        String type = panel.provider.getTypeName();
        Object[] last = lastResults.getOrDefault(type, new Object[0]);
        for (Object element : last) {
            if (element instanceof DataSource) {
                panel.args[11] = element;
            } else if (element instanceof String tag && tag.startsWith("datasource:")) {
                panel.args[8] = tag.substring("datasource:".length());
            } else if (element instanceof String tag && tag.startsWith("sourcerect:")) {
                panel.args[9] = tag.substring("sourcerect:".length());
            }
        }
        if (!panel.storedSource.isEmpty()) {
            panel.args[8] = panel.storedSource;
        }
        Object[] result = panel.provider.provide(panel.args);
        if (result == null || result.length == 0 || !(result[0] instanceof Image)) {
            IJ.error("Panel Example", type + " gave no panel image.");
            return;
        }
        lastResults.put(type, result);
        StringBuilder tags = new StringBuilder();
        for (int i = 1; i < result.length; i++) {
            if (result[i] != null) {
                IJ.log(type + ": " + result[i]);
                tags.append('\n').append(result[i]);
            }
        }
        if (panel.imp != null && panel.imp.getWindow() != null) {
            panel.imp.setImage((Image) result[0]);
        } else {
            panel.imp = new ImagePlus(type, (Image) result[0]);
            panel.imp.show();
            if (panel.withEditor && panel.imp.getWindow() != null) {
                // Brought to front by a selected tab without taking focus, so the activation of
                // the window stays the user's and selects the panel's tab.
                panel.imp.getWindow().setAutoRequestFocus(false);
                panel.imp.getWindow().addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowActivated(WindowEvent e) {
                        FigScriptEditor.selectTabForPanel(panel.id);
                    }
                });
            }
        }
        if (panel.withEditor) {
            FigScriptEditor.openOrFocusInfoTab(IJ.getInstance(), panel.id, "About #" + panel.id,
                    "Type: " + type + "\nSize: " + panel.args[5] + " x " + panel.args[6] + " px" + tags, CALLBACKS);
        }
    }
}
