/*
 * Baby picker with the base behaviour only: an item tap returns the baby id.
 */
package com.dw.btime.tv;

public class SelectBabyDialog extends SelectBabyBaseActivity {

}
