// Replacement for DSBridge's DWebView, written for this project from its call site
// (WebViewActivity adds its JsApi object under no namespace). A WebView that exposes the objects
// given to addJavascriptObject to page script through one JavaScript interface, "_dsbridge":
// _dsbridge.call(name, argsJson) runs the @JavascriptInterface method of that name ("namespace.name"
// for an object added under a namespace) with the "data" member of argsJson (a JSON object) as its
// one argument, and returns JSON {"code":0,"data":<result>}, or {"code":-1,"data":""} when no such
// method exists. Methods run on the WebView's JavaScript bridge thread, as with
// addJavascriptInterface.
package wendu.dsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DWebView extends WebView {

    private final Map<String, Object> javascriptObjects = new HashMap<>();

    public DWebView(Context context) {
        super(context);
        init();
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    private void init() {
        super.addJavascriptInterface(new Bridge(), "_dsbridge");
    }

    public void addJavascriptObject(Object object, String namespace) {
        javascriptObjects.put(namespace == null ? "" : namespace, object);
    }

    public class Bridge {
        @JavascriptInterface
        public String call(String name, String argsJson) {
            JSONObject answer = new JSONObject();
            try {
                int dot = name.lastIndexOf('.');
                Object target = javascriptObjects.get(dot < 0 ? "" : name.substring(0, dot));
                String methodName = name.substring(dot + 1);
                Method method = null;
                if (target != null) {
                    for (Method candidate : target.getClass().getMethods()) {
                        // Only one-parameter methods match, so asynchronous methods that take
                        // DSBridge's CompletionHandler as a second argument are never found here,
                        // unlike DSBridge, which supports them.
                        if (candidate.getName().equals(methodName) && candidate.getParameterTypes().length == 1
                                && candidate.isAnnotationPresent(JavascriptInterface.class)) {
                            method = candidate;
                        }
                    }
                }
                if (method == null) {
                    return answer.put("code", -1).put("data", "").toString();
                }
                Object argument = argsJson == null ? null : new JSONObject(argsJson).opt("data");
                if (argument == JSONObject.NULL) {
                    argument = null;
                }
                Object result = method.invoke(target, argument);
                return answer.put("code", 0).put("data", result == null ? "" : result).toString();
            } catch (Exception e) {
                e.printStackTrace();
                return "{\"code\":-1,\"data\":\"\"}";
            }
        }
    }
}
