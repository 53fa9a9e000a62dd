/*
 * Handles one parsed API reply; failures are only logged unless a subclass overrides onFailure.
 */
package common.base.lib.support.http;

import android.util.Log;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 接口回调：T 为返回 JSON 解析成的类型，在主线程回调
 */
public abstract class ApiCallback<T> {

    public abstract void onSuccess(T result);

    public void onFailure(Exception e) {
        Log.e("ApiClient", "request failed", e);
    }

    Type resultType() {
        // Reads T from the subclass's declared supertype, so callers write new ApiCallback<Foo>()
        // {...}.
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
