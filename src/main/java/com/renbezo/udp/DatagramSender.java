/*
 * Single-method hook that sends a UdpDatagramPacket, failing with IOException.
 */
package com.renbezo.udp;

import java.io.IOException;

public interface DatagramSender {

	void send( UdpDatagramPacket datagramPacket ) throws IOException;
}
