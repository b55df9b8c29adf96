# Appose task of the Matplotlib panel. Inputs: panelW and panelH (pixels) and figureDpi. Outputs:
# image_base64, the figure as PNG in Base64, and svg_fragment, its SVG markup from "<svg" on. The
# panel's code stands in place of the marker line below, at column 0.
import base64
import io

import matplotlib

matplotlib.use("Agg")
import matplotlib.pyplot as plt

plt.close("all")
plt.figure(figsize=(panelW / figureDpi, panelH / figureDpi), dpi=figureDpi)

__USER_CODE__

figure = plt.gcf()
png = io.BytesIO()
figure.savefig(png, format="png", dpi=figureDpi)
svg = io.StringIO()
figure.savefig(svg, format="svg")
plt.close("all")
task.outputs["image_base64"] = base64.b64encode(png.getvalue()).decode("ascii")
markup = svg.getvalue()
task.outputs["svg_fragment"] = markup[markup.find("<svg"):]
