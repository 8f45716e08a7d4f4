package cn.dradaria.neoshare.message.model;

import cn.dradaria.neoshare.message.model.subtype.LinkMessage;
import cn.dradaria.neoshare.web.H5WebActivity;

/**
 * A system message that opens an H5 page ("uri") in H5WebActivity; its digest is never shown.
 */
public class H5WebMessage extends LinkMessage {

    @Override
    protected Class<?> pageActivity() {
        return H5WebActivity.class;
    }
}
