/*
 * Keeps one shared Swing window of code tabs, each bound to a panel item and property, and hands
 * edited text back to the owning panel through PanelCallbacks. The static entry points run their
 * work on the event dispatch thread. They reuse or rebuild the shared frame through getOrCreate,
 * then add or select a tab keyed by panel id and property key. Each tab's state lives in an
 * EditorTabState held in tabsByKey, and getActiveTab maps the tabbed pane's selected component
 * back to that state by matching scroll panes. The Update and Render buttons send the active tab's
 * text to the callbacks, and the File menu actions read and write the same text on disk.
 */
package org.prirerex.imagej1;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * Single shared multi-tab editor window used by dedicated panels.
 */
public final class FigScriptEditor extends JFrame {

  public static final String SYNTAX_PLAIN_TEXT = "text/plain";
  public static final String SYNTAX_PYTHON = "text/python";

  /**
   * Receives editor events; every call carries the panel item id of the tab involved, and update
   * and render also carry the property key and the full editor text, with updateActiveTab always
   * calling update before render.
   */
  public interface PanelCallbacks {
    void onUpdateRequested(int panelItemId, String propertyKey, String code);
    void onRenderRequested(int panelItemId, String propertyKey, String code);
    void onTabSelected(int panelItemId);
  }

  /**
   * The one editor frame reused by all static entry points; it is replaced by a new, empty frame
   * once it is no longer displayable, for example after Close or the window close button disposed
   * it.
   */
  private static FigScriptEditor sharedInstance;

  private final JTabbedPane tabbedPane;
  /**
   * Tab states keyed by tabKey, for example "7::code"; insertion order decides which tab
   * selectTabForPanelInternal picks when one panel owns several tabs.
   */
  private final Map<String, EditorTabState> tabsByKey;
  private PanelCallbacks callbacks;
  /**
   * True only while selectTabForPanelInternal changes the selection, so a selection driven by a
   * panel does not call onTabSelected back to the panels.
   */
  private boolean suppressTabSelectionCallback;

  private FigScriptEditor(Window parent, PanelCallbacks callbacks) {
    super("Fig Script Editor");
    this.callbacks = callbacks;
    this.tabsByKey = new LinkedHashMap<>();
    this.tabbedPane = new JTabbedPane();
    // Fires on every selection change, including the automatic selection of the first added tab
    // and the explicit selections in the upsert methods, and reports the panel id of the newly
    // active tab.
    this.tabbedPane.addChangeListener(e -> {
      if (suppressTabSelectionCallback) return;
      EditorTabState tab = getActiveTab();
      if (tab != null && this.callbacks != null) {
        this.callbacks.onTabSelected(tab.panelItemId);
      }
    });
    JToolBar toolbar = new JToolBar();
    toolbar.setFloatable(false);
    JButton updateButton = new JButton("Update");
    updateButton.addActionListener(e -> updateActiveTab(false));
    JButton renderButton = new JButton("Render");
    renderButton.addActionListener(e -> updateActiveTab(true));
    toolbar.add(updateButton);
    toolbar.add(renderButton);
    setLayout(new BorderLayout());
    setJMenuBar(createMenuBar());
    add(toolbar, BorderLayout.NORTH);
    add(tabbedPane, BorderLayout.CENTER);
    // Disposing on close makes the frame non-displayable, which is the condition getOrCreate uses
    // to build a fresh editor with no tabs on the next open.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setPreferredSize(new Dimension(980, 700));
    pack();
    setLocationRelativeTo(parent);
  }

  /**
   * Safe to call from any thread: the work runs at once on the event dispatch thread or is queued
   * with invokeLater otherwise. The code and syntaxMode arguments only take effect when the tab is
   * new; an existing tab keeps its edited text and is only selected.
   */
  public static void openOrFocusTab(Window parent, int panelItemId, String panelType,
      String propertyKey, String propertyLabel, String code, String syntaxMode, PanelCallbacks callbacks) {
    Runnable r = () -> {
      FigScriptEditor editor = getOrCreate(parent, callbacks);
      editor.upsertAndSelectTab(panelItemId, panelType, propertyKey, propertyLabel, code, syntaxMode);
      editor.setVisible(true);
      EditorTabState tab = editor.getActiveTab();
      // Focus is requested after setVisible so the editor area is showing when it asks for
      // keyboard focus.
      if (tab != null) tab.editorArea.requestFocusInWindow();
    };
    if (SwingUtilities.isEventDispatchThread()) r.run();
    else SwingUtilities.invokeLater(r);
  }

  /**
   * Unlike code tabs, an existing info tab for the same panel is refreshed with the new title and
   * content on every call.
   */
  public static void openOrFocusInfoTab(Window parent, int panelItemId, String title, String content, PanelCallbacks callbacks) {
    Runnable r = () -> {
      FigScriptEditor editor = getOrCreate(parent, callbacks);
      editor.upsertAndSelectInfoTab(panelItemId, title, content);
      editor.setVisible(true);
    };
    if (SwingUtilities.isEventDispatchThread()) r.run();
    else SwingUtilities.invokeLater(r);
  }

  public static void selectTabForPanel(int panelItemId) {
    Runnable r = () -> {
      FigScriptEditor editor = sharedInstance;
      // Does nothing when no editor exists or it has been disposed, so panels can call this
      // without opening the window.
      if (editor == null || !editor.isDisplayable()) return;
      editor.selectTabForPanelInternal(panelItemId);
    };
    if (SwingUtilities.isEventDispatchThread()) r.run();
    else SwingUtilities.invokeLater(r);
  }

  /**
   * On reuse the latest caller's callbacks replace the previous ones, so events from every open
   * tab go to whichever callbacks were passed last; the parent window is only used when a frame is
   * created.
   */
  private static FigScriptEditor getOrCreate(Window parent, PanelCallbacks callbacks) {
    if (sharedInstance == null || !sharedInstance.isDisplayable()) {
      sharedInstance = new FigScriptEditor(parent, callbacks);
    } else {
      sharedInstance.callbacks = callbacks;
    }
    return sharedInstance;
  }

  private JMenuBar createMenuBar() {
    JMenuBar menuBar = new JMenuBar();
    JMenu fileMenu = new JMenu("File");
    JMenuItem newItem = new JMenuItem(new AbstractAction("New") {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Clears the active tab and detaches it from its file; on code tabs the text change is an
        // undoable edit, so the listener marks the tab dirty.
        EditorTabState tab = getActiveTab();
        if (tab == null) return;
        tab.editorArea.setText("");
        tab.currentFile = null;
        updateTabTitle(tab);
      }
    });
    // The shortcuts use the Meta key mask, not Control.
    newItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.META_DOWN_MASK));
    JMenuItem openItem = new JMenuItem(new AbstractAction("Open...") {
      @Override
      public void actionPerformed(ActionEvent e) {
        openFromFile();
      }
    });
    openItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.META_DOWN_MASK));
    JMenuItem saveItem = new JMenuItem(new AbstractAction("Save") {
      @Override
      public void actionPerformed(ActionEvent e) {
        saveToFile(false);
      }
    });
    saveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.META_DOWN_MASK));
    JMenuItem saveAsItem = new JMenuItem(new AbstractAction("Save As...") {
      @Override
      public void actionPerformed(ActionEvent e) {
        saveToFile(true);
      }
    });
    saveAsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
        InputEvent.META_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
    JMenuItem closeItem = new JMenuItem(new AbstractAction("Close") {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Disposes the whole window rather than one tab, so every tab is dropped and the next open
        // starts a new editor.
        dispose();
      }
    });
    closeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.META_DOWN_MASK));
    fileMenu.add(newItem);
    fileMenu.add(openItem);
    fileMenu.add(saveItem);
    fileMenu.add(saveAsItem);
    fileMenu.addSeparator();
    fileMenu.add(closeItem);
    menuBar.add(fileMenu);
    return menuBar;
  }

  private void openFromFile() {
    EditorTabState tab = getActiveTab();
    if (tab == null) return;
    JFileChooser chooser = new JFileChooser();
    if (tab.currentFile != null) chooser.setSelectedFile(tab.currentFile);
    if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
    File file = chooser.getSelectedFile();
    if (file == null) return;
    // Reads line by line and rejoins with '\n', so any line endings become '\n' and a non-empty
    // result always ends with a newline.
    try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
      StringBuilder sb = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) sb.append(line).append('\n');
      tab.editorArea.setText(sb.toString());
      tab.editorArea.setCaretPosition(0);
      tab.currentFile = file;
      // setText fires document edits that set dirty through the undo listener, so the flag is
      // cleared only after the load is complete.
      tab.dirty = false;
      updateTabTitle(tab);
    } catch (IOException e) {
      JOptionPane.showMessageDialog(this, "Could not open file:\n" + e.getMessage(), "Open Failed", JOptionPane.ERROR_MESSAGE);
    }
  }

  private void saveToFile(boolean saveAs) {
    EditorTabState tab = getActiveTab();
    if (tab == null) return;
    File target = tab.currentFile;
    // A chooser is shown for Save As or when the tab has no file yet; cancelling or choosing
    // nothing leaves the tab unchanged.
    if (saveAs || target == null) {
      JFileChooser chooser = new JFileChooser();
      if (target != null) chooser.setSelectedFile(target);
      if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
      target = chooser.getSelectedFile();
      if (target == null) return;
    }
    // Overwrites the target; currentFile and the clean state change only after the write succeeds,
    // so a failed save keeps the previous file and dirty flag.
    try (FileWriter writer = new FileWriter(target)) {
      writer.write(tab.editorArea.getText());
      tab.currentFile = target;
      tab.dirty = false;
      updateTabTitle(tab);
    } catch (IOException e) {
      JOptionPane.showMessageDialog(this, "Could not save file:\n" + e.getMessage(), "Save Failed", JOptionPane.ERROR_MESSAGE);
    }
  }

  private void updateActiveTab(boolean render) {
    EditorTabState tab = getActiveTab();
    // Read-only info tabs and a missing callback receiver are ignored; both callbacks get the same
    // text snapshot.
    if (tab == null || tab.readOnly || callbacks == null) return;
    String code = tab.editorArea.getText();
    callbacks.onUpdateRequested(tab.panelItemId, tab.propertyKey, code);
    if (render) callbacks.onRenderRequested(tab.panelItemId, tab.propertyKey, code);
  }

  private void upsertAndSelectTab(int panelItemId, String panelType, String propertyKey,
      String propertyLabel, String code, String syntaxMode) {
    String key = tabKey(panelItemId, propertyKey);
    EditorTabState existing = tabsByKey.get(key);
    if (existing == null) {
      RSyntaxTextArea editorArea = new RSyntaxTextArea(28, 100);
      editorArea.setCodeFoldingEnabled(true);
      editorArea.setAntiAliasingEnabled(true);
      // A null or blank syntax mode falls back to plain text.
      String safeSyntax = syntaxMode == null || syntaxMode.trim().isEmpty() ? SYNTAX_PLAIN_TEXT : syntaxMode;
      editorArea.setSyntaxEditingStyle(safeSyntax);
      editorArea.setText(code == null ? "" : code);
      editorArea.setCaretPosition(0);
      editorArea.setFont(new Font("Monospaced", Font.PLAIN, 13));
      RTextScrollPane scrollPane = new RTextScrollPane(editorArea);
      scrollPane.setFoldIndicatorEnabled(true);
      EditorTabState tab = new EditorTabState(panelItemId,
          panelType == null ? "" : panelType,
          propertyKey == null ? "" : propertyKey,
          propertyLabel == null ? "Code" : propertyLabel,
          editorArea, scrollPane, null, false);
      tabsByKey.put(key, tab);
      // The listener is attached after the initial setText, so loading the panel's code does not
      // mark the new tab dirty.
      editorArea.getDocument().addUndoableEditListener(e -> {
        tab.dirty = true;
        updateTabTitle(tab);
      });
      tabbedPane.addTab(buildTabTitle(tab), scrollPane);
      // Selecting the new tab fires the change listener, which reports it through onTabSelected.
      tabbedPane.setSelectedComponent(scrollPane);
    } else {
      tabbedPane.setSelectedComponent(existing.scrollPane);
    }
  }

  private void upsertAndSelectInfoTab(int panelItemId, String title, String content) {
    // The fixed property key gives each panel at most one info tab, keyed for example
    // "7::_about_panel".
    String infoKey = "_about_panel";
    String key = tabKey(panelItemId, infoKey);
    EditorTabState existing = tabsByKey.get(key);
    if (existing != null) {
      existing.customTitle = title;
      existing.editorArea.setText(content == null ? "" : content);
      existing.editorArea.setCaretPosition(0);
      updateTabTitle(existing);
      tabbedPane.setSelectedComponent(existing.scrollPane);
    } else {
      RSyntaxTextArea editorArea = new RSyntaxTextArea(28, 100);
      editorArea.setAntiAliasingEnabled(true);
      editorArea.setSyntaxEditingStyle(SYNTAX_PLAIN_TEXT);
      editorArea.setText(content == null ? "" : content);
      editorArea.setCaretPosition(0);
      // The area is not editable, the state is marked read-only so Update and Render skip it, and
      // no undo listener is added, so it is never marked dirty.
      editorArea.setEditable(false);
      editorArea.setFont(new Font("Monospaced", Font.PLAIN, 13));
      RTextScrollPane scrollPane = new RTextScrollPane(editorArea);
      EditorTabState tab = new EditorTabState(panelItemId, "", infoKey, "About panel",
          editorArea, scrollPane, title, true);
      tabsByKey.put(key, tab);
      tabbedPane.addTab(buildTabTitle(tab), scrollPane);
      tabbedPane.setSelectedComponent(scrollPane);
    }
  }

  /**
   * Picks the first tab in insertion order whose panel id matches; when none matches the selection
   * is left alone.
   */
  private void selectTabForPanelInternal(int panelItemId) {
    EditorTabState selected = null;
    for (EditorTabState candidate : tabsByKey.values()) {
      if (candidate.panelItemId == panelItemId) {
        selected = candidate;
        break;
      }
    }
    if (selected == null) return;
    suppressTabSelectionCallback = true;
    try {
      tabbedPane.setSelectedComponent(selected.scrollPane);
    } finally {
      // The flag is reset in finally so a failure while selecting cannot leave tab selection
      // callbacks switched off.
      suppressTabSelectionCallback = false;
    }
  }

  /**
   * Linear scan matching the selected component by identity against each tab's scroll pane;
   * returns null when no tab is selected.
   */
  private EditorTabState getActiveTab() {
    Component selected = tabbedPane.getSelectedComponent();
    if (selected == null) return null;
    for (EditorTabState tab : tabsByKey.values()) {
      if (tab.scrollPane == selected) return tab;
    }
    return null;
  }

  private void updateTabTitle(EditorTabState tab) {
    int index = tabbedPane.indexOfComponent(tab.scrollPane);
    // indexOfComponent gives -1 for a component not in the pane, and the title is then left
    // unchanged.
    if (index >= 0) tabbedPane.setTitleAt(index, buildTabTitle(tab));
  }

  private String buildTabTitle(EditorTabState tab) {
    // A non-blank custom title, as set for info tabs, replaces the generated title and never shows
    // the dirty marker.
    if (tab.customTitle != null && !tab.customTitle.trim().isEmpty()) {
      return tab.customTitle;
    }
    // For example, panel 7 of type Plot with label Code gives "#7 Plot [Code]"; " *" is appended
    // while the text has changes that are not saved.
    String base = "#" + tab.panelItemId + " " + tab.panelType + " [" + tab.propertyLabel + "]";
    String dirty = tab.dirty ? " *" : "";
    return base + dirty;
  }

  private String tabKey(int panelItemId, String propertyKey) {
    // Panel 7 with property " code " gives "7::code" and a null property gives "7::"; trimming
    // means keys differing only in surrounding spaces share one tab.
    return Integer.toString(panelItemId) + "::" + (propertyKey == null ? "" : propertyKey.trim());
  }

  /**
   * Per-tab state; only customTitle, currentFile and dirty change after construction.
   */
  private static final class EditorTabState {
    private final int panelItemId;
    private final String panelType;
    private final String propertyKey;
    private final String propertyLabel;
    private final RSyntaxTextArea editorArea;
    private final RTextScrollPane scrollPane;
    private String customTitle;
    private final boolean readOnly;
    private File currentFile;
    private boolean dirty;

    private EditorTabState(int panelItemId, String panelType, String propertyKey,
        String propertyLabel, RSyntaxTextArea editorArea, RTextScrollPane scrollPane, String customTitle, boolean readOnly) {
      this.panelItemId = panelItemId;
      this.panelType = panelType;
      this.propertyKey = propertyKey;
      this.propertyLabel = propertyLabel;
      this.editorArea = editorArea;
      this.scrollPane = scrollPane;
      this.customTitle = customTitle;
      this.readOnly = readOnly;
    }
  }
}
