/*
 * Process-wide publish/subscribe channel built on an RxJava PublishSubject: subscribers pick
 * events by class and only receive events posted after they subscribe.
 */
package com.lormevio.accounting.utils;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * The app's event bus: posted events reach the subscribers of their type.
 */
public class RxBus {
    /**
     * SerializedSubject lets post be called from several threads without overlapping onNext calls.
     */
    private final Subject<Object, Object> bus = new SerializedSubject<>(PublishSubject.create());

    public void post(Object event) {
        bus.onNext(event);
    }

    public <T> Observable<T> toObservable(Class<T> type) {
        return bus.ofType(type);
    }
}
