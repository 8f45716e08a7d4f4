package cn.dradaria.neoshare.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;
import android.view.View;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.feed.model.FileHeader;
import cn.dradaria.neoshare.utils.exif.ExifReader;

import com.welvilio.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.CipherInputStream;

@Instrumented
public class BitmapUtil {

    private static final String TAG = BitmapUtil.class.getSimpleName();

    private static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

    public static boolean saveBitmap(String path, Bitmap bitmap) {
        boolean result = false;
        if (bitmap != null && !bitmap.isRecycled()) {
            FileOutputStream fops = null;
            File file = new File(path);
            try {
                file.createNewFile();
                fops = new FileOutputStream(file);
                result = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fops);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fops != null) {
                    try {
                        fops.flush();
                        fops.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    public static boolean saveBitmapWithoutCompress(String path, Bitmap bitmap) {
        boolean result = false;
        if (bitmap != null && !bitmap.isRecycled()) {
            LogUtil2.logInfoTag("kml", "saveBitmapWithoutCompress = " + path);
            FileOutputStream fops = null;
            File file = new File(path);
            try {
                file.createNewFile();
                fops = new FileOutputStream(file);
                result = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fops);
            } catch (IOException e) {
                LogUtil2.logInfoTag("kml", e.getMessage());
                e.printStackTrace();
            } finally {
                if (fops != null) {
                    try {
                        fops.flush();
                        fops.close();
                    } catch (IOException e) {
                        LogUtil2.logInfoTag("kml", e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * 按缩放比例解码图片文件
     * 
     * @param filePath 文件路径
     */
    public static Bitmap decodeScaledFile(String filePath) {
        BitmapFactory.Options optionsScale = new BitmapFactory.Options();
        optionsScale.inSampleSize = computeSampleSize(filePath);
        optionsScale.inJustDecodeBounds = false;

        return BitmapFactoryInstrumentation.decodeFile(filePath, optionsScale);
    }

    private static int computeSampleSize(String path) {

        int size = 1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactoryInstrumentation.decodeFile(path, options);

        int width = options.outWidth;
        int height = options.outHeight;
        if (width == 0 || height == 0)
            return size;

        float r = 1.0f;
        if ((float) height / width > 4) {
            r = width / 750.0f;
            LogUtil2.logInfoTag("kml", ">4 --->:" + r);
        } else if ((float) height / width < 0.25) {
            r = height / 750.0f;
            LogUtil2.logInfoTag("kml", "<0.25 --->:" + r);
        } else {
            r = width / 1080.0f;
            LogUtil2.logInfoTag("kml", "normal --->:" + r);
        }
        size = roundSampleSize(r);

        return size;
    }

    private static int roundSampleSize(float r) {
        int rr = (int) r;
        int power = Integer.toBinaryString(rr).length();
        LogUtil2.logInfoTag("kml", "power--->" + power);
        float threshold;
        if (r < 2) {
            threshold = 1.5f;
        } else {
            threshold = (power - 1) * 3;
        }
        LogUtil2.logInfoTag("kml", "threshold--->" + threshold);
        if (r > threshold)
            r = (int) Math.pow(2, power);
        Log.e("kml", "roundSampleSize scale:" + r);
        return (int) r;
    }

    public static byte[] bitmapToBytes(Bitmap bitmap, boolean autoRecycle) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        if (autoRecycle) {
            bitmap.recycle();
        }
        byte[] bytes = os.toByteArray();
        try {
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    private static BitmapFactory.Options createDecodeOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = true;
        options.inPreferredConfig = bitmapConfig;
        // Allow the pixel memory to be purged
        options.inPurgeable = true;
        // At the same time reference to the primitive data
        options.inInputShareable = true;
        options.inJustDecodeBounds = false;

        int displayDensity = XApplication.getXResource().getDisplayMetrics().densityDpi;
        float screenDensity = XApplication.getXResource().getDisplayMetrics().density;

        // Only scale when density dpi > 240 and screen density > 1.5
        if (displayDensity > 240 && screenDensity > 1.5f) {
            final float scaleCoefficient = 0.8f;
            int scale = (int) (displayDensity * scaleCoefficient);

            options.inDensity = scale;
            options.inTargetDensity = options.inDensity;
        }

        return options;
    }

    public synchronized static Bitmap decodeImageFile(String imageFile, int size) {
        Bitmap bitmap = null;

        final File imageFileObject = new File(imageFile);
        final byte[] magic = new byte[8];
        try {
            // Try to read magic
            FileInputStream fis = new FileInputStream(imageFileObject);
            fis.read(magic);
            fis.close();
            // If we successfully read magic and it match
            // neoshare's magic
            // , decode with AesUtils (neoshare proprietary)
            byte[] magicNeoShare = "neoshare".getBytes("UTF-8");
            if (Arrays.equals(magicNeoShare, magic)) {
                bitmap = decodeEncryptedSampledBitmap(imageFile, size, size);
            } else {
                bitmap = decodeSampledFile(imageFile, size, size);
            }
            if (bitmap == null) {
                Log.w(TAG, "Can't decoded the imageFile: " + imageFile);
            } else {
                int orientation = readExifOrientation(imageFile);
                bitmap = rotateByExifOrientation(bitmap, orientation);
            }
        } catch (Exception ex) {
            // Fail to read magic or bitmap can't be decoded
            ex.printStackTrace();
        }
        return bitmap;
    }

    public static Bitmap decodeEncryptedSampledBitmap(String filePath, int reqWidth,
            int reqHeight) {
        Bitmap decodedBitmap = null;
        try {
            BitmapFactory.Options options = createDecodeOptions();
            options.inJustDecodeBounds = true;

            File fCloudImg = new File(filePath);
            NeoLog.debug("hnt", "decodeSampledBitmapFromEncryptFile filePath: " + filePath);

            FileInputStream fis = new FileInputStream(fCloudImg);

            FileHeader header = new FileHeader();
            CipherInputStream in;
            fis = header.readHeader(fis);
            NeoLog.debug("hnt", "header: " + header.toString());

            in = AesUtils.openDecryptStream(header.getSecretKey(), header.getSecureRandom(), fis);
            BitmapFactoryInstrumentation.decodeStream(in, null, options);

            // Calculate inSampleSize
            options.inSampleSize = computeInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;

            // Rewind to the end of the 64-byte header
            fis.getChannel().position(64L);
            in = AesUtils.openDecryptStream(header.getSecretKey(), header.getSecureRandom(), fis);
            decodedBitmap = BitmapFactoryInstrumentation.decodeStream(in, null, options);
            in.close();
            fis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return decodedBitmap;
    }

    public static Bitmap decodeSampledFile(String filePath, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = createDecodeOptions();
        options.inJustDecodeBounds = true;
        BitmapFactoryInstrumentation.decodeFile(filePath, options);
        options.inSampleSize = computeInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactoryInstrumentation.decodeFile(filePath, options);
    }

    private static Bitmap rotateByExifOrientation(Bitmap bitmap, int orientationTag) {

        Matrix matrix = new Matrix();
        int bWidth = bitmap.getWidth();
        int bHeight = bitmap.getHeight();
        if (ExifInterface.ORIENTATION_ROTATE_90 == orientationTag
                || ExifInterface.ORIENTATION_ROTATE_270 == orientationTag
                || ExifInterface.ORIENTATION_TRANSPOSE == orientationTag
                || ExifInterface.ORIENTATION_TRANSVERSE == orientationTag) {
            int tmp = bWidth;
            bWidth = bHeight;
            bHeight = tmp;
        }
        switch (orientationTag) {
            case ExifInterface.ORIENTATION_NORMAL: {
                return bitmap;
            }
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
                matrix.preScale(-1, 1);
            }
                break;
            case ExifInterface.ORIENTATION_ROTATE_180: {
                matrix.setRotate(180, ((float) bWidth) / 2, ((float) bHeight) / 2);
            }
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
                matrix.preScale(1, -1);
            }
                break;
            case ExifInterface.ORIENTATION_ROTATE_90: {
                matrix.setRotate(90, ((float) bWidth) / 2, ((float) bHeight) / 2);
            }
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE: {
                matrix.setRotate(90, ((float) bWidth) / 2, ((float) bHeight) / 2);
                matrix.preScale(1, -1);
            }
                break;
            case ExifInterface.ORIENTATION_ROTATE_270: {
                matrix.setRotate(270, ((float) bWidth) / 2, ((float) bHeight) / 2);
            }
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE: {
                matrix.setRotate(270, ((float) bWidth) / 2, ((float) bHeight) / 2);
                matrix.preScale(1, -1);
            }
                break;
            default:
                return bitmap;
        }
        Bitmap afterRotate = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
        bitmap.recycle();
        bitmap = null;
        return afterRotate;
    }

    public static int computeInSampleSize(BitmapFactory.Options options, int reqWidth,
            int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and
            // keeps both
            // height and width larger than the requested height and width.
            while ((halfWidth / inSampleSize) > reqWidth || (halfHeight / inSampleSize) > reqHeight) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static String generateFileName() {
        long dateTaken = System.currentTimeMillis();
        Date date = new Date(dateTaken);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        return dateFormat.format(date) + ".jpg";
    }

    public static Bitmap createPlaceholderBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(255, 0, 0, 0);
        Resources res = XApplication.getXResource();
        Bitmap drawableBitmap = BitmapFactoryInstrumentation.decodeResource(res, R.drawable.xxss);
        canvas.drawBitmap(drawableBitmap, (480 - drawableBitmap.getWidth()) / 2,
                (480 - drawableBitmap.getHeight()) / 2, null);
        return bitmap;
    }

    /**
     * 读取EXIF数据
     * @return orientation
     */
    public static int readExifOrientation(String imagePath) throws IOException {
        NeoLog.debug("hnt", "getExifOrientationInfo imagePath: " + imagePath);

        FileInputStream isExif = null;
        InputStream ibmExifInputStream = null;
        int orientation = -1;

        try {
            final File imageFileObject = new File(imagePath);

            isExif = new FileInputStream(imageFileObject);
            FileHeader fileHeader = new FileHeader();
            isExif = fileHeader.readHeader(isExif);
            // Set decryptionInputStream as the input stream for decoder
            if (Arrays.equals("neoshare".getBytes("UTF-8"), fileHeader.getMagic())) {

                ibmExifInputStream = AesUtils.openDecryptStream(fileHeader.getSecretKey(),
                        fileHeader.getSecureRandom(), isExif);
            } else {
                isExif.getChannel().position(0);
                ibmExifInputStream = isExif;
            }
            orientation = ExifReader.readOrientation(ibmExifInputStream);
        } catch (final Exception ex) {
            LogUtil2.logWarnTag("BitmapUtil",
                    "Can't read EXIF tags from file: " + imagePath);

        } finally {
            if (ibmExifInputStream != null) {
                ibmExifInputStream.close();
            }
            if (isExif != null) {
                isExif.close();
            }
        }
        return orientation;
    }

    public static Bitmap decodeThumbnailFile(String filePath) {
        BitmapFactory.Options optionsScale = new BitmapFactory.Options();
        optionsScale.inSampleSize = computeThumbnailSampleSize(filePath);
        optionsScale.inJustDecodeBounds = false;

        return BitmapFactoryInstrumentation.decodeFile(filePath, optionsScale);
    }

    private static int computeThumbnailSampleSize(String path) {
        int size = 1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactoryInstrumentation.decodeFile(path, options);

        int width = options.outWidth;
        int height = options.outHeight;
        if (width == 0 || height == 0)
            return size;

        float r = width / 240.0f;
        size = roundSampleSize(r);
        return size;
    }

    public static String prepareUploadImage(String imagePath) {
        String realPath = imagePath;

        // Get the bitmap size
        BitmapFactory.Options optionsDecode = new BitmapFactory.Options();
        optionsDecode.inJustDecodeBounds = true;
        BitmapFactoryInstrumentation.decodeFile(imagePath, optionsDecode);
        
        if((optionsDecode.outWidth>=4096) && (optionsDecode.outHeight >=2048)){
            String newPath = Constant.weiboVrPath+ CommonUtils.getFileName(imagePath);
            try {
                FileUtil.copyFile(new File(imagePath), new File(newPath));
                realPath = newPath;
            } catch (IOException e) {
            }
        } else {
            float nw = optionsDecode.outWidth*1.0f;
            float nh = optionsDecode.outHeight*1.0f;
            float minFactor = Math.max(4096.0f / nw, 2048.0f / nh);
            Bitmap originalBitmap = BitmapFactoryInstrumentation.decodeFile(imagePath);
            if (originalBitmap == null) {
                return realPath;
            }
            Matrix matrix = new Matrix();
            matrix.postScale(minFactor, minFactor);
            Bitmap postScaledBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
            CommonUtils.ensureDirExists(Constant.weiboVrPath);
            String outFilePath = Constant.weiboVrPath + CommonUtils.getFileName(imagePath);
            saveBitmapWithoutCompress(outFilePath, postScaledBitmap);
            
            realPath = outFilePath;
        }
        
        return realPath;
    }
    
    public static Bitmap captureView(View view){
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout((int)view.getX(), (int)view.getY(), ((int)view.getX())+view.getMeasuredWidth(), ((int)view.getY())+view.getMeasuredHeight());
        view.draw(canvas);
        
        return bitmap;
    }
}
