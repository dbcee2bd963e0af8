package com.norvidor.blcloudac;

public class IrdaConLowFrame {
	char data[] = new char[960];
}
