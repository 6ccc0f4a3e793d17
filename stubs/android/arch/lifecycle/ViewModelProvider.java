/* Stand-in for android.arch.lifecycle (not served by the registry here): the members the support library 28 calls. */
package android.arch.lifecycle;

public class ViewModelProvider {
    public interface Factory {
        <T extends ViewModel> T create(Class<T> modelClass);
    }

    private final ViewModelStore store;
    private final Factory factory;

    public ViewModelProvider(ViewModelStore store, Factory factory) {
        this.store = store;
        this.factory = factory;
    }

    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T get(Class<T> modelClass) {
        String key = "android.arch.lifecycle.ViewModelProvider.DefaultKey:" + modelClass.getCanonicalName();
        ViewModel vm = store.map.get(key);
        if (!modelClass.isInstance(vm)) {
            vm = factory.create(modelClass);
            store.map.put(key, vm);
        }
        return (T) vm;
    }
}
