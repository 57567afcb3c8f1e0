/*
 * Drives ExampleActivity through Robolectric with native graphics. After setup it plays the window
 * system by calling the view's surface-created and surface-changed callbacks for a 1280x720
 * surface. It then delivers three copies of one 320x180 colour-bar frame to stream 1001 through
 * StreamSource. It prints the screenshot's size and each bar's centre colour and writes the
 * screenshot to target/example.png. Last, it destroys the surface before pausing, stopping and
 * destroying the activity.
 */
package com.yy.videoplayer.example;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import com.yy.videoplayer.engine.StreamSource;
import com.yy.videoplayer.videoview.YVideoViewExt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Plays the host's part for ExampleActivity under Robolectric: the window system's surface
 * calls, and a stream of colour-bar frames through the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleLauncher {
    private static final int WIDTH = 320;
    private static final int HEIGHT = 180;
    private static final String[] BAR_NAMES = {"white", "yellow", "cyan", "green", "magenta", "red", "blue", "black"};
    private static final int[] BARS = {0xFFFFFF, 0xFFFF00, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000, 0x0000FF, 0x000000};

    @Test
    public void run() throws Exception {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        YVideoViewExt view = controller.get().getVideoView();
        SurfaceHolder holder = view.getHolder();
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 720);

        byte[] frame = colourBars();
        for (int i = 0; i < 3; i++) {
            // Timestamps are 0, 40 and 80, spaced as at 25 frames a second.
            StreamSource.deliverFrame(ExampleActivity.STREAM_ID, WIDTH, HEIGHT, frame, i * 40);
        }

        Bitmap shot = view.getVideoScreenshot();
        System.out.println("screenshot: " + shot.getWidth() + "x" + shot.getHeight());
        for (int bar = 0; bar < BARS.length; bar++) {
            // Samples the centre of each 40-pixel bar at mid-height, in frame pixels: bar 2 (cyan)
            // is read at x 100, y 90.
            int pixel = shot.getPixel(bar * WIDTH / BARS.length + WIDTH / BARS.length / 2, HEIGHT / 2);
            // Alpha is masked off, so only RRGGBB is printed.
            System.out.println(String.format("  bar %d (%s): #%06X", bar, BAR_NAMES[bar], pixel & 0xFFFFFF));
        }
        File png = new File("target/example.png");
        FileOutputStream out = new FileOutputStream(png);
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("wrote " + png.getPath());

        view.surfaceDestroyed(holder);
        controller.pause().stop().destroy();
    }

    /** Eight vertical bars as one I420 frame (BT.601, limited range). */
    private static byte[] colourBars() {
        // I420 holds a full Y plane followed by quarter-size U and V planes: here 57600 + 2 ×
        // 14400 = 86400 bytes.
        int chromaWidth = WIDTH / 2;
        int chromaSize = chromaWidth * (HEIGHT / 2);
        byte[] frame = new byte[WIDTH * HEIGHT + 2 * chromaSize];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int rgb = BARS[x * BARS.length / WIDTH];
                int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
                // Shift binds looser than +, so the weighted sum plus 128 is divided by 256
                // rounding down: white gives (56100 + 128) >> 8 = 219, plus 16 is 235.
                frame[y * WIDTH + x] = (byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                // Each chroma sample takes the colour of the top-left pixel of its 2x2 block; bars
                // are 40 pixels wide, so no block spans two bars.
                if (y % 2 == 0 && x % 2 == 0) {
                    int c = y / 2 * chromaWidth + x / 2;
                    frame[WIDTH * HEIGHT + c] = (byte) ((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                    frame[WIDTH * HEIGHT + chromaSize + c] = (byte) ((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                }
            }
        }
        return frame;
    }
}
