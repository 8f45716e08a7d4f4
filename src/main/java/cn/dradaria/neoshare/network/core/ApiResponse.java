/*
 * Holds a decoded API result: a numeric code, a message, an optional detail text and a typed
 * payload. Each static of factory mirrors one constructor, and fields a constructor leaves out
 * stay null, or 0 for code.
 */
package cn.dradaria.neoshare.network.core;

public class ApiResponse<T> {

    private int code;

    private String message;

    private String detail;

    private T data;

    public static <T> ApiResponse<T> of(int code, String message) {
        return new ApiResponse<T>(code, message);
    }

    public static <T> ApiResponse<T> of(int code, T data) {
        return new ApiResponse<T>(code, data);
    }

    public static <T> ApiResponse<T> of(int code, String msg, T data) {
        return new ApiResponse<T>(code, msg, data);
    }

    public static <T> ApiResponse<T> of(int code, String msg, String detail, T data) {
        return new ApiResponse<T>(code, msg, detail, data);
    }

    public static <T> ApiResponse<T> of(String msg, String detail) {
        return new ApiResponse<T>(msg, detail);
    }

    public ApiResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public ApiResponse(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public ApiResponse(int code, T data) {
        this.code = code;
        this.data = data;
    }

    public ApiResponse(int code, String message, String detail, T data) {
        this.code = code;
        this.message = message;
        this.detail = detail;
        this.data = data;
    }

    /**
     * No code is set here, so code stays 0 and isSuccess returns false; of(msg, detail) reaches
     * this constructor.
     */
    public ApiResponse(String message, String detail) {
        this.message = message;
        this.detail = detail;
    }

    public int getCode() {
        return code;
    }

    /**
     * Success means exactly code 1, so a code of 0 or 200 both count as failure.
     */
    public boolean isSuccess() {
        return code == 1;
    }

    public String getMessage() {
        return message;
    }

    public String getDetail() {
        return detail;
    }

    public T getData() {
        return data;
    }

    public void setData(T t) {
        data = t;
    }

}
