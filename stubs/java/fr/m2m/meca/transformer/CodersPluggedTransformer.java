/*
 * Stand-in for the mechanics library's coder transformer (fr.m2m.meca), which is not here.
 */
package fr.m2m.meca.transformer;

/**
 * A transformer fed by given coder inputs, which hands the transform to a delegate.
 */
public class CodersPluggedTransformer {
    private int[] coderInputs = new int[0];
    private TransformerDelegate delegate;

    public void setCoderInputs(int[] coderInputs) {
        this.coderInputs = coderInputs.clone();
    }

    public TransformerDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(TransformerDelegate delegate) {
        this.delegate = delegate;
    }
}
