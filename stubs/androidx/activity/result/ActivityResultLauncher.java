// Stand-in for androidx's ActivityResultLauncher: starts the request its activity registered.
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {

    public abstract void launch(I input);
}
