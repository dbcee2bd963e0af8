/*
 * Holds one frame as chars, sized by the 960 frame-length constant.
 */
package com.norvidor.blcloudac;

public class IrdaConLowFrame {
	char data[] = new char[Constants.length_irda_con_low_frame_t];
}
