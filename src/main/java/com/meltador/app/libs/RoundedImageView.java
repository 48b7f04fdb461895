/*
 * Image view that loads pictures from URLs on background threads and draws bitmap content with
 * rounded corners and an optional white border. setUrlImageDrawable and setOriginUrlImageDrawable1
 * each start a thread that stores its result in a shared field and posts COMPLETE or FAILED to
 * imageLoadedHandler. The handler then applies the image on its own thread. onDraw rounds the
 * image only when the content is a BitmapDrawable and roundCornerSize is positive, which the
 * two-argument constructor sets to 4dp.
 */
package com.meltador.app.libs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

@SuppressLint("WrongCall")
public class RoundedImageView extends ImageView {

	protected Context m_context;
	protected Drawable m_drawable = null;
	protected Bitmap m_bitmap = null;
	protected int m_iNoImageResource = 0;

	private static final int COMPLETE = 0;
	private static final int FAILED = 1;

	/**
	 * Border width in pixels; zero draws no border.
	 */
	private int nStrokeSize = 0;

	private float roundCornerSize = 0;
	
	/**
	 * The decode width is derived from this value, and it stays 1 until setOriginUrlImageDrawable1
	 * sets it.
	 */
	int screenWidth = 1;

	public RoundedImageView(Context context) {
		// roundCornerSize stays 0 here, so onDraw falls back to plain drawing.
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrSet) {
		super(context, attrSet);

		roundCornerSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
	}

	public void setStrokeSize(int nSize) {
		
		nStrokeSize = nSize;
	}
	
	public void setUrlImageDrawable(final String imageUrl) {
		new Thread() {
			@Override
			public void run() {
				try {
					// An exception from the download reports FAILED, but a null drawable still
					// reports COMPLETE.
					m_drawable = getDrawableFromUrl(imageUrl);
					imageLoadedHandler.sendEmptyMessage(COMPLETE);

				} catch (Exception e) {
					imageLoadedHandler.sendEmptyMessage(FAILED);
				}
			}
		}.start();

	}

	public void setOriginUrlImageDrawable1(final String imageUrl, int screenWidth) {

		this.screenWidth = screenWidth;

		new Thread() {
			@Override
			public void run() {
				try {
					// GetOriginImageFromURL catches its own errors and returns null, so this path
					// always reports COMPLETE.
					m_bitmap = GetOriginImageFromURL(imageUrl);
					imageLoadedHandler.sendEmptyMessage(COMPLETE);

				} catch (Exception e) {
					imageLoadedHandler.sendEmptyMessage(FAILED);
				}
			}
		}.start();

	}

	public void setNoImageResource(int iResourceId) {
		m_iNoImageResource = iResourceId;
	}

	/**
	 * The handler is created with the looper of the thread that builds the view, which lets the
	 * worker threads hand their results back to that thread. If both a bitmap and a drawable are
	 * set, the bitmap wins. The no-image resource is shown only when its ID is positive.
	 */
	private final Handler imageLoadedHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case COMPLETE:
				if (m_bitmap != null) {
					setImageBitmap(m_bitmap);
					invalidate();
				} else if (m_drawable != null) {
					setImageDrawable(m_drawable);
					invalidate();
				} else {
					if (m_iNoImageResource > 0) {
						setImageResource(m_iNoImageResource);
						invalidate();
					}
					
				}
				break;
			case FAILED:
			default:
				if (m_iNoImageResource > 0) {
					setImageResource(m_iNoImageResource);
				}
				break;
			}
			return true;
		}
	});

	private static Drawable getDrawableFromUrl(String url) throws IOException, MalformedURLException {
		try (InputStream inputStream = (InputStream) new URL(url).getContent()) {
			return Drawable.createFromStream(inputStream, "name");
		}
	}
	
	private Bitmap GetOriginImageFromURL(String strImageURL) {
		Bitmap bitmap = null;

		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the dimensions. That consumes the stream, so the image is
			// fetched a second time for the real decode.
			o.inJustDecodeBounds = true;
			
			InputStream inputStream = (InputStream) new URL(strImageURL).getContent();			
			BitmapFactory.decodeStream(inputStream, null, o);			
			inputStream.close();
		
		    //The new size we want to scale to			
			int widthOriginal = o.outWidth;			
			// The target is three quarters of screenWidth. With 1080, that is 810, and a
			// 2000px-wide image gives ratio 2. BitmapFactory rounds inSampleSize down to a power
			// of two, so 3 acts as 2.
			int targetWidth = screenWidth - (screenWidth/4);
			int ratio = 1;			
			
			if (widthOriginal > targetWidth) {				
				ratio = widthOriginal / targetWidth;
			}
			
			
			o = new BitmapFactory.Options();
			o.inSampleSize = ratio;
			inputStream = (InputStream) new URL(strImageURL).getContent();
			bitmap = BitmapFactory.decodeStream(inputStream, null, o);
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	protected void onDraw1(Canvas canvas) {
		
	    Path clipPath = new Path();
	    
	    int w = this.getWidth();
	    int h = this.getHeight();
	    
	    // This uses integer division, so a 200px-wide view gets a radius of 13.
	    float radius = w/15;
	    
	    float padding = 0;

	    // Clip the view to a rounded rectangle
	    clipPath.addRoundRect(new RectF(padding, padding, w-padding, h-padding), radius, radius, Path.Direction.CW);
	    canvas.clipPath(clipPath); 
	    super.onDraw(canvas);
	    
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		
		Drawable drawable = getDrawable();

		if ((drawable instanceof BitmapDrawable) && roundCornerSize > 0f) {
			
			Paint paint = ((BitmapDrawable) drawable).getPaint();

			Rect bitmapBounds = drawable.getBounds();

			RectF rectF = new RectF(bitmapBounds);

			// Maps the drawable's bounds through the image matrix, so the rounded shape follows
			// the scaled image rather than the edges of the view.
			getImageMatrix().mapRect(rectF); // set rectF to the dest bounds
			
			// White fill over the mapped bounds. The image is then drawn inset by nStrokeSize,
			// leaving a white border of that width.
			if (nStrokeSize > 0) {			

	            paint.setColor(Color.WHITE);
	            canvas.drawRoundRect(rectF, roundCornerSize, roundCornerSize, paint);	            
            }

			// An offscreen layer keeps the mask and the SRC_IN blend limited to the image, so they
			// do not touch the white border already drawn on the canvas.
			int saveCount = canvas.saveLayer(rectF, null, Canvas.ALL_SAVE_FLAG);

			paint.setAntiAlias(true);

			canvas.drawARGB(0, 0, 0, 0);

			paint.setColor(Color.BLACK);

			// Only the mask shrinks, not the image, so the image's outer nStrokeSize pixels are
			// cropped. With a value of 3 and bounds 0–100, the image shows only within 3–97.
			rectF.left += nStrokeSize;
			rectF.top += nStrokeSize;
			rectF.right -= nStrokeSize;
			rectF.bottom -= nStrokeSize;
			
			canvas.drawRoundRect(rectF, roundCornerSize, roundCornerSize, paint);

			Xfermode oldMode = paint.getXfermode();

			// SRC_IN keeps image pixels only where the black mask was drawn.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

			super.onDraw(canvas);

			// The paint belongs to the drawable and is reused the next time it draws, so the old
			// mode must be restored.
			paint.setXfermode(oldMode);

			canvas.restoreToCount(saveCount);

		} else {
			
			super.onDraw(canvas);
		}
	}
}
