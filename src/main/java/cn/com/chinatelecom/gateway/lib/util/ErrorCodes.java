package cn.com.chinatelecom.gateway.lib.util;

/**
 * Messages of the SDK's own error codes.
 */
public class ErrorCodes {
    public static String getMessage(int code) {
        switch (code) {
            case -7002:
                return "用户取消登录";
            case -8100:
                return "网络未连接";
            case -8102:
                return "预取号失败";
            case -8103:
                return "登录按钮不可用";
            case -8104:
                return "Context为空";
            default:
                return "未知错误";
        }
    }
}
