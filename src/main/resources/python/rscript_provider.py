# Appose task of the R Script panel. Inputs: panelW and panelH (pixels) and figureDpi. Outputs:
# image_base64, the plot as PNG in Base64, and svg_fragment, its SVG markup from "<svg" on. The
# panel's R code stands in place of the marker line in the string below; Rscript runs it on a PNG
# device of the panel's size and resolution, whose plot is then copied to an SVG device.
import base64
import os
import subprocess
import tempfile

r_code = r"""
__USER_CODE__
"""

with tempfile.TemporaryDirectory() as work:
    png_path = os.path.join(work, "plot.png")
    svg_path = os.path.join(work, "plot.svg")
    script_path = os.path.join(work, "plot.R")
    with open(script_path, "w", encoding="utf-8") as script:
        script.write('png("%s", width=%d, height=%d, res=%s)\n' % (png_path, panelW, panelH, figureDpi))
        script.write("dev.control('enable')\n")
        script.write(r_code)
        script.write('\ndev.copy(svg, "%s", width=%s, height=%s)\n'
                     % (svg_path, panelW / figureDpi, panelH / figureDpi))
        script.write("invisible(dev.off())\ninvisible(dev.off())\n")
    result = subprocess.run(["Rscript", script_path], capture_output=True, text=True)
    if result.returncode != 0:
        raise RuntimeError("R failed:\n" + result.stderr)
    with open(png_path, "rb") as png:
        task.outputs["image_base64"] = base64.b64encode(png.read()).decode("ascii")
    with open(svg_path, encoding="utf-8") as svg:
        markup = svg.read()
    task.outputs["svg_fragment"] = markup[markup.find("<svg"):]
