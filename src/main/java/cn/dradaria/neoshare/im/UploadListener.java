/*
 * Lets one listener receive both request callbacks and file upload events.
 */
package cn.dradaria.neoshare.im;

import cn.dradaria.neoshare.service.fileupload.FileUploadRequest;
import cn.dradaria.neoshare.service.http.RequestCallback;

public interface UploadListener extends FileUploadRequest.UploadListener, RequestCallback {

}
