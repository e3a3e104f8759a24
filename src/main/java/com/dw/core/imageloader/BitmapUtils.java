/*
 * Decodes images from file paths or content URIs into Bitmaps and transforms them with EXIF
 * rotation, uniform scaling, fit-in and fit-out (crop-to-fill) resizing, and round-corner or
 * circle masks. The load methods share a two-pass pattern: a bounds-only decode reads the
 * dimensions, a target size and inSampleSize are derived with getFitInSize or getFitOutSize, then
 * a full decode runs, optionally into a bitmap taken from ImageCacheMgr's reuse list, followed by
 * an exact scale or crop and finally rotation. Intermediate bitmaps that get replaced are handed
 * to the reuse list or recycled. OutOfMemoryError from decoding or allocation is mostly rethrown
 * as OutOfMemoryException, while other failures are logged and usually end in a null result.
 * smallImageSize, lastGcTime and ImageCacheMgr.reuseBitmap are static state shared by every
 * caller.
 */
package com.dw.core.imageloader;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.Size;

import com.dw.aniwebp.FrameSequenceDrawable;
import com.dw.btime.engine.OutOfMemoryException;
import com.dw.core.imageloader.gif.GifDrawable;
import com.dw.core.utils.UriUtils;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片处理工具
 */
public class BitmapUtils
{
	/**
	 * 当图片宽和高的都小于这个值则认为这是一个小图片<br/>
	 * 图片时 如果不需要32位就使用16位
	 */
	public static int smallImageSize = 200;

	/**
	 * 使用默认配置创建{@code Bitmap.Options}
	 *
	 * @param useArgb8888 使用ARGB8888
	 * @return 创建成功的{@code Bitmap.Options}对象
	 */
	public static BitmapFactory.Options createNativeAllocOptions(boolean useArgb8888)
	{
		// When useArgb8888 is false the config keeps the BitmapFactory default; the fit methods
		// may later switch it to RGB_565 for small targets.
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (useArgb8888)
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inInputShareable = true;
		options.inPurgeable = true;
		// Mutable output is what lets a decoded bitmap later be put on the reuse list and serve as
		// inBitmap for a later decode.
		options.inMutable = true;
		return options;
	}

	/**
	 * Returns a clockwise rotation in degrees. For URIs that UriUtils.isResourceUri accepts, the
	 * value is the MediaStore ORIENTATION column of the first row, returned as stored. Otherwise
	 * the URI path is opened as a local file and only the EXIF 90, 180 and 270 orientations are
	 * mapped. Every other case gives 0.
	 */
	public static int getExifRotation(ContentResolver contentResolver, Uri uri)
	{
		int rotation = 0;
		if (UriUtils.isResourceUri(uri))
		{
			// A null cursor or an empty result leaves rotation at 0.
			Cursor cursor = contentResolver.query(uri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
					rotation = cursor.getInt(0);
			}
			if (cursor != null)
			{
				try
				{
					// Close failures are swallowed so they cannot discard a rotation that was
					// already read.
					cursor.close();
				} catch (Exception ignored)
				{
				}
			}
		} else
		{
			ExifInterface exifInterface = null;
			try
			{
				// A missing or unreadable path throws here; the exception is logged and rotation
				// stays 0.
				exifInterface = new ExifInterface(uri.getPath());
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			if (exifInterface != null)
			{

				int val = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
				// Mirrored and transposed EXIF orientations have no case here, so they are treated
				// as unrotated, the same as NORMAL or UNDEFINED.
				switch (val)
				{
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotation = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotation = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotation = 270;
						break;
				}
			}
		}
		return rotation;
	}

	/**
	 * Wall-clock millis of the last collection triggered by causeGC. It starts at 0, so the first
	 * call always collects.
	 */
	public static long lastGcTime = 0;

	public static void causeGC()
	{
		// Limits explicit collection to at most once per 60000 ms. For example, calls at t and
		// t+30000 collect only at t, and a call at t+60000 collects again.
		if (System.currentTimeMillis() - lastGcTime >= 60000)
		{
			System.gc();
			lastGcTime = System.currentTimeMillis();
		}
	}

	/**
	 * 回收Drawable
	 */
	public static void recycleDrawable(Drawable drawable)
	{
		// Releases a drawable's native memory according to its type. BitmapDrawable recycles its
		// bitmap, GifDrawable is recycled and FrameSequenceDrawable is destroyed. Null and other
		// types are ignored, and any exception is swallowed, so the caller cannot tell whether
		// anything was released. A recycled bitmap must not be drawn again.
		try
		{
			if (drawable instanceof BitmapDrawable)
			{
				Bitmap b = ((BitmapDrawable) drawable).getBitmap();
				// Guards against recycling the same bitmap twice when several drawables share it.
				if (b != null && !b.isRecycled())
				{
					b.recycle();
				}
			} else if (drawable instanceof GifDrawable)
			{
				((GifDrawable) drawable).recycle();
			} else if (drawable instanceof FrameSequenceDrawable)
			{
				((FrameSequenceDrawable) drawable).destroy();
			}
		} catch (Exception ignored)
		{
		}
	}

	/**
	 * 旋转图片
	 *
	 * @param bm       原始图片
	 * @param rotation 旋转度数
	 * @return 旋转后的图片
	 */
	@Nullable
	public static Bitmap rotate(Bitmap bm, int rotation) throws OutOfMemoryException
	{
		// Delegates with recycle set to true, so the original is recycled whenever a distinct
		// rotated copy is made.
		return rotate(bm, rotation, true);
	}

	/**
	 * 旋转图片
	 *
	 * @param bm       原始图片
	 * @param rotation 旋转度数
	 * @return 旋转后的图片
	 */
	@Nullable
	public static Bitmap rotate(Bitmap bm, int rotation, boolean recycle) throws OutOfMemoryException
	{
		if (bm == null)
		{
			return null;
		}
		// Rotates about the bitmap centre.
		return rotate(bm, rotation, bm.getWidth() / 2f, bm.getHeight() / 2f, recycle);
	}

	/**
	 * 旋转图片
	 *
	 * @param bm           图片
	 * @param rotation     角度
	 * @param px           旋转中心x
	 * @param py           旋转化中心y
	 * @param needRecycled 正确的返回新图片后是否回收原图片
	 * @return 返回原图或新图
	 */
	@Nullable
	public static Bitmap rotate(Bitmap bm, int rotation, float px, float py, boolean needRecycled) throws OutOfMemoryException
	{
		if (bm == null)
		{
			return null;
		}
		// Java's remainder keeps the sign, so -360, 0, 360 and 720 all give 0, and the same
		// instance is returned without a copy.
		if (rotation % 360 == 0)
		{// 0, -360，360
			return bm;
		}

		Bitmap bmResult = null;
		int bmWidth = bm.getWidth();
		int bmHeight = bm.getHeight();
		Matrix m = new Matrix();
		m.setRotate(rotation, px, py);

		try
		{
			// createBitmap sizes the result to the transformed bounds, so rotating a 400x300
			// bitmap by 90 gives a 300x400 copy.
			bmResult = Bitmap.createBitmap(bm, 0, 0, bmWidth, bmHeight, m, true);
		} catch (OutOfMemoryError e)
		{
			// Only OutOfMemoryError is converted; any other exception from createBitmap propagates
			// to the caller.
			throw new OutOfMemoryException(e.getMessage());
		}
		// createBitmap may hand back the source instance itself, and recycling it then would
		// destroy the result. Only a distinct result lets the source be recycled.
		if (bmResult != bm && bmResult != null && needRecycled)
		{
			bm.recycle();
		}

		return bmResult;
	}

	public static Bitmap doScale(Bitmap bm, float ratio) throws OutOfMemoryException
	{
		// The default recycles the source once a scaled copy exists.
		return doScale(bm, ratio, true);
	}

	/**
	 * 按指定比例创建图片的副本
	 *
	 * @param bm           原始图片
	 * @param ratio        比例
	 * @param needRecycled 正确的返回新图片后是否回收原图片
	 */
	public static Bitmap doScale(Bitmap bm, float ratio, boolean needRecycled) throws OutOfMemoryException
	{
		// A null bitmap or a ratio of exactly 1 returns the input untouched, with no copy made.
		if (bm == null || ratio == 1f)
			return bm;
		Bitmap bmResult = null;

		try
		{
			Matrix m = new Matrix();
			m.postScale(ratio, ratio);
			// A ratio of 0.5 on an 800x600 bitmap yields 400x300; filter=true smooths the
			// resampling.
			bmResult = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
		} catch (OutOfMemoryError e)
		{
			throw new OutOfMemoryException(e.getMessage());
		} catch (Exception | StackOverflowError e)
		{
			// Other failures are only logged and leave bmResult null, so the unscaled original is
			// returned below.
			e.printStackTrace();
		}

		if (bmResult != bm && bmResult != null && needRecycled)
		{
			bm.recycle();
			bm = null;
		}

		// Falls back to the source when no copy was produced. bm was nulled only when a distinct
		// result exists, so this never returns null for non-null input.
		return (bmResult != null) ? bmResult : bm;
	}

	public static Bitmap doScale(Uri uri, boolean useArgb8888, float ratio, boolean needRecycled) throws OutOfMemoryException
	{
		// loadBitmap already applies EXIF rotation and the large-image fit-in, and a null load
		// passes straight through as null.
		return doScale(loadBitmap(uri, useArgb8888), ratio, needRecycled);
	}

	/**
	 * 适应内部
	 *
	 * @param sw 原宽
	 * @param sh 原高
	 * @param dw 新宽
	 * @param dh 新高
	 * @return 适应内部的大小
	 */
	@Size(2)
	public static int[] getFitInSize(int sw, int sh, int dw, int dh)
	{
		// Scales sw x sh by the smaller of the two ratios so the result fits inside dw x dh with
		// the same aspect, rounding the free side to the nearest integer. Example: 4000x3000 into
		// 5000x7000 gives r0=1.25 and r1≈2.33, so the width ratio wins and the result is
		// 5000x3750. Sources smaller than the box come out enlarged.
		int[] ss = new int[]{0, 0};

		double r0 = dw / (double) sw;
		double r1 = dh / (double) sh;
		if (r0 > r1)
		{//按高比缩放
			ss[0] = (int) (sw * r1 + 0.5d);
			ss[1] = dh;
		} else
		{
			//按宽比缩放
			ss[0] = dw;
			ss[1] = (int) (sh * r0 + 0.5d);
		}

		return ss;
	}

	/**
	 * Paints an opaque rounded rectangle with radius corners as a mask, then draws the source with
	 * SRC_IN so that only pixels under the mask keep the source colour. Only the mask's alpha
	 * matters, not its RGB. The result is a new ARGB_8888 bitmap of the same size, and the source
	 * is not recycled. Allocation errors that are not OutOfMemoryError return null.
	 */
	@Nullable
	public static Bitmap getRoundCornerBitmap(Bitmap bm, int corners) throws OutOfMemoryError
	{
		if (bm == null)
		{
			return null;
		}
		Bitmap output = null;
		try
		{
			output = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
		} catch (Exception | StackOverflowError e)
		{
			e.printStackTrace();
		}
		if (output == null)
		{
			return null;
		}
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		// Clearing to fully transparent keeps the area outside the rounded corners transparent in
		// the output.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, corners, corners, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bm, rect, rect, paint);

		return output;
	}

	/**
	 * Takes the centred square of side min(w, h) and masks it with an inscribed circle. Example:
	 * for 300x200, sz=200, hsz=100, cx=150 and cy=100, so the source rect (50,0)-(250,200) maps
	 * onto a 200x200 output. For an odd sz the source rect is 2*hsz wide and is stretched by one
	 * pixel.
	 */
	public static Bitmap getCircleBitmap(Bitmap bm) throws OutOfMemoryError
	{
		if (bm == null)
		{
			return null;
		}
		int x = bm.getWidth();
		int y = bm.getHeight();
		int cx = bm.getWidth() / 2;
		int cy = bm.getHeight() / 2;
		int sz = Math.min(x, y);
		int hsz = sz / 2;
		Bitmap output = null;
		try
		{
			output = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
		} catch (Exception | StackOverflowError e)
		{
			e.printStackTrace();
		}
		if (output == null)
		{
			return null;
		}
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(cx - hsz, cy - hsz, cx + hsz, cy + hsz);
		final Rect rect2 = new Rect(0, 0, sz, sz);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// The circle is centred at (hsz, hsz) with radius hsz, touching all four edges of the
		// output.
		canvas.drawCircle(hsz, hsz, hsz, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bm, rect, rect2, paint);

		return output;
	}

	public static BitmapDrawable createBitmapDrawable(Bitmap bitmap)
	{
		// Needs SimpleImageLoader's application context, whose resources give the drawable its
		// density.
		return new BitmapDrawable(SimpleImageLoader.getApplicationContext().getResources(), bitmap);
	}

	/**
	 * Decodes a file at full resolution and applies EXIF 90, 180 or 270 rotation. Images over
	 * 35000000 pixels go to loadFitInBitmap with a 5000x7000 box, and that call's result is
	 * returned even when it is null.
	 */
	public static Bitmap loadBitmap(String filePath, boolean useArgb8888) throws OutOfMemoryException
	{
		BitmapFactory.Options options = createNativeAllocOptions(useArgb8888);
		options.inJustDecodeBounds = true;
		// The bounds-only pass reads outWidth and outHeight without allocating pixels.
		BitmapFactory.decodeFile(filePath, options);

		if (options.outWidth > 0 && options.outHeight > 0)
		{
			// Example: 8000x6000 is 48000000 pixels, which is over the limit, so the image is
			// loaded fitted into 5000x7000.
			if (options.outWidth * options.outHeight > 35000000)
			{// 像素过多时按适应内部加载
				try
				{
					// If this throws an Exception it is logged and the full-resolution decode
					// below runs instead.
					return loadFitInBitmap(filePath, useArgb8888, 5000, 7000);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		// The same options object is reused, so inJustDecodeBounds must be reset before the real
		// decode.
		options.inJustDecodeBounds = false;
		Bitmap bitmap = null;
		try
		{
			bitmap = BitmapFactory.decodeFile(filePath, options);
		} catch (Exception | StackOverflowError e)
		{
			e.printStackTrace();
		} catch (OutOfMemoryError e)
		{
			throw new OutOfMemoryException(e.getMessage());
		}

		// Null here means the format was not decodable or a non-memory exception was logged.
		if (bitmap == null)
			return null;

		ExifInterface exifInterface = null;
		try
		{
			exifInterface = new ExifInterface(filePath);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		if (exifInterface != null)
		{
			int rotation = 0;
			int val = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			switch (val)
			{
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotation = 270;
					break;
			}
			// rotate recycles the unrotated bitmap once it has made a copy.
			if (rotation > 0)
			{
				return rotate(bitmap, rotation);
			}
		}
		return bitmap;
	}

	/**
	 * Content-URI counterpart of the path loader. A consumed InputStream cannot be rewound, so one
	 * stream serves the bounds pass and a second one the pixel pass. The rotation is read through
	 * getExifRotation before decoding.
	 */
	public static Bitmap loadBitmap(Uri uri, boolean useArgb8888) throws OutOfMemoryException
	{
		final Context context = SimpleImageLoader.getApplicationContext();
		ContentResolver resolver = context.getContentResolver();
		InputStream inputStream = null;
		try
		{
			// A missing target ends the load with null before any decoding.
			inputStream = resolver.openInputStream(uri);
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return null;
		}
		BitmapFactory.Options options = createNativeAllocOptions(useArgb8888);
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(inputStream, null, options);

		if (inputStream != null)
		{
			try
			{
				inputStream.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		if (options.outWidth > 0 && options.outHeight > 0)
		{
			if (options.outWidth * options.outHeight > 35000000)
			{// 像素过多时按适应内部加载
				try
				{
					return loadFitInBitmap(uri, useArgb8888, 5000, 7000);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		// The rotation is applied only after a successful decode, at the end.
		int rotation = getExifRotation(resolver, uri);

		Bitmap bitmap = null;
		if (UriUtils.isResourceUri(uri))
		{
			try
			{
				// MediaStore.Images.Media.getBitmap decodes without these options, so useArgb8888
				// and the other option settings do not affect resource URIs.
				bitmap = MediaStore.Images.Media.getBitmap(resolver, uri);
			} catch (IOException e)
			{
				e.printStackTrace();
				return null;
			}
		} else
		{
			try
			{
				inputStream = resolver.openInputStream(uri);
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
				return null;
			}

			options.inJustDecodeBounds = false;
			try
			{
				bitmap = BitmapFactory.decodeStream(inputStream, null, options);
			} catch (Exception | StackOverflowError e)
			{
				e.printStackTrace();
			} catch (OutOfMemoryError e)
			{
				throw new OutOfMemoryException(e.getMessage());
			} finally
			{
				if (inputStream != null)
				{
					try
					{
						inputStream.close();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		if (bitmap == null)
			return null;

		// Non-positive rotation returns the decoded bitmap as is.
		return rotation > 0 ? rotate(bitmap, rotation) : bitmap;
	}

	/**
	 * 适应内部
	 *
	 * @param bm   原图
	 * @param maxW 允许的最大宽
	 * @param maxH 允许的最大高
	 * @return 适应后的图
	 * @see #loadFitInBitmap(String, boolean, int, int)
	 * @see #loadFitInBitmap(Uri, boolean, int, int)
	 */
	public static Bitmap loadFitInBitmap(Bitmap bm, int maxW, int maxH) throws OutOfMemoryException
	{
		// Downscales an already decoded bitmap to fit within maxW x maxH and never enlarges it.
		// The source is neither recycled nor put on the reuse list.
		if (bm == null || bm.isRecycled())
		{
			return null;
		}

		int sw = bm.getWidth();
		int sh = bm.getHeight();

		int[] ss = getFitInSize(sw, sh, maxW, maxH);
		int iw = ss[0];
		int ih = ss[1];
		// rx is the larger shrink factor, and the final size truncates sw/rx and sh/rx. Example:
		// 4000x3000 into 1000x1000 fits to 1000x750, so rw=rh=4, rx=4, and the result is 1000x750.
		float rw = sw / (iw * 1.0f);
		float rh = sh / (ih * 1.0f);
		float rx = Math.max(rw, rh);

		iw = (int) (sw / rx);
		ih = (int) (sh / rx);
		Bitmap newBM = null;
		// rx of 1 or less means the bitmap already fits, so the same instance is returned.
		if (rx > 1f)
		{
			try
			{
				newBM = Bitmap.createScaledBitmap(bm, iw, ih, true);
			} catch (OutOfMemoryError e)
			{
				throw new OutOfMemoryException(e.getMessage());
			} catch (StackOverflowError | Exception e)
			{
				// A non-memory failure leaves newBM null, and null is returned after causeGC.
				e.printStackTrace();
			}
		} else
		{
			return bm;
		}

		causeGC();

		return newBM;
	}

	/**
	 * 缩放和缩小指定图片
	 *
	 * @param uri       图片地址
	 * @param maxWidth  允许图片宽为边界的宽
	 * @param maxHeight 允许图片高为边界的高
	 * @return 缩放后的图片, 原图或新图
	 */
	public static Bitmap loadFitInBitmap(Uri uri, boolean useArgb8888, int maxWidth, int maxHeight) throws OutOfMemoryException
	{
		// Decodes a content URI so that, after EXIF rotation, it fits within maxWidth x maxHeight.
		// The steps are a bounds pass, a fit size, an integer inSampleSize, an optional decode
		// into a reusable bitmap, an exact scale when sampling overshoots, and then rotation.
		final Context context = SimpleImageLoader.getApplicationContext();
		ContentResolver resolver = context.getContentResolver();
		BitmapFactory.Options options = createNativeAllocOptions(useArgb8888);
		options.inJustDecodeBounds = true;
		InputStream inputStream = null;

		try
		{
			inputStream = resolver.openInputStream(uri);
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return null;
		}
		BitmapFactory.decodeStream(inputStream, null, options);

		if (inputStream != null)
		{
			try
			{
				inputStream.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		if (options.outHeight <= 0 || options.outWidth <= 0)
		{
			return null;
		}

		int rotation = getExifRotation(resolver, uri);

		int imageHeight = options.outHeight;
		int imageWidth = options.outWidth;
		// A 90 or 270 image is stored sideways, so the box is matched against the displayed,
		// swapped dimensions.
		if (rotation == 90 || rotation == 270)
		{
			imageHeight = options.outWidth;
			imageWidth = options.outHeight;
		}

		int[] ss = getFitInSize(imageWidth, imageHeight, maxWidth, maxHeight);
		int iw = ss[0];
		int ih = ss[1];
		// The larger floored per-axis ratio becomes inSampleSize. Example: 12000x9000 into
		// 5000x7000 fits to 5000x3750, both ratios floor to 2, and the decode requests half size,
		// about 6000x4500, which is then scaled exactly below.
		int sampleH = (int) Math.floor(imageHeight / (double) ih);
		int sampleW = (int) Math.floor(imageWidth / (double) iw);
		options.inSampleSize = sampleH;
		if (sampleH < sampleW)
			options.inSampleSize = sampleW;

		// A target larger than the image floors to 0, so the sample is clamped to 1, meaning full
		// size.
		if (options.inSampleSize < 1)
		{
			options.inSampleSize = 1;
		}
		// When reuse is enabled, ImageCacheMgr may supply a cached bitmap that matches these
		// options as the decode target, which avoids a new allocation.
		if (ImageCacheMgr.reuseBitmap)
		{
			options.inMutable = true;
			Bitmap oldBitmap;
			oldBitmap = ImageCacheMgr.getInstance().getBitmapFromReusableList(options);
			if (oldBitmap != null)
			{
				options.inBitmap = oldBitmap;
			}
		}

		options.inJustDecodeBounds = false;
		// When ARGB_8888 was not requested and the largest fitted side is under smallImageSize,
		// RGB_565 halves the memory at the cost of alpha.
		if (!useArgb8888 && Math.max(iw, ih) < smallImageSize)
		{
			options.inPreferredConfig = Bitmap.Config.RGB_565;
		}

		try
		{
			// A fresh stream is needed because the bounds pass consumed the first one.
			inputStream = resolver.openInputStream(uri);
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return null;
		}

		Bitmap bitmap = null;
		try
		{
			bitmap = BitmapFactory.decodeStream(inputStream, null, options);
		} catch (Exception | StackOverflowError e)
		{
			e.printStackTrace();
		} catch (OutOfMemoryError e)
		{
			throw new OutOfMemoryException(e.getMessage());
		} finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		if (bitmap == null)
			return null;
		// iw and ih were computed in displayed orientation, and the decoded bitmap is still
		// unrotated, so they are swapped back before comparing and scaling.
		if (rotation == 90 || rotation == 270)
		{
			int temp = iw;
			iw = ih;
			ih = temp;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// Sampling alone may already bring the image inside the box; then it is only rotated, with
		// no extra scaled copy.
		if (w <= iw && h <= ih)
		{
			return rotation > 0 ? rotate(bitmap, rotation) : bitmap;
		}
		Bitmap newBM = null;
		try
		{
			// The replaced decode goes back to the reuse pool, or is recycled when the pool
			// refuses it.
			newBM = Bitmap.createScaledBitmap(bitmap, iw, ih, true);
			if (newBM != bitmap)
			{
				if (!ImageCacheMgr.getInstance().addToReuseList(bitmap))
					bitmap.recycle();
			}
		} catch (OutOfMemoryError e)
		{
			throw new OutOfMemoryException(e.getMessage());
		} catch (StackOverflowError | Exception e)
		{
			e.printStackTrace();
		}

		if (rotation > 0)
			newBM = rotate(newBM, rotation);
		causeGC();
		return newBM;
	}

	/**
	 * 缩放和缩小指定图片
	 *
	 * @param fileName  图片路径
	 * @param maxWidth  允许图片宽为边界的宽
	 * @param maxHeight 允许图片高为边界的高
	 * @return 缩放后的图片, 原图或新图
	 */
	public static Bitmap loadFitInBitmap(String fileName, boolean useArgb8888, int maxWidth, int maxHeight) throws OutOfMemoryException
	{
		// File-path counterpart of the URI version with the same sampling, reuse, RGB_565, scale
		// and rotation steps. EXIF is read straight from the file, and a path can be decoded twice
		// without reopening streams.
		BitmapFactory.Options options = createNativeAllocOptions(useArgb8888);
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, options);

		if (options.outHeight <= 0 || options.outWidth <= 0)
		{
			return null;
		}

		ExifInterface exifInterface = null;
		try
		{
			exifInterface = new ExifInterface(fileName);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		int rotation = 0;
		int imageHeight = options.outHeight;
		int imageWidth = options.outWidth;
		// If EXIF cannot be read, rotation stays 0 and the stored dimensions are used unswapped.
		if (exifInterface != null)
		{
			int val = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			switch (val)
			{
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotation = 90;
					imageHeight = options.outWidth;
					imageWidth = options.outHeight;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotation = 270;
					imageHeight = options.outWidth;
					imageWidth = options.outHeight;
					break;
			}
		}

		// Fits the displayed, already swapped, dimensions. Example: a 6000x4000 image with
		// ROTATE_90 is fitted as 4000x6000.
		int[] ss = getFitInSize(imageWidth, imageHeight, maxWidth, maxHeight);
		int iw = ss[0];
		int ih = ss[1];
		int sampleH = (int) Math.floor(imageHeight / (double) ih);
		int sampleW = (int) Math.floor(imageWidth / (double) iw);
		options.inSampleSize = sampleH;
		if (sampleH < sampleW)
			options.inSampleSize = sampleW;

		if (options.inSampleSize < 1)
		{
			options.inSampleSize = 1;
		}
		if (ImageCacheMgr.reuseBitmap)
		{
			options.inMutable = true;
			Bitmap oldBitmap;
			oldBitmap = ImageCacheMgr.getInstance().getBitmapFromReusableList(options);
			if (oldBitmap != null)
			{
				options.inBitmap = oldBitmap;
			}
		}

		options.inJustDecodeBounds = false;
		if (!useArgb8888 && Math.max(iw, ih) < smallImageSize)
		{
			options.inPreferredConfig = Bitmap.Config.RGB_565;
		}

		Bitmap bitmap = null;
		try
		{
			bitmap = BitmapFactory.decodeFile(fileName, options);
		} catch (Exception | StackOverflowError e)
		{
			e.printStackTrace();
		} catch (OutOfMemoryError e)
		{
			throw new OutOfMemoryException(e.getMessage());
		}

		if (bitmap == null)
			return null;
		if (rotation == 90 || rotation == 270)
		{
			int temp = iw;
			iw = ih;
			ih = temp;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// Both bounds are compared in stored orientation after the swap above.
		if (w <= iw && h <= ih)
		{
			return rotation > 0 ? rotate(bitmap, rotation) : bitmap;
		}
		Bitmap newBM = null;
		try
		{
			newBM = Bitmap.createScaledBitmap(bitmap, iw, ih, true);
			if (newBM != bitmap)
			{
				if (!ImageCacheMgr.getInstance().addToReuseList(bitmap))
					bitmap.recycle();
			}
		} catch (OutOfMemoryError e)
		{
			throw new OutOfMemoryException(e.getMessage());
		} catch (StackOverflowError | Exception e)
		{
			e.printStackTrace();
		}
		if (rotation > 0)
			newBM = rotate(newBM, rotation);
		causeGC();
		return newBM;
	}

	/**
	 * 按适应外部的方式加载图片
	 *
	 * @param uri         图片地址
	 * @param useArgb8888 使用ARGB8888
	 * @param newW        新图的宽
	 * @param newH        新图的高
	 * @param forceFit    图片不大于新图时也进行处理
	 * @param focus       区域聚焦
	 * @return 处理完成后的图片
	 */
	public static Bitmap loadFitOutBitmap(Uri uri, boolean useArgb8888, int newW, int newH, boolean forceFit, RectF focus) throws OutOfMemoryException
	{
		// Produces exactly newW x newH in displayed orientation by cropping to fill, around the
		// centre or around focus. If forceFit is false and the decoded image already fits inside
		// the target, it is returned uncropped, and possibly smaller than requested.
		final Context context = SimpleImageLoader.getApplicationContext();
		ContentResolver resolver = context.getContentResolver();
		BitmapFactory.Options options = createNativeAllocOptions(useArgb8888);
		options.inJustDecodeBounds = true;
		InputStream inputStream = null;

		try
		{
			inputStream = resolver.openInputStream(uri);
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return null;
		}
		BitmapFactory.decodeStream(inputStream, null, options);

		if (inputStream != null)
		{
			try
			{
				inputStream.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		if (options.outHeight <= 0 || options.outWidth <= 0)
		{
			return null;
		}

		int rotation = getExifRotation(resolver, uri);

		int imageHeight = options.outHeight;
		int imageWidth = options.outWidth;
		if (rotation == 90 || rotation == 270)
		{
			imageHeight = options.outWidth;
			imageWidth = options.outHeight;
		}

		// The cover size fills the box. Taking the smaller floored ratio keeps the decode from
		// dropping below the cover size on either axis. Example: 4000x3000 for 500x500 covers at
		// 667x500, sampleH=6 and sampleW=5, so the requested inSampleSize is 5.
		int[] ss = getFitOutSize(imageWidth, imageHeight, newW, newH);
		int ow = ss[0];
		int oh = ss[1];
		int sampleH = (int) Math.floor(imageHeight / (double) oh);
		int sampleW = (int) Math.floor(imageWidth / (double) ow);
		options.inSampleSize = sampleH;
		if (sampleH > sampleW)
			options.inSampleSize = sampleW;

		if (options.inSampleSize < 1)
		{
			options.inSampleSize = 1;
		}
		if (ImageCacheMgr.reuseBitmap)
		{
			options.inMutable = true;
			Bitmap oldBitmap = ImageCacheMgr.getInstance().getBitmapFromReusableList(options);
			if (oldBitmap != null)
			{
				options.inBitmap = oldBitmap;
			}
		}

		options.inJustDecodeBounds = false;
		// The RGB_565 decision uses the requested size, not the cover size.
		if (!useArgb8888 && Math.max(newW, newH) < smallImageSize)
		{
			options.inPreferredConfig = Bitmap.Config.RGB_565;
		}

		Bitmap bitmap;
		try
		{
			FileDescriptor fileDescriptor;
			AssetFileDescriptor assetFileDescriptor;
			ParcelFileDescriptor parcelFileDescriptor;
			// Decoding from a file descriptor avoids reopening a stream. Resource URIs use an
			// asset descriptor and other URIs a parcel descriptor, and whichever was opened is
			// closed in the finally block.
			if (UriUtils.isResourceUri(uri))
			{
				assetFileDescriptor = resolver.openAssetFileDescriptor(uri, "r");
				fileDescriptor = assetFileDescriptor != null ? assetFileDescriptor.getFileDescriptor() : null;
				parcelFileDescriptor = null;
			} else
			{
				parcelFileDescriptor = resolver.openFileDescriptor(uri, "r");
				fileDescriptor = parcelFileDescriptor != null ? parcelFileDescriptor.getFileDescriptor() : null;
				assetFileDescriptor = null;
			}

			if (fileDescriptor != null)
			{
				try
				{
					bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
				} catch (IllegalArgumentException e)
				{
					e.printStackTrace();
					bitmap = null;
				} finally
				{
					if (assetFileDescriptor != null)
					{
						try
						{
							assetFileDescriptor.close();
						} catch (IOException e)
						{
							e.printStackTrace();
						}
					}
					if (parcelFileDescriptor != null)
					{
						try
						{
							parcelFileDescriptor.close();
						} catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}
			} else if (UriUtils.isResourceUri(uri))
			{
				// Without a descriptor, resource URIs fall back to a stream decode.
				try
				{
					inputStream = resolver.openInputStream(uri);
				} catch (FileNotFoundException e)
				{
					e.printStackTrace();
					return null;
				}
				try
				{
					bitmap = BitmapFactory.decodeStream(inputStream, null, options);
				} finally
				{
					if (inputStream != null)
					{
						try
						{
							inputStream.close();
						} catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}
			} else
			{
				// A non-resource URI with no descriptor is decoded as a file path.
				bitmap = BitmapFactory.decodeFile(uri.getPath(), options);
			}
		} catch (Exception | StackOverflowError e)
		{
			// Any exception, including a failed descriptor open, ends the load with null.
			e.printStackTrace();
			bitmap = null;
		} catch (OutOfMemoryError e)
		{
			throw new OutOfMemoryException(e.getMessage());
		}

		if (bitmap == null)
			return null;

		int dstW = newW;
		int dstH = newH;
		if (rotation == 90 || rotation == 270)
		{//图片尚未旋转，目标宽高对调
			dstW = newH;
			dstH = newW;
		}
		int h = bitmap.getHeight();
		int w = bitmap.getWidth();
		// Both bounds are compared in stored orientation because the target was swapped above.
		if (!forceFit && h <= dstH && w <= dstW)
		{
			return rotation > 0 ? rotate(bitmap, rotation) : bitmap;
		}

		// The cropped copy replaces the decode, which goes to the reuse pool or is recycled;
		// getFitOutBitmap returns the same instance when no copy was made.
		Bitmap newBM = getFitOutBitmap(bitmap, dstW, dstH, focus);
		if (newBM != bitmap && !ImageCacheMgr.getInstance().addToReuseList(bitmap))
		{
			bitmap.recycle();
		}
		// Rotation comes last, so a 90 or 270 image is cropped to the swapped target and ends up
		// newW x newH.
		Bitmap result = rotation > 0 ? rotate(newBM, rotation) : newBM;
		causeGC();
		return result;
	}

	@Size(2)
	public static int[] getImageSize(String fileName, boolean rotated)
	{
		// Returns {width, height} from a bounds-only decode. An empty name returns {0, 0} without
		// decoding, and a decode error leaves BitmapFactory's -1 values.
		int[] size = new int[]{0, 0};
		if (TextUtils.isEmpty(fileName))
			return size;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, options);
		size[0] = options.outWidth;
		size[1] = options.outHeight;

		if (rotated)
		{
			ExifInterface exifInterface = null;
			try
			{
				exifInterface = new ExifInterface(fileName);
			} catch (Exception e)
			{
				exifInterface = null;
				e.printStackTrace();
			}
			if (exifInterface != null)
			{
				int val = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
				// With rotated set, 90 and 270 report the displayed, swapped size; 180 and the
				// other orientations leave it unchanged.
				switch (val)
				{
					case ExifInterface.ORIENTATION_ROTATE_90:
					case ExifInterface.ORIENTATION_ROTATE_270:
						size[0] = options.outHeight;
						size[1] = options.outWidth;
						break;
				}
			}
		}
		return size;
	}

	@Size(2)
	public static int[] getFitOutSize(int sw, int sh, int dw, int dh)
	{
		// Scales by the larger ratio so the result covers dw x dh, matching one side and exceeding
		// the other. Example: 4000x3000 into 500x500 gives r0=0.125 and r1≈0.167, so the result is
		// 667x500.
		int[] ss = new int[]{0, 0};

		double r0 = dw / (double) sw;
		double r1 = dh / (double) sh;
		if (r0 > r1)
		{//按宽比缩放
			ss[0] = dw;
			ss[1] = (int) (sh * r0 + 0.5d);
		} else
		{
			//按高比缩放
			ss[0] = (int) (sw * r1 + 0.5d);
			ss[1] = dh;
		}

		return ss;
	}

	/**
	 * 生成 适应外部的副本
	 *
	 * @param bm      原始图片
	 * @param newMaxW 新图的最大宽
	 * @param newMaxH 新图的最大高
	 * @return 处理完成后的图片
	 */
	public static Bitmap getFitOutBitmap(Bitmap bm, int newMaxW, int newMaxH) throws OutOfMemoryException
	{
		// With no focus the crop is centred.
		return getFitOutBitmap(bm, newMaxW, newMaxH, null);
	}

	/**
	 * Scales the bitmap to width rw and keeps the top slice whose height becomes rh after scaling,
	 * drawn on a white rw x rh canvas. Example: 1000x3000 to 500x500 gives xRatio=0.5 and
	 * yOffset=2000, so the source (0,0)-(1000,1000) fills 500x500. The source is not recycled.
	 */
	public static Bitmap loadFitTopBitmap(Bitmap bitmap, int rw, int rh) throws OutOfMemoryException
	{
		if (bitmap == null || rw <= 0 || rh <= 0)
			return null;

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// & evaluates both comparisons. An exact size match returns the same instance.
		if ((w - rw == 0) & (h - rh == 0))
		{
			return bitmap;
		}

		Bitmap newBM = null;
		try
		{
			Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

			Bitmap result = null;
			try
			{
				if (bitmap.getConfig() == null)
					result = Bitmap.createBitmap(rw, rh, Bitmap.Config.ARGB_8888);
				else
					result = Bitmap.createBitmap(rw, rh, bitmap.getConfig());
			} catch (OutOfMemoryError e)
			{
				throw new OutOfMemoryException(e.getMessage());
			} catch (StackOverflowError | Exception e)
			{
				e.printStackTrace();
			}

			if (result == null)
			{
				// An allocation failure returns the input, not null, so callers cannot assume the
				// result is rw x rh.
				return bitmap;
			}
			Canvas canvas = new Canvas(result);
			Rect srcRect = new Rect();
			Rect dstRect = new Rect();

			// 按宽缩放，保留顶部
			float xRatio = rw / (float) w;

			// rh/xRatio is the source height that maps onto rh, and yOffset is the part cut from
			// the bottom.
			int yOffset = (int) (h - rh / xRatio + 0.5f);
			srcRect.set(0, 0, w, h - yOffset);
			dstRect.set(0, 0, rw, rh);
			canvas.drawColor(-1);
			canvas.drawBitmap(bitmap, srcRect, dstRect, mPaint);

			newBM = result;
		} catch (OutOfMemoryException e)
		{
			// The OutOfMemoryException is rethrown explicitly so it reaches the caller instead of
			// the general handler below.
			throw e;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return newBM;
	}

	/**
	 * 生成 适应外部的副本
	 *
	 * @param bm      原始图片
	 * @param newMaxW 新图的最大宽
	 * @param newMaxH 新图的最大高
	 * @param focus   区域聚焦
	 * @return 处理完成后的图片
	 */
	public static Bitmap getFitOutBitmap(Bitmap bm, int newMaxW, int newMaxH, RectF focus) throws OutOfMemoryException
	{
		// Crops bm to the aspect of newMaxW x newMaxH, around the centre or around focus, and
		// scales the crop into a new bitmap of exactly that size. The source is left for the
		// caller to release.
		if (bm == null || newMaxW <= 0 || newMaxH <= 0)
		{
			return null;
		}
		int w = bm.getWidth();
		int h = bm.getHeight();
		int rw = newMaxW;
		int rh = newMaxH;
		// An exact size match returns the same instance, and callers use identity to skip
		// recycling.
		if ((w - rw == 0) & (h - rh == 0))
		{
			return bm;
		}

		Bitmap newBM = null;
		Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

		try
		{
			if (bm.getConfig() == null)
				newBM = Bitmap.createBitmap(rw, rh, Bitmap.Config.ARGB_8888);
			else
				newBM = Bitmap.createBitmap(rw, rh, bm.getConfig());
		} catch (OutOfMemoryError e)
		{
			throw new OutOfMemoryException(e.getMessage());
		} catch (StackOverflowError | Exception e)
		{
			e.printStackTrace();
		}

		if (newBM == null)
		{
			// An allocation failure returns the uncropped source, so the result may not have the
			// requested size.
			return bm;
		}
		Canvas canvas = new Canvas(newBM);
		Rect srcRect = new Rect();
		Rect dstRect = new Rect();

		// When both sides exceed the target by only 1 to 9 pixels, half the excess is trimmed from
		// each edge. Example: 505x303 to 500x300 gives xVal=2 and yVal=1, so the 501x301 source
		// (2,1)-(503,302) is drawn into 500x300.
		if (w - rw > 0 && w - rw < 10 && h - rh > 0 && h - rh < 10)
		{//老图比新图略大，宽高的差值都小于10
			int xVal = (w - rw) / 2;
			int yVal = (h - rh) / 2;
			srcRect.set(0 + xVal, 0 + yVal, w - xVal, h - yVal);
			dstRect.set(0, 0, rw, rh);
			canvas.drawBitmap(bm, srcRect, dstRect, mPaint);
		} else
		{
			// w*rh > rw*h compares the aspect ratios without division and is true when the source
			// is wider than the target. w2 is the width that matches the target aspect at full
			// height. Example: 1000x500 to 200x200 gives w2=500 and xOffset=250. Equal aspects
			// take the tall branch, where h2=h and yOffset=0.
			float xOffset = 0;
			float yOffset = 0;
			float w2 = 0;
			float h2 = 0;

			if (w * rh > rw * h)
			{//原图为胖版
				//原图的高等于新图的高时需保留的宽
				w2 = rw / ((float) rh / h);
				xOffset = (w - w2) * 0.5f;
			} else
			{//原图为瘦版
				//原图宽等于新图宽时需保留的高
				h2 = rh / ((float) rw / w);
				// Example: 500x1000 to 200x200 gives h2=500 and yOffset=250.
				yOffset = (h - h2) * 0.5f;
			}

			// The focus edges are fractions of width and height and are multiplied by w and h
			// here; x and y are the focus centre in pixels.
			if (focus != null)
			{
				//焦点中心
				int x = (int) (((focus.right - focus.left) / 2f + focus.left) * w);
				int y = (int) (((focus.bottom - focus.top) / 2f + focus.top) * h);

				int left;
				int top;
				int right = w;
				int bottom = h;
				if (w2 > 0)
				{//说明原图的宽大于新图的宽
					// A focus that lies strictly inside the default centred window keeps the
					// centred crop.
					if (focus.left * w > xOffset && focus.right * w < (w - xOffset))
					{//焦点横向看，是居中的
						left = (int) (xOffset + 0.5f);
						top = (int) (yOffset + 0.5f);
						right = w - left;
						bottom = h - top;
					} else
					{//焦点偏于一侧
						// Otherwise a w2-wide window is centred on x and clamped to an edge.
						// Example: w=1000, w2=500, x=900 gives w-x=100, which is under 250, so
						// left=500 and right stays 1000. The window keeps the full height.
						float halfW = w2 / 2f;
						if (x >= halfW && w - x >= halfW)
						{
							left = (int) (x - halfW);
							right = (int) (left + w2);
						} else if (x < halfW)
						{
							left = 0;
							right = (int) w2;
						} else
						{
							left = (int) (w - w2);
						}

						top = 0;
					}
				} else if (h2 > 0 && !(focus.top * h > yOffset && focus.bottom * h < (h - yOffset)))
				{//焦点纵向偏于一侧
					// Same clamping vertically for a tall source whose focus is off-centre; the
					// window keeps the full width.
					float halfH = h2 / 2f;
					if (y >= halfH && h - y >= halfH)
					{
						top = (int) (y - halfH);
						bottom = (int) (top + h2);
					} else if (y < halfH)
					{
						top = 0;
						bottom = (int) h2;
					} else
					{
						top = (int) (h - h2);
					}

					left = 0;
				} else
				{
					// Reached when focus lies inside the default window, so it is the rounded
					// centred crop.
					left = (int) (xOffset + 0.5f);
					top = (int) (yOffset + 0.5f);
					right = w - left;
					bottom = h - top;
				}

				srcRect.set(left, top, right, bottom);
				dstRect.set(0, 0, rw, rh);
				canvas.drawBitmap(bm, srcRect, dstRect, mPaint);
			} else
			{
				// Symmetric rounded trim. Example: xOffset=250 gives the source columns 250 to 750
				// of a 1000-wide image.
				int xVal = (int) (xOffset + 0.5f);//四舍五入
				int yVal = (int) (yOffset + 0.5f);
				srcRect.set(xVal, yVal, w - xVal, h - yVal);
				dstRect.set(0, 0, rw, rh);
				canvas.drawBitmap(bm, srcRect, dstRect, mPaint);
			}
		}

		return newBM;
	}

	/**
	 * Builds a text key from the four edges. For example, a rect (0, 0.25, 1, 0.75) gives
	 * left_0.0_top_0.25_right_1.0_bottom_0.75.
	 */
	public static String getRectFStr(RectF rect)
	{
		if (rect != null)
			return "left_" + rect.left + "_top_" + rect.top + "_right_" + rect.right + "_bottom_" + rect.bottom;
		return "";
	}

	public static Bitmap loadFitTopBitmap(Uri uri, boolean useArgb8888, int rw, int rh) throws OutOfMemoryException
	{
		// The loaded image is already EXIF-rotated and, if very large, fitted into 5000x7000
		// before the top crop, and a null load returns null.
		return loadFitTopBitmap(loadBitmap(uri, useArgb8888), rw, rh);
	}
}
