/*
 * Builds a landscape texture from a zip archive holding "photo.jpg" and "mask.png", doing the
 * decoding on its own background thread. doStart spawns the thread and loadBitmaps picks a
 * starting sample size from the photo and screen size. It then decodes photo and mask, punches the
 * mask out of the photo, softens the result with a downscale/upscale blur and converts it to a
 * PixelBuffer. On OutOfMemoryError it frees every bitmap and retries with double the sample size,
 * up to MAX_SAMPLE_SIZE. Results are posted back through myThreadController, and doFinish hands
 * the buffer to the texture only if the task ended without error or cancellation.
 */
package yo.lib.stage.landscape.photo;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Build;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import rs.lib.Display;
import rs.lib.Log;
import rs.lib.LoadError;
import rs.lib.Platform;
import rs.lib.bitmap.BitmapUtils;
import rs.lib.bitmap.PixelBuffer;
import rs.lib.gl.TextureUtil;
import rs.lib.r.BaseTexture;
import rs.lib.r.TextureTask;
import rs.lib.u.TaskEvent;
import rs.lib.util.DeviceUtils;
import rs.lib.util.MemoryUtils;
import rs.lib.util.ObjectUtils;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;

public class PhotoLandscapeTextureLoadTask extends TextureTask {
	private LandscapeInfo myLandscapeInfo;
	/**
	 * Only output that outlives the background thread; set after a successful render and cleared
	 * once given to the texture in doFinish.
	 */
	private PixelBuffer myLandscapePixelBuffer;
	/**
	 * Divisor for the blur pass: a 1000x800 image is shrunk to 500x400 and scaled back up.
	 */
	private static final int BLUR_FACTOR = 2;
	private Bitmap myLandscapeBitmap;
	private Bitmap myPictureBitmap;
	private Bitmap myMaskBitmap;
	private int mySampleSize;
	/**
	 * Largest sample size tried; with doubling, a start of 2 gives the attempts 2, 4, 8 and 16.
	 */
	private static final int MAX_SAMPLE_SIZE = 16;
	/**
	 * Set by readPhoto to 1/sampleSize, e.g. 0.25 when the photo was decoded with inSampleSize 4.
	 */
	public float scale = 1;
	public Context activityContext;
	
	protected PhotoLandscapeTextureLoadTask(BaseTexture baseTexture, LandscapeInfo info) {
		super(baseTexture);
		myLandscapeInfo = info;
	}

	@Override
	protected void doStart() {
		// Both counters are raised here; runningTaskCount is lowered again in the runnables posted
		// by onBitmapsThreadError or onBitmapsThreadSuccess.
		Log.startedTaskCount++;
		Log.runningTaskCount++;
        new Thread(new Runnable() {
	        @Override
	        public void run() {
    			loadBitmaps();
	        }
        }, "PhotoLandscapeTextureLoadTask thread").start();
	}
	
	private void loadBitmaps() {
		InputStream inputStream = null;
		
        // Only the "file" scheme is handled; any other scheme throws a RuntimeException, which the
        // IOException handlers below do not catch.
        Uri uri = Uri.parse(myLandscapeInfo.getPath());
        ZipFile zipFile;
        try {
	        String scheme = uri.getScheme();
	        if ("file".equals(scheme)) {
	            File file = new File(uri.getPath());
	            if (!file.exists()) {
	            	onBitmapsThreadError(new LoadError("error", "file NOT found " + uri.toString()));
	            	return;
	            }
	            
	            zipFile = new ZipFile(file.getAbsolutePath());
	        } else {
	        	throw new RuntimeException("Unexpected input");
	        }
        } catch (FileNotFoundException e) {
        	onBitmapsThreadError(new LoadError(e));
        	return;
        } catch (IOException e) {
        	onBitmapsThreadError(new LoadError(e));
        	return;
        }

        // Default used if the bounds pass fails before the value is computed.
        mySampleSize = 1;

        ZipEntry zipEntry = zipFile.getEntry("photo.jpg");
        if (zipEntry != null) {
        	try {
        		inputStream = zipFile.getInputStream(zipEntry);
    	        BitmapFactory.Options opt = new BitmapFactory.Options();
    	        // Bounds-only pass: reads photo dimensions without allocating pixels, so the
    	        // stream is closed straight after.
    	        opt.inJustDecodeBounds = true;
    	        BitmapFactory.decodeStream(inputStream, null, opt);
    	        IoUtils.closeSilently(inputStream);
    	        int deviceWidth = 0;
    	        int deviceHeight = 0;
    	        {
	    	        deviceWidth = Display.getScreenWidth();
					deviceHeight = Display.getScreenHeight();
					int imageWidth = opt.outWidth;
					int imageHeight = opt.outHeight;
					// Ratio of image width to the longer screen side, floored; a 4000-pixel-wide
					// photo on a 1920x1080 screen gives 2 before ObjectUtils.toSampleSize adjusts
					// it.
					mySampleSize = (int)Math.floor((float) imageWidth / Math.max(deviceWidth, deviceHeight));
					mySampleSize = ObjectUtils.toSampleSize(mySampleSize);
					Log.debug("NEW PHOTO OPTIONS, Display: " + deviceWidth + " : " + deviceHeight + " Image: " + imageWidth + " : " + imageHeight + " best sSize: " + mySampleSize);
    	        }
	        } catch (IOException e) {
		        IoUtils.closeSilently(inputStream);
		        IoUtils.closeSilently(zipFile);
	        	onBitmapsThreadError(new LoadError(e));
	        	return;
	        }
        	
        	
        	// Each pass decodes with the current sample size; success breaks out without doubling,
        	// so after the loop a value above MAX_SAMPLE_SIZE means every attempt ran out of
        	// memory.
        	for(;mySampleSize <= MAX_SAMPLE_SIZE; mySampleSize *= 2) {
	        	try {
		        	// The entry is looked up again on every pass because the variable is reused
		        	// for the mask entry below.
		        	zipEntry = zipFile.getEntry("photo.jpg");
					if (zipEntry == null) throw new IOException("photo.jpg entry can not be opened.");
		        	myPictureBitmap = readPhoto(zipFile, zipEntry);
		        	Log.debug("after photo loaded, available memory=" + MemoryUtils.getAvailableMemory());
		        	zipEntry = zipFile.getEntry("mask.png");
					if (zipEntry == null) throw new IOException("mask.png entry can not be opened.");
		        	myMaskBitmap = readMask(zipFile, zipEntry, myPictureBitmap, 0);
		        	Log.debug("after mask loaded, available memory=" + MemoryUtils.getAvailableMemory());
		        	myLandscapeBitmap = renderLandscapeBitmap();
		        	myLandscapePixelBuffer = TextureUtil.toPixelBuffer(myLandscapeBitmap);
		        	// The finally block still runs on this break, so all three bitmaps are
		        	// recycled and only the pixel buffer is kept.
		        	break;
				} catch (IOException e) {
					IoUtils.closeSilently(zipFile);
	        		onBitmapsThreadError(new LoadError(e));
					return;
				} catch (OutOfMemoryError e) {
					// retried with a bigger sample size
				} finally {
					// Frees whatever was decoded before an OutOfMemoryError so the next, smaller
					// attempt has room.
					recycleBitmaps();
				}
        		
        	}
        	
        	IoUtils.closeSilently(zipFile);
        	if (mySampleSize > MAX_SAMPLE_SIZE) {
        		onBitmapsThreadError(new LoadError("error", "Can't load landscape"));
        		return;
        	}
        	
        	// Reached only after a successful break, with the zip already closed.
        	onBitmapsThreadSuccess();

        	
        } else {
        	IoUtils.closeSilently(zipFile);
        	onBitmapsThreadError(new LoadError("error", "photo.jpg file missing"));
        }

	}

	/**
	 * Recycles and nulls each bitmap field; null fields are skipped, so calling it after
	 * renderLandscapeBitmap has nulled some of them is fine.
	 */
	private void recycleBitmaps() {
		if (myPictureBitmap != null) {
			myPictureBitmap.recycle();
			myPictureBitmap = null;
		}
		if (myMaskBitmap != null) {
			myMaskBitmap.recycle();
			myMaskBitmap = null;
		}
		if (myLandscapeBitmap != null) {
			myLandscapeBitmap.recycle();
			myLandscapeBitmap = null;
		}
	}
	
	/**
	 * Works in place on myPictureBitmap. DST_OUT erases the photo wherever the mask is opaque,
	 * then a half-size/full-size rescale gives a blurred copy. SRC_ATOP paints the masked photo
	 * back over that copy, so colour comes from the photo but alpha stays the blurred alpha. Mask
	 * and picture are recycled here as soon as they are no longer needed.
	 */
	private Bitmap renderLandscapeBitmap() {
    	Bitmap landscapeBitmap = myPictureBitmap;
    	if (landscapeBitmap.getWidth() <= 0 || landscapeBitmap.getHeight() <= 0) {
    		throw new RuntimeException("Unexpected bitmap dimensions, width=" + landscapeBitmap.getWidth() + ", height=" + landscapeBitmap.getHeight() + ", url=" + myLandscapeInfo.getPath());
    	}
    	
    	boolean maskExists = myMaskBitmap != null;
		if (maskExists) {
    		// Without alpha, the DST_OUT erase could not leave transparent pixels.
    		landscapeBitmap.setHasAlpha(true);
            Canvas canvas = new Canvas();
            canvas.setBitmap(landscapeBitmap);
            Paint paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(myMaskBitmap, 0, 0, paint);
            myMaskBitmap.recycle();
            myMaskBitmap = null;
            Bitmap blur1 = null;
            try {
                blur1 = Bitmap.createScaledBitmap(landscapeBitmap, landscapeBitmap.getWidth() / BLUR_FACTOR, landscapeBitmap.getHeight() / BLUR_FACTOR, true);
                if (blur1 == null) {
                	// A null result is turned into OutOfMemoryError so loadBitmaps retries with a
                	// larger sample size.
                	throw new OutOfMemoryError("blur1 is null");
                }
        		landscapeBitmap = Bitmap.createScaledBitmap(blur1, landscapeBitmap.getWidth(), landscapeBitmap.getHeight(), true);
            }
            catch(OutOfMemoryError e) {
            	if (blur1 != null) {
            		blur1.recycle();
            	}
            	throw e;
            }
            blur1.recycle();

            Canvas canvas1 = new Canvas();
            Paint paint1 = new Paint();

        	canvas1.setBitmap(landscapeBitmap);
            paint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            // myPictureBitmap is the same object as the erased original, so only its remaining
            // opaque parts cover the blurred copy.
            canvas1.drawBitmap(this.myPictureBitmap, 0, 0, paint1);
            myPictureBitmap.recycle();
            myPictureBitmap = null;
		}

		return landscapeBitmap;
	}

	private void onBitmapsThreadError(final LoadError error) {
		// Posted to the controller thread so errorFinish and the counter update run there, not on
		// the decoding thread.
		myThreadController.invokeLater(new Runnable() {
			
			@Override
			public void run() {
        		Log.runningTaskCount--;
				errorFinish(error);
			}
		});
	}
    
    private void onBitmapsThreadSuccess() {
    	// When the controller is already disposed nothing is posted, so done() is never called.
    	if (myThreadController.isDisposed()) {
    		return;
    	}
		myThreadController.invokeLater(new Runnable() {
			
			@Override
			public void run() {
        		Log.runningTaskCount--;
				done();
			}
		});
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	public void doFinish(TaskEvent e) {
		super.doFinish(e);
		
		// The buffer is moved to the texture only on a clean finish and the field is cleared so it
		// is handed over once.
		if (!isCancelled() && myError == null) {
			if (myLandscapePixelBuffer != null) {
				myBaseTexture.setPixelBuffer(myLandscapePixelBuffer);
				myLandscapePixelBuffer = null;
			}
		}
	}

	/**
	 * Rewinds to the last mark when possible; if reset fails (for example, no mark was set) the
	 * stream is closed and the zip entry reopened from the start.
	 */
	private static InputStream resetStream(InputStream in, ZipFile zipFile, ZipEntry zipEntry) throws IOException {
		try {
			in.reset();
        	return in;
		}
		catch (IOException e2) {
    		IoUtils.closeSilently(in);
	        in = zipFile.getInputStream(zipEntry);
			return in;
        }
	}

	/**
	 * May throw OutOfMemoryError.
	 */

	private Bitmap readPhoto(ZipFile zipFile, ZipEntry zipEntry) throws IOException {
        Bitmap photoBitmap = null;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // The photo decode uses the loop's current sample size, so each retry yields a quarter of
        // the previous pixel count.
        opt.inSampleSize = mySampleSize;
        opt.inMutable = true;
        InputStream inputStream = null;
        
        try {
        	inputStream = zipFile.getInputStream(zipEntry);
	        if (!inputStream.markSupported()) {
	        	inputStream = new BufferedInputStream(inputStream);
	        }
	        // Reading the EXIF rotation consumes part of the stream, hence the rewind before the
	        // full decode.
	        int rotation = ExifUtils.getRotation(inputStream);
	        inputStream = resetStream(inputStream, zipFile, zipEntry);
	        Log.debug("photo, before decodeStream(), availableMb=" + MemoryUtils.getAvailableMemory());
    		photoBitmap = BitmapFactory.decodeStream(inputStream, null, opt);
	        Log.debug("photo, after decodeStream(), availableMb=" + MemoryUtils.getAvailableMemory());
	        if (photoBitmap == null) {
	        	throw new IOException("Can't load photo");
	        }
	        
	        Log.debug("NEW PHOTO loaded, Dimensions " + photoBitmap.getWidth() + " : " + photoBitmap.getHeight() + ", rotation " + rotation);
    		photoBitmap = BitmapUtils.rotate(photoBitmap, rotation);
            Log.debug("photo, after rotateBitmap(), availableMb=" + MemoryUtils.getAvailableMemory());
    		scale = 1f / mySampleSize;
	        return photoBitmap;
        } catch (OutOfMemoryError e) {
        	if (photoBitmap != null) {
        		photoBitmap.recycle();
        	}
        	throw e;
        }
        finally {
    		IoUtils.closeSilently(inputStream);
        }
	}

	/**
	 * The mask is decoded near the picture's size. If the mask is smaller in either dimension, it
	 * is decoded at full size and later scaled up by picture width / mask width. Otherwise the
	 * sample size is round(maskWidth / pictureWidth) taken down to a power of two: a 4000-wide
	 * mask for a 1000-wide photo uses 4, a 3000-wide one uses 2 and stays 1500 wide.
	 */
	public Bitmap readMask(ZipFile zipFile, ZipEntry zipEntry, Bitmap pictureBitmap, int rotation) throws IOException {
        // Decode the raw dimensions to try obtain a scaled version close to the desired size
		InputStream inputStream = null;
        Bitmap maskBitmap = null;
     
        try {
	        inputStream = zipFile.getInputStream(zipEntry);

	        BitmapFactory.Options opt = new BitmapFactory.Options();
	        opt.inJustDecodeBounds = true;
			if (inputStream.markSupported() == false) {
				inputStream = new BufferedInputStream(inputStream);
			}
			// Marks the start so the bounds pass can be rewound without reopening the entry.
			inputStream.mark(inputStream.available()); 
	        BitmapFactory.decodeStream(inputStream, null, opt);
	        int maskWidth = opt.outWidth;
	        int maskHeight = opt.outHeight;
	
	        inputStream = resetStream(inputStream, zipFile, zipEntry);
	        
	        BitmapFactory.Options options = new BitmapFactory.Options();
			boolean scaleMask = maskHeight < pictureBitmap.getHeight() || maskWidth < pictureBitmap.getWidth();
	        if (scaleMask) {
	            options.inSampleSize = 1;
	        } else {
	            options.inSampleSize = toNearestPower2(Math.round(maskWidth / (float) pictureBitmap.getWidth()), false);
	            // Decode bitmap with inSampleSize set
	        }
	        inputStream = resetStream(inputStream, zipFile, zipEntry);
	        
	        maskBitmap = BitmapFactory.decodeStream(inputStream, null, options);
			if (maskBitmap == null) {
				throw new RuntimeException("BitmapFactory.decodeStream() produced null, inputStream=" + inputStream + ", opt=" + options);
			}
        	float scaleMaskTo = scaleMask ? pictureBitmap.getWidth() / (float)maskWidth : 1; 
        	// The matrix step runs only for a rotation or an upscale; a 500-wide mask for a
        	// 1000-wide photo gets a factor of 2.
        	if (rotation != 0 || scaleMaskTo > 1) {
        		try {
	                Matrix matrix = new Matrix();
	                matrix.setRotate(rotation);
	                matrix.setScale(scaleMaskTo, scaleMaskTo);
	                Bitmap scaledMask = Bitmap.createBitmap(maskBitmap, 0, 0, maskBitmap.getWidth(), maskBitmap.getHeight(), matrix, false);
	                maskBitmap.recycle();
	                maskBitmap = scaledMask;
        		} catch (NullPointerException e) {
        			// report the failure details and treat it as out of memory
        			double availableMb = MemoryUtils.getAvailableMemory();
        			int[] deviceDimensions = DeviceUtils.getDisplaySize(Platform.get().getContext());
        			int deviceWidth = deviceDimensions[0];
        			int deviceHeight = deviceDimensions[1];
        			String sizeStr = String.format("sampleSize: %d", mySampleSize);
        			String photoSizeStr = String.format("photo: w=%d, h=%d", pictureBitmap.getWidth(), pictureBitmap.getHeight());
        			String maskSizeStr = String.format("mask: w=%d, h=%d", maskBitmap.getWidth(), maskBitmap.getHeight());
        			String orientationStr = String.format("orientation: %d", rotation);
        			Tracker tracker = Platform.get().tracker;
        			tracker.send(new HitBuilders.EventBuilder()
        				.setCategory("debug")
        				.setAction("NPE in readMask 2")
        				.setLabel("available memory: " + availableMb + ";display: w=" + deviceWidth + "h=" + deviceHeight
        					+ ";" + sizeStr + ";" + photoSizeStr + ";" + maskSizeStr + ";" + orientationStr + ";").build());
        			// After the failure details are sent as an analytics event, the
        			// NullPointerException is rethrown as OutOfMemoryError so the outer loop
        			// retries with a larger sample size.
        			throw new OutOfMemoryError("NPE in read mask");
        		}
        	}
	        return maskBitmap;
        } catch (OutOfMemoryError e) {
        	if (maskBitmap != null) {
        		maskBitmap.recycle();
        	}
        	throw e;
        } finally {
    		IoUtils.closeSilently(inputStream);
        }
	}

	/**
	 * Rounds a positive value to a power of two via base-2 logarithms: 3 gives 2 when rounding
	 * down and 4 when rounding up, 5 gives 4 or 8; zero and negatives return 1.
	 */
	public static int toNearestPower2(int value, boolean up)
	{
	    if (value <= 0) {
	        return 1;
	    }
	    
	    double curPower = Math.log(value);
	    double base = 2;
	    double basePower = Math.log(base);
	  
	    return (int)Math.pow(base, up ? Math.ceil(curPower / basePower) : Math.floor(curPower / basePower));
	}
	
	/**
	 * Holds the texture and landscape info so each create() call yields a new task for them.
	 */
	public static class Builder extends TextureTask.Builder {
		private final BaseTexture myTexture;
		private LandscapeInfo myLandscapeInfo;

		public Builder(BaseTexture baseTexture, LandscapeInfo landscapeInfo) {
			myTexture = baseTexture;
			myLandscapeInfo = landscapeInfo;
		}

		@Override
        public TextureTask create() {
	        return new PhotoLandscapeTextureLoadTask(myTexture, myLandscapeInfo);
        }
		
	}
}
