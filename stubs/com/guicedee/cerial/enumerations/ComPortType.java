// Stand-in for GuicedEE Cerial's ComPortType (not served), written from this project's callers.
package com.guicedee.cerial.enumerations;

public enum ComPortType
{
	Device
}
