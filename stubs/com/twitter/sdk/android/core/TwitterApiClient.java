// Stand-in for Twitter Kit 2.x's TwitterApiClient. Its services answer as with no network: each
// request hands a TwitterException to the callback that ends its parameter list.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.services.AccountService;
import com.twitter.sdk.android.core.services.StatusesService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class TwitterApiClient {
    final Session session;

    public TwitterApiClient(Session session) {
        this.session = session;
    }

    public AccountService getAccountService() {
        return getService(AccountService.class);
    }

    public StatusesService getStatusesService() {
        return getService(StatusesService.class);
    }

    protected <T> T getService(Class<T> cls) {
        return cls.cast(Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[] {cls}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                if (args != null && args.length > 0 && args[args.length - 1] instanceof Callback) {
                    ((Callback<?>) args[args.length - 1]).failure(
                            new TwitterException(method.getName() + " failed: api.twitter.com cannot be reached"));
                }
                return null;
            }
        }));
    }
}
