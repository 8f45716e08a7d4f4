package com.drabevio.sdk.util;

import io.sigpipe.jbsdiff.Patch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * 差分升级: applies a bsdiff patch to the installed APK to build the new APK (bspatch by the jbsdiff
 * library).
 */
public class Bsdiff {

    /**
     * @param oldApkPath 当前安装包
     * @param newApkPath 合成的新安装包
     * @param patchPath  差分包
     */
    public void applyPatchToOldApk(String oldApkPath, String newApkPath, String patchPath) throws IOException {
        byte[] oldBytes = Files.readAllBytes(new File(oldApkPath).toPath());
        byte[] patchBytes = Files.readAllBytes(new File(patchPath).toPath());
        OutputStream out = new FileOutputStream(newApkPath);
        try {
            Patch.patch(oldBytes, patchBytes, out);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("invalid patch " + patchPath, e);
        } finally {
            out.close();
        }
    }
}
