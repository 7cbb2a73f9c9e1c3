// Stand-in for CerialMaster's client ComPortConnection (not served), written from this project's callers: there is no serial device here.
package com.guicedee.activitymaster.cerialmaster.client;

import com.guicedee.cerial.enumerations.ComPortType;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import java.io.Serializable;

/**
 * The settings of one COM port, kept in the farm's JSON (Jackson needs the no-argument constructor and the accessors)
 */
@Getter
@Setter
@NoArgsConstructor
@Log4j2
public class ComPortConnection<J extends ComPortConnection<J>> implements Serializable
{
	private Integer comPort;
	private ComPortType comPortType;
	private Integer baudRate;
	private Integer dataBits;
	private Integer stopBits;
	private String parity;
	private String flowControl;

	public ComPortConnection(int comPort, ComPortType comPortType)
	{
		this.comPort = comPort;
		this.comPortType = comPortType;
	}

	public void connect()
	{
		log.info("COM{}: no serial device here, nothing to connect", comPort);
	}

	public void disconnect()
	{
		log.info("COM{}: no serial device here, nothing to disconnect", comPort);
	}
}
