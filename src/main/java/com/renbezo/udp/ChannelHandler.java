/*
 * One UDP channel with an int id and a byte key. Incoming packets go through handlePacket, which
 * may return a packet in reply; sendConnect, sendConnectAck and waitForConnect cover connecting,
 * and sendData and waitForData move bytes in ByteBuffers.
 */
package com.renbezo.udp;

import com.renbezo.udp.messages.Connect;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

public interface ChannelHandler {

	public void close() throws IOException;

	public void close( boolean force ) throws IOException;

	public int getId();

	public byte[] getKey();

	public UdpDatagramPacket handlePacket( UdpDatagramPacket packet )
	    throws IOException;

	public boolean isClosed();

	public boolean isConnected();

	public int sendData( ByteBuffer bb ) throws IOException;

	public void sendConnect( SocketAddress address ) throws IOException;

	public void sendConnectAck( Connect connect, SocketAddress address )
	    throws IOException;

	public void setSoTimeout( int timeout );

	public int waitForData( ByteBuffer bb ) throws IOException;

	public void waitForConnect() throws IOException;

	void setReadBuffering( boolean enable );

	void setWriteBuffering( boolean enable );

}
