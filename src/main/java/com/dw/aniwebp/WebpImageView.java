/*
 * Shows an image that can be masked to a circle, a rounded rectangle or a centered oval with an
 * optional stroked border, and plays animated frame sequences decoded from streams or raw
 * resources. On API 21 and up with a non-normal type, onDraw saves a layer, fills a white mask
 * shape, sets SRC_IN on the drawable's paint so only pixels inside the mask survive, draws the
 * drawable the way ImageView would, strokes the border, then clears the xfermode and restores the
 * layer. The apply methods stop and optionally destroy the current animated drawable, then keep a
 * new FrameSequenceDrawable in animDrawable and start it, or pass a plain drawable to
 * setImageDrawable. Attaching to a window starts playback and detaching stops it.
 */
package com.dw.aniwebp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.AppCompatImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

@Deprecated
public class WebpImageView extends AppCompatImageView {
    /**
     * Corner bit flags, combined with OR into cornerLocation; ALL has all four bits set, so ALL ^
     * cornerLocation gives the corners left out.
     */
    public static final int LEFT_TOP = 0x01;
    public static final int LEFT_BOTTOM = 0x02;
    public static final int RIGHT_TOP = 0x04;
    public static final int RIGHT_BOTTOM = 0x08;
    public static final int ALL = 0x0F;

    /**
     * Shape kinds held in type and read from w_imgType; onDraw throws for any other non-zero
     * value.
     */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_CIRCLE = 1;
    public static final int TYPE_ROUND_RECT = 2;
    public static final int TYPE_OVAL = 3;


    /**
     * Animated drawable owned by this view, or null while a plain drawable is shown;
     * playAnimation, stop and destroy act only on it.
     */
    public FrameSequenceDrawable animDrawable;

    public int type;

    // round radius
    public int radius = -1;

    // round corner radius
    public int cornerRadius = 0;

    /**
     * Bit set of the corners kept rounded for TYPE_ROUND_RECT; corners not in it are drawn square.
     */
    public int cornerLocation = ALL;

    /**
     * Half height of the oval mask in pixels, centered in the view and not clamped to its size;
     * the oval is drawn only when both radii are above zero.
     */
    public int verticalRadius = -1;

    public int horizontalRadius = -1;

    // border width
    public int borderWidth;

    // border Color
    public int borderColor;


    /**
     * Shared by the white mask fill and the border stroke, so onDraw resets its color and style
     * before each use.
     */
    public Paint paint;

    /**
     * Reused rectangle for mask and border geometry, created on the first shaped draw.
     */
    public RectF bounds;

    /**
     * SRC_IN keeps drawable pixels only where the layer already has alpha from the mask.
     */
    public PorterDuffXfermode xfermode;

    public WebpImageView(Context context) {
        this(context, null);
    }

    public WebpImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WebpImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Only the radius attributes that match the chosen type are read, so w_corner is ignored
        // for a circle and cornerRadius stays 0.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.WebpImageView, defStyleAttr,0);

        type = typedArray.getInt(R.styleable.WebpImageView_w_imgType,TYPE_NORMAL);
        switch (type) {
            case TYPE_CIRCLE:
                radius = typedArray.getDimensionPixelOffset(R.styleable.WebpImageView_w_radius,-1);
                break;
            case TYPE_ROUND_RECT:
                cornerRadius = typedArray.getDimensionPixelOffset(R.styleable.WebpImageView_w_corner,0);
                break;
            case TYPE_OVAL:
                verticalRadius = typedArray.getDimensionPixelOffset(R.styleable.WebpImageView_w_vertical_radius,-1);
                horizontalRadius = typedArray.getDimensionPixelOffset(R.styleable.WebpImageView_w_horizontal_radius,-1);
                break;
        }

        cornerLocation = typedArray.getInt(R.styleable.WebpImageView_w_cornerLoc,ALL);

        borderWidth = typedArray.getDimensionPixelOffset(R.styleable.WebpImageView_w_border_width,0);
        borderColor = typedArray.getColor(R.styleable.WebpImageView_w_border_color,Color.WHITE);

        typedArray.recycle();

        paint = new Paint();
        paint.setAntiAlias(true);// 设置画笔的锯齿效果
        paint.setDither(true);
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    }

    /**
     * Fills the offset-by-offset square at the top left; painted over the rounded-rect mask it
     * fills the rounded corner back to a right angle. With offset 20 the block is (0,0,20,20).
     */
    public static void clipTopLeft(final Canvas canvas, final Paint paint, int offset,
                                    final int width, final int height) {
        final Rect block = new Rect(0, 0, offset, offset);
        canvas.drawRect(block, paint);
    }

    public static void clipTopRight(final Canvas canvas, final Paint paint, int offset, int width,
                                     int height) {
        // With width 200 and offset 20 the block is (180,0,200,20).
        final Rect block = new Rect(width - offset, 0, width, offset);
        canvas.drawRect(block, paint);
    }

    public static void clipBottomLeft(final Canvas canvas, final Paint paint, int offset,
                                       final int width, final int height) {
        // With height 100 and offset 20 the block is (0,80,20,100).
        final Rect block = new Rect(0, height - offset, offset, height);
        canvas.drawRect(block, paint);
    }

    public static void clipBottomRight(final Canvas canvas, final Paint paint, int offset,
                                       final int width, final int height) {
        // With a 200 by 100 view and offset 20 the block is (180,80,200,100).
        final Rect block = new Rect(width - offset, height - offset, width, height);
        canvas.drawRect(block, paint);
    }

    /**
     * Redraws only when the type actually changes.
     */
    public void setTypeNormal() {
        if(type != TYPE_NORMAL) {
            this.type = TYPE_NORMAL;
            postInvalidate();
        }
    }

    /**
     * A radius of -1 makes onDraw use half the smaller measured side.
     */
    public void setTypeCircle(int radius) {
        this.type = TYPE_CIRCLE;
        this.radius = radius;
        postInvalidate();
    }

    /**
     * Mask and border are drawn only when cornerRadius is above zero.
     */
    public void setTypeRoundRect(int cornerRadius) {
        this.type = TYPE_ROUND_RECT;
        this.cornerRadius = cornerRadius;
        postInvalidate();
    }

    public void setTypeOval(int verticalRadius,int horizontalRadius) {
        this.type = TYPE_OVAL;
        this.verticalRadius = verticalRadius;
        this.horizontalRadius = horizontalRadius;
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The five-argument saveLayer used below needs API 21; older devices and TYPE_NORMAL take
        // the plain ImageView path.
        if(type != TYPE_NORMAL && Build.VERSION.SDK_INT >= 21 ) {
            int width = this.getMeasuredWidth();
            int height = this.getMeasuredHeight();
            float centerX = width / 2.0f;
            float centerY = height / 2.0f;

            // save layer
            int layerId = canvas.saveLayer(0,0,width,height,null);

            // draw target area
            if(bounds == null) {
                bounds = new RectF(0,0,width,height);
            }else{
                bounds.set(0,0,width,height);
            }
            // Only the mask's alpha matters to SRC_IN; white is fully opaque.
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            switch (type) {
                case TYPE_CIRCLE:
                    // A 200 by 100 view with radius -1 gets a circle of radius 50 centered at
                    // (100,50).
                    canvas.drawCircle(centerX, centerY,
                            radius == -1 ? Math.min(centerX,centerY) : radius,
                            paint);
                    break;
                case TYPE_ROUND_RECT:
                    if(cornerRadius > 0) {
                        canvas.drawRoundRect(bounds,cornerRadius,cornerRadius,paint);
                        // square off the corners that are not in cornerLocation
                        int squareCorners = cornerLocation ^ ALL;
                        // With cornerLocation LEFT_TOP|RIGHT_TOP = 0x05, 0x05 ^ 0x0F = 0x0A, so
                        // both bottom corners are squared off.
                        if((squareCorners & LEFT_TOP) != 0) {
                            clipTopLeft(canvas,paint,cornerRadius,width,height);
                        }
                        if((squareCorners & RIGHT_TOP) != 0) {
                            clipTopRight(canvas,paint,cornerRadius,width,height);
                        }
                        if((squareCorners & LEFT_BOTTOM) != 0) {
                            clipBottomLeft(canvas,paint,cornerRadius,width,height);
                        }
                        if((squareCorners & RIGHT_BOTTOM) != 0) {
                            clipBottomRight(canvas,paint,cornerRadius,width,height);
                        }
                    }
                    break;
                case TYPE_OVAL:
                    if(verticalRadius > 0 && horizontalRadius > 0) {
                        // A 200 by 100 view with vertical radius 40 and horizontal radius 80 gives
                        // the oval bounds (20,10,180,90).
                        bounds.set(centerX - horizontalRadius,centerY - verticalRadius,centerX + horizontalRadius, centerY + verticalRadius);
                        canvas.drawOval(bounds, paint);
                    }
                    break;
                default:
                    throw new RuntimeException("Unsupported Type For CustomImageView : " + type);

            }

            // get drawable
            Drawable drawable = this.getDrawable();
            // Restoring here composites the white mask shape itself onto the canvas.
            if(drawable == null) {
                canvas.restoreToCount(layerId);
                return;
            }

            // apply porterduff
            Paint drawPaint = null;
            // Each drawable kind exposes its paint differently; drawPaint is kept so its xfermode
            // can be cleared after drawing. Drawables of other kinds draw without SRC_IN and are
            // not masked.
            if(drawable instanceof BitmapDrawable) {
                drawPaint = ((BitmapDrawable) drawable).getPaint();
                drawPaint.setXfermode(xfermode);
            }else if(drawable instanceof ColorDrawable) {
                try {
                    Class<?> colorDrawableClazz = ColorDrawable.class;
                    // ColorDrawable has no public paint accessor, so its private field is read by
                    // reflection; if that fails drawPaint stays null and the color is drawn
                    // unmasked.
                    Field field = colorDrawableClazz.getDeclaredField("mPaint");
                    field.setAccessible(true);
                    drawPaint = (Paint)field.get(drawable);
                    if(drawPaint != null) {
                        drawPaint.setXfermode(xfermode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    drawPaint = null;
                }catch (Error e) {
                    e.printStackTrace();
                    drawPaint = null;
                }

            } else if(drawable instanceof FrameSequenceDrawable) {
                drawPaint = ((FrameSequenceDrawable) drawable).getPaint();
                drawPaint.setXfermode(xfermode);
            }

            // draw drawable

            Matrix matrix = this.getImageMatrix();
            // The values below follow ImageView's own drawing steps: optional crop to the padded
            // area shifted by scroll, translate by left and top padding, then apply the image
            // matrix.
            int pt = getPaddingTop();
            int pl = this.getPaddingLeft();
            int pr = this.getPaddingRight();
            int pb = this.getPaddingBottom();
            boolean cropToPadding = this.getCropToPadding();
            int sX = getScrollX();
            int sY = getScrollY();
            int r = this.getRight();
            int l = this.getLeft();
            int b = this.getBottom();
            int t = this.getTop();
            canvas.save();
            // With no matrix and no top or left padding the drawable draws at its own bounds with
            // no transform.
            if(matrix == null && pt == 0 && pl == 0) {
                drawable.draw(canvas);
            }else{
                if(cropToPadding) {
                    // For a view 200 wide and 100 high with padding 10 on every side and no
                    // scroll, the clip is (10,10,190,90).
                    canvas.clipRect(sX + pl, // left
                            sY + pt, // top
                            sX + r - l - pr, // right
                            sY + b - t - pb); // bottom
                }
                canvas.translate(pl,pt);
                if(matrix != null) {
                    canvas.concat(matrix);
                }

                drawable.draw(canvas);
            }
            // Undoes the clip, translation and matrix so the border is drawn in view coordinates.
            canvas.restore();

            // draw stroke
            if(borderWidth > 0) {
                // draw stroke
                paint.setStrokeWidth(borderWidth);
                // The stroke is centered on its path, so each shape below is inset by half the
                // border width to keep the whole stroke inside the mask.
                paint.setColor(borderColor);
                paint.setStyle(Paint.Style.STROKE);

                switch (type) {
                    case TYPE_CIRCLE:
                        // With radius 50 and borderWidth 4 the stroke circle has radius 48 and its
                        // outer edge sits at 50; no border is drawn when the radius is not larger
                        // than the width.
                        float tr = radius == -1 ? Math.min(centerX,centerY) : radius;
                        if(tr > borderWidth) {
                            canvas.drawCircle(centerX, centerY, tr - borderWidth / 2.0f,paint);
                        }
                        break;
                    case TYPE_ROUND_RECT:
                        if(cornerRadius > 0) {
                            // For a 200 by 100 view and borderWidth 4 the bounds are (2,2,198,98).
                            bounds.set(0 + borderWidth / 2.0f,
                                    borderWidth / 2.0f,
                                    width - borderWidth / 2.0f,
                                    height - borderWidth / 2.0f);
                            canvas.drawRoundRect(bounds,cornerRadius,cornerRadius,paint);
                        }
                        break;
                    case TYPE_OVAL:
                        if(verticalRadius > 0 && horizontalRadius > 0) {
                            bounds.set(centerX - horizontalRadius + borderWidth /2.0f,
                                    centerY - verticalRadius + borderWidth / 2.0f,
                                    centerX + horizontalRadius - borderWidth / 2.0f,
                                    centerY + verticalRadius - borderWidth /2.0f);
                            canvas.drawOval(bounds, paint);
                        }
                        break;
                }
            }


            // Drawable paints outlive this call, so SRC_IN is removed here; otherwise it would
            // still apply when the drawable is drawn on the normal path.
            if(drawPaint != null) {
                drawPaint.setXfermode(null);
            }
            // Composites the masked layer back onto the view's canvas.
            canvas.restoreToCount(layerId);
        }else{
            super.onDraw(canvas);
        }
    }


    /**
     * Any exception while opening or decoding is logged and yields null, which the apply methods
     * treat as not animated.
     */
    public final FrameSequenceDrawable decodeRawResource(@DrawableRes int resource) {
        try {
            return decodeStream(this.getResources().openRawResource(resource));
        } catch (Exception e) {
            Log.e("WebpImageView","e is " + e.getMessage());
        }

        return null;
    }



    /**
     * Reads the whole stream, decodes it into a FrameSequence and wraps it in a drawable; a
     * failing constructor is logged and returns null. The stream is closed in the finally block.
     */
    public final FrameSequenceDrawable decodeStream(InputStream is) {
        if(is == null) {
            return null;
        }

        byte[] rawByte = readBytes(is);
        FrameSequence frameSequence = FrameSequence.decodeByteArray(rawByte);
        FrameSequenceDrawable ret = null;
        try {
            ret = new FrameSequenceDrawable(frameSequence);
        } catch (Exception e) {
            Log.e("WebpImageView","error happens when get FrameSequenceDrawable : " + e.getMessage());
        }finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e("WebpImageView","io not closed in right way : " + e.getMessage());
            }
        }

        return ret;

    }

    /**
     * Reads the whole stream into a byte array.
     * @param is the stream to read
     * @return the bytes read, or null on an I/O error
     */
    public final byte[] readBytes(InputStream is) {

        // Copies in 4 KiB chunks until read returns -1; an empty stream yields an empty array, not
        // null.
        final int DEFAULT_BUFFER_SIZE = 1024 * 4;
        int n = 0;
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            while (-1 != (n = is.read(buffer))) {
                output.write(buffer,0,n);
            }
            return output.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }finally {
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * When the decoded stream is an animated sequence it becomes animDrawable and starts playing;
     * otherwise the same bytes are decoded as an ordinary image.
     */
    public final void applyStream(InputStream is,boolean destroyPreviousDrawable) {
        if(animDrawable != null) {
            stop();

            if(destroyPreviousDrawable) {
                animDrawable.destroy();
            }

            animDrawable = null;
        }

        // The bytes are kept so the fallback below can read the image again.
        byte[] rawByte = is == null ? null : readBytes(is);
        // The original stream is closed and replaced with an in-memory copy, so the bytes can be
        // decoded a second time below.
        if(rawByte != null) {
            try {
                is.close();
            } catch (IOException e) {
                Log.e("WebpImageView","io not closed in right way : " + e.getMessage());
            }
            is = new ByteArrayInputStream(rawByte);
        }
        // If reading failed, rawByte is null and the original stream is passed on unchanged.
        FrameSequenceDrawable drawable =  decodeStream(is);
        Drawable newDrawable = drawable ;

        // instanceof is false only when decoding returned null.
        if(newDrawable instanceof FrameSequenceDrawable) {// WebP
            animDrawable = (FrameSequenceDrawable)drawable;
            playAnimation();
        }else{
            try {
                if(rawByte != null) {
                    is = new ByteArrayInputStream(rawByte);
                }
                // If this throws, newDrawable stays null and setImageDrawable clears the image.
                newDrawable = BitmapDrawable.createFromStream(is,"drawable");
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.setImageDrawable(newDrawable);
        }
    }

    /**
     * Tries the resource as an animated sequence first and falls back to loading it through the
     * resource system.
     */
    public final void applyResource(@DrawableRes int resource,boolean destroyPreviousDrawable) {
        if(animDrawable != null) {
            stop();
            if(destroyPreviousDrawable) {
                animDrawable.destroy();
            }
            animDrawable = null;
        }

        FrameSequenceDrawable drawable =  decodeRawResource(resource);
        if(drawable instanceof FrameSequenceDrawable) {// WebP
            animDrawable = (FrameSequenceDrawable)drawable;
            playAnimation();
        }else{
            this.setImageDrawable(getResources().getDrawable(resource));
        }

    }

    /**
     * A FrameSequenceDrawable is kept and played; any other drawable, including null, goes
     * straight to setImageDrawable.
     */
    public final void applyDrawable(Drawable drawable,boolean destroyPreviousDrawable) {
        if(animDrawable != null) {
            stop();
            if(destroyPreviousDrawable) {
                animDrawable.destroy();
            }
            animDrawable = null;
        }

        if(drawable instanceof FrameSequenceDrawable) {// WebP
            animDrawable = (FrameSequenceDrawable)drawable;
            playAnimation();
        }else{
            this.setImageDrawable(drawable);
        }
    }

    /**
     * All three setDefaultDrawable overloads destroy the previous animated drawable.
     */
    public void setDefaultDrawable(InputStream is) {
        this.applyStream(is,true);
    }

    public void setDefaultDrawable(@DrawableRes int resource) {
        this.applyResource(resource,true);
    }

    public void setDefaultDrawable(Drawable drawable) {
        this.applyDrawable(drawable,true);
    }

    /**
     * Setting the callback lets the drawable's invalidations redraw this view; a destroyed
     * drawable is prepared again, so calling this after destroy restarts playback.
     */
    public void playAnimation() {
        if(animDrawable != null) {
            this.setImageDrawable(animDrawable);
            animDrawable.setCallback(this);
            if(animDrawable.isDestroyed()) {
                animDrawable.prepare();
            }
            animDrawable.start();
        }
    }

    /**
     * Pauses playback but keeps animDrawable so playAnimation can resume it.
     */
    public void stop() {
        if(animDrawable != null) {
            animDrawable.stop();
        }
    }

    /**
     * Releases the drawable but keeps the reference, so a later playAnimation prepares it again.
     */
    public void destroy() {
        if(animDrawable != null) {
            animDrawable.destroy();
        }
    }



	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		 playAnimation();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops frame updates while the view is off screen.
		stop();
	}
}
