/*
 * Renders a figure panel by running user-supplied R plotting code inside a Python task, in an
 * environment built by Appose, and returns the result as a raster plus an optional SVG fragment.
 * provide reads the panel size, the DPI and the code property from its positional arguments,
 * splices the code into a bundled Python script template and runs it with those values as inputs.
 * The environment is built once per JVM from a bundled YAML file and shared by all instances under
 * a lock, with a Swing progress dialog shown while it builds. The decoded PNG is letterboxed to
 * the exact panel size, and any failure yields a one-element array holding null.
 */
package org.prirerex.imagej1;

import ij.IJ;
import ij.ImageJ;
import ij.plugin.PlugIn;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.apposed.appose.Appose;
import org.apposed.appose.Environment;
import org.apposed.appose.Service;

public class RScriptContentProvider implements FigureContentProvider, PlugIn {
  private static final String KEY_CODE = "code";
  /**
   * Used whenever the code property is missing or contains only whitespace.
   */
  private static final String DEFAULT_CODE = "plot(1:10, (1:10)^2, type='b', pch=19, col='steelblue',\n"
      + "     main='R Plot', xlab='X', ylab='Y')\n" + "grid()\n";
  private static final String ENV_RESOURCE = "/env/fig-space-default-env.yaml";
  private static final String SCRIPT_RESOURCE = "/python/rscript_provider.py";
  /**
   * Guards the one-time environment build so concurrent callers never build it twice.
   */
  private static final Object ENV_LOCK = new Object();
  /**
   * Volatile so the unlocked first read in getOrCreateEnvironment sees an environment fully
   * published by another thread.
   */
  private static volatile Environment cachedEnv;
  /**
   * These three fields are read and written only inside Runnables posted to the event dispatch
   * thread.
   */
  private JDialog progressDialog;
  private JProgressBar progressBar;
  private JLabel progressStatusLabel;

  @Override
  public String getTypeName() {
    return "R Script";
  }

  @Override
  public List<ProviderProperty> getCustomProperties() {
    return Arrays.asList(new ProviderProperty(KEY_CODE, "Code", ProviderProperty.Type.TEXTAREA, DEFAULT_CODE));
  }

  @Override
  public Object[] provide(Object[] args) {
    if (args == null || args.length < 7) {
      return new Object[] { null };
    }

    int panelW = toPositiveInt(args[5], 1);
    int panelH = toPositiveInt(args[6], 1);
    double figureDpi = toPositiveDouble(args.length > 4 ? args[4] : null, 300.0);
    Map<String, String> props = readCustomProperties(args);

    String code = trimToNull(props.get(KEY_CODE));
    if (code == null) {
      code = DEFAULT_CODE;
    }

    try {
      String envYaml = readTextResource(ENV_RESOURCE);
      // The script template must contain the __USER_CODE__ placeholder; indentCodeBlock is called
      // with an empty indent, so its only effect is to normalize line endings.
      String script = readTextResource(SCRIPT_RESOURCE)
          .replace("__USER_CODE__", indentCodeBlock(code, ""));

      Environment env = getOrCreateEnvironment(envYaml);
      Map<String, Object> inputs = new HashMap<>();
      inputs.put("panelW", panelW);
      inputs.put("panelH", panelH);
      inputs.put("figureDpi", figureDpi);

      // The Python service is closed after every call, while the environment stays cached for
      // later calls.
      try (Service py = env.python()) {
        Service.Task task = py.task(script, inputs);
        task.start();
        task.waitFor();

        if (task.status != Service.TaskStatus.COMPLETE) {
          System.err.println("Fig_Space R Script provider: Python task failed: " + task.error);
          return new Object[] { null };
        }

        BufferedImage image = decodePngFromBase64(task.outputs.get("image_base64"));
        String svgFragment = extractSvgFragment(task.outputs.get("svg_fragment"));
        if (image == null) {
          System.err.println("Fig_Space R Script provider: no valid image returned from Python task.");
          return new Object[] { null };
        }
        // Rendered size may differ from the panel, so the image is scaled to fit and centred on a
        // canvas of exactly panelW by panelH.
        image = fitIntoTargetCanvas(image, panelW, panelH);

        if (svgFragment != null) {
          return new Object[] { image, "datasource:rscript", "svgfragment:" + svgFragment };
        }
        return new Object[] { image, "datasource:rscript" };
      }
    } catch (Throwable t) {
      System.err.println("Fig_Space R Script provider error: " + t.getMessage());
      t.printStackTrace();
      return new Object[] { null };
    }
  }

  @Override
  public void run(String arg) {
  }

  private Environment getOrCreateEnvironment(String envYaml) throws IOException {
    Environment env = cachedEnv;
    if (env != null) {
      return env;
    }
    // Double-checked locking: the field is read again under the lock in case another thread
    // finished the build while this one waited.
    synchronized (ENV_LOCK) {
      env = cachedEnv;
      if (env == null) {
        try {
          env = Appose.mamba()
              .content(envYaml)
              .subscribeProgress(this::showProgress)
              .subscribeOutput(this::showProgress)
              .subscribeError(this::showBuildError)
              .build();
          cachedEnv = env;
        } finally {
          // Runs even when the build throws, so the dialog closes; cachedEnv then stays null and
          // the next call attempts the build again.
          hideProgress();
        }
      }
      return env;
    }
  }

  private void showProgress(String status) {
    updateProgress(status, null, null, true);
  }

  /**
   * Overload for updates that carry counts; it passes false so the bar becomes determinate once a
   * positive maximum arrives.
   */
  private void showProgress(String status, Long current, Long maximum) {
    updateProgress(status, current, maximum, false);
  }

  private void showBuildError(String msg) {
    IJ.log(msg);
    updateProgress(msg, null, null, true);
  }

  /**
   * Swing work is posted to the event dispatch thread because build callbacks arrive on other
   * threads; the dialog is created lazily on the first update.
   */
  private void updateProgress(String status, Long current, Long maximum, boolean indeterminate) {
    EventQueue.invokeLater(() -> {
      if (progressDialog == null) {
        ImageJ ij = IJ.getInstance();
        progressDialog = new JDialog(ij, "Fig Space ♥ Appose");
        progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        JPanel panel = new JPanel(new BorderLayout(0, 6));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        progressStatusLabel = new JLabel("Building R Script environment");
        progressStatusLabel.setFont(new Font("SansSerif", Font.PLAIN, 14));
        progressBar = new JProgressBar(0, 100);
        progressBar.setIndeterminate(true);
        progressBar.setPreferredSize(new Dimension(620, 20));
        panel.add(progressStatusLabel, BorderLayout.NORTH);
        panel.add(progressBar, BorderLayout.CENTER);
        progressDialog.getContentPane().add(panel);
        progressDialog.pack();
        progressDialog.setLocationRelativeTo(ij);
        progressDialog.setVisible(true);
      }

      String text = status == null ? "" : status.trim();
      boolean hasProgress = current != null && maximum != null && maximum.longValue() > 0L;
      if (hasProgress) {
        // Percentage is rounded and clamped to 0 to 100, for example current 3 of maximum 8 gives
        // round(37.5) = 38.
        long value = Math.max(0L, Math.min(100L, Math.round(100.0d * current.longValue() / maximum.longValue())));
        progressBar.setIndeterminate(false);
        progressBar.setValue((int) value);
        progressStatusLabel.setText(text.isEmpty()
            ? "Building R Script environment: " + value + "%"
            : "Building R Script environment: " + text + " (" + value + "%)");
      } else {
        progressBar.setIndeterminate(indeterminate);
        // A blank status leaves the previous label text in place instead of clearing it.
        if (!text.isEmpty()) {
          progressStatusLabel.setText("Building R Script environment: " + text);
        }
      }
    });
  }

  private void hideProgress() {
    EventQueue.invokeLater(() -> {
      if (progressDialog != null) {
        progressDialog.dispose();
        // Nulling the fields lets a later build create a fresh dialog through updateProgress.
        progressDialog = null;
        progressBar = null;
        progressStatusLabel = null;
      }
    });
  }

  private BufferedImage decodePngFromBase64(Object output) {
    if (output == null) {
      return null;
    }
    String base64 = output.toString().trim();
    if (base64.isEmpty()) {
      return null;
    }
    try {
      byte[] bytes = Base64.getDecoder().decode(base64);
      // ImageIO.read returns null when no reader recognises the bytes, so null covers both missing
      // output and an unreadable image.
      return ImageIO.read(new ByteArrayInputStream(bytes));
    } catch (IOException e) {
      return null;
    }
  }

  private String extractSvgFragment(Object output) {
    if (output == null) {
      return null;
    }
    String svg = output.toString();
    if (svg == null) {
      return null;
    }
    svg = svg.trim();
    if (svg.isEmpty()) {
      return null;
    }
    return svg;
  }

  /**
   * Scales uniformly by the smaller axis ratio; for example 800x600 into 400x400 gives scale 0.5,
   * so 400x300 drawn at x=0, y=50, with the rest left transparent.
   */
  private BufferedImage fitIntoTargetCanvas(BufferedImage src, int targetW, int targetH) {
    if (src == null) {
      return null;
    }
    // An exact size match returns the source itself rather than a copy.
    if (src.getWidth() == targetW && src.getHeight() == targetH) {
      return src;
    }

    double scale = Math.min(targetW / (double) Math.max(1, src.getWidth()),
        targetH / (double) Math.max(1, src.getHeight()));
    int scaledW = Math.max(1, (int) Math.round(src.getWidth() * scale));
    int scaledH = Math.max(1, (int) Math.round(src.getHeight() * scale));
    int x = (targetW - scaledW) / 2;
    int y = (targetH - scaledH) / 2;

    BufferedImage out = new BufferedImage(targetW, targetH, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = out.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
        RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    g.setRenderingHint(RenderingHints.KEY_RENDERING,
        RenderingHints.VALUE_RENDER_QUALITY);
    g.drawImage(src, x, y, scaledW, scaledH, null);
    g.dispose();
    return out;
  }

  private String readTextResource(String resourcePath) throws IOException {
    IOException last = null;
    // Up to four attempts with sleeps of 40, 80 and 120 ms between them; only ZipException or an
    // IOException whose message mentions an invalid LOC header is retried.
    for (int attempt = 0; attempt < 4; attempt++) {
      try (InputStream in = RScriptContentProvider.class.getResourceAsStream(resourcePath)) {
        if (in == null) {
          // This exception is caught by the IOException handler below and, lacking the LOC-header
          // text, is rethrown at once without retrying.
          throw new IOException("Resource not found: " + resourcePath);
        }
        byte[] buf = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int len;
        while ((len = in.read(buf)) >= 0) {
          out.write(buf, 0, len);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
      } catch (ZipException e) {
        last = e;
      } catch (IOException e) {
        String msg = e.getMessage();
        if (msg == null || !msg.toLowerCase(Locale.ROOT).contains("invalid loc header")) {
          throw e;
        }
        last = e;
      }
      if (attempt < 3) {
        try {
          Thread.sleep(40L * (attempt + 1));
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
          throw new IOException("Interrupted while loading resource: " + resourcePath, ie);
        }
      }
    }
    throw new IOException("Failed to read resource after retries: " + resourcePath, last);
  }

  private String indentCodeBlock(String code, String indent) {
    String normalized = code.replace("\r\n", "\n").replace("\r", "\n");
    // The limit of -1 keeps trailing empty strings, so "a\r\nb\n" becomes "a\nb\n" with its final
    // newline preserved.
    String[] lines = normalized.split("\n", -1);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < lines.length; i++) {
      sb.append(indent).append(lines[i]);
      if (i < lines.length - 1) {
        sb.append('\n');
      }
    }
    return sb.toString();
  }

  @SuppressWarnings("unchecked")
  private Map<String, String> readCustomProperties(Object[] args) {
    // Entries with a null key or null value are dropped, and the rest are stringified into a new
    // insertion-ordered map.
    if (args.length > 10 && args[10] instanceof Map) {
      Map<Object, Object> raw = (Map<Object, Object>) args[10];
      Map<String, String> copy = new LinkedHashMap<>();
      for (Map.Entry<Object, Object> e : raw.entrySet()) {
        if (e.getKey() != null && e.getValue() != null) {
          copy.put(e.getKey().toString(), e.getValue().toString());
        }
      }
      return copy;
    }
    return new LinkedHashMap<>();
  }

  /**
   * Rounds to the nearest integer and clamps to at least 1, so "12.6" gives 13 and "0.4" gives 1;
   * text that is not numeric uses the fallback.
   */
  private int toPositiveInt(Object value, int fallback) {
    if (value instanceof Number) {
      return Math.max(1, (int) Math.round(((Number) value).doubleValue()));
    }
    if (value != null) {
      try {
        return Math.max(1, (int) Math.round(Double.parseDouble(value.toString().trim())));
      } catch (NumberFormatException ignored) {
        // fallback below
      }
    }
    return Math.max(1, fallback);
  }

  /**
   * Clamps to at least 1.0, so a zero or negative DPI becomes 1.0 rather than the fallback.
   */
  private double toPositiveDouble(Object value, double fallback) {
    if (value instanceof Number) {
      return Math.max(1.0, ((Number) value).doubleValue());
    }
    if (value != null) {
      try {
        return Math.max(1.0, Double.parseDouble(value.toString().trim()));
      } catch (NumberFormatException ignored) {
        // fallback below
      }
    }
    return Math.max(1.0, fallback);
  }

  private String trimToNull(String value) {
    if (value == null) {
      return null;
    }
    String t = value.trim();
    // Returns the original untrimmed string when it has any non-whitespace content, so leading and
    // trailing blanks reach the script unchanged.
    return t.isEmpty() ? null : value;
  }
}
