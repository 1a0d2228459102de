/*
 * Turns an OkHttp response body into the callback's type argument T, returning the raw text when T
 * is String and otherwise handing it to the injected serializator.
 */
package com.zalleto.thinkark.audiohelper.http.callback;

import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;

import okhttp3.Response;

public abstract class GenericsCallback<T> extends Callback<T>
{

    IGenericsSerializator mGenericsSerializator;

    public GenericsCallback(IGenericsSerializator serializator)
    {
        mGenericsSerializator = serializator;
    }

    @Override
    public T parseNetworkResponse(Response response, int id) throws IOException {
        String string = response.body().string();
        // T is read from the subclass's generic superclass, so the subclass must extend
        // GenericsCallback directly with a concrete type argument.
        Class<T> entityClass = (Class) ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        if(entityClass == String.class) {
            return (T)string;
        } else {
            return this.mGenericsSerializator.transform(string, entityClass);
        }
    }
}
