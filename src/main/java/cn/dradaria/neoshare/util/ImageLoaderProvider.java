package cn.dradaria.neoshare.util;

import cn.dradaria.neoshare.utils.ImageLoaderHolder;

/** The image loader under the name some screens use: see {@link ImageLoaderHolder}. */
public class ImageLoaderProvider extends ImageLoaderHolder {
}
