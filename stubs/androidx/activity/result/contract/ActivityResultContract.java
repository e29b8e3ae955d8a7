// Stand-in for androidx's ActivityResultContract: here only the permission kind, which says which
// permissions an input asks for and what output the grant results give.
package androidx.activity.result.contract;

public abstract class ActivityResultContract<I, O> {

    public abstract String[] permissionsFor(I input);

    public abstract O parseResult(int[] grantResults);
}
