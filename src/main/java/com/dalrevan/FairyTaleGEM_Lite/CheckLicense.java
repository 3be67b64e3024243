/*
 * Supplies the game activity class to its superclass through a().
 */
package com.dalrevan.FairyTaleGEM_Lite;

import net.renvifen.hamiapps.sdk.ForwardActivity;

public class CheckLicense extends ForwardActivity {
	@Override
	public final Class a() {
		return FairyTaleGEM.class;
	}
}
