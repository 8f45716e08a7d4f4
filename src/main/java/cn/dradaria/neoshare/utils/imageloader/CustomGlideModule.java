/*
 * Glide module that leaves Glide's components as they are and swaps its disk cache for an LRU
 * cache capped at 209715200 bytes. The cache lives in the folder CommonUtils resolves for the
 * ".neoShare/glide" path, and the chosen folder is logged.
 */
package cn.dradaria.neoshare.utils.imageloader;

import android.content.Context;

import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class CustomGlideModule implements GlideModule {
    @Override
    public void registerComponents(Context context, Glide glide) {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        NeoLog.i("CustomGlideModule", "applyOptions");
        String folder = CommonUtils.getExternalCacheDir(context, ".neoShare/glide");
        NeoLog.i("CustomGlideModule", folder);
        // 200 MB disk cache
        builder.setDiskCache(new com.bumptech.glide.load.engine.cache.DiskLruCacheFactory(folder,
                209715200));
    }
}
