/*
 * Exercises ClickEffectImageView and RoundedImageView directly, without an activity. Touches are
 * fed straight to onTouchEvent, and drawing goes into a bitmap under Robolectric's native graphics
 * so real pixels can be read. URL loads are served by a bare socket that checks each connection is
 * closed by the view.
 */
package com.meltador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.meltador.app.libs.ClickEffectImageView;
import com.meltador.app.libs.RoundedImageView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The two image views in libs/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Down time and event time are the same instant, with no meta state, which is enough for a
     * direct onTouchEvent call.
     */
    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void clickEffectTintsWhilePressedAndClicksOnlyWhenReleasedInside() {
        ClickEffectImageView button = new ClickEffectImageView(app, Robolectric.buildAttributeSet().build());
        button.setImageResource(R.drawable.btn_interested);
        // layout gives 64 by 64 bounds, and these decide whether a touch is inside.
        button.layout(0, 0, 64, 64);
        int[] clicks = {0};
        button.setOnClickListener(v -> clicks[0]++);

        button.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        // A color filter on the drawable is the pressed tint; an up inside the view removes it and
        // counts one click.
        assertNotNull(button.getDrawable().getColorFilter());
        button.onTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        assertNull(button.getDrawable().getColorFilter());
        assertEquals(1, clicks[0]);

        button.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        // x = 200 lies outside the 64 px width, so the tint goes and the later up adds no click.
        button.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 10));
        assertNull(button.getDrawable().getColorFilter());
        button.onTouchEvent(touch(MotionEvent.ACTION_UP, 200, 10));
        assertEquals(1, clicks[0]);

        button.setTouchable(false);
        // When not touchable, the event is refused outright.
        assertEquals(false, button.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10)));
    }

    @Test
    public void roundedImageViewCutsTheCorners() {
        // A 20 px image is enlarged to the 100 px view by the scale type.
        for (int size : new int[] {100, 20}) {
            RoundedImageView view = new RoundedImageView(app, Robolectric.buildAttributeSet().build());
            Bitmap source = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            source.eraseColor(Color.BLUE);
            view.setImageDrawable(new BitmapDrawable(app.getResources(), source));
            // Measured and laid out at exactly 100 by 100, so both image sizes fill the same view.
            view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 100, 100);

            Bitmap out = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(out));
            // The corner pixel must be fully transparent while the center and the middle of the
            // top edge keep the image's blue, so only the corners are cut.
            assertEquals(0, Color.alpha(out.getPixel(0, 0)));
            assertEquals(Color.BLUE, out.getPixel(50, 50));
            assertEquals(Color.BLUE, out.getPixel(50, 0));
        }
    }

    @Test
    public void urlLoadsCloseTheirConnections() throws Exception {
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 picks a free port on loopback only; a backlog of 5 leaves room for all three
        // loads to wait.
        try (ServerSocket listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + listener.getLocalPort() + "/photo.png";
            RoundedImageView view = new RoundedImageView(app, Robolectric.buildAttributeSet().build());
            view.setUrlImageDrawable(url);
            view.setOriginUrlImageDrawable1(url, 1080);
            // One load for the drawable, two (bounds, then pixels) for the origin image.
            for (int i = 0; i < 3; i++) {
                try (Socket connection = listener.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.US_ASCII));
                    // Reads request lines up to the blank one that ends the headers.
                    while (!request.readLine().isEmpty()) { }
                    OutputStream out = connection.getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.write(png.toByteArray());
                    // The body ends at shutdownOutput; reading -1 within 5 seconds then proves the
                    // view closed its side, and a timeout fails the test.
                    connection.shutdownOutput();
                    connection.setSoTimeout(5000);
                    assertEquals(-1, request.read());
                }
            }
        }
    }
}
