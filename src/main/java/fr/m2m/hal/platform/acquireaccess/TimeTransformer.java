/*
 * Sets up a coder-plugged transformer on coder input 0, delegating to a new TransformerLinear.
 */
package fr.m2m.hal.platform.acquireaccess;

import fr.m2m.meca.transformer.CodersPluggedTransformer;
import fr.m2m.meca.transformer.TransformerLinear;

public class TimeTransformer extends CodersPluggedTransformer {

	public TimeTransformer() {
		int[] coderInputs = {0} ;
		setCoderInputs(coderInputs);
		TransformerLinear delegate = new TransformerLinear() ;
		setDelegate(delegate) ;
	}


}
