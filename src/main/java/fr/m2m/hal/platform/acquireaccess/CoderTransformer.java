/*
 * Coder-plugged transformer preset to coder inputs 1, 2 and 3, which delegates to an XY-to-XY
 * transformer with both destination axes used.
 */
package fr.m2m.hal.platform.acquireaccess;

import fr.m2m.meca.transformer.CodersPluggedTransformer;
import fr.m2m.meca.transformer.TransformerXY_XY;

public class CoderTransformer extends CodersPluggedTransformer {

	public CoderTransformer() {
		int[] coderInputs = { 1, 2, 3 };
		this.setCoderInputs(coderInputs);

		TransformerXY_XY delegate = new TransformerXY_XY();
		delegate.setDestUsedAxis(new boolean[] { true, true });
		this.setDelegate(delegate);
	}

}
