/* Stand-in for android.arch.lifecycle (not served by the registry here): the members the support library 28 calls. */
package android.arch.lifecycle;

import android.os.Handler;
import android.os.Looper;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LiveData<T> {
    private final Map<Observer<? super T>, LifecycleObserver> observers = new LinkedHashMap<>();
    private final Map<Observer<? super T>, LifecycleOwner> owners = new LinkedHashMap<>();
    private int activeCount;
    private T value;
    private int version;
    private final Map<Observer<? super T>, Integer> seen = new LinkedHashMap<>();

    public void observe(final LifecycleOwner owner, final Observer<? super T> observer) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED || observers.containsKey(observer)) {
            return;
        }
        LifecycleObserver lo = new LifecycleObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                    removeObserver(observer);
                } else {
                    update();
                }
            }
        };
        observers.put(observer, lo);
        owners.put(observer, owner);
        seen.put(observer, -1);
        owner.getLifecycle().addObserver(lo);
        update();
    }

    public void removeObserver(Observer<? super T> observer) {
        LifecycleObserver lo = observers.remove(observer);
        LifecycleOwner owner = owners.remove(observer);
        seen.remove(observer);
        if (lo != null) {
            owner.getLifecycle().removeObserver(lo);
            update();
        }
    }

    private boolean isActive(Observer<? super T> observer) {
        return owners.get(observer).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    private void update() {
        int active = 0;
        for (Observer<? super T> o : owners.keySet()) {
            if (isActive(o)) {
                active++;
            }
        }
        boolean wasActive = activeCount > 0;
        activeCount = active;
        if (!wasActive && active > 0) {
            onActive();
        } else if (wasActive && active == 0) {
            onInactive();
        }
        for (Observer<? super T> o : new java.util.ArrayList<>(owners.keySet())) {
            if (owners.containsKey(o) && isActive(o) && version > 0 && seen.get(o) < version) {
                seen.put(o, version);
                o.onChanged(value);
            }
        }
    }

    protected void setValue(T value) {
        this.value = value;
        version++;
        update();
    }

    protected void postValue(final T value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setValue(value);
            }
        });
    }

    public T getValue() {
        return value;
    }

    public boolean hasObservers() {
        return !observers.isEmpty();
    }

    public boolean hasActiveObservers() {
        return activeCount > 0;
    }

    protected void onActive() {
    }

    protected void onInactive() {
    }
}
