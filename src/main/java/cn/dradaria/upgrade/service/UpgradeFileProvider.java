package cn.dradaria.upgrade.service;

import android.support.v4.content.FileProvider;

/**
 * 升级包安装文件provider（authority <package>.FileProvider）
 */

public class UpgradeFileProvider extends FileProvider {
}
