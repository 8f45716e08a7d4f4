package cn.dradaria.neoshare.utils;

/** The image loader under the name some screens use: see {@link ImageLoaderHolder}. */
public class ImageLoaderHelper extends ImageLoaderHolder {
}
