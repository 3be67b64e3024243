/*
 * steps[k] holds 18*k for k from 0 to 8, with slot 0 keeping the default 0.
 */
package com.dalrevan.FairyTaleGEM_Lite;

final class StepTable {

	static final short[] steps = new short[9];

	static {
		steps[1] = 18;
		steps[2] = 36;
		steps[3] = 54;
		steps[4] = 72;
		steps[5] = 90;
		steps[6] = 108;
		steps[7] = 126;
		steps[8] = 144;

	}

}
