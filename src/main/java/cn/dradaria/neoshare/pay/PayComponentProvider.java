package cn.dradaria.neoshare.pay;

import android.support.v4.content.FileProvider;

/**
 * 支付组件文件provider
 */

public class PayComponentProvider extends FileProvider {
}
