// Opens the image the Asteroids game is played on. The argument, the plugin's jar or classes
// path, is not needed here.
newImage("Asteroids", "8-bit ramp", 640, 480, 1);
