/*
 * Renders a user-supplied Matplotlib script in a Python environment that Appose builds from a
 * bundled YAML spec, and returns the resulting bitmap sized to the panel. provide reads the panel
 * size, dpi and code from the argument array and splices the code into a bundled script template.
 * It then obtains the shared environment, runs the script as a Python task, decodes the returned
 * Base64 PNG and optional SVG fragment, and letterboxes the image into the panel. The environment
 * is built at most once per class through a lock-guarded cache, and a progress dialog is shown on
 * the event thread while it builds. Any failure yields a one-element array holding null.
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
import javax.swing.WindowConstants;

import org.apposed.appose.Appose;
import org.apposed.appose.Environment;
import org.apposed.appose.Service;

public class MatplotlibContentProvider implements FigureContentProvider, PlugIn {
    private static final String KEY_CODE = "code";
    /**
     * Also the default of the single "code" property; provide falls back to it whenever that
     * property is missing or blank.
     */
    private static final String DEFAULT_CODE = """
        import matplotlib.pyplot as plt
        plt.plot([1, 2, 3, 4], [1, 4, 9, 16])
        fs=12
        plt.title('My Title',fontsize=fs)
        plt.xlabel('Time',fontsize=fs)
        plt.ylabel('Intensity',fontsize=fs)
        plt.tick_params( labelsize=fs)
        """;
    private static final String ENV_RESOURCE = "/env/fig-space-default-env.yaml";
    private static final String SCRIPT_RESOURCE = "/python/matplotlib_provider.py";
    /**
     * ENV_LOCK and the volatile cachedEnv implement double-checked locking, so concurrent first
     * calls build the environment only once and later calls read it without locking.
     */
    private static final Object ENV_LOCK = new Object();
    private static volatile Environment cachedEnv;
    /**
     * The progress widgets are only read and written inside EventQueue.invokeLater tasks, so they
     * are confined to the event dispatch thread.
     */
    private JDialog progressDialog;
    private JProgressBar progressBar;
    private JLabel progressStatusLabel;

    @Override
    public String getTypeName() {
        return "Matplotlib";
    }

    @Override
    public List<ProviderProperty> getCustomProperties() {
        return Arrays.asList(
                new ProviderProperty(KEY_CODE, "Code", ProviderProperty.Type.TEXTAREA, DEFAULT_CODE));
    }

    @Override
    public Object[] provide(Object[] args) {
        if (args == null || args.length < 7) {
            return new Object[] { null };
        }

        int panelW = toPositiveInt(args[5], 1);
        int panelH = toPositiveInt(args[6], 1);
        double dpi = toPositiveDouble(args.length > 4 ? args[4] : null, 300.0);
        Map<String, String> custom = readCustomProperties(args);
        String code = trimToNull(custom.get(KEY_CODE));
        if (code == null) {
            code = DEFAULT_CODE;
        }

        try {
            String envYaml = readTextResource(ENV_RESOURCE);
            String scriptTemplate = readTextResource(SCRIPT_RESOURCE);
            // The user code replaces the __USER_CODE__ placeholder; with an empty indent only its
            // line endings are normalised.
            String script = scriptTemplate.replace("__USER_CODE__", indentCodeBlock(code, ""));

            Environment env = getOrCreateEnvironment(envYaml);
            Map<String, Object> inputs = new HashMap<>();
            inputs.put("panelW", panelW);
            inputs.put("panelH", panelH);
            inputs.put("figureDpi", dpi);
            // The Python service is closed after every call, but the environment itself stays
            // cached for later calls.
            try (Service python = env.python()) {
                Service.Task task = python.task(script, inputs);
                task.start();
                task.waitFor();

                // Any final status other than COMPLETE, such as failure or cancellation, is
                // reported with task.error and yields a null result.
                if (task.status != Service.TaskStatus.COMPLETE) {
                    System.err.println("Fig_Space Matplotlib provider: Python task failed: " + task.error);
                    return new Object[] { null };
                }

                BufferedImage img = decodePngFromBase64(task.outputs.get("image_base64"));
                String svgFragment = extractSvgFragment(task.outputs.get("svg_fragment"));
                if (img == null) {
                    System.err.println("Fig_Space Matplotlib provider: no valid image returned from Python task.");
                    return new Object[] { null };
                }
                BufferedImage fitted = fitIntoTargetCanvas(img, panelW, panelH);
                if (svgFragment != null) {
                    // The result carries the fitted image, a data-source tag and, when Python
                    // produced one, the SVG fragment prefixed with "svgfragment:".
                    return new Object[] { fitted, "datasource:matplotlib", "svgfragment:" + svgFragment };
                }
                return new Object[] { fitted, "datasource:matplotlib" };
            }
        } catch (Throwable t) {
            System.err.println("Fig_Space Matplotlib provider error: " + t.getMessage());
            t.printStackTrace();
            return new Object[] { null };
        }
    }

    @Override
    public void run(String arg) {
        // Nothing to do when invoked as a plugin.
    }

    /**
     * The first read skips the lock once the cache is filled; the second read inside the lock
     * stops a waiting thread from building the environment again.
     */
    private Environment getOrCreateEnvironment(String envYaml) throws IOException {
        Environment env = cachedEnv;
        if (env != null) {
            return env;
        }
        synchronized (ENV_LOCK) {
            env = cachedEnv;
            if (env == null) {
                try {
                    // Output lines and progress events both feed the dialog; error lines also go
                    // to the ImageJ log through showBuildError.
                    env = Appose.mamba()
                            .content(envYaml)
                            .subscribeProgress(this::showProgress)
                            .subscribeOutput(this::showProgress)
                            .subscribeError(this::showBuildError)
                            .build();
                    cachedEnv = env;
                } finally {
                    // The dialog is hidden in finally, so a failed build does not leave it open; a
                    // failed build also leaves the cache empty, so the next call tries again.
                    hideProgress();
                }
            }
            return env;
        }
    }

    private void showProgress(String message) {
        // Text-only events carry no counts, so the bar runs in indeterminate mode.
        updateProgress(message, null, null, true);
    }

    private void showProgress(String message, Long current, Long maximum) {
        updateProgress(message, current, maximum, false);
    }

    private void showBuildError(String message) {
        IJ.log(message);
        updateProgress(message, null, null, true);
    }

    /**
     * Creates the dialog lazily on the first update and then refreshes the label and bar. For
     * example, current 3 of maximum 8 gives 37.5, which rounds to 38% and is clamped to 0..100.
     */
    private void updateProgress(String message, Long current, Long maximum, boolean indeterminate) {
        EventQueue.invokeLater(() -> {
            if (progressDialog == null) {
                ImageJ parent = IJ.getInstance();
                progressDialog = new JDialog(parent, "Fig Space \u2665 Appose");
                // The user cannot close the dialog while the build runs; only hideProgress removes
                // it.
                progressDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                JPanel content = new JPanel(new BorderLayout(0, 6));
                content.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
                progressStatusLabel = new JLabel("Building Matplotlib Python environment");
                progressStatusLabel.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
                progressBar = new JProgressBar(0, 100);
                progressBar.setIndeterminate(true);
                progressBar.setPreferredSize(new Dimension(620, 20));
                content.add(progressStatusLabel, BorderLayout.NORTH);
                content.add(progressBar, BorderLayout.CENTER);
                progressDialog.getContentPane().add(content);
                progressDialog.pack();
                progressDialog.setLocationRelativeTo(parent);
                progressDialog.setVisible(true);
            }
            String normalized = message == null ? "" : message.trim();
            // A usable percentage needs both counts and a positive maximum, which also avoids
            // dividing by zero.
            boolean hasMax = current != null && maximum != null && maximum > 0;
            if (hasMax) {
                int val = (int) Math.max(0, Math.min(100, Math.round((current * 100.0) / maximum)));
                progressBar.setIndeterminate(false);
                progressBar.setValue(val);
                if (normalized.isEmpty()) {
                    progressStatusLabel.setText("Building Matplotlib environment: " + val + "%");
                } else {
                    progressStatusLabel.setText("Building Matplotlib environment: " + normalized + " (" + val + "%)");
                }
            } else {
                progressBar.setIndeterminate(indeterminate);
                // A blank message keeps the previous label text rather than clearing it.
                if (!normalized.isEmpty()) {
                    progressStatusLabel.setText("Building Matplotlib environment: " + normalized);
                }
            }
        });
    }

    /**
     * Nulling the widgets makes the next build create a fresh dialog.
     */
    private void hideProgress() {
        EventQueue.invokeLater(() -> {
            if (progressDialog != null) {
                progressDialog.dispose();
                progressDialog = null;
                progressBar = null;
                progressStatusLabel = null;
            }
        });
    }

    /**
     * Returns null for a missing or blank value, or when ImageIO cannot read the bytes as an
     * image.
     */
    private BufferedImage decodePngFromBase64(Object imageBase64) {
        if (imageBase64 == null) {
            return null;
        }
        String b64 = imageBase64.toString().trim();
        if (b64.isEmpty()) {
            return null;
        }
        try {
            byte[] pngBytes = Base64.getDecoder().decode(b64);
            return ImageIO.read(new ByteArrayInputStream(pngBytes));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns the trimmed fragment, or null when it is absent or blank, so provide adds no SVG
     * entry.
     */
    private String extractSvgFragment(Object value) {
        if (value == null) {
            return null;
        }
        String svg = value.toString();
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
     * Scales uniformly to fit inside the target and centres the result, leaving the margins
     * transparent. For example, 600x400 into 300x300 gives scale min(0.5, 0.75) = 0.5, so it draws
     * 300x200 at (0, 50).
     */
    private BufferedImage fitIntoTargetCanvas(BufferedImage input, int targetW, int targetH) {
        if (input == null) {
            return null;
        }
        // An image that already matches the target size is returned as is, without redrawing.
        if (input.getWidth() == targetW && input.getHeight() == targetH) {
            return input;
        }
        double sx = targetW / (double) Math.max(1, input.getWidth());
        double sy = targetH / (double) Math.max(1, input.getHeight());
        double scale = Math.min(sx, sy);
        int drawW = Math.max(1, (int) Math.round(input.getWidth() * scale));
        int drawH = Math.max(1, (int) Math.round(input.getHeight() * scale));
        int x = (targetW - drawW) / 2;
        int y = (targetH - drawH) / 2;

        BufferedImage out = new BufferedImage(targetW, targetH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(input, x, y, drawW, drawH, null);
        g.dispose();
        return out;
    }

    /**
     * Reads a classpath resource as UTF-8, making up to four attempts. Only a ZipException or an
     * IOException mentioning "invalid loc header" is retried. A missing resource or any other
     * IOException fails immediately.
     */
    private String readTextResource(String resourcePath) throws IOException {
        IOException last = null;
        for (int attempt = 0; attempt < 4; attempt++) {
            InputStream in = MatplotlibContentProvider.class.getResourceAsStream(resourcePath);
            if (in == null) {
                throw new IOException("Resource not found: " + resourcePath);
            }
            try (InputStream input = in) {
                byte[] buffer = new byte[8192];
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, read);
                }
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            } catch (ZipException ex) {
                last = ex;
            } catch (IOException ex) {
                String msg = ex.getMessage();
                if (msg == null || !msg.toLowerCase(Locale.ROOT).contains("invalid loc header")) {
                    throw ex;
                }
                last = ex;
            }
            // Back-off between attempts is 40, 80 and 120 ms, with no sleep after the last
            // attempt.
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

    /**
     * CRLF and lone CR become LF. The -1 limit keeps trailing empty lines, so "a\r\nb\n" becomes
     * the lines a, b and "" and is rejoined as "a\nb\n".
     */
    private String indentCodeBlock(String code, String indent) {
        String normalized = code.replace("\r\n", "\n").replace('\r', '\n');
        String[] lines = normalized.split("\n", -1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            out.append(indent).append(lines[i]);
            if (i < lines.length - 1) {
                out.append('\n');
            }
        }
        return out.toString();
    }

    /**
     * Copies the map in slot 10 as strings, dropping entries whose key or value is null; an absent
     * or non-map slot gives an empty map.
     */
    private Map<String, String> readCustomProperties(Object[] args) {
        if (args.length > 10 && args[10] instanceof Map<?, ?> map) {
            Map<String, String> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    out.put(e.getKey().toString(), e.getValue().toString());
                }
            }
            return out;
        }
        return new LinkedHashMap<>();
    }

    /**
     * Numbers and numeric strings are rounded and floored at 1, so "2.6" gives 3 and -5 gives 1;
     * unparsable text falls back.
     */
    private int toPositiveInt(Object value, int fallback) {
        if (value instanceof Number n) {
            return Math.max(1, (int) Math.round(n.doubleValue()));
        }
        if (value != null) {
            try {
                return Math.max(1, (int) Math.round(Double.parseDouble(value.toString().trim())));
            } catch (NumberFormatException ignore) {
            }
        }
        return Math.max(1, fallback);
    }

    /**
     * The result is floored at 1.0, so zero or a negative dpi becomes 1.0.
     */
    private double toPositiveDouble(Object value, double fallback) {
        if (value instanceof Number n) {
            return Math.max(1.0, n.doubleValue());
        }
        if (value != null) {
            try {
                return Math.max(1.0, Double.parseDouble(value.toString().trim()));
            } catch (NumberFormatException ignore) {
            }
        }
        return Math.max(1.0, fallback);
    }

    /**
     * Returns null for blank text, but otherwise returns the original value with its surrounding
     * whitespace intact.
     */
    private String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : value;
    }
}
